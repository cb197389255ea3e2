/*
 * Deletes one object's row by its primary key and reports whether the database allowed it. A
 * refused delete, such as one a foreign key blocks, is logged at info level and returned as false
 * instead of thrown. The statement comes from the shared CadmsDB instance and is closed on both
 * paths.
 */
package at.ixdavan.bauinf.db.util;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.poi.DbObject;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Deletes rows that nothing refers to any more. The schema's foreign keys tell whether a row is
 * still referred to: the database then refuses the delete.
 */
public final class DeleteChecker {
    private static final Logger LOG = Logger.getLogger(DeleteChecker.class);

    private DeleteChecker() {
    }

    /**
     * Deletes the object's row; false if the database refused it. An object without an id has no
     * row, and counts as deleted.
     */
    public static boolean tryDelete(DbObject object) {
        // An object without an id was never stored, so no statement is prepared at all.
        if (object.getId() == null) {
            return true;
        }
        TableDescriptor table = object.getTable();
        CadmsDB db = CadmsDB.getInstance();
        PreparedStatement st = null;
        try {
            // The table and key column names come from the object's TableDescriptor; only the id
            // is a bound parameter.
            st = db.prepareStatement("DELETE FROM " + table.getName() + " WHERE " + table.getPrimaryKey().getSqlName() + " = ?");
            st.setInt(1, object.getId());
            // The update count is not checked, so a delete that matches no row still returns true.
            st.executeUpdate();
            return true;
        } catch (SQLException e) {
            LOG.info("row " + object.getId() + " of " + table + " not deleted: " + e.getMessage());
            return false;
        } finally {
            // There is no result set for a delete, hence null; this runs whether the delete
            // succeeded or threw.
            db.close(null, st);
        }
    }
}
