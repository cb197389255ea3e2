/*
 * Reads mime type rows by id and keeps every row it finds in a cache shared by all callers. An id
 * that is cached is not queried again. TYPE resolves its known ids through the same getById.
 * Instances have no setters and compare by id, so two lookups of one id are equal even if they are
 * separate objects.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Read-only row of mime_type; the label is the mime type, e.g. "image/png". TYPE gives the ids
 * that the application knows.
 */
public class MimeType implements DbEnumValue {
    private static final Logger LOG = Logger.getLogger(MimeType.class);

    /**
     * Keyed by row id; only rows that exist are put in.
     */
    private static final Map<Integer, MimeType> CACHE = CadmsDB.createCache();

    /** The numbers are ids of mime_type rows. */
    public enum TYPE {
        imageJPEG(1),
        imagePNG(2);

        private final int idInDatabase;

        TYPE(int idInDatabase) {
            this.idInDatabase = idInDatabase;
        }

        /** Null if the row does not exist. */
        public MimeType getMimeType() {
            return MimeType.getById(idInDatabase);
        }
    }

    private final Integer dbId;
    private final String label;
    private final String description;

    private MimeType(Integer dbId, String label, String description) {
        this.dbId = dbId;
        this.label = label;
        this.description = description;
    }

    @Override
    public Integer getId() {
        return dbId;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    /** Null if no row has this id. */
    public static synchronized MimeType getById(int id) {
        MimeType ret = CACHE.get(id);
        if (ret != null) {
            return ret;
        }
        PreparedStatement sel = null;
        ResultSet rs = null;
        try {
            sel = CadmsDB.getInstance().prepareStatement("SELECT label, description FROM mime_type WHERE id = ?");
            sel.setInt(1, id);
            rs = sel.executeQuery();
            // When no row has the id nothing is cached, so the next call for it queries again and
            // again returns null.
            if (rs.next()) {
                ret = new MimeType(id, rs.getString("label"), rs.getString("description"));
                CACHE.put(id, ret);
            }
        } catch (SQLException ex) {
            LOG.error("error loading MimeType id=" + id, ex);
            // The error is logged here before being rethrown unchecked, so callers need not catch
            // SQLException.
            throw new SqlLoadingException(ex);
        } finally {
            CadmsDB.getInstance().close(rs, sel);
        }
        return ret;
    }

    @Override
    public boolean equals(Object o) {
        // dbId is never null, because it is only set from an int in getById.
        return o instanceof MimeType && dbId.equals(((MimeType) o).dbId);
    }

    @Override
    public int hashCode() {
        return dbId.hashCode();
    }

    @Override
    public String toString() {
        return label;
    }
}
