/*
 * Fetches a full-screen cross-promotion from a server and shows it in a dialog fragment. load
 * posts a JSON request, and a response with act 0 is cached in mPromoData, which isLoaded reports
 * and show requires. The dialog reports show, click and dismiss to an internal listener, which
 * records tracking events and forwards them to registered listeners. Dismissal drops the cached
 * data and starts the next load. destroy clears the cache and context and cancels requests tagged
 * with this object.
 */
package com.fenvabex.libpromo;

import android.content.Context;
import android.util.Log;

import com.fenvabex.libpromo.bean.PromoInterGameInfo;
import com.fenvabex.libpromo.bean.PromoInterReqBean;
import com.fenvabex.libpromo.bean.PromoInterResBean;
import com.fenvabex.libpromo.track.PromoAdTrackManager;
import com.fenvabex.libpromo.utils.PackagesPool;
import com.fenvabex.libpromo.view.base.BasePromoAd;
import com.fenvabex.libpromo.view.base.PromoAdActionListener;
import com.fenvabex.libpromo.view.fragment.PromoInterDialogFragment;
import com.fenvabex.network.callback.BeanCallback;
import com.fenvabex.network.http.HttpRequest;
import com.fenvabex.network.http.HttpUtils;
import com.fenvabex.utils.JacksonUtils;

import java.util.List;

/**
 * 全屏推广类
 */
public class FenvabexPromoInter extends BasePromoAd {

    private static final String TAG = "FenvabexPromoInter";

    private static final String URL_INTER = "http://promo-server.example/cross_promote_manage/app/an/ad_manage_info";
    private static final String URL_INTER_DEBUG = "http://203.0.113.23:9090/cross_promote_manage/app/an/ad_manage_info";
    private PromoInterDialogFragment mInterDialog;
    private PromoInterResBean mPromoData;//推广返回JSON数据
    private List<PromoAdActionListener> mPromoActionListeners;

    public FenvabexPromoInter(Context context) {
        super(context);
    }

    /**
     * 归因分析等事件监听
     */
    private PromoAdActionListener adActionListener = new PromoAdActionListener.EmptyListener() {
        @Override
        public void onShow() {
            super.onShow();
            // onShow and onClick read mPromoData, which show opens the dialog with and onDismiss
            // clears only afterwards.
            PromoInterGameInfo data = mPromoData.getData();
            PromoInterGameInfo.ImageBean image = data.getImage();
            // The landscape then portrait image URLs are passed to tracking with the game's app
            // id.
            String[] imageTarget = new String[]{image.getLandscapeUrl(), image.getPortraitUrl()};
            PromoAdTrackManager.trackPromoShown(data.getAppId(), false, imageTarget, null, null);
            // Outside listeners hear each event after it has been tracked.
            for (PromoAdActionListener listener : mPromoAdActionListeners) {
                listener.onShow();
            }
        }

        @Override
        public void onClick() {
            super.onClick();
            PromoInterGameInfo data = mPromoData.getData();
            PromoInterGameInfo.ImageBean image = data.getImage();
            String[] imageTarget = new String[]{image.getLandscapeUrl(), image.getPortraitUrl()};
            PromoAdTrackManager.trackPromoClicked(data.getAppId(), false, imageTarget, null, null);
            for (PromoAdActionListener listener : mPromoAdActionListeners) {
                listener.onClick();
            }
        }

        @Override
        public void onDismiss() {
            super.onDismiss();
            // Dropping the data before load makes isLoaded false until the next successful
            // response, so the dismissed promotion is not shown again from the cache.
            mPromoData = null;
            load();
            for (PromoAdActionListener listener : mPromoAdActionListeners) {
                listener.onDismiss();
            }
        }
    };

    @Override
    public boolean isLoaded() {
        return mPromoData != null;
    }

    @Override
    protected String getUrl() {
        return URL_INTER;
    }

    @Override
    public void load() {
        // The request carries app id, channel, language, device id, device type,
        // FenvabexPromo.sInitTime and the installed game list; Jackson serializes it to JSON for
        // the POST body.
        PromoInterReqBean reqInterBean = new PromoInterReqBean();
        reqInterBean.setAppId(pAppId);
        reqInterBean.setChannel(pChannel);
        reqInterBean.setLanguage(pLanguage);
        reqInterBean.setUdid(getDeviceId());
        reqInterBean.setDeviceType(DEVICE_TYPE_ANDROID);
        reqInterBean.setLaunchTime(FenvabexPromo.sInitTime);
        reqInterBean.setInstallList(PackagesPool.getInstalledGame());
        String adInfo = JacksonUtils.beanAsString(reqInterBean);
        HttpRequest httpRequest = new HttpRequest.ClientBuilder().addBodyParams(adInfo).build();
        // This object is the request tag that destroy uses to cancel loads, and the response is
        // parsed into PromoInterResBean for mOnAdCallback.
        HttpUtils.getInstance().post(this, pUrl, httpRequest, mOnAdCallback);
        // A get event is tracked as soon as the request is sent; success is tracked separately on
        // act 0.
        PromoAdTrackManager.trackPromoGet(false);
    }

    private BeanCallback<PromoInterResBean> mOnAdCallback = new BeanCallback<PromoInterResBean>() {

        @Override
        public void onFailure(Throwable throwable) {
            // Failure only logs, and mPromoData keeps its previous value.
            Log.e(TAG, "load promo inter failed. " + throwable);
        }

        @Override
        public void onSuccess(PromoInterResBean data) {
            // Only act 0 caches the response and makes isLoaded true; other codes are logged with
            // their message and leave the cache unchanged.
            if (data.getAct() == 0) {
                mPromoData = data;
                PromoAdTrackManager.trackPromoGetSuccess(false);
            } else {
                Log.w(TAG, "load promo inter failed. {act:" + data.getAct() + "msg:" + data.getMsg() + "}");
            }
        }
    };

    @Override
    public void show() {
        // Nothing is shown unless a response is cached, its detail data exists and the server flag
        // ifAdOpen is true.
        if (mPromoData != null) {
            PromoInterGameInfo data = mPromoData.getData();
            if (data == null) {
                Log.w(TAG, "show failed. Ad detail data is null.");
                return;
            }
            if (!data.isIfAdOpen()) {
                Log.w(TAG, "show failed. Ad is restricted with server.");
                return;
            }
            // The dialog gets adActionListener, so tracking and reloading follow from its show,
            // click and dismiss events.
            mInterDialog = PromoInterDialogFragment.newInstance(data, adActionListener);
            mInterDialog.show(mFragmentManager, TAG);
        }
    }

    /**
     * 主动关闭时调用的
     */
    public void dismiss() {
        // Closes the dialog opened by show and does nothing if none is open.
        if (mInterDialog != null) {
            mInterDialog.dismiss();
            mInterDialog = null;
        }
    }

    @Override
    public void destroy() {
        // Clears the cached data and context, then cancels requests tagged with this object.
        mPromoData = null;
        mContext = null;
        HttpUtils.getInstance().cancelRequestByTag(this);

    }
}
