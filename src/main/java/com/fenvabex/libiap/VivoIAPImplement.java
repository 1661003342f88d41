/*
 * Wraps the vivo union SDK for setup, login and exit. init reads the app id from manifest
 * meta-data and starts the SDK, login forwards the activity, and exit turns the SDK's confirm and
 * cancel callbacks into IExitCallBack calls.
 */
package com.fenvabex.libiap;

import android.app.Activity;
import android.content.Context;

import com.fenvabex.utils.AppInfoUtils;
import com.fenvabex.utils.LogUtils;
import com.vivo.unionsdk.open.VivoConfigInfo;
import com.vivo.unionsdk.open.VivoExitCallback;
import com.vivo.unionsdk.open.VivoUnionSDK;

public class VivoIAPImplement {
    public VivoIAPImplement() {
    }

    public void init(Context context) {
        String vivoAppId = AppInfoUtils.getMetaDataString("VIVO_IAP_APP_ID");
        // Without VIVO_IAP_APP_ID meta-data, the SDK is not initialised and only a log line is
        // written.
        if (vivoAppId == null) {
            LogUtils.D("WJUtils   init failed param is null");
        } else {
            boolean debug = false;
            VivoConfigInfo info = new VivoConfigInfo();
            info.setShowAssit(true);
            VivoUnionSDK.initSdk(context, vivoAppId, debug, info);
        }
    }

    public void login(Activity act) {
        // Exceptions from login are logged, not rethrown.
        try {
            VivoUnionSDK.login(act);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.E("login exception: " + e.toString());
        }
    }

    public void pay() {
    }

    public void exit(Activity act, final IExitCallBack callBack) {
        VivoUnionSDK.exit(act, new VivoExitCallback() {
            @Override
            public void onExitConfirm() {
                callBack.onExit();
            }

            @Override
            public void onExitCancel() {
                callBack.onCancel();
            }
        });
    }
}
