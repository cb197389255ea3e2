/*
 * Describes one table for the query helpers that build SQL from it: the name and the primary key
 * column go straight into statement text, and toString gives the name for log and error messages.
 * All fields are final.
 */
package at.ixdavan.bauinf.db.util;

/**
 * Names a table, the sequence that gives its primary keys, its columns and its primary key
 * column; a tree table also names the column that refers to the parent row.
 */
public class TableDescriptor {
    private final String name;
    private final String sequence;
    private final Column[] columns;
    private final Column primaryKey;
    private final Column parentColumn;

    public TableDescriptor(String name, String sequence, Column[] columns, Column primaryKey) {
        // A table without a parent column; getParentColumn then returns null.
        this(name, sequence, columns, primaryKey, null);
    }

    public TableDescriptor(String name, String sequence, Column[] columns, Column primaryKey, Column parentColumn) {
        this.name = name;
        this.sequence = sequence;
        this.columns = columns;
        this.primaryKey = primaryKey;
        this.parentColumn = parentColumn;
    }

    public String getName() {
        return name;
    }

    public String getSequence() {
        return sequence;
    }

    public Column[] getColumns() {
        // Returns a copy, so callers cannot reorder or replace the stored columns; the Column
        // objects themselves are shared.
        return columns.clone();
    }

    public Column getPrimaryKey() {
        return primaryKey;
    }

    /** Null unless the rows of this table form a tree. */
    public Column getParentColumn() {
        return parentColumn;
    }

    @Override
    public String toString() {
        // Only the name, so a table can be concatenated directly into log and exception text.
        return name;
    }
}
