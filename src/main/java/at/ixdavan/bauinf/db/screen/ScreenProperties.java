package at.ixdavan.bauinf.db.screen;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.poi.PoiCategory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** The configuration of a screen, a row of the screen table; it shows two category trees. */
public class ScreenProperties {
    private final Integer id;
    private final String name;

    private ScreenProperties(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The screen (the one with the lowest id) whose primary or secondary category is the given
     * root category; null if there is none.
     */
    public static ScreenProperties forCategory(PoiCategory root) {
        if (root == null || root.getId() == null) {
            return null;
        }
        ScreenProperties ret = null;
        CadmsDB db = CadmsDB.getInstance();
        PreparedStatement sel = null;
        ResultSet rs = null;
        try {
            sel = db.prepareStatement("SELECT id, name FROM screen "
                + "WHERE primary_category_id = ? OR secondary_category_id = ? ORDER BY id");
            sel.setInt(1, root.getId());
            sel.setInt(2, root.getId());
            rs = sel.executeQuery();
            if (rs.next()) {
                ret = new ScreenProperties(rs.getInt("id"), rs.getString("name"));
            }
        } catch (SQLException ex) {
            throw new SqlLoadingException(ex);
        } finally {
            db.close(rs, sel);
        }
        return ret;
    }
}
