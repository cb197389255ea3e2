package com.beltavio.android.backend.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HttpFolderServer;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fetchToFileStoresTheFileAndRefusesMissingAndHtmlAnswers() throws Exception {
        File served = tmp.newFolder("served");
        byte[] db = Files.readAllBytes(new File("src/main/assets/db/beltavio.h2.db").toPath());
        Files.write(new File(served, "city.h2.db").toPath(), db);
        Files.write(new File(served, "error.html").toPath(), "<html>busy</html>".getBytes("UTF-8"));
        String base = "http://127.0.0.1:" + HttpFolderServer.start(served) + "/";

        HttpDownloader downloader = new HttpDownloader();
        File target = tmp.newFile();
        assertTrue(downloader.fetchToFile(new URL(base + "city.h2.db"), target, null));
        assertArrayEquals(db, Files.readAllBytes(target.toPath()));
        assertNotNull(downloader.getDownloadInfo().getLastModified());

        assertFalse(downloader.fetchToFile(new URL(base + "other.h2.db"), tmp.newFile(), null));
        assertFalse(downloader.fetchToFile(new URL(base + "error.html"), tmp.newFile(), null));
    }
}
