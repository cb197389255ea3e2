package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.util.QueryRunner;

/** The app settings that the current database carries (application_settings), by name. */
public final class ApplicationSettings {

    private ApplicationSettings() {
    }

    /** Null if the setting is missing or not a whole number. */
    public static Integer getInteger(String name) {
        final String[] value = new String[1];
        QueryRunner.select("SELECT value FROM application_settings WHERE name = ?",
            row -> value[0] = row.getString("value"), name);
        try {
            return value[0] == null ? null : Integer.valueOf(value[0].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
