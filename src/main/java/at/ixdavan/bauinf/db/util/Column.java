package at.ixdavan.bauinf.db.util;

import java.sql.Types;

/**
 * A column of a table. The enums that implement it name the columns as their SQL names in upper
 * case, so the SQL name is {@code name().toLowerCase()}.
 */
public interface Column {

    /** How a column is stored; ITEM_REF holds the id of a row, given as the referenced object. */
    enum Type {
        INTEGER(Types.INTEGER),
        VARCHAR(Types.VARCHAR),
        ITEM_REF(Types.INTEGER),
        BOOLEAN(Types.BOOLEAN),
        TIMESTAMP(Types.TIMESTAMP),
        UUID(Types.OTHER),
        BLOB(Types.BLOB);

        private final int sqlType;

        Type(int sqlType) {
            this.sqlType = sqlType;
        }

        public int getSqlType() {
            return sqlType;
        }
    }

    String name();

    Type getType();

    /** The table this column belongs to, where the column knows it. */
    default TableDescriptor getTable() {
        return null;
    }

    /** The table whose rows an ITEM_REF column refers to, where the column knows it. */
    default TableDescriptor getReferenceTarget() {
        return null;
    }

    default String getSqlName() {
        return name().toLowerCase();
    }
}
