/*
 * Tests that package-added and package-removed broadcasts update PackagesPool's installed set and
 * the open more-games list. The list holds one banner row at position 0 followed by one row per
 * game, so 1 + 5 means five games. Installing bubble drops its row and moves the next game into
 * row 3.
 */
package com.fenvabex;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.fenvabex.libpromo.R;
import com.fenvabex.libpromo.utils.PackagesPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 11: package broadcasts reach the pool (manifest receiver) and the open more-games list. */
@RunWith(RobolectricTestRunner.class)
public class PackagesPoolTest {
    private static final String GAME = "com.fenvabex.game.";

    @Test
    public void installedGamesLeaveTheListKeepingTwoBanners() throws Exception {
        AppActivity activity = Host.start().get();
        activity.promoMgm.show();
        RecyclerView list = Promo.dialog(activity, PromoMgmTest.TAG).getDialog().findViewById(R.id.rv_mgm);
        assertEquals(1 + 5, list.getAdapter().getItemCount());
        assertEquals("Bubble Pop", Promo.text(Promo.row(list, 3), R.id.tv_title));

        Promo.broadcast(activity, Intent.ACTION_PACKAGE_ADDED, GAME + "bubble");
        assertTrue(PackagesPool.getInstalledGame().contains(GAME + "bubble"));
        assertEquals(1 + 4, list.getAdapter().getItemCount());
        assertEquals("Sudoku Daily", Promo.text(Promo.row(list, 3), R.id.tv_title));

        // the three banner games: the banner keeps two of them, the list drops all
        for (String game : new String[]{"puzzle", "solitaire", "mahjong"}) {
            Promo.broadcast(activity, Intent.ACTION_PACKAGE_ADDED, GAME + game);
        }
        // Of the four games left, the three banner games drop out of the list, leaving only Sudoku
        // Daily at row 1.
        assertEquals(1 + 1, list.getAdapter().getItemCount());
        assertEquals("Sudoku Daily", Promo.text(Promo.row(list, 1), R.id.tv_title));
        ViewGroup dots = (ViewGroup) ((ViewGroup) Promo.row(list, 0)).getChildAt(1);
        // The banner row's second child holds one view per game still in the banner, so the banner
        // keeps two of the three games even though all three are installed.
        assertEquals(2, dots.getChildCount());

        Promo.broadcast(activity, Intent.ACTION_PACKAGE_REMOVED, GAME + "bubble");
        // Removal takes bubble out of the installed set again.
        assertFalse(PackagesPool.getInstalledGame().contains(GAME + "bubble"));
    }
}
