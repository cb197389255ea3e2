/*
 * Reads points of interest from the poi table, each with its category id, its texts and an
 * optional local position. find combines an optional location filter with the category trees of a
 * screen, which collectTree gathers. Both find and findByCategory pass a condition and its values
 * to query, which appends them after the table and orders by id. getCategory looks the category up
 * anew on each call.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.poi.DbObject;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.db.util.QueryRunner;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.List;

/**
 * A point of interest, a row of the poi table: it belongs to a PoiCategory and lies at a place of
 * its location, in local metres.
 */
public class POI {
    private final Integer id;
    private final Integer categoryId;
    private final String name;
    private final String description;
    private final Vector3D position;

    private POI(Integer id, Integer categoryId, String name, String description, Vector3D position) {
        this.id = id;
        this.categoryId = categoryId;
        this.name = name;
        this.description = description;
        this.position = position;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public PoiCategory getCategory() {
        return categoryId == null ? null : PoiCategory.getById(categoryId);
    }

    /** The place in local metres of the location, or null if it has none. */
    public Vector3D getPosition() {
        return position;
    }

    /** The POIs of the category, by id. */
    public static List<POI> findByCategory(PoiCategory category) {
        // category must not be null, since its id is read directly.
        return query("WHERE category_id = ?", category.getId());
    }

    /**
     * The POIs of the location (any location if null) whose category lies in the primary or the
     * secondary category tree of the screen (any category if the screen is null), by id.
     */
    public static List<POI> find(Location location, ScreenProperties screen) {
        // The always-true start lets each filter that follows begin with AND.
        StringBuilder condition = new StringBuilder("WHERE 1 = 1");
        List<Object> values = new ArrayList<Object>();
        if (location != null) {
            condition.append(" AND location_id = ?");
            values.add(location.getId());
        }
        if (screen != null) {
            List<Integer> ids = new ArrayList<Integer>();
            collectTree(PoiCategory.getById(screen.getPrimaryCategoryId()), ids);
            collectTree(PoiCategory.getById(screen.getSecondaryCategoryId()), ids);
            // Neither category of the screen exists, so no POI can match and no query is run.
            if (ids.isEmpty()) {
                return new ArrayList<POI>();
            }
            condition.append(" AND category_id ").append(DbObject.inClause(ids.toArray(new Integer[0])));
        }
        return query(condition.toString(), values.toArray());
    }

    private static void collectTree(PoiCategory category, List<Integer> ids) {
        // Adds a category before its children, depth first: for a root 1 with children 2 and 3,
        // where 2 has child 4, ids gets 1, 2, 4, 3.
        if (category != null) {
            ids.add(category.getId());
            for (PoiCategory child : category.getChildren()) {
                collectTree(child, ids);
            }
        }
    }

    private static List<POI> query(String condition, Object... values) {
        final List<POI> ret = new ArrayList<POI>();
        QueryRunner.select("SELECT id, category_id, name, description, x, y, z FROM poi " + condition + " ORDER BY id",
            row -> {
                Double x = row.getDouble("x");
                Double z = row.getDouble("z");
                // A missing x means no position at all; a missing z is read as 0.
                Vector3D position = x == null ? null : new Vector3D(x, row.getDouble("y"), z == null ? 0 : z);
                ret.add(new POI(row.getInteger("id"), row.getInteger("category_id"), row.getString("name"),
                    row.getString("description"), position));
            }, values);
        return ret;
    }
}
