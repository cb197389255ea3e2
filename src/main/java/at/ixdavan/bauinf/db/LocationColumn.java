/*
 * Lists the columns of the location table with their SQL types; Location.TABLE takes them through
 * values(), and Location.save writes NAME, DESCRIPTION and TYPE.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.util.Column;

/**
 * The columns of Location.TABLE, with ID as its primary key.
 */
enum LocationColumn implements Column {
    ID(Type.INTEGER),
    NAME(Type.VARCHAR),
    DESCRIPTION(Type.VARCHAR),
    TYPE(Type.INTEGER);

    private final Type type;

    LocationColumn(Type type) {
        this.type = type;
    }

    @Override
    public Type getType() {
        return type;
    }
}
