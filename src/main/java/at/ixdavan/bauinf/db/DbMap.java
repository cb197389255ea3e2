/*
 * Maps one row of the map table to an object and back. query builds one instance per selected row,
 * getById narrows that to a single id, and save and delete write the row through DbObjectWriter
 * and DeleteChecker. The id is null for an object that has no stored row, and save, delete and
 * getById all key on it. toInfo hands the id, name, description and dates on as a MapInfo.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.poi.DbObject;
import at.ixdavan.bauinf.db.util.DbObjectWriter;
import at.ixdavan.bauinf.db.util.DeleteChecker;
import at.ixdavan.bauinf.db.util.QueryRunner;
import at.ixdavan.bauinf.db.util.TableDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A map of a location, a row of the map table: it shows the region of an indoor model. */
public class DbMap extends DbObject {

    /**
     * Ties the map table to its id sequence, its columns and ID as key; getTable hands it to the
     * shared writing and deleting code.
     */
    public static final TableDescriptor TABLE = new TableDescriptor(
        "map", "map_id_seq", MapColumn.values(), MapColumn.ID);

    private Integer id;
    private Integer locationId;
    private int regionId;
    private String name;
    private String description;
    private Date created;
    private Date modified;

    /**
     * Private: instances come only from query, so each one starts out mirroring a stored row.
     */
    private DbMap() {
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public TableDescriptor getTable() {
        return TABLE;
    }

    /** The id of the indoor model (ips_model) whose region the map shows. */
    public int getRegionId() {
        return regionId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** Null if there is no such row. */
    public static DbMap getById(Integer id) {
        // query binds id to the single placeholder, and the first row found is taken.
        List<DbMap> found = query("WHERE id = ?", id);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The rows that the condition (after FROM map) selects. */
    static List<DbMap> query(String condition, Object... values) {
        final List<DbMap> ret = new ArrayList<DbMap>();
        // The condition is appended after FROM map and its placeholders are bound from values in
        // order; each row becomes a new DbMap, added in the order the database returns it.
        QueryRunner.select("SELECT * FROM map " + condition, row -> {
            DbMap map = new DbMap();
            map.id = row.getInteger("id");
            map.locationId = row.getInteger("location_id");
            map.regionId = row.getInteger("region_id");
            map.name = row.getString("name");
            map.description = row.getString("description");
            map.created = row.getDate("created");
            map.modified = row.getDate("modified");
            ret.add(map);
        }, values);
        return ret;
    }

    MapInfo toInfo() {
        return new MapInfo(id, name, description, created, modified);
    }

    /** Inserts the row, stamped as created, or updates it, stamped as modified. */
    @Override
    public boolean save() {
        // created is set only on insert and modified only on update, but both columns are written
        // every time, so the created stamp read with the row is kept.
        if (id == null) {
            created = new Date();
        } else {
            modified = new Date();
        }
        DbObjectWriter writer = new DbObjectWriter(this);
        writer.set(MapColumn.LOCATION_ID, locationId);
        writer.set(MapColumn.REGION_ID, regionId);
        writer.set(MapColumn.NAME, name);
        writer.set(MapColumn.DESCRIPTION, description);
        writer.set(MapColumn.CREATED, CadmsDB.toTimestamp(created));
        writer.set(MapColumn.MODIFIED, CadmsDB.toTimestamp(modified));
        // id takes the value the writer returns; save, delete and getById key on it.
        id = writer.write();
        return true;
    }

    @Override
    public boolean delete() {
        boolean deleted = DeleteChecker.tryDelete(this);
        if (deleted) {
            // Clearing the id marks the object as having no stored row.
            id = null;
        }
        return deleted;
    }
}
