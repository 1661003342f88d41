package com.fenvabex.libad;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the VIVO ad module (an ad service that can't be had here). It shows no ads: it
 * keeps the loaded/shown state that the calls imply and logs each call under the tag "VivoAd".
 */
public class VivoAdImplement {
    private static final String TAG = "VivoAd";

    private final Activity mActivity;
    private boolean mInterLoaded;
    private boolean mRewardedLoaded;
    private boolean mBannerShown;
    private String mBannerWH = "0|0";

    public VivoAdImplement(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    private void log(String call) {
        Log.d(TAG, call);
    }

    public void onCreate() {
        log("onCreate");
        mInterLoaded = true;
        mRewardedLoaded = true;
    }

    public void onStart() {
        log("onStart");
    }

    public void onStop() {
        log("onStop");
    }

    public void onPause() {
        log("onPause");
    }

    public void onResume() {
        log("onResume");
    }

    public void onDestroy() {
        log("onDestroy");
        mInterLoaded = false;
        mRewardedLoaded = false;
        mBannerShown = false;
    }

    public void showInter() {
        log("showInter loaded=" + mInterLoaded);
    }

    public void showRewarded() {
        log("showRewarded loaded=" + mRewardedLoaded);
    }

    public void showNewRewarded(int locationId) {
        log("showNewRewarded " + locationId);
    }

    /**
     * The banner's size as "width|height"; anything else keeps the last size.
     */
    public void param(String param) {
        log("param " + param);
        if (param != null && param.matches("\\d+\\|\\d+")) {
            mBannerWH = param;
        }
    }

    public void showBanner() {
        log("showBanner");
        mBannerShown = true;
    }

    public void hideBanner() {
        log("hideBanner");
        mBannerShown = false;
    }

    public String bannerIsShown() {
        return mBannerShown ? "1" : "0";
    }

    public String interIsLoaded() {
        return mInterLoaded ? "1" : "0";
    }

    public String rewardedIsLoaded() {
        return mRewardedLoaded ? "1" : "0";
    }

    public String getBannerWH() {
        return mBannerWH;
    }
}
