/*
 * Loads rows of category_add_mode on demand and keeps them in a static cache keyed by id. getById
 * checks the cache first and falls back to loadById, which runs one SELECT and stores the new
 * instance in the cache; loadAll fetches every id of the table and resolves each one through
 * getById, so a row already cached is not queried again. The rows are read-only from the
 * application's side: save and delete write nothing.
 */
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

public class CategoryAddModeDbImpl extends DbObject implements CategoryNode {
    private static final Logger LOG = Logger.getLogger(CategoryAddModeDbImpl.class);

    /**
     * Returned by getTable and passed to IdQueries.loadAllIds in loadAll to list the ids of this
     * table.
     */
    public static final TableDescriptor TABLE = new TableDescriptor(
    "category_add_mode", // table name in DB
            "category_add_mode_id_seq",  // sequence name for primary key
    CategoryAddModeColumn.values(), // table columns
    CategoryAddModeColumn.ID); // primary key

    /**
     * Shared by every static method; all of them are synchronized on the class, so a lookup and
     * the following insert cannot interleave with another thread's.
     */
    private static final Map<Integer, CategoryAddModeDbImpl> CACHE = CadmsDB.createCache();

    private Integer dbId = null;
    private String label = null;
    private String description = null;
    private int orderRank = 0;

    private CategoryAddModeDbImpl(Integer id,
                                  String label,
                                  String description,
                                  int orderRank) {
        this.dbId = id;
        this.label = label;
        this.description = description;
        this.orderRank = orderRank;
    }

    @Override
    public Integer getId() {
        return dbId;
    }

    @Override
    public TableDescriptor getTable() {
        return TABLE;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns null for an id with no row, because loadById then creates and caches nothing; such a
     * miss runs the query again on every call.
     */
    public synchronized static CategoryAddModeDbImpl getById(int id) {
        CategoryAddModeDbImpl ret = CategoryAddModeDbImpl.CACHE.get(id);
        if (ret == null) {
            ret = CategoryAddModeDbImpl.loadById(id);
        }
        return ret;
    }

    private synchronized static CategoryAddModeDbImpl loadById(int id) {
        PreparedStatement sel = null;
        ResultSet rs = null;
        CategoryAddModeDbImpl ret = null;
        try {
            String sql = "SELECT label, description, order_rank FROM category_add_mode WHERE id = ?";
            sel = CadmsDB.getInstance().prepareStatement(sql);
            sel.setInt(1, id);
            rs = sel.executeQuery();
            // ID is the primary key, so this body runs once or not at all.
            while (rs.next()) {
                String label = rs.getString("label");
                String description = rs.getString("description");
                int orderRank = rs.getInt("order_rank");

                ret = new CategoryAddModeDbImpl(id, label, description, orderRank);
                // ret.getId() equals id here, so the cache key matches the later lookup in
                // getById.
                CategoryAddModeDbImpl.CACHE.put(ret.getId(), ret);
            }
        } 
        catch (SQLException ex) {
            LOG.error("could not load from category_add_mode item id="+id, ex);
            // The checked SQLException is logged and rethrown wrapped, so callers of getById and
            // loadAll see SqlLoadingException.
            throw new SqlLoadingException(ex);
        }
        finally {
            // Runs in finally, so the result set and statement are released both after a
            // successful read and after a failure.
            CadmsDB.getInstance().close(rs, sel);
        }
        return ret;
    }

    public static synchronized List<CategoryAddModeDbImpl> loadAll() {
        List<CategoryAddModeDbImpl> ret = new ArrayList<CategoryAddModeDbImpl>();
        // The ids come from the table itself, so getById should find a row for each; the list
        // keeps the order loadAllIds returns.
        for (Integer id : IdQueries.loadAllIds(CategoryAddModeDbImpl.TABLE)) {
            ret.add(getById(id));
        }
        return ret;
    }

    /**
     * Value read from the order_rank column; CategoryAddMode.getOrderRank delegates to it.
     */
    @Override
    public int getOrderRank() {
        return orderRank;
    }

    @Override
    public boolean delete() {
        // instances of this type are never deleted
        return false;
    }

    /**
     * Reports success so callers treat this read-only row as saved.
     */
    @Override
    public synchronized boolean save() {
        // instances of this type are read only, there is nothing to write
        return true;
    }
}
