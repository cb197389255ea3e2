/*
 * Maps rows of the location table to Location objects and back. query runs SQL that selects
 * COLUMNS and builds one object per row through the RowReader constructor; getById is its
 * single-id case, and save and delete write through DbObjectWriter and DeleteChecker. getMapping
 * reads the location's reference areas on every call and fits an IpsMapping to them, which
 * IpsModel and Path use to turn local metres into geo points.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.poi.DbObject;
import at.ixdavan.bauinf.db.util.DbObjectWriter;
import at.ixdavan.bauinf.db.util.DeleteChecker;
import at.ixdavan.bauinf.db.util.QueryRunner;
import at.ixdavan.bauinf.db.util.RowReader;
import at.ixdavan.bauinf.db.util.TableDescriptor;
import at.ixdavan.bauinf.model.ips.IpsMapping;
import at.ixdavan.bauinf.model.ips.ReferenceArea;
import at.ixdavan.bauinf.utils.GeoPoint;
import at.ixdavan.bauinf.utils.Vector2D;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** A place the app shows, a row of the location table: a building or a region. */
public class Location extends DbObject {

    /** Stored as its ordinal. */
    public enum LocationType {
        BUILDING,
        REGION
    }

    public static final TableDescriptor TABLE = new TableDescriptor(
        "location", "location_id_seq", LocationColumn.values(), LocationColumn.ID);

    /**
     * These are the columns the RowReader constructor reads, so every query passed to query must
     * select them under these names.
     */
    static final String COLUMNS = "id, name, description, type";

    private Integer id;
    private String name;
    private String description;
    /**
     * A LocationType ordinal: 0 for BUILDING, 1 for REGION.
     */
    private int type;

    public Location() {
    }

    Location(RowReader row) throws SQLException {
        this.id = row.getInteger("id");
        this.name = row.getString("name");
        this.description = row.getString("description");
        this.type = row.getInteger("type");
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public TableDescriptor getTable() {
        return TABLE;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The ordinal of a LocationType. */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The mapping fitted to the location's reference areas, read anew on each call; null if it has
     * none.
     */
    public IpsMapping getMapping() {
        final List<ReferenceArea> areas = new ArrayList<ReferenceArea>();
        // A location not yet stored has no reference areas, so no query is run and the result is
        // null.
        if (id != null) {
            QueryRunner.select("SELECT local_x, local_y, latitude, longitude FROM reference_area "
                    + "WHERE location_id = ? ORDER BY id",
                row -> areas.add(new ReferenceArea(new Vector2D(row.getDouble("local_x"), row.getDouble("local_y")),
                    new GeoPoint(row.getDouble("latitude"), row.getDouble("longitude")))),
                id);
        }
        // An empty list gives null rather than an IpsMapping fitted to no areas.
        return areas.isEmpty() ? null : new IpsMapping(areas);
    }

    @Override
    public boolean save() {
        DbObjectWriter writer = new DbObjectWriter(this);
        writer.set(LocationColumn.NAME, name);
        writer.set(LocationColumn.DESCRIPTION, description);
        writer.set(LocationColumn.TYPE, type);
        // The id is not set by hand; it takes the value that write returns.
        id = writer.write();
        return true;
    }

    /** Deletes the row and, through the schema, what belongs to the location alone. */
    @Override
    public boolean delete() {
        boolean deleted = DeleteChecker.tryDelete(this);
        if (deleted) {
            // With the id cleared the object counts as unstored, and getMapping then returns null.
            id = null;
        }
        return deleted;
    }

    /** Null if there is no such row. */
    public static Location getById(Integer id) {
        // Building the select from COLUMNS keeps it in step with the RowReader constructor.
        List<Location> found = query("SELECT " + COLUMNS + " FROM location WHERE id = ?", id);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The locations that the query, which selects COLUMNS, returns. */
    static List<Location> query(String sql, Object... values) {
        final List<Location> ret = new ArrayList<Location>();
        QueryRunner.select(sql, row -> ret.add(new Location(row)), values);
        return ret;
    }
}
