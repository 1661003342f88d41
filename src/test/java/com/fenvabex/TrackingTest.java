/*
 * Checks the tracking events that AppActivity and FenvabexTracking send to the server. It covers
 * launch, install or active, sessionIn and sessionOut with their flags, game and ad events,
 * silence after destroy, a null channel without meta-data, refusal of an empty key, and a device
 * id taken from ANDROID_ID or generated. Events are read by index: a count taken before an action,
 * or indexAfter to look only past an event already matched.
 */
package com.fenvabex;

import android.provider.Settings;

import com.fenvabex.statistics.FenvabexTracking;
import com.fenvabex.statistics.Utils;
import com.fenvabex.statistics.api.TrackingService;
import com.fenvabex.statistics.exception.FenvabexTrackException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * Gives the position just past line among all events since 0, so an await started there sees
     * only later events. A line not found gives -1 + 1 = 0, the whole list.
     */
    private static int indexAfter(String line) throws Exception {
        return Host.events(0).indexOf(line) + 1;
    }

    @Test
    public void appActivitySendsLaunchInstallAndSessions() throws Exception {
        int from = Host.server().events().size();
        ActivityController<AppActivity> controller = Host.start();
        // The device identifier from Utils, quoted as it appears in the JSON, so that launch and
        // the later active event can be matched on it.
        String udid = "\"udid\":\"" + Utils.getDeviceIdentifiers(Host.app()) + "\"";
        String launch = Host.awaitEvent(from, "/v2/event_pre", "\"actionType\":\"launch\"", udid,
                "\"appId\":\"com.fenvabex\"", "\"channel\":\"VIVO\"", "\"deviceModel\":\"robolectric\"",
                "\"deviceType\":\"Android\"", "\"version\":\"1.0\"", "\"sessionFlag\":-1");
        // indexAfter(launch) - 1 is the launch line's index, and the server's record of it must
        // carry the secure flag.
        assertTrue(launch, Host.server().events().get(indexAfter(launch) - 1).secure);
        Host.awaitEvent(from, "\"actionType\":\"install\"");
        Host.awaitEvent(from, "\"actionType\":\"sessionIn\"", "\"sessionFlag\":1");

        // back within the continue time: the same session
        controller.pause();
        // Pausing logs sessionOut, still under session 1.
        String out = Host.awaitEvent(from, "\"actionType\":\"sessionOut\"", "\"sessionFlag\":1");
        controller.resume();
        // Searching past out makes sure this sessionIn is the one after the resume, not the first.
        String in = Host.awaitEvent(indexAfter(out), "\"actionType\":\"sessionIn\"");
        assertTrue(in, in.contains("\"sessionFlag\":1"));

        // away longer than the continue time: a new session
        FenvabexTracking.setSessionContinueMillis(0);
        controller.pause();
        Thread.sleep(5);
        controller.resume();
        Host.awaitEvent(indexAfter(in), "\"actionType\":\"sessionIn\"", "\"sessionFlag\":2");

        // a later run is active, not install
        controller.pause().stop().destroy();
        int second = Host.server().events().size();
        Host.start();
        String active = Host.awaitEvent(second, "\"actionType\":\"active\"");
        // A run after the first logs active with the same udid, and its events must hold no
        // install.
        assertFalse(Host.events(second).toString().contains("\"actionType\":\"install\""));
        assertTrue(active, active.contains(udid));
    }

    @Test
    public void eventsOfTheGameAndItsAds() throws Exception {
        Host.start();
        int from = Host.server().events().size();
        FenvabexTracking.trackPurchase("USD", 0.99, "coins");
        Host.awaitEvent(from, "/v2/event_pre", "\"actionType\":\"purchase\"", "\"currency\":\"USD\"",
                "\"purchaseCost\":0.99", "\"purchaseItem\":\"coins\"");
        FenvabexTracking.trackCustomEvent("level_up");
        Host.awaitEvent(from, "/v2/event_custom", "\"actionType\":\"custom\"", "\"customEvent\":\"level_up\"");
        FenvabexTracking.trackOuterAdEvent("show", "banner");
        Host.awaitEvent(from, "/v2/promo", "\"actionType\":\"show\"", "\"adSource\":\"outer\"", "\"adShowType\":\"banner\"");
        FenvabexTracking.trackPromoAdEvent("com.x", "inner", "click", "pic", "banner", "pos1");
        Host.awaitEvent(from, "/v2/promo", "\"promotedAppId\":\"com.x\"", "\"adSource\":\"inner\"",
                "\"adShowType\":\"inter\"", "\"pictureId\":\"pic\"", "\"adLocation\":\"pos1\"");
        FenvabexTracking.trackPromoAdEvent("com.y", "moregame", "click", null, "banner", "pos2");
        Host.awaitEvent(from, "/v2/promo", "\"promotedAppId\":\"com.y\"", "\"adSource\":\"moregame\"",
                "\"adShowType\":\"banner\"");
    }

    @Test
    public void nothingIsSentAfterDestroy() throws Exception {
        ActivityController<AppActivity> controller = Host.start();
        FenvabexTracking.destroy();
        int from = Host.server().events().size();
        FenvabexTracking.trackCustomEvent("after_destroy");
        // After destroy, neither the custom event nor this pause and resume may reach the server.
        controller.pause().resume();
        // a marker through a new service: everything before it has arrived
        FenvabexTracking.init(Host.app());
        Host.awaitEvent(from, "\"actionType\":\"launch\"");
        List<String> events = Host.events(from);
        // Only the marker's launch may be there.
        assertEquals(events.toString(), 1, events.size());
    }

    @Test
    public void activityCreatedAgainInOneServiceIsActive() throws Exception {
        int from = Host.server().events().size();
        // The service is built directly, without going through FenvabexTracking.init.
        TrackingService service = new TrackingService(Host.app(), "com.fenvabex");
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).get();
        // created twice in one process, as after a configuration change
        service.onActivityCreated(activity, null);
        // A second create in the same service counts as a later run, so both install and active
        // must be logged.
        service.onActivityCreated(activity, null);
        service.destroy();
        Host.awaitEvent(from, "\"actionType\":\"install\"");
        Host.awaitEvent(from, "\"actionType\":\"active\"");
    }

    @Test
    public void manifestWithoutMetaDataHasNoChannel() throws Exception {
        // Removing the application's meta-data from the package info makes the launch carry a null
        // channel.
        shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo("com.fenvabex").applicationInfo.metaData = null;
        int from = Host.server().events().size();
        FenvabexTracking.init(Host.app());
        Host.awaitEvent(from, "\"actionType\":\"launch\"", "\"channel\":null");
    }

    @Test
    public void emptyAppKeyIsRefused() {
        try {
            // An empty app key must throw FenvabexTrackException; reaching fail means it did not.
            FenvabexTracking.init(Host.app(), "");
            fail();
        } catch (FenvabexTrackException expected) {
        }
    }

    @Test
    public void deviceIdFallsBackFromAndroidIdToGeneratedId() throws Exception {
        // Without an ANDROID_ID the identifier is a generated UUID in 8-4-4-4-12 hex form; once
        // ANDROID_ID is set, the next launch carries it as udid.
        assertTrue(Utils.getDeviceIdentifiers(Host.app()).matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        Settings.Secure.putString(Host.app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        int from = Host.server().events().size();
        Host.start();
        Host.awaitEvent(from, "\"actionType\":\"launch\"", "\"udid\":\"a1b2c3\"");
    }
}
