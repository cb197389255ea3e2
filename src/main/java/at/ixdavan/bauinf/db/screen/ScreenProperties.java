/*
 * Reads screen rows into ScreenProperties through query, which runs a SELECT of COLUMNS with the
 * given values and builds one object per row. The row constructor parses every column, including
 * the comma-separated view modes and the enum name of the type. The public constructor makes an
 * unstored screen with all view modes and the field defaults. Only rotation can change after
 * construction, and only in memory. ScreenHolder builds its lookups on query and COLUMNS.
 */
package at.ixdavan.bauinf.db.screen;

import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.util.QueryRunner;
import at.ixdavan.bauinf.db.util.RowReader;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The configuration of a screen, a row of the screen table: its type, the view modes it allows, its
 * rotation, routing, visibility and background colour; it shows two category trees.
 */
public class ScreenProperties {

    /** What a screen shows: a georeferenced map, a picture without georeference, or a list. */
    public enum Type {
        GEO,
        IMAGE,
        LIST
    }

    /** How the content of a screen may be laid out: image only, image and list, list only. */
    public enum ViewMode {
        FULL_IMAGE,
        SPLIT,
        LIST
    }

    /**
     * Every query must select these names, because the row constructor reads each of them by name.
     */
    static final String COLUMNS = "id, name, type, view_modes, rotation, routing_allowed, always_visible, "
        + "background_color, primary_category_id, secondary_category_id";

    private final Integer id;
    private final String name;
    private final Type type;
    /**
     * A new screen allows all modes; a loaded screen replaces this with the modes listed in its
     * row.
     */
    private EnumSet<ViewMode> viewModes = EnumSet.allOf(ViewMode.class);
    private double rotation;
    private boolean routingAllowed;
    private boolean alwaysVisible;
    private int backgroundColor = 0xFFFFFFFF;
    private Integer primaryCategoryId;
    private Integer secondaryCategoryId;

    /** A screen that is not stored, with the defaults of a new row. */
    public ScreenProperties(String name, Type type) {
        this(null, name, type);
    }

    private ScreenProperties(Integer id, String name, Type type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    private ScreenProperties(RowReader row) throws SQLException {
        // Type.valueOf needs the exact constant name, such as "GEO"; any other text throws
        // IllegalArgumentException.
        this(row.getInteger("id"), row.getString("name"), Type.valueOf(row.getString("type")));
        viewModes = EnumSet.noneOf(ViewMode.class);
        // "FULL_IMAGE, SPLIT" gives FULL_IMAGE and SPLIT. Blank pieces, as in "LIST, ,SPLIT" or an
        // empty text, are skipped, so an empty column yields no modes rather than all of them. An
        // unknown name throws.
        for (String mode : row.getString("view_modes").split(",")) {
            if (!mode.trim().isEmpty()) {
                viewModes.add(ViewMode.valueOf(mode.trim()));
            }
        }
        rotation = row.getDouble("rotation");
        routingAllowed = row.getBoolean("routing_allowed");
        alwaysVisible = row.getBoolean("always_visible");
        backgroundColor = row.getInteger("background_color");
        primaryCategoryId = row.getInteger("primary_category_id");
        secondaryCategoryId = row.getInteger("secondary_category_id");
    }

    /** Null for a screen that is not stored. */
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public EnumSet<ViewMode> getViewModes() {
        // Returns a copy, so callers cannot change the modes of this screen.
        return EnumSet.copyOf(viewModes);
    }

    /** Degrees by which the content is turned. */
    public double getRotation() {
        return rotation;
    }

    /** Changes the rotation in memory only. */
    public void setRotation(double rotation) {
        this.rotation = rotation;
    }

    public boolean isRoutingAllowed() {
        return routingAllowed;
    }

    public boolean isAlwaysVisible() {
        return alwaysVisible;
    }

    /** An ARGB colour. */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    public Integer getPrimaryCategoryId() {
        return primaryCategoryId;
    }

    public Integer getSecondaryCategoryId() {
        return secondaryCategoryId;
    }

    /** All stored screens by id. */
    public static List<ScreenProperties> getAll() {
        return query("SELECT " + COLUMNS + " FROM screen ORDER BY id");
    }

    /**
     * The screen (the one with the lowest id) whose primary or secondary category is the given
     * root category; null if there is none.
     */
    public static ScreenProperties forCategory(PoiCategory root) {
        if (root == null || root.getId() == null) {
            return null;
        }
        List<ScreenProperties> found = query("SELECT " + COLUMNS + " FROM screen "
            + "WHERE primary_category_id = ? OR secondary_category_id = ? ORDER BY id", root.getId(), root.getId());
        return found.isEmpty() ? null : found.get(0);
    }

    /** The screens that the query, which selects COLUMNS, returns. */
    static List<ScreenProperties> query(String sql, Object... values) {
        final List<ScreenProperties> ret = new ArrayList<ScreenProperties>();
        // Each row handed to the callback becomes one ScreenProperties, appended in the order
        // received.
        QueryRunner.select(sql, row -> ret.add(new ScreenProperties(row)), values);
        return ret;
    }
}
