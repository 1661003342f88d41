/*
 * Shared base for full-screen promo dialogs. It records the screen orientation on creation and
 * hides the navigation bar each time the dialog is set up or resumed. It also routes a clicked
 * promo link, by its type, to a browser, an APK download or an app store. Subclasses call
 * handleIntent with the link type and link taken from their promo data.
 */
package com.fenvabex.libpromo.view.base;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.fenvabex.libpromo.R;
import com.fenvabex.libpromo.download.APKDownloadService;
import com.fenvabex.utils.ActivityUtils;
import com.fenvabex.utils.MetaDataUtils;
import com.fenvabex.utils.ToastUtils;

public abstract class BasePromoDialogFragment extends DialogFragment {

    private static final String TAG = "fenvabexPromo";

    /**
     * Set in onCreate; subclasses read it while building their views to choose landscape or
     * portrait assets.
     */
    protected boolean mIsLandscape;

    protected static final String LINK_TYPE_APP_STORE = "app";
    protected static final String LINK_TYPE_WEB_PAGE = "url";
    protected static final String LINK_TYPE_DOWNLOAD = "download";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int screenOrientation = ActivityUtils.getScreenOrientation(this.getActivity());
        mIsLandscape = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE == screenOrientation;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onResume repeats this call, so the bars are hidden again each time the dialog comes back
        // to the foreground.
        Window window = getDialog().getWindow();
        if (null != window) {
            View decorView = window.getDecorView();
            hideNavigation(decorView);

            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.windowAnimations = R.style.dialog_in_out_anim;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        if (null != window) {
            View decorView = window.getDecorView();
            hideNavigation(decorView);
        }

    }

    /**
     * Unknown types are only logged, and a null linkType would throw in the string switch. A
     * download needs an apk file name taken from the link; without one, nothing starts.
     */
    protected void handleIntent(String linkType, String link) {
        switch (linkType) {
            case LINK_TYPE_WEB_PAGE:
                toWebPage(link);
                break;
            case LINK_TYPE_DOWNLOAD:
                String apkName = getApkName(link);
                if (TextUtils.isEmpty(apkName)) {
                    Log.e(TAG, "Start download failed. Apk name is invalid.");
                } else {
                    APKDownloadService.startDownload(getActivity().getApplicationContext(), apkName, link);
                }
                break;
            case LINK_TYPE_APP_STORE:
                toAppStore(link);
                break;
            default:
                Log.e(TAG, "Handle intent failed. unKnow link type \"" + linkType + "\"");
        }
    }


    /**
     * Takes the text after the last slash, or the whole link when there is no slash, and forces an
     * .apk suffix. Example: a link ending in "/files/game.apk" gives "game.apk"; one ending in
     * "/files/game" gives "game.apk" and logs an error; one ending in "/" gives null.
     */
    private String getApkName(String link) {
        String fileName;
        int i = link.lastIndexOf("/");


        fileName = link.substring(i + 1);
        Log.d(TAG, "apk name: \"" + fileName + "\"");

        if (TextUtils.isEmpty(fileName)) {
            fileName = null;
        } else {
            if (!fileName.endsWith(".apk")) {
                fileName += ".apk";
                Log.e(TAG, "Extract apk name failed. This file is not apk.");
            }
        }
        return fileName;
    }

    protected void toWebPage(String link) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show(R.string.promo_failed_open_web_page);
        }
    }

    /**
     * Picks the market app package from the FENVABEX_CHANNEL meta-data value. Unmatched channels
     * leave the package unset, so any app that can view the link may open it. A null channel makes
     * the string switch throw, and the catch turns that into the same toast as a failed launch.
     */
    protected void toAppStore(String link) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            switch (MetaDataUtils.getStringValue("FENVABEX_CHANNEL")) {

                case "OPPO":
                case "OPPO_APP":
                    // Only these two channels get the caller's package name appended; the text
                    // starts with "&", so it extends a query string the link already has.
                    link = link + "&caller=" + getActivity().getPackageName();
                    intent.setPackage("com.oppo.market");
                    break;

                case "XIAOMI":
                    intent.setPackage("com.xiaomi.market");
                    break;

                case "HUAWEI":
                case "HUAWEI_GAME":
                    intent.setPackage("com.huawei.appmarket");
                    break;

                case "VIVO":
                    intent.setPackage("com.bbk.appstore");

            }

            intent.setData(Uri.parse(link));
            getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show(R.string.promo_failed_open_app_store);
        }
    }

    /**
     * These flags need API 19 or higher; on older versions the bars stay visible. Sticky immersive
     * mode lets a swipe show the bars briefly before they hide again.
     */
    protected void hideNavigation(View win) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            win.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        }
    }
}
