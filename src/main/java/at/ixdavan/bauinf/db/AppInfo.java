package at.ixdavan.bauinf.db;

/** What the database says about its app: the database id and the app name (app_text rows). */
public class AppInfo {
    private final String databaseId;
    private final String appName;

    AppInfo(String databaseId, String appName) {
        this.databaseId = databaseId;
        this.appName = appName;
    }

    /** The database's UUID as text, or null if it has none. */
    public String getDatabaseId() {
        return databaseId;
    }

    /** Null if the database names no app. */
    public String getAppName() {
        return appName;
    }
}
