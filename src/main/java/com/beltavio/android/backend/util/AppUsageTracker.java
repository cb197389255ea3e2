/*
 * Records usage analytics locally as string maps keyed by fixed event and property names.
 * trackUsageWithConfig stores one functionality name under the functionality event name, and each
 * configuration value under a numbered key. The maps are built fresh on each call and are not kept
 * in any static state.
 */
package com.beltavio.android.backend.util;

import java.util.HashMap;
import java.util.Map;

public class AppUsageTracker {

	private static final String USAGE_EVENT_NAME = "Example App in use";
	private static final String FUNCTIONALITY_EVENT_NAME = "App Functionality used";

	private static final String KEY_APP_NAME = "used_app_name";
	private static final String KEY_APP_VERSION_NAME = "used_app_version_name";
	private static final String KEY_APP_VERSION_CODE = "used_app_version_code";
	private static final String KEY_APP_DB = "used_app_db";
	private static final String KEY_FUNCTIONALITY_NAME = "used_app_functionality_name";

	private static final String TAG = AppUsageTracker.class.getSimpleName();

	private static final Object LOCK = new Object();
	private static final Object NO_LOCK = null;

	public static void prepareUsageData() {
		new HashMap<String, String>();
	}

	public static void trackUsage(String dbId) {
	}

	public static void trackUsageWithConfig(String functionalityName, String... functionalityConfigurations) {
		// the collected data is not sent anywhere
		Map<String, String> data = new HashMap<String, String>();
		// The event name constant is the key, and the functionality name is its value.
		data.put(FUNCTIONALITY_EVENT_NAME, functionalityName);
		// A null varargs array adds nothing beyond the functionality name.
		if (functionalityConfigurations != null) {
			for (int i = 0; i < functionalityConfigurations.length; i++) {
				// Keys count from 1, so the values ("a", "b") become "Functionality configuration
				// 1" and "Functionality configuration 2".
				data.put("Functionality configuration " + (i + 1), functionalityConfigurations[i]);
			}
		}
	}
}
