package com.vivo.unionsdk.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

/**
 * Stand-in for VIVO's union SDK (a sign-in service that can't be had here): init records the app
 * id, login logs a local sign-in, exit asks with a plain confirm/cancel dialog.
 */
public class VivoUnionSDK {
    private static final String TAG = "VivoUnionSDK";

    private static String sAppId;

    public static void initSdk(Context context, String appId, boolean debug, VivoConfigInfo info) {
        sAppId = appId;
        Log.d(TAG, "initSdk appId=" + appId);
    }

    public static void login(Activity activity) {
        if (sAppId == null) {
            throw new IllegalStateException("login before initSdk");
        }
        Log.d(TAG, "login appId=" + sAppId);
    }

    public static void exit(Activity activity, final VivoExitCallback callback) {
        new AlertDialog.Builder(activity)
                .setMessage("Exit the game?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onExitConfirm();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onExitCancel();
                    }
                })
                .show();
    }
}
