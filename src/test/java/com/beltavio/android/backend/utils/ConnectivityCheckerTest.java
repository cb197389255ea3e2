/*
 * Checks ConnectivityChecker against Robolectric's connectivity manager reporting an active,
 * connected mobile network of the NR subtype: it counts as connected but not as Wi-Fi.
 */
package com.beltavio.android.backend.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityCheckerTest {

    @Test
    public void aCellularLinkOfANewerRadioIsNoWifi() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The checker is built after AppUtils has this activity as context, and the network info
        // is set on that activity's connectivity service.
        AppUtils.setContext(a);
        // Connected, of type TYPE_MOBILE, subtype NETWORK_TYPE_NR, marked available.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                        TelephonyManager.NETWORK_TYPE_NR, true, NetworkInfo.State.CONNECTED));
        ConnectivityChecker checker = new ConnectivityChecker();
        assertTrue(checker.isConnected());
        // The network type is mobile, so the newer subtype must not be taken for Wi-Fi.
        assertFalse(checker.isWifiConnected());
    }
}
