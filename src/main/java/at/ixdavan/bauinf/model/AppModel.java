/*
 * Opens a database file as the app's current CadmsDB and reports the outcome as a boolean instead
 * of an exception.
 */
package at.ixdavan.bauinf.model;

import at.ixdavan.bauinf.db.CadmsDB;

import java.io.File;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/** The app's content: the database file it shows. */
public class AppModel {
    private static final Logger LOG = Logger.getLogger(AppModel.class);

    /**
     * Opens the database file and makes it the current database, which CommRegistry hands out.
     * False, after logging, if the file could not be opened; no database is current then.
     */
    public boolean open(File dbFile) {
        try {
            CadmsDB.open(dbFile);
            return true;
        } catch (SQLException e) {
            LOG.error("could not open database " + dbFile, e);
            // Runs before returning false, so the failed open leaves no instance behind for code
            // that calls CadmsDB.getInstance.
            CadmsDB.releaseInstance();
            return false;
        }
    }
}
