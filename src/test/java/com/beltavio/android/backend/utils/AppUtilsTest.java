/*
 * Robolectric tests of AppUtils after initialize has been given the app's resource strings. They
 * cover the app and folder names, the expansion file descriptors, values loaded from the backend
 * configuration into SettingsManager, and the request-code generators. They also cover bitmap
 * loading through the disk cache, placeholder and drawn app icons, picture rotation and text file
 * reading. initializedActivity is the shared setup every test calls first.
 */
package com.beltavio.android.backend.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import at.ixdavan.bauinf.utils.SettingsManager;

import com.beltavio.android.lbs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    /**
     * Passes seven resource strings in order: app name, data folder name, key, then version and
     * size of the main and then the patch expansion file.
     */
    static Activity initializedActivity() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.initialize(a, a.getString(R.string.spot_app_name),
                a.getString(R.string.spot_app_data_folder_name),
                a.getString(R.string.app_base64_key),
                a.getString(R.string.app_expansion_file_1_app_version),
                a.getString(R.string.app_expansion_file_1_size_bytes),
                a.getString(R.string.app_expansion_file_2_app_version),
                a.getString(R.string.app_expansion_file_2_size_bytes));
        return a;
    }

    @Test
    public void initializeTakesTheAppsStringsAndSettings() {
        Activity a = initializedActivity();
        // initialize keeps the given activity itself as the context.
        assertSame(a, AppUtils.getContext());
        assertEquals("Bäume und Sträucher", AppUtils.getAppName());
        assertEquals("BaeumeUndStraeucher", AppUtils.getAppDataFolderName());
        assertTrue(AppUtils.getMainExpansionFile().isMain);
        assertFalse(AppUtils.getPatchExpansionFile().isMain);
        // The declared main expansion size resource is 0.
        assertEquals(0, AppUtils.getMainExpansionFile().fileSize);
        // no expansion file is declared, so none is missing
        assertTrue(AppUtils.areExpansionFilesAvailable());
        // backend_configuration.ini reached SettingsManager
        assertEquals("beltavio.h2.db", AppUtils.getDbFileName());
        // Reading allow_ads through SettingsManager shows that initialize loaded the configuration
        // values, not only AppUtils' own fields.
        assertEquals("false", SettingsManager.getSettings("General").getString("allow_ads", null));
        // Takes three values from each generator, and none may equal APP_SETTINGS_REQUEST_CODE.
        for (int i = 0; i < 3; i++) {
            assertTrue(AppUtils.nextRequestCode() != AppUtils.APP_SETTINGS_REQUEST_CODE);
            assertTrue(AppUtils.generateRequestCode() != AppUtils.APP_SETTINGS_REQUEST_CODE);
            assertTrue(AppUtils.nextUniqueId() != AppUtils.APP_SETTINGS_REQUEST_CODE);
        }
    }

    @Test
    public void fileBitmapsAreKeptInTheDiskCache() throws Exception {
        Activity a = initializedActivity();
        File png = new File(a.getCacheDir(), "icon.png");
        FileOutputStream out = new FileOutputStream(png);
        // A 20 by 10 PNG is written to the cache directory to serve as the source file.
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        File cacheDir = new File(a.getCacheDir(), "bitmaps");
        // The first load with 20 by 20 bounds creates the bitmaps cache folder and one entry
        // besides its journal.
        assertNotNull(AppUtils.loadFileBitmap(png, 20, 20));
        // the journal and the one bitmap entry
        assertEquals(2, cacheDir.list().length);
        assertNotNull(AppUtils.loadFileBitmap(png, 20, 20));
        // A second load with the same file and bounds leaves the folder at two items, so no second
        // entry is written.
        assertEquals(2, cacheDir.list().length);
    }

    @Test
    public void aDownloadedDatabaseGetsThePlaceholderIcon() {
        initializedActivity();
        // Registers the placeholder for a database name with no icon of its own. loadAppIcon then
        // returns a bitmap for it instead of null.
        AppUtils.setPlaceholderIcon("campus.h2.db");
        assertNotNull(AppUtils.loadAppIcon("campus.h2.db"));
    }

    @Test
    public void picturesFromAStreamOrWithoutOrientationTag() throws Exception {
        Activity a = initializedActivity();
        File png = new File(a.getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(png);
        Bitmap photo = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        // A solid red fill lets the pixel check below show that the decoded content is the photo.
        photo.eraseColor(Color.RED);
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        FileInputStream in = new FileInputStream(png);
        // (10, 5) is the centre pixel of the 20 by 10 image loaded at its own size.
        assertEquals(Color.RED, AppUtils.loadStreamBitmap(in, 20, 10, true).getPixel(10, 5));
        in.close();
        // A PNG carries no orientation tag, and the rotation comes out as 0.
        assertEquals(0, AppUtils.getPictureRotation(png));
    }

    @Test
    public void anAppIconThatIsNoBitmapIsDrawn() {
        Activity a = initializedActivity();
        // A ColorDrawable is no BitmapDrawable, so the icon has to be drawn into a bitmap of the
        // requested 48 by 48 size.
        shadowOf(a.getPackageManager()).setApplicationIcon(a.getPackageName(), new ColorDrawable(0xff336699));
        assertEquals(48, AppUtils.getApplicationIconBitmap(a.getPackageName(), 48, 48).getWidth());
    }

    @Test
    public void textFilesAndShortTexts() throws Exception {
        Activity a = initializedActivity();
        File text = new File(a.getCacheDir(), "note.txt");
        PrintWriter out = new PrintWriter(text);
        // print, not println, so the file has no trailing newline. It must read back exactly, with
        // its inner newline kept.
        out.print("Room 12\nsecond floor");
        out.close();
        assertEquals("Room 12\nsecond floor", AppUtils.readTextFile(text));
        assertTrue(AppUtils.isShortText("Entrance"));
    }
}
