/*
 * Application class that installs multidex support when its base context is attached and writes a
 * debug log line when created.
 */
package com.beltavio.android.backend;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class BELTAVIOApp extends Application {

    private final static String TAG = BELTAVIOApp.class.getSimpleName();

    @SuppressWarnings("PointlessBooleanExpression")
    private final static boolean DEBUG_ENABLED = true;
    private final static int DEFAULT_VERSION = 1;

    @Override
    public void onCreate() {
        super.onCreate();


        Log.d(TAG, TAG + " Configuring UrbanAirship Push");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so the classes in secondary dex files can be
        // loaded before any app code needs them.
        android.support.multidex.MultiDex.install(this);
    }

}
