package com.beltavio.android.backend.launchConfiguration;

/**
 * a database entry that is integrated into the app
 * 
 */
public class IntegratedDatabase extends DbEntry {
}
