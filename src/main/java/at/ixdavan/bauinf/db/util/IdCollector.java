/*
 * A RowHandler that gathers, in row order, the non-null integer values of one named column from
 * every row QueryRunner hands it; the caller reads the list once the query is done.
 */
package at.ixdavan.bauinf.db.util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Collects the ids found in one column of a query's rows; NULLs are skipped. */
public class IdCollector implements QueryRunner.RowHandler {
    private final String column;
    private final List<Integer> ids = new ArrayList<Integer>();

    public IdCollector(String column) {
        this.column = column;
    }

    @Override
    public void handleRow(RowReader row) throws SQLException {
        // RowReader gives SQL NULL as null, so a row without an id adds nothing instead of a 0.
        Integer id = row.getInteger(column);
        if (id != null) {
            ids.add(id);
        }
    }

    public List<Integer> getIds() {
        // This is the live list, not a copy; it keeps growing if the collector is passed to
        // another query.
        return ids;
    }
}
