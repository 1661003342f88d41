/*
 * Keeps one list, shared by the whole process, of the package names of installed apps that are not
 * flagged as system apps, so promo lists can skip games the user already has. init fills the list
 * from the PackageManager, and onReceive keeps it current as package-added and package-removed
 * broadcasts arrive. filter drops installed entries from a promo list. Registered listeners are
 * told only after a broadcast that actually changes the list. All state is static, so every
 * receiver instance and every caller sees the same data.
 */
package com.fenvabex.libpromo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.fenvabex.libpromo.bean.PromoMgmGameInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PackagesPool extends BroadcastReceiver {

    /**
     * Read and changed by init, filter and onReceive; getInstalledGame returns this same list
     * object.
     */
    private static List<String> sInstalledApp = new ArrayList<>();
    private static List<PackagePoolChangedListener> sChangedListeners = new ArrayList<>();

    private static final int PROMO_MGM = 1;
    private static final int PROMO_INTER = 2;


    /**
     * Clears the list first, so calling init again rebuilds it instead of appending duplicates;
     * flag 0 requests no extra package details.
     */
    public static void init(Context context) {
        sInstalledApp.clear();

        PackageManager pkManager = context.getPackageManager();
        List<PackageInfo> packageInfos = pkManager.getInstalledPackages(0);
        for (PackageInfo info : packageInfos) {
            // 是否为系统预装
            boolean isSysPackage = (ApplicationInfo.FLAG_SYSTEM & info.applicationInfo.flags) != 0;

            if (!isSysPackage) {
                sInstalledApp.add(info.packageName);
            }
        }
    }


    public static List<String> getInstalledGame() {
        return sInstalledApp;
    }


    public static void addPackagePoolChangedListener(PackagePoolChangedListener onChangedListener) {
        if (!sChangedListeners.contains(onChangedListener)) {
            sChangedListeners.add(onChangedListener);
        }
    }

    public static void removePackagePoolChangedListener(PackagePoolChangedListener onChangedListener) {
        sChangedListeners.remove(onChangedListener);
    }


    /**
     * Scans from the front and removes entries whose app id is installed, stopping once the list
     * has shrunk to reserved items. Example: five entries, reserved 3, the first three installed:
     * the first two go (size 4, then 3), and at the third the size is no longer above 3, so it
     * stays. Nothing happens when either list is empty.
     */
    public static void filter(List<PromoMgmGameInfo> gamesData, int reserved) {
        if (sInstalledApp.isEmpty() || gamesData.isEmpty()) {
            return;
        }

        Iterator<PromoMgmGameInfo> iterator = gamesData.iterator();
        while (iterator.hasNext()) {
            PromoMgmGameInfo next = iterator.next();
            // Checked before each removal, so this method never takes the list below reserved, and
            // a list already at or under reserved is left untouched.
            if (gamesData.size() <= reserved) {
                break;
            }

            if (sInstalledApp.contains(next.getAppId())) {
                iterator.remove();
            }
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }

        // For package broadcasts the data URI's scheme-specific part is the package name.
        String packageName = uri.getSchemeSpecificPart();
        if (packageName == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            // The contains check keeps a repeated add broadcast from duplicating the entry or
            // notifying twice.
            if (!sInstalledApp.contains(packageName)) {
                sInstalledApp.add(packageName);

                for (PackagePoolChangedListener changedListener : sChangedListeners) {
                    changedListener.onChange();
                }
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            // remove returns false for unknown names, so listeners hear only about real removals.
            if (sInstalledApp.remove(packageName)) {
                for (PackagePoolChangedListener changedListener : sChangedListeners) {
                    changedListener.onChange();
                }
            }
        }
    }


    public interface PackagePoolChangedListener {
        void onChange();
    }
}
