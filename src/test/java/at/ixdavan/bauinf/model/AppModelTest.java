/*
 * Checks that AppModel.open makes a copy of the empty user-database template the database returned
 * by CommRegistry. Data committed to that copy survives a switch to TestDb and a reopen, and the
 * template's columns match the schema TestDb creates. closeDb releases the shared CadmsDB instance
 * after every test, so each test starts with no database open.
 */
package at.ixdavan.bauinf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.TestDb;
import at.ixdavan.bauinf.db.app.AppText;
import at.ixdavan.bauinf.db.app.AppTextFunction;
import at.ixdavan.bauinf.utils.CommRegistry;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppModelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeDb() {
        CadmsDB.releaseInstance();
    }

    /**
     * Collects every PUBLIC column as "table.column TYPE" ordered by table and ordinal position.
     * Two schemas therefore compare equal only when their tables, column order and types all
     * match.
     */
    private static List<String> columns() throws Exception {
        List<String> ret = new ArrayList<String>();
        try (PreparedStatement st = CadmsDB.getInstance().prepareStatement(
                "SELECT table_name, column_name, type_name FROM information_schema.columns "
                + "WHERE table_schema = 'PUBLIC' ORDER BY table_name, ordinal_position");
             ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                ret.add(rs.getString(1) + "." + rs.getString(2) + " " + rs.getString(3));
            }
        }
        return ret;
    }

    @Test
    public void openedTemplateCopyIsTheCurrentDatabaseAndMatchesTheSchema() throws Exception {
        File dbFile = new File(tmp.getRoot(), "mine.h2.db");
        // The test works on a copy, so the template in the source tree is never opened for
        // writing.
        Files.copy(new File("src/main/res/raw/empty_user_db_template_h2_db").toPath(), dbFile.toPath());

        assertTrue(new AppModel().open(dbFile));
        CadmsDB db = CommRegistry.getDatabase();
        assertTrue(db.isOpen());
        assertEquals("mine.h2.db", db.getName());
        // The row is saved and committed before the database is switched, so the reopen later in
        // the test can find it.
        new AppText(AppTextFunction.TYPE.LOCAL_USER_DATABASE, "true").save();
        db.commit();
        List<String> templateColumns = columns();

        // Opening TestDb closes the template copy, and the columns then read describe TestDb's
        // schema.
        TestDb.open(tmp.getRoot());
        assertFalse(db.isOpen());
        assertEquals(columns(), templateColumns);

        assertTrue(new AppModel().open(dbFile));
        assertEquals("true", AppText.find(AppTextFunction.TYPE.LOCAL_USER_DATABASE).getValue());
    }

    @Test
    public void missingFileIsNotOpened() {
        // An absent file makes open return false and leaves no database registered.
        assertFalse(new AppModel().open(new File(tmp.getRoot(), "absent.h2.db")));
        assertNull(CommRegistry.getDatabase());
        // Opening also does not create the missing file.
        assertFalse(new File(tmp.getRoot(), "absent.h2.db").exists());
    }
}
