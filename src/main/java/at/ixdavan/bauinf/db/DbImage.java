package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.poi.DbObject;
import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.db.util.DbObjectWriter;
import at.ixdavan.bauinf.db.util.DeleteChecker;
import at.ixdavan.bauinf.db.util.QueryRunner;
import at.ixdavan.bauinf.db.util.TableDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A georeferenced picture of a location, a row of the image table: its centre, its size in metres
 * and its rotation; the image data is a FileStore row.
 */
public class DbImage extends DbObject {

    public static final TableDescriptor TABLE = new TableDescriptor(
        "image", "image_id_seq", ImageColumn.values(), ImageColumn.ID);

    private Integer id;
    Integer locationId;
    String name;
    String description;
    Integer fileStoreId;
    Double latitude;
    Double longitude;
    Double width;
    Double height;
    double rotation;
    Date created;
    Date modified;

    private DbImage() {
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public TableDescriptor getTable() {
        return TABLE;
    }

    /** The pictures of the location by id; none for a location without a row. */
    public static List<DbImage> forLocation(Location location) {
        return location == null || location.getId() == null ? new ArrayList<DbImage>()
            : query("WHERE location_id = ? ORDER BY id", location.getId());
    }

    /** Null if there is no such row. */
    public static DbImage getById(Integer id) {
        List<DbImage> found = query("WHERE id = ?", id);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The rows that the condition (after FROM image) selects. */
    static List<DbImage> query(String condition, Object... values) {
        final List<DbImage> ret = new ArrayList<DbImage>();
        QueryRunner.select("SELECT * FROM image " + condition, row -> {
            DbImage image = new DbImage();
            image.id = row.getInteger("id");
            image.locationId = row.getInteger("location_id");
            image.name = row.getString("name");
            image.description = row.getString("description");
            image.fileStoreId = row.getInteger("file_store_id");
            image.latitude = row.getDouble("latitude");
            image.longitude = row.getDouble("longitude");
            image.width = row.getDouble("width");
            image.height = row.getDouble("height");
            image.rotation = row.getDouble("rotation");
            image.created = row.getDate("created");
            image.modified = row.getDate("modified");
            ret.add(image);
        }, values);
        return ret;
    }

    PictureInfo toInfo() {
        return new PictureInfo(id, name, description, created, modified);
    }

    /** Inserts the row, stamped as created, or updates it, stamped as modified. */
    @Override
    public boolean save() {
        if (id == null) {
            created = new Date();
        } else {
            modified = new Date();
        }
        DbObjectWriter writer = new DbObjectWriter(this);
        writer.set(ImageColumn.LOCATION_ID, locationId);
        writer.set(ImageColumn.NAME, name);
        writer.set(ImageColumn.DESCRIPTION, description);
        writer.set(ImageColumn.FILE_STORE_ID, fileStoreId);
        writer.set(ImageColumn.LATITUDE, latitude);
        writer.set(ImageColumn.LONGITUDE, longitude);
        writer.set(ImageColumn.WIDTH, width);
        writer.set(ImageColumn.HEIGHT, height);
        writer.set(ImageColumn.ROTATION, rotation);
        writer.set(ImageColumn.CREATED, CadmsDB.toTimestamp(created));
        writer.set(ImageColumn.MODIFIED, CadmsDB.toTimestamp(modified));
        id = writer.write();
        return true;
    }

    /** Deletes the row, and its image data unless another row still refers to it. */
    @Override
    public boolean delete() {
        boolean deleted = DeleteChecker.tryDelete(this);
        if (deleted) {
            id = null;
            FileStore data = fileStoreId == null ? null : FileStore.getById(fileStoreId);
            if (data != null) {
                data.delete();
            }
        }
        return deleted;
    }
}
