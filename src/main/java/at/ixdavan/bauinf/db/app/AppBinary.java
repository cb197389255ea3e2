/*
 * Reads and writes app_binary rows, each storing a byte array for an AppBinaryFunction type. The
 * public constructor makes an unstored instance with a null id. save writes it through
 * DbObjectWriter and keeps the returned id, delete removes the row by id and then clears it, and
 * find builds a stored instance from the first matching row. Statements come from the shared
 * CadmsDB instance and are closed in finally blocks.
 */
package at.ixdavan.bauinf.db.app;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.DbObjectWriter;
import at.ixdavan.bauinf.db.util.TableDescriptor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Binary data about the app that the database carries (a row of app_binary), e.g. an icon. Two
 * instances are equal when they stand for the same row.
 */
public class AppBinary {

    public static final TableDescriptor TABLE = new TableDescriptor(
        "app_binary", "app_binary_id_seq", AppBinaryColumn.values(), AppBinaryColumn.ID);

    private Integer id;
    private final AppBinaryFunction.TYPE function;
    private final byte[] data;

    public AppBinary(AppBinaryFunction.TYPE function, byte[] data) {
        this(null, function, data);
    }

    private AppBinary(Integer id, AppBinaryFunction.TYPE function, byte[] data) {
        this.id = id;
        this.function = function;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    /** Inserts the row, or updates it once it has one. */
    public void save() throws SQLException {
        DbObjectWriter writer = new DbObjectWriter(TABLE, id);
        writer.set(AppBinaryColumn.FUNCTION_ID, function);
        writer.set(AppBinaryColumn.DATA, data);
        id = writer.writeRow();
    }

    /** Deletes the row; the instance then has none. */
    public void delete() throws SQLException {
        // An instance without an id has no row, so nothing is deleted.
        if (id != null) {
            CadmsDB db = CadmsDB.getInstance();
            PreparedStatement st = null;
            try {
                st = db.prepareStatement("DELETE FROM app_binary WHERE id = ?");
                st.setInt(1, id);
                st.executeUpdate();
                // The id is cleared only after the update has run, so a failing delete leaves it
                // set.
                id = null;
            } finally {
                db.close(null, st);
            }
        }
    }

    /** The first binary of this function, or null if there is none. */
    public static AppBinary find(AppBinaryFunction.TYPE function) {
        CadmsDB db = CadmsDB.getInstance();
        PreparedStatement sel = null;
        ResultSet rs = null;
        try {
            sel = db.prepareStatement("SELECT id, data FROM app_binary WHERE function_id = ? ORDER BY id");
            // The function is matched by its numeric id.
            sel.setInt(1, function.getId());
            rs = sel.executeQuery();
            return rs.next() ? new AppBinary(rs.getInt("id"), function, rs.getBytes("data")) : null;
        } catch (SQLException ex) {
            // The checked SQLException is rethrown unchecked, so find declares none.
            throw new SqlLoadingException(ex);
        } finally {
            db.close(rs, sel);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Only instances with the same non-null id are equal; two unstored instances never are.
        return o instanceof AppBinary && id != null && id.equals(((AppBinary) o).id);
    }

    @Override
    public int hashCode() {
        return function.hashCode();
    }
}
