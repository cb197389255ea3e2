package at.ixdavan.bauinf.db.util;

import java.sql.ResultSet;
import java.sql.SQLException;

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
        return rs.wasNull() ? null : Integer.valueOf(value);
    }

    public String getString(String column) throws SQLException {
        return rs.getString(column);
    }
}
