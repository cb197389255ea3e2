package at.ixdavan.bauinf.control;

import at.ixdavan.bauinf.i14y.PathProvider;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.IndoorModel;
import at.ixdavan.bauinf.utils.CommRegistry;
import at.ixdavan.bauinf.position.IndoorPosition;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state of one screen's indoor model: the floor shown and the area the position is in. The
 * floor of a position is the one whose elevation lies nearest to its height; while following, the
 * floor shown follows the position. The model becomes the model positions are tracked in.
 */
public class BimControl {
    private final IndoorModel model;
    private final List<BimControlListener> listeners = new CopyOnWriteArrayList<BimControlListener>();
    private Floor currentFloor;
    private Area currentArea;
    private boolean following;

    /**
     * @param startElevation the height whose floor is shown first
     * @param removeExistingModelIfAny whether the model replaces a model already tracked in
     */
    public BimControl(IndoorModel model, double startElevation, boolean removeExistingModelIfAny) {
        this.model = model;
        currentFloor = findFloor(new Vector3D(0, 0, startElevation));
        if (removeExistingModelIfAny || CommRegistry.getActiveModel() == null) {
            CommRegistry.setActiveModel(model);
        }
    }

    public IndoorModel getModel() {
        return model;
    }

    /** Forgets the listeners and stops the model from being the tracked one. */
    public void dispose() {
        listeners.clear();
        if (CommRegistry.getActiveModel() == model) {
            CommRegistry.setActiveModel(null);
        }
    }

    public void addListener(BimControlListener listener) {
        listeners.add(listener);
    }

    public void removeListener(BimControlListener listener) {
        listeners.remove(listener);
    }

    public Floor getCurrentFloor() {
        return currentFloor;
    }

    /** Shows the floor and tells the listeners; null or the floor shown changes nothing. */
    public void setCurrentFloor(Floor floor) {
        Floor previous = currentFloor;
        if (floor != null && floor != previous) {
            currentFloor = floor;
            for (BimControlListener l : listeners) {
                l.onFloorChanged(previous, floor);
            }
        }
    }

    /** The floor of the local position; null for a model without floors. */
    public Floor findFloor(Vector3D local) {
        Floor found = null;
        for (Building building : model.getBuildings()) {
            for (Floor floor : building.getFloors()) {
                if (found == null || Math.abs(floor.getElevation() - local.z) < Math.abs(found.getElevation() - local.z)) {
                    found = floor;
                }
            }
        }
        return found;
    }

    public double getElevation(Floor floor) {
        return floor.getElevation();
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    /**
     * Takes a position in local metres: tells the listeners when it enters another area of its
     * floor (null outside all), and while following shows its floor.
     */
    public void updatePosition(IndoorPosition position) {
        Vector3D local = position.position;
        Floor floor = findFloor(local);
        Area area = null;
        for (Area a : floor != null ? floor.getAreas() : Collections.<Area>emptyList()) {
            if (a.getOutline() != null && PathProvider.getImplementation().create(a.getOutline().getPoints()).contains(local.x, local.y)) {
                area = a;
            }
        }
        Area previous = currentArea;
        if (area != previous) {
            currentArea = area;
            for (BimControlListener l : listeners) {
                l.onAreaChanged(previous, area);
            }
        }
        if (following) {
            setCurrentFloor(floor);
        }
    }
}
