/*
 * Static front end for one shared TrackingService. init builds the service, destroying any
 * previous one first, and every tracking call is forwarded to it. Before init or after destroy,
 * calls are silently dropped, because each one checks for a null instance. The string constants
 * are source, event and position values that callers pass into these methods.
 */
package com.fenvabex.statistics;

import android.annotation.SuppressLint;
import android.content.Context;

import com.fenvabex.statistics.api.TrackingService;

public final class FenvabexTracking {

    public final static String SOURCE_OUTER = "outer";
    public final static String SOURCE_PROMO_INTER = "inner";
    public final static String SOURCE_PROMO_MGM = "moregame";

    public final static String POSITION_VIDEO = "video";

    public final static String EVENT_GET = "get";
    public final static String EVENT_SHOWN = "show";
    public final static String EVENT_CLICKED = "click";
    public final static String EVENT_INSTALLED = "install";
    public final static String EVENT_MGM_PAGE_IN = "pageIn";
    public final static String EVENT_MGM_PAGE_OUT = "pageOut";
    public final static String EVENT_GET_SUCCESS = "buffer";
    public final static String POSITION_SPLASH = "splash";
    public final static String POSITION_INTER = "inter";
    public final static String POSITION_BANNER = "banner";
    public final static String POSITION_FLOAT = "float";
    public final static String POSITION_MGM_ADS = "moregame_promotion";
    public final static String POSITION_MGM_SELF = "moregame_butt_game_own";
    public final static String POSITION_MGM_ENTRY = "moregame_butt_main_entry";

    @SuppressLint("StaticFieldLeak")
    private static TrackingService instance = null;

    /**
     * Uses the app package name as the source name.
     */
    public static void init(Context context) {
        init(context, context.getPackageName());
    }

    public static void init(Context context, String sourceName) {
        // Calling init again destroys the old service before creating the new one, so at most one
        // is live.
        destroy();
        instance = new TrackingService(context, sourceName);
    }

    public static void destroy() {
        if (instance != null) {
            instance.destroy();
        }
        // Cleared even when already null, so destroy can safely be called more than once.
        instance = null;
    }

    public static void setSessionContinueMillis(long sessionContinueMillis) {
        if (instance != null) {
            instance.setSessionContinueMillis(sessionContinueMillis);
        }
    }

    public static void trackPurchase(String currencyType, double currencyAmount, String itemId) {
        if (instance != null) {
            instance.trackPurchase(currencyType, currencyAmount, itemId);
        }
    }

    public static void trackCustomEvent(String eventId) {
        if (instance != null) {
            instance.trackCustomEvent(eventId);
        }
    }

    public static void trackOuterAdEvent(String eventAction, String profile3rd) {
        if (instance != null) {
            instance.trackOuterAdEvent(eventAction, profile3rd);
        }
    }

    /**
     * source must be non-null because equals is called on it. For SOURCE_PROMO_INTER the position
     * is forced to POSITION_INTER whatever adPosition holds; other sources pass adPosition through
     * unchanged.
     */
    public static void trackPromoAdEvent(String appId, String source, String eventId, String profile3rd, String adPosition, String mgmPos) {
        if (instance != null) {
            instance.trackInnerPromo(appId,
                    source,
                    eventId,
                    profile3rd,
                    source.equals(SOURCE_PROMO_INTER) ? POSITION_INTER : adPosition,
                    mgmPos);
        }
    }

}
