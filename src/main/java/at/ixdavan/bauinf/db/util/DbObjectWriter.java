/*
 * Collects column values for one row and writes them in a single INSERT or UPDATE built from the
 * table's column list. A writer is created for a table and an id, filled through set and exclude,
 * and then written once; writeRow also puts the key into the values. An insert takes its key from
 * the sequence before the statement runs, so the new id is known and can be returned.
 */
package at.ixdavan.bauinf.db.util;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.mapping.DbMappable;
import at.ixdavan.bauinf.db.poi.DbEnumValue;
import at.ixdavan.bauinf.db.poi.DbObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes one row: every column of the table but the primary key and the excluded ones, a column
 * not set as NULL. A row without an id is inserted with the next value of the table's sequence,
 * otherwise it is updated. Objects given as values are written as their ids.
 */
public class DbObjectWriter {
    private final TableDescriptor table;
    private final Integer id;
    /**
     * Keyed by column: a column set twice keeps its last value, and a column never set is written
     * as NULL.
     */
    private final Map<Column, Object> values = new HashMap<Column, Object>();
    /**
     * Excluded columns stay out of the statement, so an update leaves them unchanged.
     */
    private final Set<Column> excluded = new HashSet<Column>();

    public DbObjectWriter(DbObject object) {
        this(object.getTable(), object.getId());
    }

    public DbObjectWriter(TableDescriptor table, Integer id) {
        this.table = table;
        this.id = id;
    }

    public void set(Column column, Object value) {
        values.put(column, value);
    }

    public void exclude(Column column) {
        excluded.add(column);
    }

    /** Like write, but first saves the objects in the given columns that have no row yet. */
    public Integer store(Column... refColumns) {
        for (Column column : refColumns) {
            Object value = values.get(column);
            // A referenced object without an id would bind as NULL, so it is saved before the row
            // is written.
            if (value instanceof DbObject && ((DbObject) value).getId() == null) {
                ((DbObject) value).save();
            }
        }
        return write();
    }

    /** Returns the id of the written row. */
    public Integer write() {
        try {
            return writeRow();
        } catch (SQLException e) {
            throw new SqlLoadingException(e);
        }
    }

    /** Like write, but passes the SQLException on. */
    public Integer writeRow() throws SQLException {
        CadmsDB db = CadmsDB.getInstance();
        Column pk = table.getPrimaryKey();
        List<Column> columns = new ArrayList<Column>();
        for (Column column : table.getColumns()) {
            if (column != pk && !excluded.contains(column)) {
                columns.add(column);
            }
        }
        StringBuilder sql = new StringBuilder();
        if (id == null) {
            // An insert lists the key first; for the app text columns this gives INSERT INTO t
            // (id, function_id, value) VALUES (?, ?, ?).
            columns.add(0, pk);
            sql.append("INSERT INTO ").append(table.getName()).append(" (");
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i > 0 ? ", " : "").append(columns.get(i).getSqlName());
            }
            sql.append(") VALUES (");
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i > 0 ? ", ?" : "?");
            }
            sql.append(")");
        } else {
            sql.append("UPDATE ").append(table.getName()).append(" SET ");
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i > 0 ? ", " : "").append(columns.get(i).getSqlName()).append(" = ?");
            }
            sql.append(" WHERE ").append(pk.getSqlName()).append(" = ?");
            // The key goes last to match the WHERE placeholder, as in UPDATE t SET function_id =
            // ?, value = ? WHERE id = ?.
            columns.add(pk);
        }
        Integer rowId = (id != null) ? id : nextId(db);
        // Putting the key into values lets the binding loop treat it like any other column.
        values.put(pk, rowId);
        PreparedStatement st = null;
        try {
            st = db.prepareStatement(sql.toString());
            // Parameter i + 1 follows the columns list, whose order matches the SQL text built
            // above.
            for (int i = 0; i < columns.size(); i++) {
                Column column = columns.get(i);
                Object value = toDbValue(values.get(column));
                if (value == null) {
                    // A null value binds with the column's SQL type, such as Types.INTEGER for an
                    // ITEM_REF column.
                    st.setNull(i + 1, column.getType().getSqlType());
                } else {
                    st.setObject(i + 1, value);
                }
            }
            st.executeUpdate();
        } finally {
            db.close(null, st);
        }
        return rowId;
    }

    private Integer nextId(CadmsDB db) throws SQLException {
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            // Each insert draws one value from the table's sequence. This statement text requires
            // a database that supports NEXT VALUE FOR.
            st = db.prepareStatement("SELECT NEXT VALUE FOR " + table.getSequence());
            rs = st.executeQuery();
            rs.next();
            return rs.getInt(1);
        } finally {
            db.close(rs, st);
        }
    }

    private static Object toDbValue(Object value) {
        if (value instanceof DbMappable) {
            // A DbMappable first becomes its entity and then that entity's id.
            // AppTextFunction.TYPE.APP_NAME is a DbEnumValue and so becomes its id, 1.
            value = ((DbMappable) value).asDbEntity();
        }
        if (value instanceof DbEnumValue) {
            value = ((DbEnumValue) value).getId();
        }
        return value;
    }
}
