package at.ixdavan.bauinf.db;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.h2.tools.RunScript;

/** Database files made from the shipped schema, for the tests. */
public final class TestDb {

    private TestDb() {
    }

    /** Makes dir/name.h2.db from schema.sql. */
    public static File makeFromSchema(File dir, String name) throws Exception {
        File base = new File(dir, name);
        try (Connection con = DriverManager.getConnection("jdbc:h2:" + base.getAbsolutePath(), "sa", "");
             InputStreamReader schema = new InputStreamReader(
                 CadmsDB.class.getResourceAsStream("schema.sql"), StandardCharsets.UTF_8)) {
            RunScript.execute(con, schema);
        }
        return new File(dir, name + CadmsDB.FILE_SUFFIX);
    }

    /** A new database made from the schema, opened as the current one. */
    public static CadmsDB open(File dir) throws Exception {
        return CadmsDB.open(makeFromSchema(dir, "test"));
    }

    /** Runs an insert or update with the given values on the current database. */
    public static void exec(String sql, Object... values) throws Exception {
        try (PreparedStatement st = CadmsDB.getInstance().prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            st.executeUpdate();
        }
    }
}
