package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.app.AppText;
import at.ixdavan.bauinf.db.app.AppTextFunction;
import at.ixdavan.bauinf.db.poi.DbObject;
import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.util.QueryRunner;
import at.ixdavan.bauinf.i14y.PictureMetadata;
import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.utils.UuidUtils;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * A database file {@code <name>.h2.db} (H2 1.3) opened over one connection. One database is the
 * current one at a time; the db classes work on it. Changes become durable with {@link #commit()}.
 */
public class CadmsDB {
    private static final Logger LOG = Logger.getLogger(CadmsDB.class);

    public static final String FILE_SUFFIX = ".h2.db";

    private static CadmsDB current = null;
    private static UUID currentUserId = null;

    /** Every cache made by createCache; their rows belong to the current database. */
    private static final List<Map<Integer, ?>> CACHES = new ArrayList<Map<Integer, ?>>();

    private final File file;
    private final Connection connection;

    private CadmsDB(File file, Connection connection) {
        this.file = file;
        this.connection = connection;
    }

    /**
     * Opens an existing database file and makes it the current database; the one current before is
     * closed. The file is given with or without its ".h2.db" suffix.
     */
    public static synchronized CadmsDB open(File dbFile) throws SQLException {
        String path = dbFile.getAbsolutePath();
        if (path.endsWith(FILE_SUFFIX)) {
            path = path.substring(0, path.length() - FILE_SUFFIX.length());
        }
        try {
            Class.forName("org.h2.Driver");
        } catch (ClassNotFoundException e) {
            throw new SQLException("H2 driver missing", e);
        }
        Connection con = DriverManager.getConnection("jdbc:h2:" + path + ";IFEXISTS=TRUE", "sa", "");
        con.setAutoCommit(false);
        releaseInstance();
        current = new CadmsDB(new File(path + FILE_SUFFIX), con);
        return current;
    }

    /** The current database, or null if none is open. */
    public static synchronized CadmsDB getCurrent() {
        return current;
    }

    /** The current database, for code that cannot work without one. */
    public static synchronized CadmsDB getInstance() {
        if (current == null) {
            throw new IllegalStateException("no database is open");
        }
        return current;
    }

    /** Drops the cached rows, so that they are read again from the current database. */
    public static void initialize() {
        synchronized (CACHES) {
            for (Map<Integer, ?> cache : CACHES) {
                cache.clear();
            }
        }
    }

    /** Forgets the current database (without closing it) and its cached rows. */
    public static synchronized void reset() {
        current = null;
        initialize();
    }

    /** Closes the current database and forgets it. */
    public static synchronized void releaseInstance() {
        if (current != null) {
            current.close();
        }
        reset();
    }

    /** A cache of rows by id; it takes null keys, and it is emptied when the database changes. */
    public static <T> Map<Integer, T> createCache() {
        Map<Integer, T> cache = Collections.synchronizedMap(new HashMap<Integer, T>());
        synchronized (CACHES) {
            CACHES.add(cache);
        }
        return cache;
    }

    /** The user that created and modified rows are stamped with; null while none is set. */
    public UUID getCurrentUserId() {
        return currentUserId;
    }

    public static void setCurrentUserId(UUID userId) {
        currentUserId = userId;
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    /** Closes both, either of which may be null; errors are only logged. */
    public void close(ResultSet rs, Statement st) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException e) {
            LOG.warn("could not close result set", e);
        }
        try {
            if (st != null) {
                st.close();
            }
        } catch (SQLException e) {
            LOG.warn("could not close statement", e);
        }
    }

    public void commit() {
        try {
            connection.commit();
        } catch (SQLException e) {
            throw new SqlLoadingException(e);
        }
    }

    /** Closes the connection; changes not committed are lost. */
    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            LOG.warn("could not close database " + file, e);
        }
    }

    public boolean isOpen() {
        try {
            return !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    public File getDatabaseFile() {
        return file;
    }

    /** The file name, e.g. "beltavio.h2.db". */
    public String getName() {
        return file.getName();
    }

    // content: locations, pictures, maps, regions, search

    /** Null if there is no such location. */
    public Location getLocation(Integer id) {
        return Location.getById(id);
    }

    /** Inserts or updates the location; its id. */
    public Integer saveLocation(Location location) {
        location.save();
        return location.getId();
    }

    /** Deletes the location with all that belongs to it alone, its pictures' data included. */
    public void deleteLocation(int id) throws SQLException {
        for (DbImage image : DbImage.query("WHERE location_id = ?", id)) {
            image.delete();
        }
        delete(Location.getById(id), "location " + id);
    }

    /** Null if there is no such picture. */
    public Picture getPicture(Integer id) {
        DbImage image = DbImage.getById(id);
        return image == null ? null : new Picture(image);
    }

    /** Stores the picture, and its data as a new file while it has none. */
    public void savePicture(Picture picture) {
        DbImage image = picture.image;
        byte[] data = picture.getData();
        if (image.fileStoreId == null && data != null) {
            FileStore file = new FileStore(image.name, data, imageType(data));
            file.save();
            image.fileStoreId = file.getId();
        }
        image.save();
    }

    /** PNG for data that starts as a PNG file does, else JPEG. */
    public static MimeType.TYPE imageType(byte[] data) {
        boolean png = data.length > 3 && data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
        return png ? MimeType.TYPE.imagePNG : MimeType.TYPE.imageJPEG;
    }

    /** The stored picture of the same row, or else with the same image data; null if none. */
    public Picture findPicture(Picture picture) {
        if (picture.image.getId() != null) {
            return getPicture(picture.image.getId());
        }
        if (picture.getData() != null) {
            for (FileStore file : FileStore.findByData(picture.getData())) {
                List<DbImage> images = DbImage.query("WHERE file_store_id = ? ORDER BY id", file.getId());
                if (!images.isEmpty()) {
                    return new Picture(images.get(0));
                }
            }
        }
        return null;
    }

    /** Moves the picture to the location and stores it. */
    public void addPictureToLocation(Picture picture, Integer locationId) {
        picture.image.locationId = locationId;
        savePicture(picture);
    }

    /** Reads the image data into the picture; null data for a picture without a file. */
    public void loadPictureData(Picture picture) {
        FileStore file = picture.image.fileStoreId == null ? null : FileStore.getById(picture.image.fileStoreId);
        picture.setData(file == null ? null : file.getData());
    }

    public PictureMetadata getPictureMetadata(Picture picture) {
        DbImage image = picture.image;
        return new PictureMetadata(image.name, image.description, image.created, image.modified);
    }

    /** Deletes the picture, and its data unless other rows still refer to it. */
    public void deletePicture(int id) throws SQLException {
        delete(DbImage.getById(id), "picture " + id);
    }

    /** Deletes the row if there is one; refused while other rows still refer to it. */
    private static void delete(DbObject row, String what) throws SQLException {
        if (row != null && !row.delete()) {
            throw new SQLException(what + " is still referred to");
        }
    }

    /** The pictures of the location by id, or by latest change (modified, else created) first. */
    public List<PictureInfo> getPictureInfos(int locationId, boolean newestFirst) throws SQLException {
        List<PictureInfo> ret = new ArrayList<PictureInfo>();
        try {
            for (DbImage image : DbImage.query("WHERE location_id = ? " + infoOrder(newestFirst), locationId)) {
                ret.add(image.toInfo());
            }
        } catch (SqlLoadingException e) {
            throw (SQLException) e.getCause();
        }
        return ret;
    }

    /** The maps of the location by id, or by latest change (modified, else created) first. */
    public ArrayList<MapInfo> getMapInfos(int locationId, boolean newestFirst) throws SQLException {
        ArrayList<MapInfo> ret = new ArrayList<MapInfo>();
        try {
            for (DbMap map : DbMap.query("WHERE location_id = ? " + infoOrder(newestFirst), locationId)) {
                ret.add(map.toInfo());
            }
        } catch (SqlLoadingException e) {
            throw (SQLException) e.getCause();
        }
        return ret;
    }

    private static String infoOrder(boolean newestFirst) {
        return newestFirst ? "ORDER BY COALESCE(modified, created) DESC, id" : "ORDER BY id";
    }

    /** Null if there is no such map. */
    public DbMap getDbMap(Integer id) {
        return DbMap.getById(id);
    }

    public void saveMap(DbMap map) {
        map.save();
    }

    public void deleteMap(int id) throws SQLException {
        delete(DbMap.getById(id), "map " + id);
    }

    /**
     * The region of the indoor model with the id, named as the model; with withMapping it gets the
     * mapping of the model's location. Null if there is no such model.
     */
    public Region getRegion(int id, boolean withMapping) {
        IpsModel model = IpsModel.getById(id);
        return model == null ? null : model.toRegion(withMapping);
    }

    /**
     * Fills the query's results: the locations, pictures and maps whose name or description
     * contains the search text, by id.
     */
    public SearchQuery search(SearchQuery query) {
        String pattern = query.toLikePattern();
        String where = "WHERE LOWER(name) LIKE ? ESCAPE '\\' OR LOWER(description) LIKE ? ESCAPE '\\' ORDER BY id";
        query.getLocationResults().clear();
        for (Location location : Location.query("SELECT " + Location.COLUMNS + " FROM location " + where, pattern, pattern)) {
            query.getLocationResults().put(location.getId(), location);
        }
        query.getPictureResults().clear();
        for (DbImage image : DbImage.query(where, pattern, pattern)) {
            query.getPictureResults().put(image.getId(), image.toInfo());
        }
        query.getMapResults().clear();
        for (DbMap map : DbMap.query(where, pattern, pattern)) {
            query.getMapResults().put(map.getId(), map.toInfo());
        }
        return query;
    }

    public AppInfo getAppInfo() {
        AppText id = AppText.find(AppTextFunction.TYPE.DATABASE_ID);
        AppText name = AppText.find(AppTextFunction.TYPE.APP_NAME);
        return new AppInfo(id == null ? null : id.getValue(), name == null ? null : name.getValue());
    }

    /** Commits, and writes the database file at once. */
    public void save() {
        commit();
        try {
            QueryRunner.update("CHECKPOINT");
        } catch (SQLException e) {
            throw new SqlLoadingException(e);
        }
    }

    // helpers

    /** The MD5 sum of the data in the form of {@link #bytesToString}. */
    public static String md5(byte[] data) {
        try {
            return bytesToString(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case hex, two digits a byte. */
    public static String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    public static Date toDate(Timestamp ts) {
        return ts == null ? null : new Date(ts.getTime());
    }

    public static Timestamp toTimestamp(Date date) {
        return date == null ? null : new Timestamp(date.getTime());
    }

    /** The UUID in the column, or null for SQL NULL. */
    public static UUID getUuid(ResultSet rs, String column) throws SQLException {
        Object value = rs.getObject(column);
        return (value == null || value instanceof UUID) ? (UUID) value : UuidUtils.parseUuid(value.toString());
    }
}
