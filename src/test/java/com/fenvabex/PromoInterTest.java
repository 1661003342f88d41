/*
 * Drives the full-screen promo held by AppActivity's promoInter and checks its dialog and the
 * server's events. It covers showing and clicking through to a page, a download or a store link,
 * closing so the promo loads again, showing nothing when no open ad is held, and the dialog
 * returning after the activity is recreated. Each test finds the dialog by TAG through
 * Promo.dialog. A reload counts as done from event counts taken at a start index: a new promo
 * request has appeared and every request since the start has a matching answered event.
 */
package com.fenvabex;

import android.content.Intent;
import android.provider.Settings;
import android.widget.ImageView;

import com.fenvabex.libpromo.FenvabexPromoInter;
import com.fenvabex.libpromo.R;
import com.fenvabex.libpromo.bean.PromoInterResBean;
import com.fenvabex.libpromo.utils.PackagesPool;
import com.fenvabex.network.callback.Callback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import static android.os.Environment.DIRECTORY_DOWNLOADS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the full-screen promo, from AppActivity's start to the server's events. */
@RunWith(RobolectricTestRunner.class)
public class PromoInterTest {
    private static final String TAG = "FenvabexPromoInter";
    private static final String REQUEST = "/cross_promote_manage/";
    /**
     * The event logged when a promo request is answered; reload compares how many of these follow
     * start with how many REQUEST lines do.
     */
    private static final String ANSWERED = "\"actionType\":\"buffer\",\"adSource\":\"inner\"";

    @Test
    public void showClickAndCloseReload() throws Exception {
        // start is read before the activity starts, so the launch's own promo request and its
        // answer are among those that reload counts later.
        int start = Host.server().events().size();
        final AppActivity activity = Host.start().get();
        int from = Host.server().events().size();

        final ImageView image = show(activity);
        Promo.settle(() -> image.getDrawable() != null);
        Host.awaitEvent(from, "\"actionType\":\"show\"", "inner", "game.puzzle");

        image.performClick();
        // Robolectric hands back the next intent the activity started, which the click must have
        // made a view intent for the game's page.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://promo-server.example/page/com.fenvabex.game.puzzle", page.getDataString());
        Host.awaitEvent(from, "\"actionType\":\"click\"", "inner", "game.puzzle");

        // close: the dialog goes and the promo loads again
        reload(start, () -> image.getRootView().findViewById(R.id.ib_close).performClick());
        // Once the reload has finished, the closed dialog's fragment is gone and the promo reports
        // itself loaded again.
        assertNull(activity.getFragmentManager().findFragmentByTag(TAG));
        assertTrue(activity.promoInter.isLoaded());
    }

    @Test
    public void clickFollowsDownloadAndStoreLinks() throws Exception {
        int start = Host.server().events().size();
        final AppActivity activity = Host.start().get();
        // With install permission refused, the finished download leads to the settings screen
        // checked below.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        String pkg = "com.fenvabex.game.";
        // the server skips installed games: the next ones link to a download, then to the store
        PackagesPool.getInstalledGame().add(pkg + "puzzle");
        // The reload's request is made with puzzle already marked installed, and show is called
        // only after its answer.
        reload(start, () -> activity.promoInter.load());
        show(activity).performClick();
        assertEquals(activity.getString(R.string.promo_msg_download_start), ShadowToast.getTextOfLatestToast());
        // The expected file is the downloads folder plus the package name and .apk, here
        // com.fenvabex.game.solitaire.apk.
        final File apk = new File(activity.getExternalFilesDir(DIRECTORY_DOWNLOADS), pkg + "solitaire.apk");
        Host.waitFor(() -> apk.exists());
        assertEquals("the install-permission screen", Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(activity).getNextStartedActivity().getAction());

        PackagesPool.getInstalledGame().add(pkg + "solitaire");
        // Dismissing also loads again, and with solitaire marked installed too, the clicked ad now
        // opens the store for bubble.
        reload(start, () -> activity.promoInter.dismiss());
        show(activity).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.bbk.appstore", store.getPackage());
        assertEquals("market://details?id=" + pkg + "bubble", store.getDataString());
    }

    @Test
    public void nothingShownWithoutAnOpenAd() throws Exception {
        final AppActivity activity = Host.start().get();
        for (String game : Arrays.asList("puzzle", "solitaire", "bubble", "sudoku", "mahjong")) {
            PackagesPool.getInstalledGame().add("com.fenvabex.game." + game);
        }
        show(activity);
        // closing drops the shown ad and asks again: every game is installed, the server has none
        activity.promoInter.dismiss();
        // Show is tried only once the log under TAG holds act:1.
        Host.waitFor(() -> ShadowLog.getLogsForTag(TAG).toString().contains("act:1"));
        assertNotShown(activity);

        // The private callback is read by reflection so answers can be handed to it directly,
        // without going through the server.
        Field field = FenvabexPromoInter.class.getDeclaredField("mOnAdCallback");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Callback<PromoInterResBean> answer = (Callback<PromoInterResBean>) field.get(activity.promoInter);
        // An answer with null data still leaves the promo reporting loaded, yet show must put up
        // no dialog.
        answer.onSuccess(answer.convert("{\"act\":0,\"msg\":\"ok\",\"data\":null}"));
        assertTrue(activity.promoInter.isLoaded());
        assertNotShown(activity);
        // An answer naming a game but with ifAdOpen false is not shown either.
        answer.onSuccess(answer.convert("{\"act\":0,\"msg\":\"ok\",\"data\":{\"appId\":\"com.fenvabex.game.bubble\","
                + "\"linkType\":\"app\",\"appLink\":\"market://details?id=com.fenvabex.game.bubble\",\"ifAdOpen\":false}}"));
        assertNotShown(activity);
    }

    @Test
    public void dialogComesBackWhenTheActivityIsCreatedAgain() throws Exception {
        ActivityController<AppActivity> controller = Host.start();
        show(controller.get());
        controller.recreate();
        ImageView image = Promo.dialog(controller.get(), TAG).getDialog().findViewById(R.id.im_bg);
        Promo.settle(() -> image.getDrawable() != null);
        image.performClick();
        assertEquals("http://promo-server.example/page/com.fenvabex.game.puzzle",
                shadowOf(controller.get()).getNextStartedActivity().getDataString());
    }

    /**
     * Calls show, waits through Promo.dialog until the tagged dialog is showing, and returns its
     * background image after checking it is visible.
     */
    private static ImageView show(AppActivity activity) throws Exception {
        activity.promoInter.show();
        ImageView image = Promo.dialog(activity, TAG).getDialog().findViewById(R.id.im_bg);
        assertTrue(image.isShown());
        return image;
    }

    /** Runs what loads the promo again; waits until each request since {@code start} is answered. */
    private static void reload(int start, Runnable load) throws Exception {
        // asked counts requests before load runs. The wait needs one more request than that, and
        // as many answered events as requests since start: 2 requests and 2 answers before means
        // waiting for 3 and 3.
        int asked = count(start, REQUEST);
        load.run();
        Host.waitFor(() -> count(start, REQUEST) > asked && count(start, REQUEST) == count(start, ANSWERED));
    }

    /**
     * Counts event lines since start that contain part; a line counts once however often part
     * appears in it.
     */
    private static int count(int start, String part) throws Exception {
        int count = 0;
        for (String line : Host.events(start)) {
            count += line.contains(part) ? 1 : 0;
        }
        return count;
    }

    private static void assertNotShown(AppActivity activity) {
        activity.promoInter.show();
        // Running the main looper for 100 ms gives show time to add the fragment if it were going
        // to.
        Promo.idle(100);
        assertNull(activity.getFragmentManager().findFragmentByTag(TAG));
    }
}
