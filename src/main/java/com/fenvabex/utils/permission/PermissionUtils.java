/*
 * Checks the install-packages permission once and runs a callback with a file when it is held.
 * with() keeps the application context, file() and onGranted() store the file and the callback,
 * and start() decides what to do. Below Android O, or when the package manager already allows
 * installs, start() hands the file to the callback at once. Otherwise it registers an activity
 * lifecycle listener on the application and opens the unknown-sources settings screen for this
 * package. The next activity resume removes the listener and runs the callback only if the
 * permission has since been granted; if it has not, nothing further happens.
 */
package com.fenvabex.utils.permission;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import java.io.File;

/**
 * with(context).install().file(apk).onGranted(action).start(): runs the action when this app may
 * install packages; else opens the system's unknown-sources screen for this app and runs the action
 * when the user comes back with it granted.
 */
public class PermissionUtils {
    private final Context mContext;
    private File mFile;
    private Action<File> mOnGranted;

    private PermissionUtils(Context context) {
        // The application context is kept because start() later casts it to Application to
        // register the lifecycle listener; an activity context would fail that cast.
        mContext = context.getApplicationContext();
    }

    public static PermissionUtils with(Context context) {
        return new PermissionUtils(context);
    }

    /**
     * The install permission, the only one asked for.
     */
    public PermissionUtils install() {
        return this;
    }

    public PermissionUtils file(File file) {
        mFile = file;
        return this;
    }

    public PermissionUtils onGranted(Action<File> action) {
        mOnGranted = action;
        return this;
    }

    public void start() {
        // The version test comes first, so canRequestPackageInstalls, which was added in API 26,
        // is never called on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || mContext.getPackageManager().canRequestPackageInstalls()) {
            mOnGranted.onAction(mFile);
            return;
        }

        final Application application = (Application) mContext;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // The listener removes itself on the first resume of any activity, whether or not
                // the permission was granted, so after a refusal a new start() call is needed to
                // ask again.
                application.unregisterActivityLifecycleCallbacks(this);
                if (mContext.getPackageManager().canRequestPackageInstalls()) {
                    mOnGranted.onAction(mFile);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + mContext.getPackageName()));
        // NEW_TASK is required because the activity is started from an application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
