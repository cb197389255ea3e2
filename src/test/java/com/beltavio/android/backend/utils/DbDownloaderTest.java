package com.beltavio.android.backend.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.beltavio.android.backend.AppStrings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.FtpFolderServer;

@RunWith(RobolectricTestRunner.class)
public class DbDownloaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final byte[] db = {1, 2, 3, 4, 5};
    private File saveFolder;

    /** Starts the downloader on an FTP download string and answers its password dialog. */
    private DbDownloader downloadWithPassword(String password) throws Exception {
        AppUtilsTest.initializedActivity();
        File served = tmp.newFolder();
        Files.write(new File(served, "city.h2.db").toPath(), db);
        int port = FtpFolderServer.start(served, "visitor", "secret");
        saveFolder = tmp.newFolder();
        Intent intent = new Intent()
                .putExtra(DbDownloader.EXTRA_DOWNLOA_DATA, "ftp://visitor@127.0.0.1:" + port + "/city.h2.db")
                .putExtra(DbDownloader.EXTRA_SAVE_FOLDER_PATH, saveFolder.getAbsolutePath());
        DbDownloader downloader = Robolectric.buildActivity(DbDownloader.class, intent).setup().get();
        AlertDialog passwordDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(passwordDialog).getView()).setText(password);
        passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return downloader;
    }

    private static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    @Test
    public void ftpDownloadLandsInTheSaveFolder() throws Exception {
        DbDownloader downloader = downloadWithPassword("secret");
        idleUntil(downloader::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(downloader).getResultCode());
        assertArrayEquals(db, Files.readAllBytes(new File(saveFolder, "city.h2.db").toPath()));
    }

    @Test
    public void aWrongFtpPasswordIsReportedAsWrongCredentials() throws Exception {
        DbDownloader downloader = downloadWithPassword("guess");
        String expected = downloader.getString(AppStrings.wrong_user_credentials);
        idleUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(expected));
        assertEquals(0, saveFolder.list((dir, name) -> name.endsWith(".h2.db")).length);
    }
}
