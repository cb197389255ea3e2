/*
 * Tracks the device's active network by polling ConnectivityManager each time a public query runs.
 * It copies the connection, roaming and failover flags and derives the mobile, fast-mobile and 4G
 * flags from the network type and subtype. updateNetworkState fetches the system services lazily
 * through AppUtils.getContext, updateFromNetworkInfo stores the flags and records whether any of
 * them moved, and updateFromType classifies the transport. The flags live in fields between calls,
 * so a poll that cannot reach the connectivity service leaves the last known values in place.
 */
package com.beltavio.android.backend.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class ConnectivityChecker {

    private static final String TAG = ConnectivityChecker.class.getSimpleName();

    /**
     * Obtained on the first poll and reused; if the service lookup returns null it stays null and
     * is tried again on the next poll.
     */
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;

    // results
    private boolean connected;
    private boolean failover;
    private boolean mobile;
    private boolean roaming;
    private boolean mobileFast;
    private boolean mobile4G;
    /**
     * Sticky: set when any compared flag differs from its previous value, and kept true afterwards
     * because updateFromNetworkInfo only ORs into it.
     */
    private boolean changed;

    private void updateNetworkState() {
        Context context = AppUtils.getContext();
        if (connectivityManager == null)
            connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (wifiManager == null)
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (connectivityManager == null) {
            Log.w("LVLDL", "couldn't get connectivity manager to poll network state");
        }
        else {
            updateFromNetworkInfo(connectivityManager.getActiveNetworkInfo());
        }
    }

    private void updateFromNetworkInfo(NetworkInfo info) {
        boolean wasConnected = connected;
        boolean wasFailover = failover;
        boolean wasMobile = mobile;
        boolean wasRoaming = roaming;
        boolean wasMobileFast = mobileFast;

        if (info != null) {
            roaming = info.isRoaming();
            failover = info.isFailover();
            connected = info.isConnected();
            updateFromType(info.getType(), info.getSubtype());

        }
        else {
            roaming = false;
            failover = false;
            connected = false;
            // With no active network the type -1 falls to the default branch of updateFromType, so
            // mobile, mobileFast and mobile4G keep whatever the previous poll set.
            updateFromType(-1, -1);
        }

        // mobile4G is not compared, so a switch from UMTS to LTE with nothing else changing leaves
        // changed as it was, since mobile and mobileFast stay true.
        changed = changed
                || wasConnected != connected
                || wasFailover != failover
                || wasMobile != mobile
                || wasRoaming != roaming
                || wasMobileFast != mobileFast;

    }

    /**
     * Example: TYPE_MOBILE with LTE sets all three flags true, with UMTS only mobile and
     * mobileFast, and with EDGE only mobile; WiFi, Bluetooth and Ethernet clear all three, and
     * WiMAX sets all three.
     */
    private void updateFromType(int type, int subtype) {
        switch (type) {
            case ConnectivityManager.TYPE_MOBILE:
                mobile = true;
                switch (subtype) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        mobileFast = false;
                        mobile4G = false;
                        break;

                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        mobileFast = true;
                        mobile4G = false;
                        break;

                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        mobileFast = true;
                        mobile4G = true;
                        break;

                    // An unrecognised mobile subtype stays mobile and clears the other two flags.
                    default:
                        mobileFast = false;
                        mobile4G = false;
                }
                break;
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_BLUETOOTH:
            case ConnectivityManager.TYPE_ETHERNET:
                mobile = false;
                mobileFast = false;
                mobile4G = false;
                break;
            case ConnectivityManager.TYPE_WIMAX:
                mobile = true;
                mobileFast = true;
                mobile4G = true;
                break;
            default:
                break;
        }
    }


    /**
     * True for any connected non-mobile transport, so Bluetooth and Ethernet count as well as
     * WiFi; after an unrecognised type the result rests on the previous mobile flag.
     */
    public boolean isWifiConnected() {
        updateNetworkState();
        return connected && ! mobile;
    }

    public boolean isConnected() {
        updateNetworkState();
        return connected;
    }

    public boolean isRoaming() {
        updateNetworkState();
        return roaming;
    }


}
