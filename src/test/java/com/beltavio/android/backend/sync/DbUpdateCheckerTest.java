package com.beltavio.android.backend.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.DbFileNames;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.HttpFolderServer;

@RunWith(RobolectricTestRunner.class)
public class DbUpdateCheckerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    @Test
    public void aChangedDatabaseIsFlaggedAndAnUnchangedOneStaysCandidate() throws Exception {
        AppUtils.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        File served = tmp.newFolder("served");
        File db = new File(served, "city.h2.db");
        Files.write(db.toPath(), new byte[] {1, 2, 3});
        URL url = new URL("http://127.0.0.1:" + HttpFolderServer.start(served) + "/city.h2.db");
        HttpDownloader downloader = new HttpDownloader();
        assertTrue(downloader.fetchToFile(url, tmp.newFile(), null));
        String lastModified = downloader.getDownloadInfo().getLastModified();
        assertFalse(downloader.isModified(url, lastModified));
        assertEquals(304, downloader.getDownloadInfo().getResponseCode());

        final UUID unchanged = UUID.randomUUID();
        final UUID changed = UUID.randomUUID();
        DbFileNames.mapDbIdToHttpSourceUrl(unchanged, url);
        DbFileNames.mapDbIdToHttpSourceUrl(changed, url);
        final DbUpdateChecker checker = new DbUpdateChecker();
        try {
            checker.submitCandidate(new UpdateCandidate(url, lastModified, unchanged), true);
            await(() -> checker.hasCandidate(unchanged));
            assertNull(DbFileNames.getHttpUpdateAvailable(unchanged));

            assertTrue(db.setLastModified(db.lastModified() + 3600 * 1000));
            checker.submitCandidate(new UpdateCandidate(url, lastModified, changed), true);
            await(() -> Boolean.TRUE.equals(DbFileNames.getHttpUpdateAvailable(changed)));
            assertFalse(checker.hasCandidate(changed));
        } finally {
            checker.shutdown();
        }
    }
}
