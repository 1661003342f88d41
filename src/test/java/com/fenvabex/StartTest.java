/*
 * Starts AppActivity and checks what it sets up: its wjUtils refers back to that activity, WJUtils
 * answers Y for 136 with a null argument, and the module manager's ad implementation reports its
 * interstitial loaded as the string 1.
 */
package com.fenvabex;

import com.fenvabex.libconfig.ModuleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import wj.utils.WJUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appActivityStartsTheBridge() throws Exception {
        ActivityController<AppActivity> controller = Host.start();
        AppActivity activity = controller.get();

        assertSame(activity, activity.wjUtils.getActivity());
        assertEquals("Y", WJUtils.getRetStringMessage(136, null));
        assertEquals("1", ModuleManager.getInstance().getAdImp(activity).interIsLoaded());
    }
}
