/*
 * Reads the indoor models of a location from ips_model and builds them into IndoorModel objects.
 * forLocation and getById both run query, which turns each row into an IpsModel holding only its
 * id, location and name. load then reads that model's buildings and floors in one joined query and
 * its areas in a second, attaching each area to a floor the first query found. The location's
 * mapping is fetched anew from Location whenever load or toRegion asks for it.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.util.QueryRunner;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.IndoorModel;
import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.utils.Polygon;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An indoor model stored for a location, a row of ips_model with its buildings, floors and areas.
 */
public class IpsModel {
    private final int id;
    private final int locationId;
    private final String name;

    private IpsModel(int id, int locationId, String name) {
        this.id = id;
        this.locationId = locationId;
        this.name = name;
    }

    /** The models of the location by id; none for a location without a row. */
    public static List<IpsModel> forLocation(Location location) {
        // A null location, or one not yet stored, has no id to match, so an empty list comes back
        // without a query.
        return location == null || location.getId() == null ? new ArrayList<IpsModel>()
            : query("WHERE location_id = ?", location.getId());
    }

    /** Null if there is no such row. */
    public static IpsModel getById(int id) {
        List<IpsModel> found = query("WHERE id = ?", id);
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<IpsModel> query(String condition, Object value) {
        final List<IpsModel> ret = new ArrayList<IpsModel>();
        // The condition goes between the table and ORDER BY id, and the single value is bound to
        // its placeholder.
        QueryRunner.select("SELECT id, location_id, name FROM ips_model " + condition + " ORDER BY id",
            row -> ret.add(new IpsModel(row.getInteger("id"), row.getInteger("location_id"), row.getString("name"))),
            value);
        return ret;
    }

    /**
     * Reads the model: its buildings and their floors by id, and unless floorsOnly the floors'
     * areas. With withMapping it gets the mapping of its location.
     */
    public IndoorModel load(boolean withMapping, boolean floorsOnly) {
        IndoorModel model = new IndoorModel(id);
        final Map<Integer, Building> buildings = new HashMap<Integer, Building>();
        final Map<Integer, Floor> floors = new HashMap<Integer, Floor>();
        // The LEFT JOIN yields a building with no floors as one row with a null floor id, so every
        // building of the model is added; a building with n floors arrives as n rows, hence the
        // lookup in buildings before creating one.
        QueryRunner.select("SELECT b.id AS building_id, b.name AS building_name, f.id, f.name, f.elevation, f.height "
                + "FROM building b LEFT JOIN floor f ON f.building_id = b.id WHERE b.ips_model_id = ? ORDER BY b.id, f.id",
            row -> {
                Building building = buildings.get(row.getInteger("building_id"));
                if (building == null) {
                    building = new Building(row.getInteger("building_id"));
                    building.setName(row.getString("building_name"));
                    buildings.put(building.getId(), building);
                    model.addBuilding(building);
                }
                // Skips the null floor of a building that has no floors.
                if (row.getInteger("id") != null) {
                    Floor floor = new Floor(row.getInteger("id"));
                    floor.setName(row.getString("name"));
                    floor.setElevation(row.getDouble("elevation"));
                    floor.setHeight(row.getDouble("height"));
                    building.addFloor(floor);
                    floors.put(floor.getId(), floor);
                }
            }, id);
        // Runs after the floor query because each area is attached through the floors map that
        // query filled.
        if (!floorsOnly) {
            QueryRunner.select("SELECT a.id, a.floor_id, a.name, a.outline FROM area a JOIN floor f ON a.floor_id = f.id "
                    + "JOIN building b ON f.building_id = b.id WHERE b.ips_model_id = ? ORDER BY a.id",
                row -> {
                    Area area = new Area(row.getInteger("id"));
                    area.setName(row.getString("name"));
                    area.setOutline(parseOutline(row.getString("outline")));
                    floors.get(row.getInteger("floor_id")).addArea(area);
                }, id);
        }
        if (withMapping) {
            model.setMapping(Location.getById(locationId).getMapping());
        }
        return model;
    }

    /** The model's region, named as the model; with withMapping it gets the location's mapping. */
    Region toRegion(boolean withMapping) {
        Region region = new Region(id);
        region.setName(name);
        if (withMapping) {
            region.setMapping(Location.getById(locationId).getMapping());
        }
        return region;
    }

    /** "x y, x y, ..." in local metres; null for no outline. */
    private static Polygon parseOutline(String outline) {
        if (outline == null || outline.trim().isEmpty()) {
            return null;
        }
        List<Vector2D> points = new ArrayList<Vector2D>();
        // Each comma-separated corner is trimmed and split on runs of whitespace; "0 0, 4 0, 4 3"
        // gives the points (0, 0), (4, 0) and (4, 3).
        for (String corner : outline.split(",")) {
            String[] xy = corner.trim().split("\\s+");
            points.add(new Vector2D(Double.parseDouble(xy[0]), Double.parseDouble(xy[1])));
        }
        return new Polygon(points);
    }
}
