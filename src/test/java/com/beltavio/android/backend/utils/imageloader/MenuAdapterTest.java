/*
 * Checks that MenuAdapter builds a row from an ImageRequest, showing its name in the text colour
 * set on the item, its bitmap, and a tinted icon background. It also checks that loading the item
 * runs its task and reports success to the TaskCallback passed in. A list records the order in
 * which the task and the callback ran.
 */
package com.beltavio.android.backend.utils.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltavio.android.backend.AppLayouts;
import com.beltavio.android.backend.ViewIds;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.TaskApi;
import com.beltavio.android.backend.utils.tasks.TaskCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuAdapterTest {

    @Test
    public void rowsShowTheItemsAndAClickRunsTheTaskAndTellsTheCallback() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.setContext(a);
        // Records the order in which the task and the callback run.
        final List<String> ran = new ArrayList<String>();
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // a task under the database actions' names, as DbInstallAction is one
        TaskApi.DbTask install = new TaskApi.DbTask() {
            @Override
            public void execute(TaskApi.TaskCallback callback) {
                ran.add("install");
                // Finishing right away makes the item's load complete without any wait.
                callback.onFinished();
            }
        };
        ImageRequest item = new ImageRequest(install, null, "Example Hall", icon, Color.BLUE);
        // The text colour set after construction is the one the row shows.
        item.setTextColor(Color.RED);
        MenuAdapter adapter = new MenuAdapter(a, AppLayouts.text_icon_menu_row, Arrays.asList(item));

        // A FrameLayout serves only as parent for building the row. No convert view is given, so a
        // new row is built.
        View row = adapter.getView(0, null, new FrameLayout(a));
        TextView name = (TextView) row.findViewById(ViewIds.menuEntryName);
        assertEquals("Example Hall", name.getText().toString());
        assertEquals(Color.RED, name.getCurrentTextColor());
        ImageView iconView = (ImageView) row.findViewById(ViewIds.menuEntryIcon);
        // The row shows the same Bitmap object that was passed in, not a copy.
        assertSame(icon, ((BitmapDrawable) iconView.getDrawable()).getBitmap());
        assertTrue(row.findViewById(ViewIds.menuEntryIconBackground).getBackground().getColorFilter() != null);

        // as the launcher's grid click does, with its own callback type
        item.loadWithListener(new TaskCallback() {
            @Override
            public void onSuccess() {
                ran.add("success");
            }

            @Override
            public void onFailure() {
                ran.add("failure");
            }
        });
        // The task ran first and its onFinished reached onSuccess. onFailure was never called.
        assertEquals(Arrays.asList("install", "success"), ran);
    }
}
