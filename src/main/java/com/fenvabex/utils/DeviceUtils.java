/*
 * Device helpers that read the context from AppInfoUtils, so AppInfoUtils.init must run before
 * getDeviceIdV2, getDeviceIdentifiers or isNetworkConnected. getDeviceIdV2 only delegates to
 * getDeviceIdentifiers.
 */
package com.fenvabex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenvabex.statistics.Utils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class DeviceUtils {

    public static String getDeviceIdV2() {
        return getDeviceIdentifiers();
    }

    public static String getDeviceIdentifiers() {
        return Utils.getDeviceIdentifiers(AppInfoUtils.getContext());
    }

    /**
     * Blocks; call it off the main thread.
     */
    public static String getDeviceIdByGooglePlay(Context context) throws Exception {
        return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) AppInfoUtils.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives a null NetworkInfo and so false; otherwise the result is whether
        // that network is connected.
        return info != null && info.isConnected();
    }
}
