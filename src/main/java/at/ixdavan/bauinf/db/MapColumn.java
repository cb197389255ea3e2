/*
 * Lists the columns of the map table with their SQL types; DbMap.TABLE takes them through
 * values(), and DbMap.save writes every one but ID.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.util.Column;

/**
 * The columns of DbMap.TABLE, with ID as its primary key.
 */
enum MapColumn implements Column {
    ID(Type.INTEGER),
    LOCATION_ID(Type.INTEGER),
    REGION_ID(Type.INTEGER),
    NAME(Type.VARCHAR),
    DESCRIPTION(Type.VARCHAR),
    CREATED(Type.TIMESTAMP),
    MODIFIED(Type.TIMESTAMP);

    private final Type type;

    MapColumn(Type type) {
        this.type = type;
    }

    @Override
    public Type getType() {
        return type;
    }
}
