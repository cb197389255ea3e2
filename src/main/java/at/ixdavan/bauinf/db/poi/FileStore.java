/*
 * Represents a file kept as a blob in file_store, together with label, description, MIME type, MD5
 * sum and creation and modification data. A new instance holds its bytes in unsavedData until save
 * inserts them through DbObjectWriter; after that, and for instances built by loadById, the bytes
 * live in the database and getData fetches them lazily into a soft-referenced cache that the
 * garbage collector may clear. Loaded and saved instances are put in a static cache keyed by id,
 * which getById, findByMd5 and findByData consult first. delete removes the row through
 * DeleteChecker, keeps the bytes and clears the id, so a later save inserts the file again as a
 * new row.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.DbObjectWriter;
import at.ixdavan.bauinf.db.util.DeleteChecker;
import at.ixdavan.bauinf.db.util.TableDescriptor;

import java.lang.ref.SoftReference;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class FileStore extends DbObject {
    public static final boolean ENABLED = true;

    private static final Logger LOG = Logger.getLogger(FileStore.class);

    public static final TableDescriptor TABLE = new TableDescriptor(
        "file_store", // table name in DB
        "file_store_id_seq",  // sequence name for primary key
        FileStoreColumn.values(), // table columns
        FileStoreColumn.ID); // primary key

    /**
     * Holds loaded and saved instances by id; save adds to it and a successful delete removes from
     * it.
     */
    private static final Map<Integer, FileStore> CACHE = CadmsDB.createCache();

    /**
     * Holds the bytes of a saved instance without keeping them alive; once cleared, getData loads
     * them from the database again.
     */
    private SoftReference<byte[]> dataCache = new SoftReference<byte[]>(null);

    private Integer dbId;
    private String label;
    private String description;
    private final Date created;
    private final UUID createdFrom;
    private Date modified;
    private UUID modifiedFrom;
    /**
     * Non-null only while the bytes are not in the database: for a new instance and after a
     * successful delete; save moves them into dataCache.
     */
    private byte[] unsavedData;
    private final MimeType mimeType;
    /**
     * Not final because attachData replaces it.
     */
    private String md5Sum;

    private FileStore(Integer dbId, String label, String description, Date created, UUID createdFrom,
        Date modified, UUID modifiedFrom, byte[] unsavedData, MimeType mime, String md5Sum) {

        // Either the bytes are given, or both the id and the checksum are. loadById passes an id
        // and the stored md5sum with null bytes; the public constructors pass a null id with data,
        // and the checksum is then computed below. A null id with null bytes, or a null md5sum
        // column on a loaded row, ends here.
        if ((dbId == null && unsavedData == null) || (unsavedData == null && md5Sum == null)) {
            throw new IllegalArgumentException("If unsavedData is null neither the ID nor the md5Sum is "
                    +"allowed to be null, ID="+dbId+" md5Sum="+md5Sum);
        }
        this.dbId = dbId;
        this.label = label;
        this.description = description;
        this.created = created;
        this.createdFrom = createdFrom;
        this.modified = modified;
        this.modifiedFrom = modifiedFrom;
        this.unsavedData = unsavedData;
        this.mimeType = mime;
        // Reaching the computation implies unsavedData is non-null, by the check above.
        this.md5Sum =  (md5Sum == null)? CadmsDB.md5(unsavedData) : md5Sum;
    }


    public FileStore(String label, byte[] data, MimeType.TYPE mime) {
        this(label, "", data, mime);
    }

    public FileStore(String label, String description, byte[] data, MimeType.TYPE mime) {
        // A new instance has no id, is created now by the current user and has no modification
        // data yet.
        this(null, label, description, new Date(), CadmsDB.getInstance().getCurrentUserId(), null, null, data, mime.getMimeType(), null);
    }

    @Override
    public TableDescriptor getTable() {
        return TABLE;
    }

    @Override
    public Integer getId() {
        return this.dbId;
    }

    public String getMd5Sum() {
        return this.md5Sum;
    }


    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getCreated() {
        return this.created;
    }

    public UUID getCreatedFrom() {
        return this.createdFrom;
    }

    /**
     * returns true if this instance has been written to the database
     */
    public boolean isSaved() {
        return this.dbId != null;
    }

    /**
     * Unsaved bytes win; otherwise the soft cache is tried, and only on a miss is the database
     * read.
     */
    public byte[] getData() {
        byte[] ret = this.unsavedData;
        if(ret == null) {
            ret = this.dataCache.get();
            // The value read before the lock may be stale, so the cache is read again inside it;
            // this way only one thread runs loadData when several find the reference cleared.
            synchronized(this) {
                if(ret == null) {
                    ret = this.dataCache.get();
                    if(ret == null) {
                        ret = loadData();
                        // A fresh soft reference lets the next call skip the database unless the
                        // collector clears it again.
                        dataCache = new SoftReference<byte[]>(ret);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * attaches already available data to this instance, so it does not have to be loaded again.
     *
     * @param data the data of this instance, must have the length of the stored file
     * @param md5  the md5 of the given data
     */
    public synchronized void attachData(byte[] data, String md5) {
        // Needs a saved instance, because loadData selects by dbId. The check reloads the stored
        // blob and compares only its length with data; md5 is taken as given.
        if( loadData().length != data.length ) {
            throw new IllegalStateException("the database does not contain the given data");
        }
        this.dataCache = new SoftReference<byte[]>(data);
        this.md5Sum = md5;
    }



    public MimeType getMimeType() {
        return this.mimeType;
    }

    /**
     * Returns the cached instance if present, otherwise loads it; null when no row has that id.
     */
    public synchronized static FileStore getById(int id) {
        FileStore ret = FileStore.CACHE.get(id);
        if(ret == null) {
            ret = FileStore.loadById(id);
        }
        return ret;
    }

    /**
     * Several rows may share one checksum, so the list may hold more than one instance; SQL
     * failures are wrapped and thrown.
     */
    public synchronized static List<FileStore> findByMd5(String md5Sum) {
        List<FileStore> ret = new ArrayList<FileStore>();
        try {
            for (Integer id : queryIdsByMd5(md5Sum)) {
                ret.add(getById(id));
            }
        } catch (SQLException ex) {
            throw new SqlLoadingException(ex);
        }
        return ret;
    }

    /**
     * Matches by the MD5 of data only, through the same lookup as findByMd5; unlike that method, a
     * SQLException from the id query is only logged and an empty list is returned.
     */
    public synchronized static List<FileStore> findByData(byte[] data) {
        List<FileStore> ret = new ArrayList<FileStore>();
        String md5Sum = CadmsDB.md5(data);
        try {
            for (Integer id : queryIdsByMd5(md5Sum)) {
                ret.add(getById(id));
            }
        } catch (SQLException e) {
            LOG.error("could not load instance(s) with given data from database", e);
        }
        return ret;
    }

    private synchronized static FileStore loadById(int id) {
        PreparedStatement sel = null;
        ResultSet rs = null;
        FileStore ret = null;
        try {
            String sql = "SELECT label, description, mime_type, md5sum, created, created_from, modified, modified_from " +
                         "FROM file_store " +
                         "WHERE id = ?";
            sel = CadmsDB.getInstance().prepareStatement(sql);
            sel.setInt(1, id);
            rs = sel.executeQuery();
            // ID is the primary key, so at most one row matches; with no row ret stays null and
            // nothing is cached.
            if (rs.next()) {
                String label = rs.getString("label");
                String description = rs.getString("description");
                MimeType mime = MimeType.getById(rs.getInt("mime_type"));
                String md5Sum = rs.getString("md5sum");
                Date created = CadmsDB.toDate(rs.getTimestamp("created"));
                UUID createdFrom = CadmsDB.getUuid(rs, "created_from");
                Date modified = CadmsDB.toDate(rs.getTimestamp("modified"));
                UUID modifiedFrom = CadmsDB.getUuid(rs, "modified_from");

                // The bytes are not read here; getData fetches them later through loadData.
                ret = new FileStore(id, label, description, created, createdFrom, modified, modifiedFrom, null, mime, md5Sum);
                FileStore.CACHE.put(id, ret);
            }
        } catch (SQLException ex) {
             LOG.error("error loading FileStore instance id="+id, ex);
            throw new SqlLoadingException(ex);
        } finally {
            CadmsDB.getInstance().close(rs, sel);
        }
        return ret;
    }

    /**
     * Returns null when the row no longer exists, for example after it was deleted in the
     * database.
     */
    private synchronized byte[] loadData() {
        PreparedStatement sel = null;
        ResultSet rs = null;
        byte[] ret = null;
        try {
            String sql = "SELECT file FROM file_store WHERE id = ?";
            sel = CadmsDB.getInstance().prepareStatement(sql);
            sel.setInt(1, this.dbId);
            rs = sel.executeQuery();
            if (rs.next()) {
                Blob blob = rs.getBlob("file");
                // JDBC blob positions start at 1
                ret = blob.getBytes(1, (int)blob.length());
                // The bytes were already copied out, so the blob's resources can be released
                // before closing.
                blob.free();
            }
        } catch (SQLException ex) {
            LOG.error("error loading data for FileStore instance id="+this.dbId, ex);
            throw new SqlLoadingException(ex);
        } finally {
            CadmsDB.getInstance().close(rs, sel);
        }
        return ret;
    }

    /**
     * An update writes only metadata and stamps the modification time and user; an insert also
     * writes the unsaved bytes. The columns set after the branch go out in both cases.
     */
    @Override
    public synchronized boolean save() {
        DbObjectWriter writer = new DbObjectWriter(this);
        if (isSaved()) {
            modified = new Date();
            modifiedFrom = CadmsDB.getInstance().getCurrentUserId();

            writer.set(FileStoreColumn.MODIFIED, CadmsDB.toTimestamp(this.modified));
            writer.set(FileStoreColumn.MODIFIED_FROM, this.modifiedFrom);

            // the stored file data is not changed by an update
            writer.exclude(FileStoreColumn.FILE);
        } else {
            // we have to insert the given unsaved data to the database
            writer.set(FileStoreColumn.FILE, this.unsavedData);
        }
        writer.set(FileStoreColumn.LABEL, this.label);
        writer.set(FileStoreColumn.DESCRIPTION, this.description);
        writer.set(FileStoreColumn.MIME_TYPE, this.mimeType);
        writer.set(FileStoreColumn.MD5SUM, this.md5Sum);
        writer.set(FileStoreColumn.CREATED, CadmsDB.toTimestamp(this.created));
        writer.set(FileStoreColumn.CREATED_FROM, this.createdFrom);
        // The id returned by write becomes dbId, which is what makes isSaved true after the first
        // save.
        this.dbId = writer.write();
        if (this.unsavedData != null) {
            // move the unsaved data to cache if we have saved it
            this.dataCache = new SoftReference<byte[]>(this.unsavedData);
            this.unsavedData = null;
        }

        // Cached under the new id, so getById returns this same object afterwards.
        FileStore.CACHE.put(this.dbId, this);
        return true;
    }


     /**
      * An unsaved instance has no row, so it counts as deleted without touching the database.
      */
     @Override
  	public boolean delete() {
        boolean toBeDeleted = true;
        if(isSaved()) {
            // The bytes must be loaded before the row goes away, because loadData afterwards would
            // find nothing.
            byte[] loadedData = getData();

            // DeleteChecker decides whether the row may be removed; if it refuses, the instance
            // stays unchanged and saved.
            toBeDeleted = DeleteChecker.tryDelete(this);
            if(toBeDeleted) {
                // keep the content, so the instance can still be used after it was deleted
                this.unsavedData = loadedData;

                // the deleted instance is no longer cached
                FileStore.CACHE.remove(this.dbId);
                // A null id makes isSaved false, so a later save inserts a new row; created and
                // createdFrom keep their first values.
                this.dbId = null;
            }
        }
        return toBeDeleted;
    }








    // helpers

    /**
     * queries the IDs of all entries that have the given MD5 checksum.
     */
    private static List<Integer> queryIdsByMd5(String md5) throws SQLException {
        // A SQLException is not caught here, so each caller decides whether to wrap it or only log
        // it.
        ResultSet rs = null;
        List<Integer> ret = new ArrayList<Integer>();
        PreparedStatement sel = null;
        try {
            String sql = "SELECT id FROM file_store WHERE md5sum = ?";
            sel = CadmsDB.getInstance().prepareStatement(sql);
            sel.setString(1, md5);
            rs = sel.executeQuery();
            while (rs.next()) {
                ret.add(rs.getInt("id"));
            }
        } finally {
            CadmsDB.getInstance().close(rs, sel);
        }
        return ret;
    }
}
