/*
 * Lists the columns of the file function table: the key, two texts and the boolean
 * ONLY_ONCE_PER_POI.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.util.Column;

/**
 * The columns of FileFunction.TABLE, with ID as its primary key.
 */
enum FileFunctionColumn implements Column {
    ID(Type.INTEGER),
    LABEL(Type.VARCHAR),
    DESCRIPTION(Type.VARCHAR),
    ONLY_ONCE_PER_POI(Type.BOOLEAN);

    private final Type type;

    FileFunctionColumn(Type type) {
        this.type = type;
    }

    @Override
    public Type getType() {
        return type;
    }
}
