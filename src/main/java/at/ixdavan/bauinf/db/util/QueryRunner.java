/*
 * Runs SQL against the current CadmsDB instance in three ways. execute runs a query without
 * parameters, hands its rows to a RowHandler and reports failure as false. select binds positional
 * values and throws SqlLoadingException. update binds values and returns the row count, letting
 * SQLException through. Each call prepares its own statement and closes it and any result set in
 * finally, so no JDBC resource outlives the call.
 */
package at.ixdavan.bauinf.db.util;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/** Runs a query on the current database and hands each row to a handler. */
public final class QueryRunner {
    private static final Logger LOG = Logger.getLogger(QueryRunner.class);

    /** Called once for each row of a query. */
    public interface RowHandler {
        /**
         * The reader is already positioned on the current row; calling next on it inside a handler
         * would advance the result set and make the loop skip rows.
         */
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
            // One reader serves every row; it only reads the result set at its current position.
            RowReader row = new RowReader(rs);
            while (row.next()) {
                // An SQLException thrown by the handler ends the loop and is treated like a failed
                // query: logged, then false.
                handler.handleRow(row);
            }
            return true;
        } catch (SQLException e) {
            LOG.error("query failed: " + sql, e);
            return false;
        } finally {
            // st and rs are still null if preparing or executing failed; whatever was opened is
            // handed to CadmsDB to close.
            db.close(rs, st);
        }
    }

    /** Runs the query with the values as its parameters; a failure is thrown as SqlLoadingException. */
    public static void select(String sql, RowHandler handler, Object... values) {
        CadmsDB db = CadmsDB.getInstance();
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = prepare(db, sql, values);
            rs = st.executeQuery();
            RowReader row = new RowReader(rs);
            while (row.next()) {
                handler.handleRow(row);
            }
        } catch (SQLException e) {
            // Wraps the checked exception so callers need no throws clause; SQLExceptions from the
            // row handler take this path too.
            throw new SqlLoadingException(e);
        } finally {
            db.close(rs, st);
        }
    }

    /** Runs an insert, update or delete with the values as its parameters; the count of rows. */
    public static int update(String sql, Object... values) throws SQLException {
        CadmsDB db = CadmsDB.getInstance();
        PreparedStatement st = null;
        try {
            st = prepare(db, sql, values);
            // This is executeUpdate's count, e.g. 0 when the WHERE clause matched no row.
            return st.executeUpdate();
        } finally {
            db.close(null, st);
        }
    }

    private static PreparedStatement prepare(CadmsDB db, String sql, Object... values) throws SQLException {
        PreparedStatement st = db.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            // JDBC parameters are numbered from 1, so values[0] binds to the first "?"; with no
            // values the statement runs as written.
            st.setObject(i + 1, values[i]);
        }
        return st;
    }
}
