/*
 * Adapts the shared WJUtils bridge for the store named "VIVO": start records the host activity,
 * registers this object with AdUtils as a JNI ad listener and creates the ad module. After that,
 * activity lifecycle events, numeric action messages and string queries from the game go to the ad
 * implementation that ModuleManager supplies for that activity. Every ad path first checks
 * ModuleManager.isSupportAd and otherwise does nothing or defers to the base class. Exiting goes
 * through the IAP module's exit dialog, and mail requests are parsed from pipe-separated text,
 * with store links replaced by a search hint.
 */
package com.fenvabex.libconfig;

import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;

import com.fenvabex.jni.AdUtils;
import com.fenvabex.jni.ChartboostLevel;
import com.fenvabex.jni.JNIAdHandler;
import com.fenvabex.libiap.IExitCallBack;
import com.fenvabex.utils.AppInfoUtils;
import com.fenvabex.utils.DeviceUtils;
import com.fenvabex.utils.LogUtils;

import wj.utils.WJUtils;
import wj.utils.WJUtilsInterface;

public class WJUtilsVIVO extends WJUtils implements JNIAdHandler {
    /**
     * Set from the start context and null until start runs; every call into the ad module passes
     * it to getAdImp.
     */
    private Activity mHostActivity;

    /**
     * Prefix that sendMail looks for in mail content; when an attachment is present, text from its
     * first occurrence onward is cut off.
     */
    private final static String GOOGLE_PLAY_URL = "https://play.google.com/";

    /**
     * Only logs; all setup that needs the activity waits for start.
     */
    public WJUtilsVIVO() {
        LogUtils.D("INTO THIS WJUtilsVivoNative");
    }

    @Override
    public void start(WJUtilsInterface context) {
        super.start(context);
        mHostActivity = context.getActivity();
        AdUtils.addAdJniListener(this);
        // onCreate is the first lifecycle call into the ad module; onStart, onPause, onResume,
        // onStop and onDestroy are forwarded later from the activity callbacks below.
        if (ModuleManager.isSupportAd()) {
            ModuleManager.getInstance().getAdImp(mHostActivity).onCreate();
        }
    }

    @Override
    public void showChartboost(ChartboostLevel level) {
        // A null level or unsupported ads show nothing; only the resume, play-button, two loading
        // and picture levels can reach showInter.
        if (!ModuleManager.isSupportAd() || level == null) {
            return;
        }
        if (level == ChartboostLevel.LEVEL_RESUME || level == ChartboostLevel.LEVEL_CLICK_PLAY_BUTTON) {
            // The play-button level never shows on the first open, whatever the pause gap.
            if (level == ChartboostLevel.LEVEL_CLICK_PLAY_BUTTON && isFirstOpen()) {
                return;
            } else if (onResumeTime - onPausedTime <= 1000 * 90) {
                return;
            }
        } else if (level != ChartboostLevel.LEVEL_LOADING_IN_GAME &&
                level != ChartboostLevel.LEVEL_LOADING_OUT_GAME &&
                level != ChartboostLevel.LEVEL_PICTURE) {
            return;
        }
        ModuleManager.getInstance().getAdImp(mHostActivity).showInter();
    }

    @Override
    protected boolean onHandleMessage(Message msg) {
        // The base class gets first refusal, so a message it handles is never seen here.
        if (super.onHandleMessage(msg))
            return true;

        // msg.what selects the action, and the Bundle entry "param" carries its argument, which
        // may be null.
        int actionType = msg.what;
        String msgString = msg.getData().getString("param");
        boolean bProcessed = true;

        // When ads are unsupported, every action is reported as unhandled, including mail at case
        // 2.
        if (!ModuleManager.isSupportAd()) {
            return false;
        }

        switch (actionType) {
            case 2: {
                sendMail(msgString);
                break;

            }
            case 31: {
                // Any param other than "1" or "2", including null or empty, shows an interstitial.
                if (TextUtils.isEmpty(msgString) || (!"1".equals(msgString) && !"2".equals(msgString)))
                    ModuleManager.getInstance().getAdImp(mHostActivity).showInter();
                else {
                    LogUtils.D("skip chartboost home screen ad location");
                }
                break;
            }
            case 51: {
                if (!TextUtils.isEmpty(msgString)) {
                    // Param is split on '|' and the second field picks a placement: "x|139" calls
                    // showNewRewarded(139), while ids outside 138 to 140 do nothing.
                    String[] msgArr = msgString.split("\\|");
                    if (msgArr.length >= 2) {
                        try {
                            int locationId = Integer.parseInt(msgArr[1]);
                            switch (locationId) {
                                case 138:
                                case 139:
                                case 140: {
                                    ModuleManager.getInstance().getAdImp(mHostActivity).showNewRewarded(locationId);
                                }
                                break;
                            }
                        } catch (NumberFormatException e) {
                            // A non-numeric second field is only printed, and no ad is shown.
                            e.printStackTrace();
                        }
                    } else {
                        // Without a second field, the fallback depends on nativeIsV2: rewarded
                        // when true, interstitial otherwise; the empty-param branch below does the
                        // same.
                        if (nativeIsV2()) {
                            ModuleManager.getInstance().getAdImp(mHostActivity).showRewarded();
                        } else {
                            ModuleManager.getInstance().getAdImp(mHostActivity).showInter();
                        }
                    }
                } else {
                    if (nativeIsV2()) {
                        ModuleManager.getInstance().getAdImp(mHostActivity).showRewarded();
                    } else {
                        ModuleManager.getInstance().getAdImp(mHostActivity).showInter();
                    }
                }
                break;
            }

            case 35: {
                ModuleManager.getInstance().getAdImp(mHostActivity).onDestroy();
                break;
            }

            case 135:
                ModuleManager.getInstance().getAdImp(mHostActivity).showInter();
                break;

            case 12:
                // Param is set on the ad module before the banner is shown.
                ModuleManager.getInstance().getAdImp(mHostActivity).param(msgString);
                ModuleManager.getInstance().getAdImp(mHostActivity).showBanner();
                break;
            case 13:
                ModuleManager.getInstance().getAdImp(mHostActivity).hideBanner();
                break;

            default:
                // Returning false tells the caller that this action was not consumed here.
                bProcessed = false;
                break;
        }
        return bProcessed;
    }

    @Override
    protected String onHandleRetStringMessage(int actionType, String param) {
        String ret = null;
        // With ads unsupported, the base class answers every query.
        if (!ModuleManager.isSupportAd()) {
            return super.onHandleRetStringMessage(actionType, param);
        }

        switch (actionType) {
            case 105:
                ret = DeviceUtils.getDeviceIdV2();
                break;
            case 36:
            case 57: {
                ret = ModuleManager.getInstance().getAdImp(mHostActivity).bannerIsShown();
                break;
            }

            case 118: {
                ret = ModuleManager.getInstance().getAdImp(mHostActivity).interIsLoaded();
                LogUtils.D("vivo Interstitial Status : " + ret);
                break;
            }
            case 52: {
                // Without a network connection, the rewarded query answers "0" without asking the
                // ad module.
                if (!DeviceUtils.isNetworkConnected()) {
                    ret = "0";
                } else {
                    ret = ModuleManager.getInstance().getAdImp(mHostActivity).rewardedIsLoaded();
                }
                break;
            }
            case 102: {
                ret = ModuleManager.getInstance().getAdImp(mHostActivity).getBannerWH();
                break;
            }

            case 136: {
                // Action 136 always answers "Y".
                ret = "Y";
            }
            break;
            default:
                break;
        }

        // Any action left with null falls back to the base class, including unknown ones and an ad
        // module that returns null.
        if (ret == null) {
            ret = super.onHandleRetStringMessage(actionType, param);
        }

        return ret;
    }

    @Override
    protected boolean canExitGame() {
        // The IAP module's exit flow decides: confirming calls exitGame, and cancelling does
        // nothing.
        ModuleManager.getInstance().getIapImp().exit(getActivity(), new IExitCallBack() {
            @Override
            public void onExit() {
                exitGame();
            }

            @Override
            public void onCancel() {

            }
        });
        // False tells the caller not to exit now; the exit happens only from the confirm callback.
        return false;
    }

    @Override
    public void extractObbFile() {
    }

    @Override
    public void registerNotification() {
    }

    @Override
    public String getStoreName() {
        return "VIVO";
    }

    @Override
    public String getPlatformName() {
        return "GooglePlay";
    }

    @Override
    protected void onActivityCreate() {
    }

    @Override
    public void registerIap() {
    }

    @Override
    public void unRegisterIap() {
    }

    @Override
    protected void requestIap(final String product_id) {

    }

    @Override
    protected String getPlatformMoreGameUrl() {
        return null;
    }

    @Override
    protected void onActivityStart() {
        // Start, stop, pause and resume are each forwarded to the ad module only when ads are
        // supported.
        if (ModuleManager.isSupportAd()) {
            ModuleManager.getInstance().getAdImp(mHostActivity).onStart();
        }
    }

    @Override
    protected void onActivityStop() {
        if (ModuleManager.isSupportAd()) {
            ModuleManager.getInstance().getAdImp(mHostActivity).onStop();
        }
    }

    @Override
    protected void onActivityPause() {
        if (ModuleManager.isSupportAd()) {
            ModuleManager.getInstance().getAdImp(mHostActivity).onPause();
        }
    }

    @Override
    protected void onActivityResume() {
        if (ModuleManager.isSupportAd()) {
            ModuleManager.getInstance().getAdImp(mHostActivity).onResume();
        }
    }

    @Override
    public void onDestroy() {
        // Teardown order: the base class first, then IAP unregistering, then the ad module's
        // onDestroy.
        super.onDestroy();
        unRegisterIap();
        if (ModuleManager.isSupportAd()) {
            ModuleManager.getInstance().getAdImp(mHostActivity).onDestroy();
        }
    }

    /**
     * Parses "to|subject|content|attachment". Fields beyond the given count stay null, and an
     * empty first field means no recipient.
     */
    public static void sendMail(String msgString) {
        String sendTo = null;
        String subject = null;
        String content = null;
        String attachmentPath = null;
        String[] param = msgString.split("\\|");
        if (!"".equals(param[0])) {
            sendTo = param[0];
        }
        if (param.length >= 2) {
            subject = param[1];
        }
        if (param.length >= 3) {
            content = param[2];
        }
        if (param.length >= 4) {
            attachmentPath = param[3];
        }
        // Only mail with an attachment gets the store hint. Content is cut before the first
        // GOOGLE_PLAY_URL and a Chinese sentence asking the reader to search the app name in the
        // software store is appended; if content is null or lacks that prefix, it becomes that
        // sentence alone. For example, content "Try it " followed by the prefix and a path becomes
        // "Try it " plus the sentence.
        if (null != attachmentPath) {
            if (null != content && content.contains(GOOGLE_PLAY_URL)) {
                content = content.substring(0, content.indexOf(GOOGLE_PLAY_URL));
                content += "请打开“软件商店”搜索 “" + AppInfoUtils.getAppName() + "”。";
            } else {
                content = "请打开“软件商店”搜索 “" + AppInfoUtils.getAppName() + "”。";
            }
        }
        // Passes a one-element recipient array, or null, to the inherited four-argument sendMail.
        sendMail(null == sendTo ? null : new String[]{sendTo}, subject, content, attachmentPath);
    }

}
