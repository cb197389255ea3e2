package at.ixdavan.bauinf.db;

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
