/*
 * Ties each file function kind to the id of its row. FileFunction objects are resolved and
 * compared through that id.
 */
package at.ixdavan.bauinf.db.poi;

public enum FileFunctionType {
    /**
     * The numbers are ids of poi_filestore_functions rows; matches and toFileFunction compare
     * against them.
     */
    NONE(0),
    SYMBOL(1),
    PICTURE(2),
    IMAGE_COLLECTION(3),
    LARGE_SYMBOL(4),
    FORM_XML(5),
  	FORM_XML_EMAIL_DELIVERY(6);


    private final int idInDatabase;

    FileFunctionType(int idInDatabase) {
        this.idInDatabase = idInDatabase;
    }

    /**
     * Null if the row does not exist.
     */
    public final FileFunction toFileFunction() {
        // Looks the row up by id on every call; nothing is kept here.
        return FileFunction.getById(this.idInDatabase);
    }


    public final boolean matches(FileFunction function) {
        // A null function, or one without a database id, never matches.
        return function != null && function.dbId != null && this.idInDatabase == function.dbId.intValue();
    }
}
