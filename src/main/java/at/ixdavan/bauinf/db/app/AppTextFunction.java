/*
 * Holds the kinds of app text, each tied to the number in the function id column. AppText binds
 * that number in its query, and a writer stores a kind as that number.
 */
package at.ixdavan.bauinf.db.app;

import at.ixdavan.bauinf.db.poi.DbEnumValue;

/** What an AppText stands for. */
public final class AppTextFunction {

    /** The numbers are the function ids stored in app_text.function_id. */
    public enum TYPE implements DbEnumValue {
        DATABASE_ID(0),
        APP_NAME(1),
        LOCAL_USER_DATABASE(2);

        private final int idInDatabase;

        TYPE(int idInDatabase) {
            this.idInDatabase = idInDatabase;
        }

        @Override
        public Integer getId() {
            return idInDatabase;
        }
    }

    private AppTextFunction() {
    }
}
