/*
 * Wraps a ResultSet so callers read columns by name and get null for SQL NULL from the number and
 * date getters, where the primitive JDBC getters give 0.
 */
package at.ixdavan.bauinf.db.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/** Reads the rows of a result set, giving SQL NULL as null. */
public class RowReader {
    private final ResultSet rs;

    public RowReader(ResultSet rs) {
        this.rs = rs;
    }

    public boolean next() throws SQLException {
        return rs.next();
    }

    public Integer getInteger(String column) throws SQLException {
        int value = rs.getInt(column);
        // getInt returns 0 for NULL, so wasNull must be asked right after that read to tell a
        // stored 0 from a NULL.
        return rs.wasNull() ? null : Integer.valueOf(value);
    }

    public String getString(String column) throws SQLException {
        return rs.getString(column);
    }

    public Double getDouble(String column) throws SQLException {
        double value = rs.getDouble(column);
        return rs.wasNull() ? null : Double.valueOf(value);
    }

    public boolean getBoolean(String column) throws SQLException {
        // There is no NULL check here: a NULL column reads as false.
        return rs.getBoolean(column);
    }

    public Date getDate(String column) throws SQLException {
        Timestamp value = rs.getTimestamp(column);
        // The value is copied into a plain Date, so callers get no Timestamp with its separate
        // nanosecond field.
        return value == null ? null : new Date(value.getTime());
    }
}
