/*
 * Robolectric tests that drive WJUtils's static engine entry points inside AppActivity. They check
 * what reaches the ad module, the mail intent, the exit dialog and the in-app purchase init. Ad
 * module calls are read back as log messages under the ad module's tag. adCalls keeps a cursor in
 * seen, so each call returns only the lines logged since the previous look. command clears that
 * backlog, sends one engine command, idles the main looper so the handler runs it, and then
 * returns the ad lines it produced. Queries go straight through getRetStringMessage and answer on
 * the test thread.
 */
package com.fenvabex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.fenvabex.jni.AdUtils;
import com.fenvabex.jni.ChartboostLevel;
import com.fenvabex.libconfig.ModuleManager;
import com.fenvabex.statistics.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import wj.utils.WJUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /** The calls the ad module logged since the last look. */
    private int seen;

    private List<String> adCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VivoAd")) {
            calls.add(item.msg);
        }
        List<String> fresh = new ArrayList<>(calls.subList(seen, calls.size()));
        seen = calls.size();
        return fresh;
    }

    private List<String> command(int actionType, String param) {
        // Drains the lines logged before the command, so the returned list holds only the
        // command's own calls.
        adCalls();
        WJUtils.sendMessage(actionType, param);
        // sendMessage only queues the command on the main looper; idling runs onHandleMessage
        // before the new lines are read.
        shadowOf(Looper.getMainLooper()).idle();
        return adCalls();
    }

    /**
     * Writes WJUtils's protected time fields on the activity's instance by reflection.
     * getDeclaredField is looked up on WJUtils because the fields are declared there and not in
     * the subclass.
     */
    private static void setTime(AppActivity activity, String name, long value) throws Exception {
        Field field = WJUtils.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setLong(activity.wjUtils, value);
    }

    @Test
    public void engineCommandsAndQueriesReachTheAdModule() throws Exception {
        Host.start();
        // Action 31 shows an interstitial for an empty param, while params "1" and "2" produce no
        // ad call. Action 135 shows one even with a null param.
        assertEquals(Collections.singletonList("showInter loaded=true"), command(31, ""));
        assertEquals(Collections.emptyList(), command(31, "1"));
        assertEquals(Collections.emptyList(), command(31, "2"));
        assertEquals(Collections.singletonList("showInter loaded=true"), command(135, null));

        // The banner command first logs its size param and then shows the banner. Queries 36 and
        // 102 then report "1" and the same size, and after the hide, query 57 answers "0".
        assertEquals(Arrays.asList("param 320|50", "showBanner"), command(12, "320|50"));
        assertEquals("1", WJUtils.getRetStringMessage(36, null));
        assertEquals("320|50", WJUtils.getRetStringMessage(102, null));
        assertEquals(Collections.singletonList("hideBanner"), command(13, null));
        assertEquals("0", WJUtils.getRetStringMessage(57, null));

        assertEquals("1", WJUtils.getRetStringMessage(118, null));
        assertEquals("1", WJUtils.getRetStringMessage(52, null));
        assertEquals("Y", WJUtils.getRetStringMessage(136, null));
        // An action with no answer of its own gets the empty string, as from the base
        // onHandleRetStringMessage.
        assertEquals("", WJUtils.getRetStringMessage(999, null));
        // Query 105 answers with the same identifiers string that Utils.getDeviceIdentifiers gives
        // for the application.
        assertEquals(Utils.getDeviceIdentifiers(Host.app()), WJUtils.getRetStringMessage(105, null));

        // Command 35 destroys the ad module, after which query 118 drops from "1" to "0".
        assertEquals(Collections.singletonList("onDestroy"), command(35, null));
        assertEquals("0", WJUtils.getRetStringMessage(118, null));
    }

    @Test
    public void rewardedCommandPicksItsBranch() throws Exception {
        Host.start();
        // With V2 off, the part after '|' picks the branch. Here 139 shows the new rewarded ad
        // with that number, while 141 and a non-number show nothing.
        assertEquals(Collections.singletonList("showNewRewarded 139"), command(51, "x|139"));
        assertEquals(Collections.emptyList(), command(51, "x|141"));
        assertEquals(Collections.emptyList(), command(51, "x|bad"));
        WJUtils.setNativeIsV2(true);
        // With V2 on, the param no longer matters: a null param and one without '|' both show the
        // rewarded ad.
        assertEquals(Collections.singletonList("showRewarded loaded=true"), command(51, null));
        assertEquals(Collections.singletonList("showRewarded loaded=true"), command(51, "only"));
        // The flag is reset because sIsV2 is static; it is not tied to one WJUtils instance.
        WJUtils.setNativeIsV2(false);
        // With V2 off again, an empty param falls through to the interstitial.
        assertEquals(Collections.singletonList("showInter loaded=true"), command(51, ""));
    }

    @Test
    public void rewardedQueryAnswersZeroOffline() throws Exception {
        Host.start();
        ConnectivityManager manager = (ConnectivityManager) Host.app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network, query 52 answers "0", where the online start in the first test
        // gave "1".
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("0", WJUtils.getRetStringMessage(52, null));
    }

    @Test
    public void interstitialLevelsFollowTheirRules() throws Exception {
        ActivityController<AppActivity> first = Host.start();
        AppActivity activity = first.get();
        // Drains the lines logged during start-up.
        adCalls();
        // first open: the play button shows nothing; the other levels show.
        AdUtils.showChartboost(ChartboostLevel.LEVEL_CLICK_PLAY_BUTTON);
        assertEquals(Collections.emptyList(), adCalls());
        for (ChartboostLevel level : Arrays.asList(ChartboostLevel.LEVEL_LOADING_IN_GAME,
                ChartboostLevel.LEVEL_LOADING_OUT_GAME, ChartboostLevel.LEVEL_PICTURE)) {
            AdUtils.showChartboost(level);
            // The level name is the assertion message, so a failure names the level that did not
            // show exactly one ad.
            assertEquals(level.name(), 1, adCalls().size());
        }
        // resume: only after more than 90 s away.
        setTime(activity, "onPausedTime", 1000);
        // Away exactly 90,000 ms (91,000 − 1,000) is not more than 90 seconds, so nothing shows.
        // The next step's 90,001 ms shows one.
        setTime(activity, "onResumeTime", 1000 + 90 * 1000);
        AdUtils.showChartboost(ChartboostLevel.LEVEL_RESUME);
        assertEquals(Collections.emptyList(), adCalls());
        setTime(activity, "onResumeTime", 1000 + 90 * 1000 + 1);
        AdUtils.showChartboost(ChartboostLevel.LEVEL_RESUME);
        assertEquals(1, adCalls().size());
        // A null level shows nothing and does not throw.
        AdUtils.showChartboost(null);
        assertEquals(Collections.emptyList(), adCalls());

        // a later run is no first open: the play button follows the 90-second rule.
        first.pause().stop().destroy();
        AppActivity second = Host.start().get();
        assertFalse(second.wjUtils.isFirstOpen());
        adCalls();
        setTime(second, "onPausedTime", System.currentTimeMillis());
        // Away 91 seconds is over the 90-second limit, so on a later run the play button shows an
        // interstitial.
        setTime(second, "onResumeTime", System.currentTimeMillis() + 91 * 1000);
        AdUtils.showChartboost(ChartboostLevel.LEVEL_CLICK_PLAY_BUTTON);
        assertEquals(Collections.singletonList("showInter loaded=true"), adCalls());
    }

    @Test
    public void mailCommandStartsTheMailIntent() throws Exception {
        AppActivity activity = Host.start().get();
        // The app's label, which the rewritten mail text includes.
        String appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        File shot = new File(activity.getFilesDir(), "shot.png");
        // The mail param splits at '|' into recipients, subject, text and attachment path.
        command(2, "a@b.com|Hello|Play https://play.google.com/store/apps/details?id=x|" + shot);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"a@b.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // With a fourth part present, the text "Play " plus a store link becomes "Play " followed
        // by a fixed sentence that holds the app label. The plain "Text" in the last case is
        // replaced by that sentence alone.
        assertEquals("Play 请打开“软件商店”搜索 “" + appName + "”。", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The attachment in the files directory becomes a content URI of the ".apk.file" authority
        // under "files/", with read access granted, as in WJUtils.sendMail's branch for Android N
        // and later.
        assertEquals(Uri.parse("content://com.fenvabex.apk.file/files/shot.png"), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // An empty first part gives no recipients. With no fourth part there is no attachment, and
        // the text is kept as given.
        command(2, "|Hi|Text only");
        mail = shadowOf(activity).getNextStartedActivity();
        assertNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Text only", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));

        command(2, "a@b.com|Hi|Text|" + shot);
        assertEquals("请打开“软件商店”搜索 “" + appName + "”。",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backKeyAsksVivoToExit() throws Exception {
        AppActivity activity = Host.start().get();
        // On this host the back key opens a confirmation dialog instead of finishing at once. Only
        // its positive button finishes the activity.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs any work the button click posted before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void vivoInitWithoutAppIdOnlyLogs() throws Exception {
        AppActivity activity = Host.start().get();
        // Removing the app id from the package meta data makes the purchase init stop early.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("VIVO_IAP_APP_ID");
        int before = ShadowLog.getLogsForTag("VivoUnionSDK").size();
        ModuleManager.getInstance().getIapImp().init(activity);
        // The purchase SDK's tag gains no lines; the only trace is the failure message, written
        // last under the app's own log tag.
        assertEquals(before, ShadowLog.getLogsForTag("VivoUnionSDK").size());
        assertEquals("WJUtils   init failed param is null",
                ShadowLog.getLogsForTag("fenvabex").get(ShadowLog.getLogsForTag("fenvabex").size() - 1).msg);
    }
}
