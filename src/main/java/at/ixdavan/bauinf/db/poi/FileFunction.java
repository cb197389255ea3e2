package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.IdQueries;
import at.ixdavan.bauinf.db.util.TableDescriptor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Read-only row of poi_filestore_functions; FileFunctionType gives each known id its meaning in
 * the application.
 */
public class FileFunction extends DbObject {

    private static final Logger LOG = Logger.getLogger(FileFunction.class);

    public static final TableDescriptor TABLE = new TableDescriptor(
        "poi_filestore_functions", // table name in DB
        "poi_filestore_functions_id_seq",  // sequence name for primary key
        FileFunctionColumn.values(), // table columns
        FileFunctionColumn.ID); // primary key

    private static final Map<Integer, FileFunction> CACHE = CadmsDB.createCache();

    private String label = null;
    private String description = null;
    private boolean onlyOncePerPoi = true;

    /**
     * Package-private so FileFunctionType.matches can compare it.
     */
    Integer dbId;

    private FileFunction(Integer dbId, String label, String description, boolean onlyOncePerPoi) {
        this.dbId = dbId;
        this.label = label;
        this.description = description;
        this.onlyOncePerPoi = onlyOncePerPoi;
    }

    @Override
    public Integer getId() {
        return dbId;
    }

    @Override
    public TableDescriptor getTable() {
        return TABLE;
    }

    @Override
    public boolean save() {
        // Writes nothing; instances are only built by loadById with a non-null id, so this reports
        // true for them.
        return this.dbId != null;
    }

    @Override
    public boolean delete() {
        // instances of this type are never deleted
        return false;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    /**
     * the FileFunction instances provided by the database have a meaning inside the application.
     * This method returns the meaning (i.e. FileFunctionType) of this instance, this is done by
     * checking the ID.
     * Throws a RuntimeException if no type matches the ID.
     */
    public FileFunctionType getType() {
        // A row in poi_filestore_functions without a matching constant makes this throw.
        for(FileFunctionType type : FileFunctionType.values()) {
            if(type.matches(this)) {
                return type;
            }
        }
        throw new RuntimeException("incomplete implementation of FileFunction with id="+this.dbId);
    }

    /**
     * if this is true only one instance of this function is allowed per POI instance
     */
    public boolean isOnlyOncePerPoi() {
        return onlyOncePerPoi;
    }


    // =============================================================================================
    // static methods
    // =============================================================================================

    public synchronized static FileFunction getById(int id) {
        // Null when no row has this id.
        FileFunction ret = FileFunction.CACHE.get(id);
        if(ret == null) {
            ret = FileFunction.loadById(id);
        }
        return ret;
    }


    public static synchronized List<FileFunction> loadAll() {
        List<FileFunction> ret = new ArrayList<FileFunction>();

        // One query per id not yet cached, in the order IdQueries.loadAllIds returns.
        for(Integer id : IdQueries.loadAllIds(TABLE) ) {
            ret.add(getById(id));
        }
        return ret;
    }

    /**
     * A null id returns null without a query; a missing row returns null and caches nothing, so it
     * is looked up again next time.
     */
    private static FileFunction loadById(Integer id) {
        FileFunction ret = null;
        if(id != null) {
            // data is not in cache, try the db
            PreparedStatement sel = null;

            ResultSet rs = null;
            try {
                String sql = "SELECT label, description, only_once_per_poi " +
                             "FROM poi_filestore_functions " +
                             "WHERE id = ?";
                sel = CadmsDB.getInstance().prepareStatement(sql);
                sel.setInt(1, id);
                rs = sel.executeQuery();
                while (rs.next()) {
                    String label = rs.getString("label");
                    String desc = rs.getString("description");
                    // getBoolean yields false for a SQL NULL.
                    boolean only = rs.getBoolean("only_once_per_poi");

                    ret = new FileFunction(id, label, desc, only);
                    FileFunction.CACHE.put(id, ret);
                }
            }
            catch (SQLException ex) {
                LOG.error("error loading FileFunction instance id="+id, ex);
                throw new SqlLoadingException(ex);
            }
            finally {
                CadmsDB.getInstance().close(rs, sel);
            }
        }
        return ret;
    }
}
