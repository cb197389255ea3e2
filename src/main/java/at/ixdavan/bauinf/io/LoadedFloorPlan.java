/*
 * Holds the result of loading a floor plan: the geometry file, the floor name, the valid flag,
 * floors and areas keyed by integer, and drawable shapes grouped by layer name. The loader fills
 * it in place through the add and set methods, and the getters return the live maps, so changes
 * made through them change the plan.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.model.cafmBased.Area2;
import at.ixdavan.bauinf.model.cafmBased.ConvertableToShape;
import at.ixdavan.bauinf.model.cafmBased.Floor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LoadedFloorPlan {
    private File file;

    private double scale;

    private boolean valid;

    private String floorName;

    /**
     * A TreeMap keeps layers sorted by name; with natural ordering, a null layer name makes
     * addShape throw NullPointerException.
     */
    private Map<String, List<ConvertableToShape>> shapesByLayer = new TreeMap<String, List<ConvertableToShape>>();

    private TreeMap<Integer, Floor> floors = new TreeMap<Integer, Floor>();

    private TreeMap<Integer, Area2> areas = new TreeMap<Integer, Area2>();

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * A second floor with the same id replaces the first; addArea behaves the same way.
     */
    public void addFloor(Integer floorId, Floor floor) {
        floors.put(floorId, floor);
    }

    public void addArea(Integer areaId, Area2 area) {
        areas.put(areaId, area);
    }

    public TreeMap<Integer, Floor> getFloors() {
        return floors;
    }

    public TreeMap<Integer, Area2> getAreas() {
        return areas;
    }

    public Map<String, List<ConvertableToShape>> getShapesByLayer() {
        return shapesByLayer;
    }

    /**
     * The first shape of a layer creates its list and later shapes append, so each list keeps
     * insertion order.
     */
    public void addShape(ConvertableToShape shape, String layer) {
        List<ConvertableToShape> layerShapes = getOrCreateLayer(layer);
        layerShapes.add(shape);
    }

    private List<ConvertableToShape> getOrCreateLayer(String layer) {
        List<ConvertableToShape> layerShapes = shapesByLayer.get(layer);

        if (layerShapes == null) {
            layerShapes = new ArrayList<ConvertableToShape>();
            shapesByLayer.put(layer, layerShapes);
        }
        return layerShapes;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    public String getFloorName(){
        return this.floorName;
    }
}
