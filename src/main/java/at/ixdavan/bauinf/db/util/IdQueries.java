/*
 * Loads every primary key of a table by pairing an IdCollector with QueryRunner.execute, and turns
 * execute's false result into an SqlLoadingException.
 */
package at.ixdavan.bauinf.db.util;

import at.ixdavan.bauinf.db.SqlLoadingException;

import java.sql.SQLException;
import java.util.List;

public final class IdQueries {

    private IdQueries() {
    }

    /** The primary keys of all rows of the table, in ascending order. */
    public static List<Integer> loadAllIds(TableDescriptor table) {
        String pk = table.getPrimaryKey().getSqlName();
        IdCollector collector = new IdCollector(pk);
        // execute logs and returns false instead of throwing, so the false result is the only sign
        // of a failed query here; ORDER BY on the key gives the ascending order.
        if (!QueryRunner.execute("SELECT " + pk + " FROM " + table.getName() + " ORDER BY " + pk, collector)) {
            // This exception names only the table; execute has already logged the original error.
            throw new SqlLoadingException(new SQLException("could not load the ids of " + table));
        }
        return collector.getIds();
    }
}
