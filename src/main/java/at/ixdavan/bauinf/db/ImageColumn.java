/*
 * Lists the columns of the image table with the SQL type of each; every constant hands its type to
 * the shared column code through getType, and values() gives them in declared order.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.util.Column;

/**
 * The columns of DbImage.TABLE, with ID as its primary key.
 */
enum ImageColumn implements Column {
    ID(Type.INTEGER),
    LOCATION_ID(Type.INTEGER),
    NAME(Type.VARCHAR),
    DESCRIPTION(Type.VARCHAR),
    FILE_STORE_ID(Type.INTEGER),
    LATITUDE(Type.DOUBLE),
    LONGITUDE(Type.DOUBLE),
    WIDTH(Type.DOUBLE),
    HEIGHT(Type.DOUBLE),
    ROTATION(Type.DOUBLE),
    CREATED(Type.TIMESTAMP),
    MODIFIED(Type.TIMESTAMP);

    private final Type type;

    ImageColumn(Type type) {
        this.type = type;
    }

    @Override
    public Type getType() {
        return type;
    }
}
