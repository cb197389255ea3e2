package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.util.Column;

/**
 * The columns of FileFunction.TABLE, with ID as its primary key.
 */
enum FileFunction$Column implements Column {
    ID(Type.INTEGER),
    LABEL(Type.VARCHAR),
    DESCRIPTION(Type.VARCHAR),
    ONLY_ONCE_PER_POI(Type.BOOLEAN);

    private final Type type;

    FileFunction$Column(Type type) {
        this.type = type;
    }

    @Override
    public Type getType() {
        return type;
    }
}
