/*
 * Tests the more-games feature. It covers the floating button's placement in FrameLayout,
 * RelativeLayout and LinearLayout parents, and the dialog's banner row and game list in one column
 * in portrait or two in landscape. It also checks new tags, clicks leading to pages or the store,
 * package broadcasts, destroy, recreation, and widgets built in code. Most tests start AppActivity
 * through Host, note the server's event count, act, then await events after that count. The
 * helpers read layout params and which indicator dot has the white drawable.
 */
package com.fenvabex;

import android.app.DialogFragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenvabex.libpromo.FenvabexPromoMgm;
import com.fenvabex.libpromo.R;
import com.fenvabex.libpromo.bean.PromoMgmGameInfo;
import com.fenvabex.libpromo.view.widget.Banner;
import com.fenvabex.libpromo.view.widget.MgmButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the more-games button and dialog. */
@RunWith(RobolectricTestRunner.class)
public class PromoMgmTest {
    /**
     * Fragment tag of the more-games dialog, used to find it through Promo.dialog.
     */
    static final String TAG = "FenvabexPromoMgm";

    @Test
    public void buttonTakesAlignmentAndMarginsInEachContainer() throws Exception {
        ActivityController<AppActivity> controller = Host.start();
        AppActivity activity = controller.get();
        int from = Host.server().events().size();
        // the activity puts the button into its FrameLayout root once it has focus
        controller.windowFocusChanged(true);
        // The button is the root's first child once focus has been given.
        View button = activity.root.getChildAt(0);
        assertEquals(View.VISIBLE, button.getVisibility());
        // Top-end gravity with top and right margins of 16 puts the button in the FrameLayout's
        // top-end corner.
        assertEquals(Gravity.TOP | Gravity.END, ((FrameLayout.LayoutParams) button.getLayoutParams()).gravity);
        assertMargins(button, 0, 16, 16, 0);
        Host.awaitEvent(from, "\"actionType\":\"show\"", "moregame_butt_main_entry");

        activity.root.removeView(button);
        RelativeLayout relative = new RelativeLayout(activity);
        activity.root.addView(relative);
        // The first number becomes the margin on the chosen horizontal side and the second on the
        // chosen vertical side, so right and bottom give margins 0, 0, 10, 20.
        activity.promoMgm.showButton(relative, 10, 20, FenvabexPromoMgm.ALIGN_RIGHT, FenvabexPromoMgm.ALIGN_BOTTOM);
        // The same view is moved into the new parent; no new button is made.
        assertEquals(button, relative.getChildAt(0));
        assertRules(button, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM);
        assertMargins(button, 0, 0, 10, 20);
        // aligning again to the other sides clears the former rules
        activity.promoMgm.showButton(relative, 10, 20, FenvabexPromoMgm.ALIGN_LEFT, FenvabexPromoMgm.ALIGN_TOP);
        assertRules(button, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP);
        // Left and top give 10, 20, 0, 0, and the earlier right and bottom margins are back to 0.
        assertMargins(button, 10, 20, 0, 0);

        relative.removeView(button);
        LinearLayout linear = new LinearLayout(activity);
        activity.root.addView(linear);
        activity.promoMgm.showButton(linear, -5, 8, FenvabexPromoMgm.ALIGN_LEFT, FenvabexPromoMgm.ALIGN_BOTTOM);
        assertEquals(button, linear.getChildAt(0));
        assertEquals(Gravity.BOTTOM | Gravity.START, ((LinearLayout.LayoutParams) button.getLayoutParams()).gravity);
        // In a LinearLayout the horizontal -5 comes out as a left margin of 0 while the bottom
        // takes 8, and the alignment becomes bottom-start gravity.
        assertMargins(button, 0, 0, 0, 8);

        activity.promoMgm.hideButton();
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void buttonOpensBannerAndOneColumnList() throws Exception {
        ActivityController<AppActivity> controller = Host.start();
        AppActivity activity = controller.get();
        controller.windowFocusChanged(true);
        View button = activity.root.getChildAt(0);
        View newTag = button.findViewById(R.id.im_new);
        assertEquals(View.VISIBLE, newTag.getVisibility());
        int from = Host.server().events().size();

        button.performClick();
        // The click alone hides the new tag, before the dialog is even awaited.
        assertEquals(View.GONE, newTag.getVisibility());
        DialogFragment dialog = Promo.dialog(activity, TAG);
        Host.awaitEvent(from, "\"actionType\":\"pageIn\"", "moregame");
        Host.awaitEvent(from, "\"actionType\":\"click\"", "moregame_butt_main_entry");
        RecyclerView list = dialog.getDialog().findViewById(R.id.rv_mgm);
        // Portrait has one banner row followed by one row per game, with five games here.
        assertEquals(1 + 5, list.getAdapter().getItemCount());

        // banner: starts on its first game, one dot per banner game, the current one white
        ViewGroup banner = (ViewGroup) Promo.row(list, 0);
        assertTrue(((ViewGroup) banner.getChildAt(0)).getChildAt(0).isShown());
        ViewGroup dots = (ViewGroup) banner.getChildAt(1);
        // Three dots means three of the five games are in the banner.
        assertEquals(3, dots.getChildCount());
        assertCurrentDot(dots, 0);
        Host.awaitEvent(from, "\"actionType\":\"show\"", "game.puzzle", "banner_0");
        // it plays on by itself every bannerInterval (5 s)
        Promo.idle(5000);
        // After the 5 s step, settle moves the clock 50 ms per try until the second dot turns
        // white.
        Promo.settle(() -> isWhite(dots.getChildAt(1)));
        assertCurrentDot(dots, 1);
        Host.awaitEvent(from, "\"actionType\":\"show\"", "game.solitaire", "banner_1");

        View first = Promo.row(list, 1);
        // Row 0 is the banner, so row 1 is the first game. Promo.text gives null for a hidden
        // view, so the length check also fails if the description is not shown.
        assertEquals("Block Puzzle", Promo.text(first, R.id.tv_title));
        assertTrue(Promo.text(first, R.id.tv_desc).length() > 0);
        assertEquals(activity.getString(R.string.promo_txt_install), Promo.text(first, R.id.bt_download));
        assertEquals(View.VISIBLE, first.findViewById(R.id.im_new).getVisibility());
        // Only the first game is marked new; the second row's tag is GONE.
        assertEquals(View.GONE, Promo.row(list, 2).findViewById(R.id.im_new).getVisibility());

        first.findViewById(R.id.item_left).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://moregame.example/page/com.fenvabex.game.puzzle", page.getDataString());
        // table_0 is the clicked game's index among the listed games, counted without the banner.
        Host.awaitEvent(from, "\"actionType\":\"click\"", "\"adSource\":\"moregame\"", "game.puzzle", "table_0");
        // the clicked game is no longer new, also when its row is bound again
        list.getAdapter().notifyDataSetChanged();
        assertEquals(View.GONE, Promo.row(list, 1).findViewById(R.id.im_new).getVisibility());

        dialog.getDialog().findViewById(R.id.im_mgm_close).performClick();
        // Closing the dialog logs pageOut, the counterpart of the pageIn logged on opening.
        Host.awaitEvent(from, "\"actionType\":\"pageOut\"", "moregame");
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeListHasTwoColumns() throws Exception {
        AppActivity activity = Host.start().get();
        int from = Host.server().events().size();
        activity.promoMgm.show();
        // Calling show directly logs a click for moregame_butt_game_own instead of the button's
        // main entry.
        Host.awaitEvent(from, "\"actionType\":\"click\"", "moregame_butt_game_own");
        RecyclerView list = Promo.dialog(activity, TAG).getDialog().findViewById(R.id.rv_mgm);
        // 5 games: banner row + 3 rows, the last one half empty
        assertEquals(1 + 3, list.getAdapter().getItemCount());

        // Row r holds games 2(r − 1) and 2(r − 1) + 1, so row 2 has games 2 and 3, and row 3 has
        // game 4 alone.
        View middle = Promo.row(list, 2);
        assertEquals("Bubble Pop", Promo.text(middle, R.id.tv_title));
        assertEquals("Sudoku Daily", Promo.text(middle, R.id.tv_title_multi));
        assertTrue(Promo.text(middle, R.id.tv_desc_multi).length() > 0);
        View last = Promo.row(list, 3);
        assertEquals("Mahjong Match", Promo.text(last, R.id.tv_title));
        // The empty right half is INVISIBLE rather than GONE, so it still takes its space in the
        // row.
        assertEquals(View.INVISIBLE, last.findViewById(R.id.item_right).getVisibility());

        last.findViewById(R.id.bt_download).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.bbk.appstore", store.getPackage());
        // This game's link is a market link, so the download button starts the store app with that
        // URI.
        assertEquals("market://details?id=com.fenvabex.game.mahjong", store.getDataString());
        // table_4 is mahjong's index among the five games, the last one.
        Host.awaitEvent(from, "\"actionType\":\"click\"", "game.mahjong", "table_4");
    }

    @Test
    public void installedNewGamesTakeTheNewTagAway() throws Exception {
        ActivityController<AppActivity> controller = Host.start();
        controller.windowFocusChanged(true);
        View newTag = controller.get().root.getChildAt(0).findViewById(R.id.im_new);
        assertEquals(View.VISIBLE, newTag.getVisibility());
        // Each broadcast runs the looper for 100 ms, so the receivers have handled it before the
        // check.
        Promo.broadcast(controller.get(), Intent.ACTION_PACKAGE_ADDED, "com.fenvabex.game.puzzle");
        Promo.broadcast(controller.get(), Intent.ACTION_PACKAGE_ADDED, "com.fenvabex.game.bubble");
        assertEquals(View.GONE, newTag.getVisibility());
    }

    @Test
    public void destroyedMoreGamesTakeNoLateAnswerNorPackageChange() throws Exception {
        AppActivity activity = Host.start().get();
        // This instance is separate from the activity's promoMgm and is destroyed right after
        // load, so any answer comes after destroy.
        FenvabexPromoMgm mgm = new FenvabexPromoMgm(activity);
        mgm.load();
        mgm.destroy();
        Promo.broadcast(activity, Intent.ACTION_PACKAGE_ADDED, "com.fenvabex.game.puzzle");
        // Fifty rounds of 20 ms on the looper and 20 ms of real sleep give about 1000 ms of each
        // for a late answer or the broadcast to be handled.
        for (int i = 0; i < 50; i++) {
            Promo.idle(20);
            Thread.sleep(20);
        }
        // isLoaded stays false: neither the late answer nor the package change loaded the
        // destroyed instance.
        assertFalse(mgm.isLoaded());
    }

    @Test
    public void dialogComesBackWhenTheActivityIsCreatedAgain() throws Exception {
        ActivityController<AppActivity> controller = Host.start();
        controller.get().promoMgm.show();
        // The dialog must be showing before recreate, so the dialog that comes back is the one
        // that was open.
        Promo.dialog(controller.get(), TAG);
        controller.recreate();
        RecyclerView list = Promo.dialog(controller.get(), TAG).getDialog().findViewById(R.id.rv_mgm);
        // The recreated dialog has the same banner row plus five games.
        assertEquals(1 + 5, list.getAdapter().getItemCount());
        Promo.row(list, 1).findViewById(R.id.item_left).performClick();
        assertEquals("http://moregame.example/page/com.fenvabex.game.puzzle",
                shadowOf(controller.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void widgetsBuiltInCode() throws Exception {
        AppActivity activity = Host.start().get();
        // the button's icon rotation passes over a game without an icon
        PromoMgmGameInfo noIcon = new PromoMgmGameInfo();
        noIcon.setIcon("");
        PromoMgmGameInfo game = new PromoMgmGameInfo();
        game.setIcon("http://moregame.example/img/com.fenvabex.game.puzzle/icon.png");
        // The game without an icon comes first, so the rotation has to pass over it to reach the
        // one with an icon.
        MgmButton button = new MgmButton(activity, Arrays.asList(noIcon, game));
        activity.root.addView(button);
        button.setVisibility(View.VISIBLE);
        button.notifyDataChange();
        // Five seconds on the clock lets the button move through its icon rotation.
        Promo.idle(5000);
        ImageView icon = button.findViewById(R.id.im_icon);
        // the placeholder goes when the load starts, the game's icon comes when it is done
        Promo.settle(() -> icon.getDrawable() != null
                && shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.promo_placeholder);

        // a banner whose indicator is enabled after it was built
        Banner banner = new Banner(activity);
        banner.setIndicatorSize(10);
        // The indicator is switched on after the size is set but before any data arrives, and the
        // data update must still build one dot per game.
        banner.setEnableIndicator(true);
        banner.updateData(Arrays.asList(game, noIcon));
        ViewGroup dots = (ViewGroup) banner.getChildAt(1);
        // Two dots for two games, the icon-less one included.
        assertEquals(2, dots.getChildCount());
        assertCurrentDot(dots, 0);
    }

    /** Of the four parent alignments, exactly the two given are set. */
    private static void assertRules(View view, int x, int y) {
        // ALIGN_PARENT_LEFT, TOP, RIGHT and BOTTOM are consecutive constants, so the loop visits
        // exactly those four; each given verb must be TRUE and each other one 0.
        int[] rules = ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules();
        for (int verb = RelativeLayout.ALIGN_PARENT_LEFT; verb <= RelativeLayout.ALIGN_PARENT_BOTTOM; verb++) {
            assertEquals("rule " + verb, verb == x || verb == y ? RelativeLayout.TRUE : 0, rules[verb]);
        }
    }

    private static void assertMargins(View view, int left, int top, int right, int bottom) {
        // Joining the four margins into one string makes a failure show all of them at once.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        assertEquals(left + " " + top + " " + right + " " + bottom, params.leftMargin + " " + params.topMargin
                + " " + params.rightMargin + " " + params.bottomMargin);
    }

    /**
     * Passes only if the dot at current is white and every other dot is not.
     */
    static void assertCurrentDot(ViewGroup dots, int current) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            assertEquals("dot " + i, i == current, isWhite(dots.getChildAt(i)));
        }
    }

    static boolean isWhite(View dot) {
        // Robolectric's shadow tells which resource the background drawable came from; only
        // round_white counts as white.
        return shadowOf(dot.getBackground()).getCreatedFromResId() == R.drawable.round_white;
    }
}
