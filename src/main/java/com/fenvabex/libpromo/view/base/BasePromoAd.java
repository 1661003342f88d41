/*
 * Base class for promo ad objects. The constructor captures the host Activity's fragment manager
 * and screen orientation, along with the app id, language, channel and request URL, and then
 * starts fetching a device id. Subclasses supply getUrl and implement load, show, isLoaded and
 * destroy. They can notify the listeners registered through addPromoActionListener.
 */
package com.fenvabex.libpromo.view.base;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.fenvabex.utils.ActivityUtils;
import com.fenvabex.utils.DeviceUtils;
import com.fenvabex.utils.MetaDataUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public abstract class BasePromoAd {

    private static final String TAG = "Liibii-promo";

    protected static final String DEVICE_TYPE_ANDROID = "ANDROID";
    private static final String CHANNEL_GOOGLE = "GOOGLE_PLAY";

    protected List<PromoAdActionListener> mPromoAdActionListeners = new ArrayList<>();

    protected Context mContext;
    protected FragmentManager mFragmentManager;

    protected boolean mIsLandscape;

    protected String pAppId;
    protected String pLanguage;
    protected String pChannel;
    protected String pUrl;
    protected String pDeviceId;


    /**
     * The context must be an Activity, because it is cast to get the fragment manager and the
     * orientation. getUrl runs here, before subclass field initialisers, so an override can rely
     * only on the fields set on the lines above it.
     */
    public BasePromoAd(@NonNull Context pContext) {
        mContext = pContext;
        mFragmentManager = ((Activity) mContext).getFragmentManager();
        mIsLandscape = ActivityUtils.getScreenOrientation((Activity) mContext) == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

        pAppId = pContext.getPackageName();
        // Any Chinese locale maps to "cn" and every other language maps to "en".
        pLanguage = Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage()) ? "cn" : "en";
        pChannel = MetaDataUtils.getStringValue("FENVABEX_CHANNEL");
        pUrl = getUrl();
        getDeviceId();
    }


    public void addPromoActionListener(PromoAdActionListener listener) {
        if (!mPromoAdActionListeners.contains(listener)) {
            mPromoAdActionListeners.add(listener);
        }
    }


    /**
     * Returns the cached id once one is known. When pChannel equals CHANNEL_GOOGLE, the lookup
     * runs on an io thread and the result is stored later on the main thread, so this call returns
     * whatever pDeviceId already held. On other channels the callable runs during subscribe, so
     * the new id is returned at once. Failures are only logged and leave pDeviceId unset, so a
     * later call tries again.
     */
    protected String getDeviceId() {
        if (!TextUtils.isEmpty(pDeviceId)) {
            return pDeviceId;
        }
        Observable<String> deviceInfoObservable = Observable.fromCallable(new Callable<String>() {

            @Override
            public String call() throws Exception {

                return CHANNEL_GOOGLE.equals(pChannel) ? DeviceUtils.getDeviceIdByGooglePlay(mContext) : DeviceUtils.getDeviceIdentifiers();
            }
        });
        if (CHANNEL_GOOGLE.equals(pChannel)) {
            deviceInfoObservable = deviceInfoObservable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        }
        deviceInfoObservable.subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                Log.d(TAG, "get device id finish. " + s);
                pDeviceId = s;

            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Log.e(TAG, "get device id failed. " + throwable);
            }
        });

        return pDeviceId;
    }

    protected abstract String getUrl();

    public abstract boolean isLoaded();

    public abstract void destroy();

    public abstract void load();

    public abstract void show();

}
