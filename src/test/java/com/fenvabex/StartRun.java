/*
 * Runs AppActivity under Robolectric with the log streamed to standard output and gives it focus.
 * It reports whether the more-games button is available, then pauses, stops, restarts and resumes
 * the activity. It waits for a sessionOut and a second sessionIn, then prints every event the
 * server received since the start.
 */
package com.fenvabex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

/**
 * The start command (README): AppActivity under Robolectric against the stand-in server, printing
 * the log and the events the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        int from = Host.server().events().size();
        final ActivityController<AppActivity> controller = Host.start();
        controller.windowFocusChanged(true);
        System.out.println("== more-games button shown: " + controller.get().promoMgm.isAvailable());
        controller.pause().stop();
        controller.start().resume();
        final int start = from;
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String events = Host.events(start).toString();
                // Two sessionIn events exist exactly when the first and last index of sessionIn
                // differ.
                return events.contains("sessionOut") && events.indexOf("sessionIn") != events.lastIndexOf("sessionIn");
            }
        });
        // The log stream is turned off so the event dump is printed on its own.
        ShadowLog.stream = null;
        System.out.println("== events received by the stand-in server:");
        for (String line : Host.events(from)) {
            System.out.println(line);
        }
    }
}
