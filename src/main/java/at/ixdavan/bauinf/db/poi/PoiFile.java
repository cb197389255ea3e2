/*
 * Loads the files linked to a POI as pairs of a file store id and a resolved FileFunction. The
 * file itself is fetched only when getFileStore is called.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.SqlLoadingException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** A file of a POI: a row of poi_filestore, linking the POI to a FileStore with a function. */
public class PoiFile {
    /**
     * Only the id is kept, so the file content is not loaded along with the list.
     */
    private final int fileStoreId;
    private final FileFunction function;

    private PoiFile(int fileStoreId, FileFunction function) {
        this.fileStoreId = fileStoreId;
        this.function = function;
    }

    public FileFunction getFunction() {
        return function;
    }

    public FileStore getFileStore() {
        // Looks the store up by id on every call; this object keeps no reference to it.
        return FileStore.getById(fileStoreId);
    }

    /** The files of the POI, in the order they were linked. */
    public static List<PoiFile> loadForPoi(POI poi) {
        List<PoiFile> ret = new ArrayList<PoiFile>();
        CadmsDB db = CadmsDB.getInstance();
        PreparedStatement sel = null;
        ResultSet rs = null;
        try {
            sel = db.prepareStatement("SELECT file_store_id, function_id FROM poi_filestore WHERE poi_id = ? ORDER BY id");
            sel.setInt(1, poi.getId());
            rs = sel.executeQuery();
            while (rs.next()) {
                // The function is resolved for each row by its id. An SQLException in the loop
                // ends the load with an SqlLoadingException, and finally still closes the
                // statement and result set.
                ret.add(new PoiFile(rs.getInt("file_store_id"), FileFunction.getById(rs.getInt("function_id"))));
            }
        } catch (SQLException ex) {
            throw new SqlLoadingException(ex);
        } finally {
            db.close(rs, sel);
        }
        return ret;
    }
}
