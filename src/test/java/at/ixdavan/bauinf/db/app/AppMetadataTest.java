/*
 * Writes app texts and binaries into a fresh schema-only database and reads them back by type. It
 * checks that a missing type gives null, that saving a found text again updates it, and that two
 * text types are kept apart. For binaries it checks that an unsaved type is not found and that a
 * deleted binary is no longer found.
 */
package at.ixdavan.bauinf.db.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.TestDb;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppMetadataTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeDb() {
        CadmsDB.releaseInstance();
    }

    @Test
    public void textsAndBinariesAreWrittenAndReadBack() throws Exception {
        TestDb.open(tmp.getRoot());
        assertNull(AppText.find(AppTextFunction.TYPE.APP_NAME));
        new AppText(AppTextFunction.TYPE.APP_NAME, "Trees").save();
        new AppText(AppTextFunction.TYPE.DATABASE_ID, "0b7e").save();
        AppText name = AppText.find(AppTextFunction.TYPE.APP_NAME);
        assertEquals("Trees", name.getValue());
        // Saving the found text again replaces the stored APP_NAME value instead of adding a
        // second row, as the next find shows.
        name.setValue("Shrubs");
        name.save();
        assertEquals("Shrubs", AppText.find(AppTextFunction.TYPE.APP_NAME).getValue());
        assertEquals("0b7e", AppText.find(AppTextFunction.TYPE.DATABASE_ID).getValue());

        AppBinary icon = new AppBinary(AppBinaryFunction.TYPE.APP_ICON_512x512, new byte[] {1, 2, 3});
        icon.save();
        AppBinary found = AppBinary.find(AppBinaryFunction.TYPE.APP_ICON_512x512);
        // The found binary equals the saved one, and its bytes are compared separately with
        // assertArrayEquals because arrays compare by identity.
        assertEquals(icon, found);
        assertArrayEquals(new byte[] {1, 2, 3}, found.getData());
        assertNull(AppBinary.find(AppBinaryFunction.TYPE.APP_ICON_1024x1024));
        found.delete();
        assertNull(AppBinary.find(AppBinaryFunction.TYPE.APP_ICON_512x512));
    }
}
