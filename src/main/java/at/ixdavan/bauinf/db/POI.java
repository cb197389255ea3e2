package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.poi.PoiCategory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** A point of interest, a row of the poi table; it belongs to a PoiCategory. */
public class POI {
    private final Integer id;

    private POI(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    /** The POIs of the category, by id. */
    public static List<POI> findByCategory(PoiCategory category) {
        List<POI> ret = new ArrayList<POI>();
        CadmsDB db = CadmsDB.getInstance();
        PreparedStatement sel = null;
        ResultSet rs = null;
        try {
            sel = db.prepareStatement("SELECT id FROM poi WHERE category_id = ? ORDER BY id");
            sel.setInt(1, category.getId());
            rs = sel.executeQuery();
            while (rs.next()) {
                ret.add(new POI(rs.getInt("id")));
            }
        } catch (SQLException ex) {
            throw new SqlLoadingException(ex);
        } finally {
            db.close(rs, sel);
        }
        return ret;
    }
}
