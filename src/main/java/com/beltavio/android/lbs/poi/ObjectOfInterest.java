/*
 * Wraps a POI category, a POI or a location in one type that the menus list and the info screen
 * shows, copying the name and description when it is made. Only an object that holds a category
 * can be edited. Each setter changes both the copy and the category, then store saves the category
 * and commits the shared database, as the flags ask. Icons are kept in one static map that all
 * objects share; getIcon reads it and falls back to a bundled POI symbol.
 */
package com.beltavio.android.lbs.poi;

import android.graphics.Bitmap;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.utils.Vector3D;

import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.lbs.R;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * What the screens show of a POI category, a POI or a location: a name and a description. An
 * object of a category also edits it: the setters write the category, store it with save and
 * commit the database with commit. A category's icon is kept while the app runs, as the database
 * holds none.
 */
public class ObjectOfInterest {
    /**
     * The keys are weak, so an icon is dropped once its category object is no longer reachable
     * anywhere else.
     */
    private static final Map<PoiCategory, Bitmap> ICONS = new WeakHashMap<PoiCategory, Bitmap>();

    /**
     * Null for an object made from a location. It is the POI's own category for an object made
     * from a POI.
     */
    private final PoiCategory category;
    private String name;
    private String description;
    /**
     * Only fromPoi sets this, so it stays null for categories and locations.
     */
    private Vector3D position;

    private ObjectOfInterest(PoiCategory category, String name, String description) {
        this.category = category;
        this.name = name;
        this.description = description;
    }

    /** Null for null. */
    public static ObjectOfInterest fromCategory(PoiCategory category) {
        return category == null ? null : new ObjectOfInterest(category, category.getLabel(), category.getDescription());
    }

    public static ObjectOfInterest fromPoi(POI poi) {
        // A null poi throws a NullPointerException here. The POI's category is kept so that
        // getIcon can show that category's icon.
        ObjectOfInterest ret = new ObjectOfInterest(poi.getCategory(), poi.getName(), poi.getDescription());
        ret.position = poi.getPosition();
        return ret;
    }

    public static ObjectOfInterest fromLocation(Location location) {
        return new ObjectOfInterest(null, location.getName(), location.getDescription());
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** A POI's place in local metres; null for a category, a location or a POI without one. */
    public Vector3D getPosition() {
        return position;
    }

    public PoiCategory getCategory() {
        return category;
    }

    /** The category's icon, or the POI symbol, at the size. */
    public Bitmap getIcon(int width, int height) {
        // An object without a category, or a category with no icon stored, falls through to the
        // resource symbol. Each call makes a new scaled bitmap.
        Bitmap icon = category == null ? null : ICONS.get(category);
        return icon != null ? Bitmap.createScaledBitmap(icon, width, height, true)
            : AppUtils.loadResourceBitmap(R.drawable.poi_action_poi_info_symbol, width, height);
    }

    /** A new category under this one. */
    public ObjectOfInterest createChild(String name, String description, Bitmap icon, boolean save) {
        // The category must be non-null, so calling this on an object made from a location throws
        // a NullPointerException.
        PoiCategory child = new PoiCategory(name, description);
        category.addChild(child);
        ObjectOfInterest ret = fromCategory(child);
        // The one save flag serves as both save and commit, so the child is stored and committed
        // only through this call. A null icon is stored as null, and getIcon then shows the
        // symbol.
        ret.setIcon(icon, save, save);
        return ret;
    }

    public void setName(String name, boolean save, boolean commit) {
        this.name = name;
        // The setters need a non-null category; an object made from a location throws here after
        // its name has already changed.
        category.setLabel(name);
        store(save, commit);
    }

    public void setDescription(String description, boolean save, boolean commit) {
        this.description = description;
        category.setDescription(description);
        store(save, commit);
    }

    public void setIcon(Bitmap icon, boolean save, boolean commit) {
        ICONS.put(category, icon);
        store(save, commit);
    }

    private void store(boolean save, boolean commit) {
        // Save comes before commit, so a commit includes the change just saved. A commit without a
        // save writes only what was saved earlier.
        if (save) {
            category.save();
        }
        if (commit) {
            CadmsDB.getInstance().commit();
        }
    }

    /** Deletes the category; false if it has children or POIs. */
    public boolean delete() {
        try {
            // An IllegalStateException from this call skips the commit and gives false. A false
            // result from delete itself is still followed by a commit.
            boolean deleted = category.delete();
            CadmsDB.getInstance().commit();
            return deleted;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        // ArrayAdapter shows an item's toString, so the result list displays this name.
        return name;
    }
}
