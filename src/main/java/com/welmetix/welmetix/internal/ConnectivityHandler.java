/*
 * Static helpers that report whether the device is online or on Wi-Fi, the mobile network
 * generation, the carrier name and whether Bluetooth is on. The network methods share
 * getActiveNetworkInfo, which looks only at the network the system reports as active, so with
 * Wi-Fi and mobile both up the answer follows the active one. Each public method catches
 * Throwable, so Errors as well as Exceptions end in the fallback value.
 */
package com.welmetix.welmetix.internal;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.welmetix.welmetix.internal.logs.NVLogger;

/**
 * Network state for the requests and the device info. None of these throws: a missing service or
 * permission gives false, "" or "unknown".
 */
public class ConnectivityHandler {
    private static final String TAG = "NV-CH";

    public static boolean isConnected(Context context) {
        try {
            // Without ACCESS_NETWORK_STATE the ConnectivityManager throws SecurityException, which
            // ends here as false.
            NetworkInfo networkInfo = getActiveNetworkInfo(context);
            return networkInfo != null && networkInfo.isConnected();
        } catch (Throwable e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
            return false;
        }
    }

    public static String getNetworkOperatorName(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A null manager or a null name gives "". The name is read twice.
            if (telephonyManager != null && telephonyManager.getNetworkOperatorName() != null) {
                return telephonyManager.getNetworkOperatorName();
            }
        } catch (Throwable e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
        return "";
    }

    // "WIFI", "ETHERNET", "2G", "3G", "4G", "5G" or "unknown".
    public static String getNetworkClass(Context context) {
        try {
            NetworkInfo networkInfo = getActiveNetworkInfo(context);
            // An active network that is not yet connected gives "unknown", the same as no network
            // at all.
            if (networkInfo == null || !networkInfo.isConnected()) {
                return "unknown";
            }
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }
            if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return "ETHERNET";
            }
            // Other types, such as Bluetooth or VPN, fall through to the final "unknown".
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // The subtype of a mobile network is one of the TelephonyManager network types.
                switch (networkInfo.getSubtype()) {
                    // Example: a mobile network with subtype EDGE gives "2G", and LTE gives "4G".
                    // IWLAN is also grouped with "4G".
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        return "2G";
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        return "3G";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                        return "4G";
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return "5G";
                    // Subtypes not listed here, including NETWORK_TYPE_UNKNOWN, give "unknown".
                    default:
                        return "unknown";
                }
            }
        } catch (Throwable e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }
        return "unknown";
    }

    public static boolean isConnectedWifi(Context context) {
        try {
            NetworkInfo networkInfo = getActiveNetworkInfo(context);
            // True only for type WIFI, so Ethernet gives false.
            return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Throwable e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
            return false;
        }
    }

    public static boolean checkBluetoothConnection() {
        try {
            // getDefaultAdapter returns null on a device without Bluetooth. Only whether the
            // adapter is switched on is checked, not whether anything is paired or connected.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        } catch (Throwable e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 0);
            return false;
        }
    }

    /**
     * Has no try of its own, so its exceptions reach the caller's catch.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    }
}
