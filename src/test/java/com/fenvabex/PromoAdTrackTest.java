/*
 * Checks that an install broadcast yields an install event only after a recent promo click. A
 * click made stale by a 50 ms limit, an install with no click, and a fresh click followed by its
 * install must together leave exactly one install event on the server.
 */
package com.fenvabex;

import android.content.Intent;
import android.view.View;

import com.fenvabex.libpromo.R;
import com.fenvabex.libpromo.track.PromoAdTrackManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Job 12: an install is tracked for a game clicked within the time limit, and only then. */
@RunWith(RobolectricTestRunner.class)
public class PromoAdTrackTest {

    @Test
    public void installIsTrackedOnlyForARecentClick() throws Exception {
        AppActivity activity = Host.start().get();
        activity.promoInter.show();
        View image = Promo.dialog(activity, "FenvabexPromoInter").getDialog().findViewById(R.id.im_bg);
        int from = Host.server().events().size();
        // Restoring the 30-minute limit (30 × 60 × 1000 = 1,800,000 ms) in finally keeps a failed
        // step from leaving the 50 ms limit set for later steps and tests.
        try {
            PromoAdTrackManager.setTrackInstallLimit(50);
            image.performClick();
            Thread.sleep(100);
            Promo.broadcast(activity, Intent.ACTION_PACKAGE_ADDED, "com.fenvabex.game.puzzle");
        } finally {
            PromoAdTrackManager.setTrackInstallLimit(30 * 60 * 1000L);
        }
        Promo.broadcast(activity, Intent.ACTION_PACKAGE_ADDED, "com.fenvabex.game.sudoku");
        image.performClick();
        Promo.broadcast(activity, Intent.ACTION_PACKAGE_ADDED, "com.fenvabex.game.puzzle");

        Host.awaitEvent(from, "\"actionType\":\"install\"", "\"adSource\":\"inner\"", "game.puzzle");
        // The pause gives a second, unwanted install event time to arrive before the count.
        Thread.sleep(300);
        int installs = 0;
        for (String line : Host.events(from)) {
            installs += line.contains("\"actionType\":\"install\"") ? 1 : 0;
        }
        assertEquals(1, installs);
    }
}
