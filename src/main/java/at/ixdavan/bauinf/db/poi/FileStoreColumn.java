/*
 * Lists the columns of the file store table: the key, two texts, the file content as a blob, a
 * reference to its MimeType row, a checksum, and two timestamps, each paired with a UUID column.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.util.Column;

/**
 * The columns of FileStore.TABLE, with ID as its primary key.
 */
enum FileStoreColumn implements Column {
    ID(Type.INTEGER),
    LABEL(Type.VARCHAR),
    DESCRIPTION(Type.VARCHAR),
    FILE(Type.BLOB),
    MIME_TYPE(Type.ITEM_REF),
    MD5SUM(Type.VARCHAR),
    CREATED(Type.TIMESTAMP),
    CREATED_FROM(Type.UUID),
    MODIFIED(Type.TIMESTAMP),
    MODIFIED_FROM(Type.UUID);

    private final Type type;

    FileStoreColumn(Type type) {
        this.type = type;
    }

    @Override
    public Type getType() {
        return type;
    }
}
