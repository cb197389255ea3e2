package at.ixdavan.bauinf.db.util;

import at.ixdavan.bauinf.db.CadmsDB;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/** Runs a query on the current database and hands each row to a handler. */
public final class QueryRunner {
    private static final Logger LOG = Logger.getLogger(QueryRunner.class);

    /** Called once for each row of a query. */
    public interface RowHandler {
        void handleRow(RowReader row) throws SQLException;
    }

    private QueryRunner() {
    }

    /** False, after logging the error, if the query failed. */
    public static boolean execute(String sql, RowHandler handler) {
        CadmsDB db = CadmsDB.getInstance();
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = db.prepareStatement(sql);
            rs = st.executeQuery();
            RowReader row = new RowReader(rs);
            while (row.next()) {
                handler.handleRow(row);
            }
            return true;
        } catch (SQLException e) {
            LOG.error("query failed: " + sql, e);
            return false;
        } finally {
            db.close(rs, st);
        }
    }
}
