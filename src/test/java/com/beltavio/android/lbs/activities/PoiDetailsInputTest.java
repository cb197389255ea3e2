package com.beltavio.android.lbs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.model.AppModel;

import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.lbs.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PoiDetailsInputTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeDb() {
        CadmsDB.releaseInstance();
    }

    private static PoiDetailsInput open(String key, int id) {
        return Robolectric.buildActivity(PoiDetailsInput.class,
            new Intent().putExtra(key, id)).setup().get();
    }

    /** Types the name into the edit dialog and confirms it. */
    private static void enterName(PoiDetailsInput screen, String name) {
        screen.findViewById(R.id.label).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputText)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void categoriesAreCreatedRenamedAndDeletedAndAnEmptyNameIsRefused() throws Exception {
        File copy = new File(tmp.getRoot(), "beltavio.h2.db");
        Files.copy(new File("src/main/assets/db/beltavio.h2.db").toPath(), copy.toPath());
        assertTrue(new AppModel().open(copy));
        AppUtils.setContext(Robolectric.buildActivity(Activity.class).setup().get());

        PoiDetailsInput screen = open(PoiDetailsInput.categoryToModifyParentKey, 1);
        enterName(screen, "");
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals("", screen.label.getText().toString());
        enterName(screen, "Shop");
        screen.findViewById(R.id.saveButton).performClick();
        int id = shadowOf(screen).getResultIntent().getIntExtra(PoiDetailsInput.categoryToModifyKey, -1);
        assertEquals("Shop", PoiCategory.getById(id).getLabel());
        assertEquals(PoiCategory.getById(1), PoiCategory.getById(id).getParent());

        screen = open(PoiDetailsInput.categoryToModifyKey, id);
        enterName(screen, "Shops");
        screen.findViewById(R.id.saveButton).performClick();
        assertEquals("Shops", PoiCategory.getById(id).getLabel());

        // a category with POIs stays
        screen = open(PoiDetailsInput.categoryToModifyKey, 2);
        screen.findViewById(R.id.deleteButton).performClick();
        assertEquals("Exhibits", PoiCategory.getById(2).getLabel());
        screen = open(PoiDetailsInput.categoryToModifyKey, id);
        screen.findViewById(R.id.deleteButton).performClick();
        assertTrue(screen.isFinishing());
        CadmsDB.initialize();
        assertNull(PoiCategory.getById(id));
    }
}
