/*
 * Exercises FileStore on a fresh schema-only database. Saving records the MD5 of the data and the
 * current user id. Lookups by hash, data or id return new objects read from the database, and a
 * rename persists. Deletion removes the row but keeps the data in memory. The second test links a
 * file to a point of interest as its symbol, checks PoiFiles lookups, and checks that such a
 * linked file refuses deletion. The current user id is static state on CadmsDB and is set back to
 * null after each test.
 */
package at.ixdavan.bauinf.db.poi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.TestDb;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileStoreTest {
    private static final byte[] DATA = "not really a png".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void openDb() throws Exception {
        TestDb.open(tmp.getRoot());
    }

    @After
    public void closeDb() {
        CadmsDB.releaseInstance();
        CadmsDB.setCurrentUserId(null);
    }

    @Test
    public void savedFileIsFoundReadBackLazilyAndDeleted() throws Exception {
        UUID user = UUID.randomUUID();
        CadmsDB.setCurrentUserId(user);
        FileStore file = new FileStore("plan", DATA, MimeType.TYPE.imagePNG);
        assertTrue(file.save());
        String md5 = file.getMd5Sum();
        // The stored sum is the MD5 digest of the bytes, rendered by CadmsDB.bytesToString.
        assertEquals(CadmsDB.bytesToString(MessageDigest.getInstance("MD5").digest(DATA)), md5);

        // initialize runs before each lookup, and assertNotSame below confirms that the found
        // object is a new one read from the database.
        CadmsDB.initialize();
        List<FileStore> found = FileStore.findByMd5(md5);
        assertEquals(1, found.size());
        FileStore loaded = found.get(0);
        assertNotSame(file, loaded);
        assertEquals("plan", loaded.getLabel());
        // The creator is the user id that was current when the file was saved.
        assertEquals(user, loaded.getCreatedFrom());
        assertEquals("image/png", loaded.getMimeType().getLabel());
        assertEquals(MimeType.TYPE.imagePNG.getMimeType(), loaded.getMimeType());
        assertArrayEquals(DATA, loaded.getData());
        assertEquals(loaded.getId(), FileStore.findByData(DATA).get(0).getId());

        loaded.setLabel("renamed");
        loaded.save();
        CadmsDB.initialize();
        FileStore updated = FileStore.getById(loaded.getId());
        assertEquals("renamed", updated.getLabel());
        assertArrayEquals(DATA, updated.getData());

        // delete returns true and marks the object unsaved, yet its data stays readable in memory.
        assertTrue(updated.delete());
        assertFalse(updated.isSaved());
        assertArrayEquals(DATA, updated.getData());
        assertTrue(FileStore.findByMd5(md5).isEmpty());
        assertNull(FileStore.getById(loaded.getId()));
    }

    @Test
    public void fileOfAPoiIsListedByItsFunctionAndNotDeleted() throws Exception {
        PoiCategory category = new PoiCategory("shops", null);
        category.save();
        FileStore file = new FileStore("symbol", DATA, MimeType.TYPE.imageJPEG);
        file.save();
        // Raw inserts link the file to point of interest 7 with the symbol function's id.
        TestDb.exec("INSERT INTO poi(id, category_id) VALUES(7, ?)", category.getId());
        TestDb.exec("INSERT INTO poi_filestore VALUES(1, 7, ?, ?)", file.getId(), FileFunctionType.SYMBOL.toFileFunction().getId());

        POI poi = POI.findByCategory(category).get(0);
        PoiFiles files = new PoiFiles(poi);
        assertTrue(files.hasFileWithHash(MessageDigest.getInstance("MD5").digest(DATA)));
        // getByTypes takes several types and finds the one symbol file among them.
        assertEquals(1, files.getByTypes(FileFunctionType.SYMBOL, FileFunctionType.PICTURE).size());
        assertNotNull(files.getByFunction(FileFunctionType.SYMBOL.toFileFunction()));
        assertTrue(files.hasValidFunctionCounts());

        // A file still linked to a point of interest is not deleted: delete returns false and the
        // row stays, equal to the one in memory.
        assertFalse(file.delete());
        assertTrue(file.isSaved());
        assertEquals(file, FileStore.getById(file.getId()));
    }
}
