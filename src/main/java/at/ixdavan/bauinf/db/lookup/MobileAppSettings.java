/*
 * Names the setting keys as enum constants, inside a class that cannot be instantiated.
 */
package at.ixdavan.bauinf.db.lookup;

/** The application settings that the mobile app reads, by key. */
public final class MobileAppSettings {

    public enum Keys {
        /** Minimal time the splash screen shows, in seconds. */
        SPLASH_SCREEN_DURATION
    }

    private MobileAppSettings() {
    }
}
