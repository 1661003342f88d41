/*
 * Routes the game engine's static calls to the single current instance, and passes the host
 * activity's lifecycle on to subclass hooks. start() must run before any static call: it publishes
 * the instance, reads the first-open flag and then stores it as false, builds a main-looper
 * handler that forwards to onHandleMessage, and then calls the creation, OBB extraction,
 * notification and in-app purchase hooks in that order. onPause and onResume record wall-clock
 * times in milliseconds before they call their hooks, so subclasses can measure how long the game
 * was away. The base handlers answer false and the empty string, so subclasses supply the
 * commands.
 */
package wj.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;

/**
 * Bridge between the game engine and the store modules. The engine sends commands with
 * {@link #sendMessage(int, String)} (handled on the main thread by onHandleMessage) and asks for
 * answers with {@link #getRetStringMessage(int, String)}; the host activity hands over its
 * lifecycle and its exit request.
 */
public abstract class WJUtils {
    private static final String TAG = "WJUtils";
    private static final String PREFS = "wj_utils";
    private static final String KEY_FIRST_OPEN = "first_open";

    /**
     * Set by start(). Every static entry point dereferences it, so none of them may run before
     * start() or after onDestroy() has cleared it.
     */
    private static WJUtils sInstance;
    /**
     * This field is static, so it outlives any one instance; it stays false until setNativeIsV2 is
     * called.
     */
    private static boolean sIsV2;

    private WJUtilsInterface mContext;
    private Handler mHandler;
    private boolean mFirstOpen;

    protected long onResumeTime;
    protected long onPausedTime;

    public void start(WJUtilsInterface context) {
        sInstance = this;
        mContext = context;
        SharedPreferences preferences = getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The flag is read before it is written. The first start after install sees the default
        // true, and every later start, in this process or a new one, sees the false stored on the
        // next line.
        mFirstOpen = preferences.getBoolean(KEY_FIRST_OPEN, true);
        preferences.edit().putBoolean(KEY_FIRST_OPEN, false).apply();
        // Messages from sendMessage can come from any thread; here they are handled on the main
        // thread. Returning false lets the Handler fall back to its own handleMessage, which does
        // nothing.
        mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return onHandleMessage(msg);
            }
        });
        // The subclass hooks run only after the instance, the flag and the handler are ready,
        // because a hook may already call the static entry points.
        onActivityCreate();
        extractObbFile();
        registerNotification();
        registerIap();
    }

    public Activity getActivity() {
        return mContext.getActivity();
    }

    /**
     * Engine command: handled on the main thread, the param in the message data under "param".
     */
    public static void sendMessage(int actionType, String param) {
        // The action type becomes the message's what field and mHandler is the target, so
        // sendToTarget only queues the message. The call returns before the command is handled.
        Message msg = sInstance.mHandler.obtainMessage(actionType);
        Bundle data = new Bundle();
        data.putString("param", param);
        msg.setData(data);
        msg.sendToTarget();
    }

    /**
     * Engine query: the answer as a string.
     */
    public static String getRetStringMessage(int actionType, String param) {
        // Unlike sendMessage, this runs on the caller's thread and returns the subclass's answer
        // directly.
        return sInstance.onHandleRetStringMessage(actionType, param);
    }

    /**
     * The engine's answer to whether it is the V2 build; the host sets it.
     */
    public static void setNativeIsV2(boolean isV2) {
        sIsV2 = isV2;
    }

    public static boolean nativeIsV2() {
        return sIsV2;
    }

    protected boolean onHandleMessage(Message msg) {
        return false;
    }

    protected String onHandleRetStringMessage(int actionType, String param) {
        return "";
    }

    /**
     * True on the game's first run only.
     */
    public boolean isFirstOpen() {
        return mFirstOpen;
    }

    /**
     * The host's exit request (the back key).
     */
    public void onBackPressed() {
        // When canExitGame() returns false, this method does nothing and the activity stays open.
        if (canExitGame()) {
            exitGame();
        }
    }

    public void exitGame() {
        getActivity().finish();
    }

    public void onStart() {
        onActivityStart();
    }

    public void onStop() {
        onActivityStop();
    }

    public void onPause() {
        // Stored so that subclasses can compare it with onResumeTime. For example, a pause at 1000
        // and a resume at 92001 give 91001 ms away.
        onPausedTime = System.currentTimeMillis();
        onActivityPause();
    }

    public void onResume() {
        onResumeTime = System.currentTimeMillis();
        onActivityResume();
    }

    public void onDestroy() {
        // The shared instance is cleared only if no newer start() has replaced it. That way,
        // destroying an old activity after a new one has started leaves the new one reachable.
        if (sInstance == this) {
            sInstance = null;
        }
    }

    public static void sendMail(String[] sendTo, String subject, String content, String attachmentPath) {
        // The recipients array is null-checked and left out when null, and a null attachment path
        // sends no stream; the subject and text are always put.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        if (sendTo != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, sendTo);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        Activity activity = sInstance.getActivity();
        if (attachmentPath != null) {
            File file = new File(attachmentPath);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".apk.file", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app able to handle the intent, the failure is only logged and the call
            // returns normally.
            Log.e(TAG, "no mail app. " + e);
        }
    }

    protected abstract boolean canExitGame();

    public abstract void extractObbFile();

    public abstract void registerNotification();

    public abstract String getStoreName();

    public abstract String getPlatformName();

    protected abstract void onActivityCreate();

    public abstract void registerIap();

    public abstract void unRegisterIap();

    protected abstract void requestIap(String product_id);

    protected abstract String getPlatformMoreGameUrl();

    protected abstract void onActivityStart();

    protected abstract void onActivityStop();

    protected abstract void onActivityPause();

    protected abstract void onActivityResume();
}
