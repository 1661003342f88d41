/*
 * Keeps one process-wide ModuleManager that creates the ad and IAP modules lazily and caches them.
 * The IAP module is made once, but the ad module is made again whenever a different activity asks
 * for it.
 */
package com.fenvabex.libconfig;

import android.app.Activity;

import com.fenvabex.libad.VivoAdImplement;
import com.fenvabex.libiap.VivoIAPImplement;

/**
 * Hands out the store's modules: one ad module for the host activity and one IAP module.
 */
public class ModuleManager {
    private static final String AD_MODULE = "com.fenvabex.libad.VivoAdImplement";

    private static ModuleManager sInstance;

    private VivoAdImplement mAdImp;
    private VivoIAPImplement mIapImp;

    /**
     * Reports whether the ad class can be loaded by name, catching ClassNotFoundException.
     */
    public static boolean isSupportAd() {
        try {
            Class.forName(AD_MODULE);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static synchronized ModuleManager getInstance() {
        if (sInstance == null) {
            sInstance = new ModuleManager();
        }
        return sInstance;
    }

    public VivoAdImplement getAdImp(Activity activity) {
        // Compared by identity, so a call with any other activity object replaces the cached
        // module.
        if (mAdImp == null || mAdImp.getActivity() != activity) {
            mAdImp = new VivoAdImplement(activity);
        }
        return mAdImp;
    }

    public VivoIAPImplement getIapImp() {
        if (mIapImp == null) {
            mIapImp = new VivoIAPImplement();
        }
        return mIapImp;
    }
}
