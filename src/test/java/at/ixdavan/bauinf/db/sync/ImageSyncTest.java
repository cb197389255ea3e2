package at.ixdavan.bauinf.db.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.TestDb;
import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.db.poi.MimeType;

import com.beltavio.android.backend.sync.HttpDownloader;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HttpFolderServer;

@RunWith(RobolectricTestRunner.class)
public class ImageSyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeDb() {
        CadmsDB.releaseInstance();
    }

    @Test
    public void pendingImagesAreStoredAndARestartFetchesOnlyThoseStillPending() throws Exception {
        File served = tmp.newFolder("served");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2};
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 3, 4, 5, 6};
        Files.write(new File(served, "hall.png").toPath(), png);
        Files.write(new File(served, "globe.jpg").toPath(), jpeg);
        String base = "http://127.0.0.1:" + HttpFolderServer.start(served) + "/";
        // the sandbox's own copy of the driver, which DriverManager hands to this class loader
        Class.forName("org.h2.Driver");
        CadmsDB db = TestDb.open(tmp.newFolder("db"));
        TestDb.exec("INSERT INTO high_res_image(id, url, size) VALUES(?, ?, ?)", 1, base + "hall.png", png.length);
        TestDb.exec("INSERT INTO high_res_image(id, url, size) VALUES(?, ?, ?)", 2, base + "globe.jpg", jpeg.length);

        final ImageSync first = new ImageSync(db, new HttpDownloader());
        assertEquals(2, first.getPendingCount());
        assertEquals(png.length + jpeg.length, first.getPendingBytes());
        final List<FileStore> stored = new ArrayList<FileStore>();
        first.addListener(image -> {
            stored.add(image);
            first.stop();
        });
        first.run();
        assertEquals(1, first.getPendingCount());
        assertEquals(jpeg.length, first.getPendingBytes());

        ImageSync restart = new ImageSync(db, new HttpDownloader());
        restart.addListener(stored::add);
        restart.run();
        assertEquals(0, restart.getPendingCount());
        assertEquals(2, stored.size());
        assertEquals(Arrays.asList("hall.png", "globe.jpg"), Arrays.asList(stored.get(0).getLabel(), stored.get(1).getLabel()));
        CadmsDB.initialize();
        assertArrayEquals(jpeg, FileStore.getById(stored.get(1).getId()).getData());
        assertEquals(MimeType.TYPE.imagePNG.getMimeType(), FileStore.getById(stored.get(0).getId()).getMimeType());
    }
}
