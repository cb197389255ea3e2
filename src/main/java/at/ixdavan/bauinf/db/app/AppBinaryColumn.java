/*
 * Lists the three columns of the app binary table with the storage type of each. A writer uses
 * that type when it binds a NULL.
 */
package at.ixdavan.bauinf.db.app;

import at.ixdavan.bauinf.db.util.Column;

/**
 * The columns of AppBinary.TABLE, with ID as its primary key.
 */
enum AppBinaryColumn implements Column {
    ID(Type.INTEGER),
    FUNCTION_ID(Type.ITEM_REF),
    DATA(Type.BLOB);

    private final Type type;

    AppBinaryColumn(Type type) {
        this.type = type;
    }

    @Override
    public Type getType() {
        return type;
    }
}
