/*
 * Reports promotional-ad events (fetch, fetch success, shown, clicked, page in and out, installed)
 * to FenvabexTracking and attributes app installs to earlier clicks. trackPromoClicked stores the
 * click's details in a static map keyed by package name. When the receiver gets
 * ACTION_PACKAGE_ADDED for that package, trackPromoInstalled removes the entry and sends an
 * installed event if the click is recent enough. The map lives only in process memory, so a click
 * recorded before the process ends cannot be matched afterwards.
 */
package com.fenvabex.libpromo.track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fenvabex.statistics.FenvabexTracking;

import java.util.HashMap;
import java.util.Map;

public class PromoAdTrackManager extends BroadcastReceiver {

    private static final String TAG = "FenvabexPromoTrack";

    private static final long UNIT_SECOND = 1000L;

    public static final String POSITION_MGM_ENTRY = "moregame_butt_main_entry";
    public static final String POSITION_MGM_ADS = "moregame_promotion";
    public static final String POSITION_MGM_SELF = "moregame_butt_game_own";

    /**
     * Last click per package name; a newer click on the same package replaces the older entry and
     * its time.
     */
    private static Map<String, Map<String, Object>> sEventCache = new HashMap<>();
    private static final String CLICK_CACHE_IS_MOREGAME = "isMoreGame";
    private static final String CLICK_CACHE_PICTURES = "pictures";
    private static final String CLICK_CACHE_POSITION_TYPE = "positionType";
    private static final String CLICK_CACHE_POSITION_VALUE = "positionValue";
    private static final String CLICK_CACHE_APPID = "appId";
    private static final String CLICK_CACHE_TIME = "time";
    /**
     * Default window of 30 × 60 × 1000 = 1,800,000 ms (30 minutes) between a click and an install
     * for the install to be reported.
     */
    private static long sTrackInstallLimit = 30 * 60 * UNIT_SECOND;

    /**
     * Takes milliseconds and affects only installs checked after the call.
     */
    public static void setTrackInstallLimit(long timeLimit) {
        PromoAdTrackManager.sTrackInstallLimit = timeLimit;
    }

    public static void trackPromoGet(boolean isMoreGame) {
        FenvabexTracking.trackPromoAdEvent(null, isMoreGame ? FenvabexTracking.SOURCE_PROMO_MGM : FenvabexTracking.SOURCE_PROMO_INTER,
                FenvabexTracking.EVENT_GET, null, null, null);
    }

    public static void trackPromoGetSuccess(boolean isMoreGame) {
        FenvabexTracking.trackPromoAdEvent(null, isMoreGame ? FenvabexTracking.SOURCE_PROMO_MGM : FenvabexTracking.SOURCE_PROMO_INTER,
                FenvabexTracking.EVENT_GET_SUCCESS, null, null, null);
    }

    /**
     * When pictures is non-null it must hold at least two entries; the first two are joined with
     * ++ and any others are ignored.
     */
    public static void trackPromoShown(String promoAdAppId, boolean isMoreGame, String[] pictures, String positionType, String positionValue) {
        String inPictures = null;
        if (pictures != null) {
            inPictures = pictures[0] + "++" + pictures[1];
        }

        FenvabexTracking.trackPromoAdEvent(promoAdAppId, isMoreGame ? FenvabexTracking.SOURCE_PROMO_MGM : FenvabexTracking.SOURCE_PROMO_INTER,
                FenvabexTracking.EVENT_SHOWN, inPictures, positionType, positionValue);
    }

    public static void trackPromoClicked(String promoAdAppId, boolean isMoreGame, String[] pictures, String positionType, String positionValue) {
        // Cached before reporting so a later package install can be matched to this click.
        cacheClickEvent(promoAdAppId, isMoreGame, pictures, positionType, positionValue);

        String inPictures = null;
        if (pictures != null) {
            inPictures = pictures[0] + "++" + pictures[1];
        }

        FenvabexTracking.trackPromoAdEvent(promoAdAppId, isMoreGame ? FenvabexTracking.SOURCE_PROMO_MGM : FenvabexTracking.SOURCE_PROMO_INTER,
                FenvabexTracking.EVENT_CLICKED, inPictures, positionType, positionValue);
    }

    private static void trackPromoInstalled(String packageName) {
        if (!sEventCache.containsKey(packageName)) {
            Log.w(TAG, "Track install failed. This package is not be attached click event.");
            return;
        }

        // The entry is removed before the time checks, so each click is matched to at most one
        // install, even when that install is rejected as invalid or late.
        Map<String, Object> map = sEventCache.remove(packageName);
        assert map != null;
        long timeInMillis = (long) map.get(CLICK_CACHE_TIME);
        // A stored time of 1000 ms or less cannot be a real wall-clock click time and is rejected.
        if (timeInMillis <= UNIT_SECOND) {
            Log.w(TAG, "Track install failed. This package's event time is invalid(" + timeInMillis + ").");
            return;
        }

        long intervalMillis = System.currentTimeMillis() - timeInMillis;
        // Example: a click at time T and an install at T + 2,000,000 ms gives an interval above
        // the default 1,800,000 ms, so nothing is sent.
        if (intervalMillis > sTrackInstallLimit) {
            Log.w(TAG, "Track install failed. This package's event is time out.");
            return;
        }

        boolean isMoreGame = (boolean) map.get(CLICK_CACHE_IS_MOREGAME);
        String[] pictures = (String[]) map.get(CLICK_CACHE_PICTURES);

        String positionType = (String) map.get(CLICK_CACHE_POSITION_TYPE);
        String positionValue = (String) map.get(CLICK_CACHE_POSITION_VALUE);

        String inPictures = null;
        if (pictures != null) {
            inPictures = pictures[0] + "++" + pictures[1];
        }

        FenvabexTracking.trackPromoAdEvent(packageName, isMoreGame ? FenvabexTracking.SOURCE_PROMO_MGM : FenvabexTracking.SOURCE_PROMO_INTER,
                FenvabexTracking.EVENT_INSTALLED, inPictures, positionType, positionValue);
    }

    public static void trackPromoMgmShown() {
        FenvabexTracking.trackPromoAdEvent(null, FenvabexTracking.SOURCE_PROMO_MGM,
                FenvabexTracking.EVENT_MGM_PAGE_IN, null, null, null);
    }

    public static void trackPromoMgmDismiss() {
        FenvabexTracking.trackPromoAdEvent(null, FenvabexTracking.SOURCE_PROMO_MGM,
                FenvabexTracking.EVENT_MGM_PAGE_OUT, null, null, null);
    }

    private static void cacheClickEvent(String packageName, boolean isMoreGame, String[] pictures, String positionType, String positionValue) {
        // Clicks without a package name are not cached, since installs are matched only by package
        // name.
        if (!TextUtils.isEmpty(packageName)) {
            Map<String, Object> map = new HashMap<>(6);
            map.put(CLICK_CACHE_APPID, packageName);
            map.put(CLICK_CACHE_IS_MOREGAME, isMoreGame);
            map.put(CLICK_CACHE_PICTURES, pictures);
            map.put(CLICK_CACHE_POSITION_TYPE, positionType);
            map.put(CLICK_CACHE_POSITION_VALUE, positionValue);
            map.put(CLICK_CACHE_TIME, System.currentTimeMillis());

            sEventCache.put(packageName, map);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        // For a package:com.example.game URI this yields com.example.game, the key used by the
        // click cache.
        String packageName = data.getSchemeSpecificPart();
        if (packageName != null) {
            // Other actions delivered to this receiver are ignored; only package additions lead to
            // an install check.
            String action = intent.getAction();
            if (action == null)
                return;
            else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                trackPromoInstalled(packageName);
            }
        }
    }

}
