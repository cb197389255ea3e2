/*
 * Lists the columns of the app text table with the storage type of each. FUNCTION_ID holds the id
 * of an AppTextFunction.TYPE.
 */
package at.ixdavan.bauinf.db.app;

import at.ixdavan.bauinf.db.util.Column;

/**
 * The columns of AppText.TABLE, with ID as its primary key.
 */
enum AppTextColumn implements Column {
    ID(Type.INTEGER),
    FUNCTION_ID(Type.ITEM_REF),
    VALUE(Type.VARCHAR);

    private final Type type;

    AppTextColumn(Type type) {
        this.type = type;
    }

    @Override
    public Type getType() {
        return type;
    }
}
