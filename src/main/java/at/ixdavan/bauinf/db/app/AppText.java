/*
 * Loads and stores a text of the app by its function. find reads the lowest-id row for a function,
 * and save writes the object through DbObjectWriter: it inserts a row the first time and updates
 * it afterwards. The object keeps the row id it got from its first save, so a second save changes
 * that same row instead of adding another one.
 */
package at.ixdavan.bauinf.db.app;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.DbObjectWriter;
import at.ixdavan.bauinf.db.util.TableDescriptor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** A text about the app that the database carries (a row of app_text), e.g. its name. */
public class AppText {

    public static final TableDescriptor TABLE = new TableDescriptor(
        "app_text", "app_text_id_seq", AppTextColumn.values(), AppTextColumn.ID);

    /**
     * Null when built by the public constructor and until the first save; find sets it from the
     * row.
     */
    private Integer id;
    private final AppTextFunction.TYPE function;
    private String value;

    public AppText(AppTextFunction.TYPE function, String value) {
        this(null, function, value);
    }

    private AppText(Integer id, AppTextFunction.TYPE function, String value) {
        this.id = id;
        this.function = function;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** Inserts the row, or updates it once it has one. */
    public void save() throws SQLException {
        DbObjectWriter writer = new DbObjectWriter(TABLE, id);
        writer.set(AppTextColumn.FUNCTION_ID, function);
        writer.set(AppTextColumn.VALUE, value);
        // writeRow returns the new id on an insert and the same id on an update, so after this
        // line the next save becomes an update.
        id = writer.writeRow();
    }

    /** The first text of this function, or null if there is none. */
    public static AppText find(AppTextFunction.TYPE function) {
        CadmsDB db = CadmsDB.getInstance();
        PreparedStatement sel = null;
        ResultSet rs = null;
        try {
            // Ordering by id makes the result the lowest-id row when several rows share a
            // function.
            sel = db.prepareStatement("SELECT id, value FROM app_text WHERE function_id = ? ORDER BY id");
            sel.setInt(1, function.getId());
            rs = sel.executeQuery();
            return rs.next() ? new AppText(rs.getInt("id"), function, rs.getString("value")) : null;
        } catch (SQLException ex) {
            throw new SqlLoadingException(ex);
        } finally {
            db.close(rs, sel);
        }
    }
}
