/*
 * Clears the screen elements tied to a category. forCategory captures the category id, and delete
 * runs a fixed order of statements, each binding that id to its single placeholder. Placements
 * inside the category are always removed. Elements that show the category are either deleted
 * together with their own placements or kept with their link cleared.
 */
package at.ixdavan.bauinf.db.screen;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.poi.PoiCategory;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * What the screens do with a category: screen elements placed in it (as a topology category), and
 * screen elements that show it (as their OOI category).
 */
public class ElementAction {
    private static final Logger LOG = Logger.getLogger(ElementAction.class);

    private final int categoryId;

    private ElementAction(int categoryId) {
        this.categoryId = categoryId;
    }

    /** Null for a category without a row, which no screen element can refer to. */
    public static ElementAction forCategory(PoiCategory category) {
        return category.getId() == null ? null : new ElementAction(category.getId());
    }

    /**
     * Removes the placements in the category; with deleteElements the elements that show the
     * category are deleted, otherwise they only lose it. False, after logging, if the database
     * refused; a null action has nothing to remove.
     */
    public static boolean delete(ElementAction action, boolean deleteElements) {
        if (action == null) {
            return true;
        }
        try {
            // Each statement runs as soon as it is reached. If a later one fails, the earlier ones
            // stay executed and nothing here undoes them.
            action.execute("DELETE FROM element_placement WHERE topology_category_id = ?");
            if (deleteElements) {
                // The placements of the elements about to be deleted go first, so no placement is
                // left pointing at a deleted screen element.
                action.execute("DELETE FROM element_placement WHERE screen_element_id IN "
                    + "(SELECT id FROM screen_element WHERE ooi_category_id = ?)");
                action.execute("DELETE FROM screen_element WHERE ooi_category_id = ?");
            } else {
                action.execute("UPDATE screen_element SET ooi_category_id = NULL WHERE ooi_category_id = ?");
            }
            return true;
        } catch (SQLException e) {
            LOG.error("could not remove the screen elements of category id=" + action.categoryId, e);
            return false;
        }
    }

    private void execute(String sql) throws SQLException {
        CadmsDB db = CadmsDB.getInstance();
        PreparedStatement st = null;
        try {
            st = db.prepareStatement(sql);
            st.setInt(1, categoryId);
            st.executeUpdate();
        } finally {
            // The statement is closed even when executeUpdate throws; the exception then reaches
            // delete.
            db.close(null, st);
        }
    }
}
