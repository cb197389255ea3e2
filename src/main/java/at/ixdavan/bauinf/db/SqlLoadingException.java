/*
 * Wraps an SQLException as a RuntimeException, as AppBinary.find does, keeping it as the cause.
 */
package at.ixdavan.bauinf.db;

import java.sql.SQLException;

/** An SQLException passed on unchecked, for callers that cannot go on without the data. */
public class SqlLoadingException extends RuntimeException {

    public SqlLoadingException(SQLException cause) {
        super(cause);
    }
}
