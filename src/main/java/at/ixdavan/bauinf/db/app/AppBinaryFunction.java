/*
 * Holds the kinds of app binary in a class that cannot be instantiated. Each kind is tied to the
 * number stored in the function id column, so a writer can store a kind as that number through
 * getId.
 */
package at.ixdavan.bauinf.db.app;

import at.ixdavan.bauinf.db.poi.DbEnumValue;

/** What an AppBinary stands for. */
public final class AppBinaryFunction {

    /** The numbers are the function ids stored in app_binary.function_id. */
    public enum TYPE implements DbEnumValue {
        APP_ICON_1024x1024(0),
        APP_ICON_512x512(1);

        private final int idInDatabase;

        TYPE(int idInDatabase) {
            this.idInDatabase = idInDatabase;
        }

        @Override
        public Integer getId() {
            return idInDatabase;
        }
    }

    private AppBinaryFunction() {
    }
}
