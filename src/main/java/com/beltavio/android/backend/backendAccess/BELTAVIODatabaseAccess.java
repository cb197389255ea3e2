/*
 * Wraps the database that CommRegistry.getDatabase() hands out, behind one lazily created
 * instance. Most methods fetch that database again on each call. When none is open they return
 * null, false or an empty list instead of failing. Reads give regions, models, pictures, maps,
 * locations, POIs and paths. Writes and deletes pass straight to the database and report whether
 * one was open. release() stops a running high-resolution image sync, releases the database and
 * clears the instance, so the next getInstance() starts with fresh search, location state and sync
 * handler.
 */
package com.beltavio.android.backend.backendAccess;

import android.util.Log;

import at.ixdavan.bauinf.db.AppInfo;
import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.DbMap;
import at.ixdavan.bauinf.db.IpsModel;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.LocationFinder;
import at.ixdavan.bauinf.db.MapInfo;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.db.PictureInfo;
import at.ixdavan.bauinf.db.SearchQuery;
import at.ixdavan.bauinf.db.SearchResultUtils;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.screen.ScreenHolder;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.i14y.PictureMetadata;
import at.ixdavan.bauinf.model.ips.IndoorModel;
import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.utils.CommRegistry;

import com.beltavio.android.backend.AppStrings;
import com.beltavio.android.backend.sync.HighResImageSyncHandler;
import com.beltavio.android.backend.utils.AppUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BELTAVIODatabaseAccess implements RegionProvider {

    private static final String logTag = BELTAVIODatabaseAccess.class.getSimpleName();

    /**
     * Set back to null by release(), so the next getInstance() builds a new object.
     */
    private static BELTAVIODatabaseAccess instance;
    
    /**
     * Created on the first getSyncHandler() call and kept for the life of this instance; release()
     * and stopTasks() use it to stop a running sync.
     */
    private HighResImageSyncHandler syncHandler = null;

    /**
     * Holds the last search run by getSearchResults and is replaced on each call that finds an
     * open database.
     */
    private SearchQuery query;

    private BELTAVIODatabaseAccess() {
        super();
        Log.d(logTag, "BELTAVIODatabaseAccess() called");
    }

    /**
     * Synchronized so that concurrent first calls get the same instance.
     */
    public static synchronized BELTAVIODatabaseAccess getInstance() {
        if(instance == null) {
            instance = new BELTAVIODatabaseAccess();
        }
        return instance;
    }

    /**
     * Closes the database but, unlike release(), keeps this instance and does not touch the sync
     * handler.
     */
    public void close() {
        CadmsDB db = CommRegistry.getDatabase();
        if(db != null) {
            db.close();
        }
    }

    /**
     * The argument is read as a map id: the map's region id picks the Region, which is renamed to
     * the map's name and description, e.g. map "Floor 2" with description "East wing" gives "Floor
     * 2, East wing". Any exception while loading is logged and yields null.
     */
    @Override
    public Region getRegion(int mapId) {
        CadmsDB db = CommRegistry.getDatabase();
        Region ips = null;
        if(db != null) {
            DbMap map = db.getDbMap(mapId);
            if(map != null) {
                try {
                    final int ipsId = map.getRegionId();
                    ips = db.getRegion(ipsId, false);
                    if (ips != null) {
                        ips.setName(map.getName() + ", " + map.getDescription());
                    }
                } catch (Exception e) {
                    Log.e(logTag, "error retrieving Region from datbase", e);
                }
            }
        }

        return ips;
    }

    /** The indoor model that the map shows, with the mapping of its location. */
    public IndoorModel loadModel(int mapId) {
        DbMap map = getDbMap(mapId);
        // Null when there is no database, no map for the id, or no model for the map's region; the
        // two flags go to IpsModel.load unchanged.
        IpsModel model = map != null ? IpsModel.getById(map.getRegionId()) : null;
        return model != null ? model.load(true, false) : null;
    }

    /** What the session keeps of the location shown. */
    public static final class LocationState {
        /**
         * Null until setLocationId is called; package-private, so only code in this package can
         * read it.
         */
        Integer locationId;

        public void setLocationId(Integer locationId) {
            this.locationId = locationId;
        }
    }

    /**
     * One per instance, so release() drops it along with the instance.
     */
    private final LocationState locationState = new LocationState();

    public LocationState getLocationState() {
        return locationState;
    }

    public Picture getPictureById(Integer pictureId) {
        CadmsDB db = CommRegistry.getDatabase();
        return db != null ? db.getPicture(pictureId) : null;
    }

    /**
     * True means a database was open and the save was handed to it; an SQLException from the save
     * is thrown on to the caller. saveMap, saveLocation and the delete methods follow the same
     * pattern.
     */
    public boolean savePicture(Picture picture) throws SQLException {
        CadmsDB db = CommRegistry.getDatabase();
        if (db != null){
            db.savePicture(picture);
            return true;
        }
        return false;
    }

    public boolean saveMap(DbMap map) throws SQLException{
        CadmsDB db = CommRegistry.getDatabase();
        if (db != null){
            db.saveMap(map);
            return true;
        }
        return false;
    }

    public boolean saveLocation(Location location) throws SQLException{
        CadmsDB db = CommRegistry.getDatabase();
        if (db != null){
            db.saveLocation(location);
            return true;
        }
        return false;
    }

    public Picture findPicture(Picture picture) throws SQLException{
        CadmsDB db = CommRegistry.getDatabase();
        return db != null ? db.findPicture(picture) : null;
    }

    public boolean commit() {
        CadmsDB db = CommRegistry.getDatabase();
        if (db != null) {
            db.commit();
            return true;
        }
        return false;
    }

    public boolean save(){
        CadmsDB db = CommRegistry.getDatabase();
        if (db != null) {
            db.save();
            return true;
        }
        return false;
    }

    /**
     * Returns null when no database is open, otherwise three parallel arrays {descriptions, ids,
     * types}. Locations come first; pictures and then maps follow only with includeDetails. For
     * example 2 locations, 1 picture and 3 maps give arrays of length 2 without details, or 6 with
     * types location, location, picture, map, map, map.
     */
    public Object[] getSearchResults(String query, boolean includeDetails) {
        CadmsDB db = CommRegistry.getDatabase();
        Object[] objArr = null;
        if (db != null) {
            this.query = new SearchQuery();
            // A null query becomes "*", which is passed to the search as its text.
            if (query == null) {
                query = "*";
            }

            this.query.setSearchText(query);

            // The returned query replaces the field, so the result maps read below come from what
            // the search filled in.
            this.query = db.search(this.query);

            // Keyed by id, so results of one kind that share an id keep only the last description
            // put.
            HashMap<Integer, String> pictureResults = new HashMap<>();
            for (PictureInfo picture : this.query.getPictureResults().values()) {
                pictureResults.put(picture.getId(), picture.getDescription());
            }

            HashMap<Integer, String> mapResults = new HashMap<>();
            for (MapInfo map : this.query.getMapResults().values()) {
                mapResults.put(map.getId(), map.getDescription());
            }

            HashMap<Integer, String> locationResults = new HashMap<>();
            for (Location location : this.query.getLocationResults().values()) {
                locationResults.put(location.getId(), location.getDescription());
            }

            Set<Map.Entry<Integer, String>> picturesEntrySet = SearchResultUtils.toEntrySet(pictureResults);
            Iterator<Map.Entry<Integer, String>> pictureItr = picturesEntrySet.iterator();

            Set<Map.Entry<Integer, String>> mapsEntrySet = SearchResultUtils.toEntrySet(mapResults);
            Iterator<Map.Entry<Integer, String>> mapItr = mapsEntrySet.iterator();

            Set<Map.Entry<Integer, String>> locationsEntrySet = SearchResultUtils.toEntrySet(locationResults);
            Iterator<Map.Entry<Integer, String>> locationsItr = locationsEntrySet.iterator();

            // The array length must equal the number of entries written below, which is why
            // details are counted only under the same flag that writes them.
            Integer numberOfResults = locationsEntrySet.size();
            if (includeDetails) {
                numberOfResults += mapsEntrySet.size() + picturesEntrySet.size();
            }

            String descs[] = new String[numberOfResults];
            Integer ids[] = new Integer[numberOfResults];
            String types[] = new String[numberOfResults];

            int i = 0;
            while (locationsItr.hasNext()) {
                Map.Entry<Integer, String> item = locationsItr.next();
                descs[i] = item.getValue();
                ids[i] = item.getKey();
                types[i] = "location";
                i++;
            }

            if (includeDetails) {
                while (pictureItr.hasNext()) {
                    Map.Entry<Integer, String> item = pictureItr.next();
                    descs[i] = item.getValue();
                    ids[i] = item.getKey();
                    types[i] = "picture";
                    i++;
                }
                while (mapItr.hasNext()) {
                    Map.Entry<Integer, String> item = mapItr.next();
                    descs[i] = item.getValue();
                    ids[i] = item.getKey();
                    types[i] = "map";
                    i++;
                }
            }

            objArr = new Object[3];
            objArr[0] = descs;
            objArr[1] = ids;
            objArr[2] = types;

        }
        return objArr;
    }

    /**
     * The data is loaded into the given Picture object and then read back from it, so the caller's
     * object is changed.
     */
    public byte[] loadPictureBytes(Picture picture) {
        CadmsDB db = CommRegistry.getDatabase();
        if(db != null) {
            db.loadPictureData(picture);
            return picture.getData();
        }
        return null;
    }

    public PictureMetadata getPictureMetadata(Picture picture) {
        CadmsDB db = CommRegistry.getDatabase();
        return db != null ? db.getPictureMetadata(picture) : null;
    }

    /**
     * Order matters: the sync is stopped while the database is still registered, then CadmsDB
     * releases its instance, and only then is this instance cleared.
     */
    public void release() {
        CadmsDB db = CommRegistry.getDatabase();
        String databaseFilePath = "UNKNOWN";
        if(db != null && db.getDatabaseFile() != null) {
            databaseFilePath = db.getDatabaseFile().getAbsolutePath();
        }
        Log.d(logTag, "databaseAccess finished. dbFile: "+ databaseFilePath);

        // getSyncHandler() may create a handler here just to ask whether a sync is running.
        if (CommRegistry.getDatabase()!=null && getSyncHandler().isSyncRunning()) {
            getSyncHandler().stopSyncQuietly();
            try {
                // A failed toast is only logged, so the database is still released.
                AppUtils.showShortToast(AppUtils.getStringRes(AppStrings.high_res_image_sync_paused));
            } catch(Exception e){
                Log.e(logTag, "could not inform use", e);
            }
        }
        CadmsDB.releaseInstance();

        BELTAVIODatabaseAccess.instance = null;
    }

    public List<Location> getLocations(ScreenProperties screen) {
        return LocationFinder.findForScreen(screen);
    }

    /**
     * getPictures also returns an empty list when no database is open or the query fails, so false
     * can mean any of these cases.
     */
    public boolean hasPictures(int locationId) {
        List<PictureInfo> pictures = getPictures(locationId);
        return pictures.size() > 0;
    }

    /**
     * A picture's date is its modified date, or its created date when that is missing. A later
     * date replaces the current pick, so ties keep the first one seen: dates t1 < t2 = t3 pick the
     * second picture. Null when the location has no pictures; loc must not be null.
     */
    public PictureInfo getNewestPicture(Location loc) {
        List<PictureInfo> pictures = getPictures(loc.getId());

        PictureInfo newPic = null;
        Date newPicDate = null;

        for(PictureInfo tmp : pictures){
            Date tmpDate;
            if(tmp.getModifiedDate() != null){
                tmpDate = tmp.getModifiedDate();
            } else {
                tmpDate = tmp.getCreatedDate();
            }

            if(newPic==null || newPicDate.before(tmpDate)){
                //tmp is newer than the current one
                newPic = tmp;
                newPicDate = tmpDate;
            }
        }
        return newPic;
    }

    /**
     * Empty list, never null, when no database is open or the query fails; the failure is logged.
     */
    public List<PictureInfo> getPictures(int locationId) {

        List<PictureInfo> pictures = new ArrayList<PictureInfo>();
        CadmsDB db = CommRegistry.getDatabase();
        if(db != null){
            try {
                pictures = db.getPictureInfos(locationId, false);
            } catch (SQLException e) {
                Log.e(logTag, "could not retrieve PictureInfo instances", e);
            }
        }
        return pictures;
    }

    /**
     * True when the location has at least one map, or when IpsModel finds a model for the location
     * looked up by this id.
     */
    public boolean hasContent(int locationId) {
        List<MapInfo> mapInfos = getMaps(locationId);
        return mapInfos.size() > 0 || IpsModel.forLocation(getLocation(locationId)).size() > 0;
    }

    /**
     * Same date rule and tie handling as getNewestPicture, applied to the location's maps.
     */
    public MapInfo getNewestMap(Location loc) {
        List<MapInfo> maps = getMaps(loc.getId());

        MapInfo newMap = null;
        Date newMapDate = null;

        for(MapInfo tmp : maps){
            Date tmpDate;
            if(tmp.getModifiedDate() != null){
                tmpDate = tmp.getModifiedDate();
            } else {
                tmpDate = tmp.getCreatedDate();
            }

            if(newMap==null || newMapDate.before(tmpDate)){
                //tmp is newer than the current one
                newMap = tmp;
                newMapDate = tmpDate;
            }
        }
        return newMap;
    }

    public List<MapInfo> getMaps(int locationId) {

        ArrayList<MapInfo> maps = new ArrayList<MapInfo>();
        CadmsDB db = CommRegistry.getDatabase();
        if(db != null){
            try {
                maps = db.getMapInfos(locationId, false);
            } catch (SQLException e) {
                Log.e(logTag, "could not retrieve MapInfo instances", e);
            }
        }
        return maps;
    }

    /** The tours of the locations that the screen shows. */
    public List<Path> getPaths(int screenId) {
        List<Path> paths = new ArrayList<Path>();
        for (ScreenHolder screen : ScreenHolder.getScreens()) {
            if (screen.getId() == screenId) {
                for (Location location : getLocations(screen.getProperties())) {
                    paths.addAll(getPaths(location));
                }
            }
        }
        return paths;
    }

    public List<Path> getPaths(Location src) {
        return Path.findFrom(src);
    }

    public Location getLocation(Integer id) {
        CadmsDB db = CommRegistry.getDatabase();
        return db != null ? db.getLocation(id) : null;
    }

    public DbMap getDbMap(Integer id) {
        CadmsDB db = CommRegistry.getDatabase();
        return db != null ? db.getDbMap(id) : null;
    }

    /**
     * Creates a REGION location named "Online Map: " plus locationName and links the picture to
     * it; null, with nothing stored, when no database is open, and null after an error, which is
     * logged.
     */
    public Location createLocationForPicture(Picture picture, String locationName) {
        Location region = null;
        try {
            String name = "Online Map: "+locationName;
            region = new Location();
            region.setName(name);
            region.setDescription(locationName);
            // The type is stored as the enum's ordinal, so reordering LocationType constants
            // changes what this value means.
            region.setType(Location.LocationType.REGION.ordinal());

            CadmsDB db = CommRegistry.getDatabase();
            if(db != null) {
                // The stored copy of the picture is looked up with findPicture and linked to the
                // location that saveLocation returns; the save then persists the link.
                db.addPictureToLocation(db.findPicture(picture), db.saveLocation(region));
                db.save();
                return region;
            }
        } catch (Exception e) {
            Log.e(logTag, "could not save Picture with new Location", e);
        }
        
        return null;

    }

    public boolean deletePicture(int pictureId) throws SQLException {
        CadmsDB db = CommRegistry.getDatabase();
        if (db != null) {
            db.deletePicture(pictureId);
            return true;
        }
        return false;
    }

    public boolean deleteMap(int mapId) throws SQLException {
        CadmsDB db = CommRegistry.getDatabase();
        if (db != null) {
            db.deleteMap(mapId);
            return true;
        }
        return false;
    }

    public boolean deleteLocation(int locationId) throws SQLException {
        CadmsDB db = CommRegistry.getDatabase();
        if (db != null) {
            db.deleteLocation(locationId);
            return true;
        }
        return false;
    }

    public AppInfo getAppInfo() {
        CadmsDB db = CommRegistry.getDatabase();
        return db != null ? db.getAppInfo() : null;
    }

    /**
     * Null rather than an empty list when no database is open or loading fails; the failure is
     * logged with the screen and location.
     */
    public List<POI> getPois(Location loc, ScreenProperties screen){
        List<POI> pois = null;
        if (CommRegistry.getDatabase() != null) {
            try {
                pois = POI.find(loc, screen);
            } catch (SqlLoadingException e) {
                Log.e(logTag, "could not retrieve POI instances for screen="+screen+" and location="+loc, e);
            }
        }
        return pois;
    }

    /**
     * Plain delegation to the screen, which must not be null; the same holds for
     * getSecondaryCategory.
     */
    public PoiCategory getPrimaryCategory(ScreenHolder screen) {
        return screen.getPrimaryCategory();
    }

    public PoiCategory getSecondaryCategory(ScreenHolder screen) {
        return screen.getSecondaryCategory();
    }
    
    /**
     * Stops the work the session runs in the background: the download of high-resolution images.
     */
    public void stopTasks() {
        if (CommRegistry.getDatabase() != null && getSyncHandler().isSyncRunning()) {
            getSyncHandler().stopSyncQuietly();
        }
    }

    /**
     * Lazy and unsynchronized; release() does not reset it, but it is dropped together with the
     * old instance.
     */
    public HighResImageSyncHandler getSyncHandler(){
        if (syncHandler == null){
            syncHandler = new HighResImageSyncHandler();
        }
        return syncHandler;
    }
}
