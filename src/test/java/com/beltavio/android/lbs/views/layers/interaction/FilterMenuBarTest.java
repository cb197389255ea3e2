package com.beltavio.android.lbs.views.layers.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.model.AppModel;

import com.beltavio.android.backend.utils.AppUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterMenuBarTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeDb() {
        CadmsDB.releaseInstance();
    }

    private static List<String> results(FilterMenuBar bar) {
        List<String> ret = new ArrayList<String>();
        for (int i = 0; i < bar.getResultList().adapter.getCount(); i++) {
            ret.add(bar.getResultList().adapter.getItem(i).getName());
        }
        return ret;
    }

    private static void search(FilterMenuBar bar, String text) {
        ViewGroup row = (ViewGroup) bar.getChildAt(0);
        ((EditText) row.getChildAt(0)).setText(text);
        row.getChildAt(1).performClick();
    }

    @Test
    public void categoriesFilterAndTheSearchFindsPoisAndLocations() throws Exception {
        File copy = new File(tmp.getRoot(), "beltavio.h2.db");
        Files.copy(new File("src/main/assets/db/beltavio.h2.db").toPath(), copy.toPath());
        assertTrue(new AppModel().open(copy));
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.setContext(a);
        FilterMenuBar bar = new FilterMenuBar(a, null);

        bar.show();
        assertEquals("[Printing press, Globe, Information desk, Cloakroom, Reading room]", results(bar).toString());
        // the categories: all, Exhibits, Services, +
        ViewGroup categories = (ViewGroup) ((ViewGroup) bar.getChildAt(1)).getChildAt(0);
        assertEquals(4, categories.getChildCount());
        categories.getChildAt(1).performClick();
        assertEquals("[Printing press, Globe]", results(bar).toString());

        search(bar, "GLOBE");
        assertEquals("[Globe]", results(bar).toString());
        search(bar, "library");
        assertEquals("[Example Hall]", results(bar).toString());
        search(bar, "submarine");
        assertEquals(0, results(bar).size());
    }
}
