/*
 * Loads a more-games promotion from a server, keeps filtered banner and game lists, and shows them
 * through a floating entry button and a dialog fragment. load() posts a JSON request; a response
 * with act 0 is stored and initData() refills the two lists, which the button receives at
 * construction and which are never reassigned, only cleared and refilled. Installed-package
 * changes re-filter the lists and refresh the button and any showing dialog. Item show and click
 * callbacks from the dialog become tracking events keyed by app id and a position label. destroy()
 * unregisters the package listener and cancels the pending request.
 */
package com.fenvabex.libpromo;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenvabex.libpromo.bean.PromoInterReqBean;
import com.fenvabex.libpromo.bean.PromoMgmGameInfo;
import com.fenvabex.libpromo.bean.PromoMgmResBean;
import com.fenvabex.libpromo.track.PromoAdTrackManager;
import com.fenvabex.libpromo.utils.PackagesPool;
import com.fenvabex.libpromo.view.base.BasePromoAd;
import com.fenvabex.libpromo.view.base.PromoAdActionListener;
import com.fenvabex.libpromo.view.fragment.PromoMgmDialogFragment;
import com.fenvabex.libpromo.view.widget.MgmButton;
import com.fenvabex.network.callback.BeanCallback;
import com.fenvabex.network.callback.Callback;
import com.fenvabex.network.http.HttpRequest;
import com.fenvabex.network.http.HttpUtils;
import com.fenvabex.utils.JacksonUtils;

import java.util.ArrayList;
import java.util.List;

public class FenvabexPromoMgm extends BasePromoAd {
    private static final String TAG = "FenvabexPromoMgm";

    private static final String URL_MGM = "http://moregame.example/moregame_manage/app/an/ad_manage_info/v0827";
    private static final String URL_MGM_DEBUG = "http://192.168.0.23:9090/moregame_manage/app/an/ad_manage_info/v0827";
    /**
     * Event codes passed to trackEvent to choose between a show report and a click report.
     */
    private static final int EVENT_CLICK = 1;
    private static final int EVENT_SHOW = 0;
    /**
     * Prefixes for the position label; trackEvent appends the item index, so banner 3 becomes
     * "banner_3" and game 0 becomes "table_0".
     */
    private static final String STR_BANNER = "banner_";
    private static final String STR_GAMES = "table_";

    private PromoMgmDialogFragment mMgmDialogFragment;
    private List<PromoMgmGameInfo> mGamesData = new ArrayList<>();
    private List<PromoMgmGameInfo> mBannerData = new ArrayList<>();
    /**
     * App ids of game items already reported as shown while the dialog is open, so scrolling the
     * same game back into view is not reported twice; emptied on dismiss.
     */
    private List<String> mAlreadyTrackedGames = new ArrayList<>();
    private MgmButton mMgmButton;
    private boolean moreGameEnabled;
    /**
     * Set by the button's click handler just before show(), so show() can tell a button-driven
     * opening from a direct call.
     */
    private boolean isMgmButtonClicked;
    private int bannerInterval;

    /**
     * Index of the banner most recently reported as shown, used to detect clicks on a banner that
     * never got its own show event.
     */
    private int currentPos;

    private PromoMgmResBean mPromoData;

    public FenvabexPromoMgm(@NonNull Context activity) {
        super(activity);
        // The button keeps a reference to mGamesData, so initData and updateData must call
        // notifyDataChange on it after changing that list.
        mMgmButton = new MgmButton(activity, mGamesData);
        mMgmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMgmButtonClicked = true;
                show();
            }
        });

        PackagesPool.addPackagePoolChangedListener(mPackagePoolChangedListener);
    }

    private PackagesPool.PackagePoolChangedListener mPackagePoolChangedListener = new PackagesPool.PackagePoolChangedListener() {
        @Override
        public void onChange() {
            updateData();
        }
    };

    private PromoMgmDialogFragment.MgmStatListener mgmStatListener = new PromoMgmDialogFragment.MgmStatListener() {
        @Override
        public void onShow(int itemType, int position) {
            Log.d(TAG, "item shown .{ itemType:" + itemType + ", position: " + position + " }");
            if (itemType == PromoMgmDialogFragment.MgmStatListener.ITEM_TYPE_BANNER) {
                currentPos = position;
            }

            trackEvent(EVENT_SHOW, itemType, position);
        }

        @Override
        public void onClick(int itemType, int position) {
            // A click on a banner other than the last one reported shown first records a show for
            // it, so every clicked banner also has a show event; for example, currentPos 2 and a
            // click at 4 sends show then click for position 4.
            boolean notCenter = position != currentPos;
            Log.d(TAG, "item click .{ itemType:" + itemType + ", position: " + position + ", notCenter: " + notCenter + " }");
            if (itemType == PromoMgmDialogFragment.MgmStatListener.ITEM_TYPE_BANNER && notCenter) {
                trackEvent(EVENT_SHOW, itemType, position);
            }
            trackEvent(EVENT_CLICK, itemType, position);
        }
    };

    private PromoAdActionListener.EmptyListener adActionListener = new PromoAdActionListener.EmptyListener() {
        @Override
        public void onShow() {
            super.onShow();
            // Each action is tracked here and then forwarded to every listener registered on the
            // base class.
            PromoAdTrackManager.trackPromoMgmShown();
            for (PromoAdActionListener listener : mPromoAdActionListeners) {
                listener.onShow();
            }
        }

        @Override
        public void onClick() {
            super.onClick();
            for (PromoAdActionListener listener : mPromoAdActionListeners) {
                listener.onClick();
            }
        }

        @Override
        public void onDismiss() {
            super.onDismiss();
            // Clearing the set lets the next opening of the dialog report each game as shown
            // again.
            mAlreadyTrackedGames.clear();
            PromoAdTrackManager.trackPromoMgmDismiss();
            for (PromoAdActionListener listener : mPromoAdActionListeners) {
                listener.onDismiss();
            }
        }
    };

    /**
     * Precondition: mPromoData is set; only the load callback calls this, right after assigning
     * it. When more-game is disabled both lists stay empty, so isAvailable() returns false and the
     * button gets no items.
     */
    private void initData() {
        PromoMgmResBean.DataBean data = mPromoData.getData();
        moreGameEnabled = data.isMgmOpened();
        mGamesData.clear();
        mBannerData.clear();
        if (moreGameEnabled) {
            bannerInterval = data.getBannerInterval();
            mGamesData.addAll(data.getGameListData());
            mBannerData.addAll(data.getBannerData());
        } else {
            Log.d(TAG, "moregame is disable.");
        }

        // Filtering runs on both paths; on the disabled path it works on empty lists.
        PackagesPool.filter(mGamesData, 0);
        PackagesPool.filter(mBannerData, 2);

        mMgmButton.notifyDataChange();
    }

    /**
     * Called on every installed-package change; it re-filters the current lists in place without
     * reloading from the server.
     */
    private void updateData() {
        PackagesPool.filter(mGamesData, 0);
        PackagesPool.filter(mBannerData, 2);

        // The dialog is refreshed only while it is actually showing; a closed or not yet created
        // dialog reads the lists again on the next show().
        if (mMgmDialogFragment != null) {
            Dialog dialog = mMgmDialogFragment.getDialog();
            if (dialog != null && dialog.isShowing()) {
                mMgmDialogFragment.notifyDataChange();
            }
        }

        mMgmButton.notifyDataChange();
    }

    /**
     * position is an index into mBannerData or mGamesData, whichever itemType selects. Banner
     * shows are reported every time; game shows only once per app id until dismiss. An unknown
     * itemType leaves the label empty and nothing is reported.
     */
    private void trackEvent(final int eventType, int itemType, int position) {
        String appId = "";
        String positionValue = "";
        if (itemType == PromoMgmDialogFragment.MgmStatListener.ITEM_TYPE_BANNER) {
            PromoMgmGameInfo mgmGameInfo = mBannerData.get(position);
            positionValue += STR_BANNER;
            appId = mgmGameInfo.getAppId();
        } else if (itemType == PromoMgmDialogFragment.MgmStatListener.ITEM_TYPE_GAMES) {
            PromoMgmGameInfo mgmGameInfo = mGamesData.get(position);
            positionValue += STR_GAMES;
            appId = mgmGameInfo.getAppId();
            if (eventType == EVENT_SHOW) {
                if (mAlreadyTrackedGames.contains(appId)) {
                    return;
                } else {
                    mAlreadyTrackedGames.add(appId);
                }
            }
        }
        if (TextUtils.isEmpty(positionValue)) {
            Log.w(TAG, "track event failed. unKnow item type.");
            return;
        }
        positionValue += position;

        if (eventType == EVENT_SHOW) {
            PromoAdTrackManager.trackPromoShown(appId, true, null, PromoAdTrackManager.POSITION_MGM_ADS, positionValue);
        } else if (eventType == EVENT_CLICK) {
            PromoAdTrackManager.trackPromoClicked(appId, true, null, PromoAdTrackManager.POSITION_MGM_ADS, positionValue);
        }
    }

    @Override
    protected String getUrl() {
        return URL_MGM;
    }

    @Override
    public boolean isLoaded() {
        // True after any successful response, even one with more-game disabled; use isAvailable()
        // to know whether there is anything to show.
        return mPromoData != null;
    }

    public boolean isAvailable() {
        return moreGameEnabled && !mGamesData.isEmpty();
    }

    @Override
    public void load() {
        // The request carries the installed-game list so the server can answer with games the
        // device does not already have.
        PromoInterReqBean requestBean = new PromoInterReqBean();
        requestBean.setUdid(getDeviceId());
        requestBean.setAppId(pAppId);
        requestBean.setChannel(pChannel);
        requestBean.setLanguage(pLanguage);
        requestBean.setDeviceType(DEVICE_TYPE_ANDROID);
        requestBean.setInstallList(PackagesPool.getInstalledGame());
        String requestJson = JacksonUtils.beanAsString(requestBean);

        HttpRequest request = new HttpRequest.ClientBuilder()
                .addBodyParams(requestJson)
                .build();
        // The request is tagged with this instance, which is what lets destroy() cancel it.
        HttpUtils.getInstance().post(this, pUrl, request, mOnAdCallback);

        PromoAdTrackManager.trackPromoGet(true);

    }

    private Callback<PromoMgmResBean> mOnAdCallback = new BeanCallback<PromoMgmResBean>() {
        @Override
        public void onFailure(Throwable throwable) {
            Log.e(TAG, "load promo mgm failed. " + throwable);
        }

        @Override
        public void onSuccess(PromoMgmResBean bean) {
            // Only act 0 replaces the stored data; any other code, like a network failure, keeps
            // earlier data and lists unchanged.
            if (bean.getAct() == 0) {
                Log.d(TAG, "load promo mgm success. ");
                mPromoData = bean;

                initData();

                PromoAdTrackManager.trackPromoGetSuccess(true);
            } else {
                Log.w(TAG, "load promo mgm failed. {act:" + bean.getAct() + "msg:" + bean.getMsg() + "}");
            }
        }
    };

    /**
     * 横向。
     */
    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_RIGHT = 2;

    /**
     * 纵向。
     */
    public static final int ALIGN_TOP = 1;
    public static final int ALIGN_BOTTOM = 2;

    /**
     * 展示按钮浮层
     *
     * @param root    容器
     * @param marginX x方向边距,负数时自动替换为0
     * @param marginY y方向边距,负数时自动替换为0
     * @param alignX  x方向对齐方式: {@link #ALIGN_LEFT,#ALIGN_RIGHT}
     * @param alignY  y方向对齐方式: {@link #ALIGN_TOP,#ALIGN_BOTTOM}
     */
    public void showButton(ViewGroup root, int marginX, int marginY, int alignX, int alignY) {
        Log.i("MoreGameButton", "marginX: " + marginX + " marginY: " + marginY + " alignX: " + alignX + " alignY: " + alignY);

        // The button is added only once per container; later calls just move it. Its layout params
        // are generated by root, so their type decides which alignment branch changeLayoutParams
        // takes.
        if (root.indexOfChild(mMgmButton) == -1) {
            root.addView(mMgmButton, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mMgmButton.getLayoutParams();
        changeLayoutParams(layoutParams, marginX, marginY, alignX, alignY);
        mMgmButton.setLayoutParams(layoutParams);

        // The button is made visible only when there are games to show; otherwise its visibility
        // is left as it was. Each visible call reports an entry-button show.
        if (isAvailable()) {
            mMgmButton.setVisibility(View.VISIBLE);

            PromoAdTrackManager.trackPromoShown(null, true, null, PromoAdTrackManager.POSITION_MGM_ENTRY, null);
        }
    }

    private void changeLayoutParams(ViewGroup.MarginLayoutParams layoutParams, int marginX, int marginY, int alignX, int alignY) {
        // Any alignX other than ALIGN_LEFT is treated as right, and any alignY other than
        // ALIGN_TOP as bottom. Containers other than the three handled here get margins only, with
        // no alignment.
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams relativeLayoutParam = (RelativeLayout.LayoutParams) layoutParams;
            int xRule = (alignX == ALIGN_LEFT) ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT;
            int yRule = (alignY == ALIGN_TOP) ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM;
            // clear the opposite parent-alignment rule (left <-> right, top <-> bottom)
            if (relativeLayoutParam.getRules()[xRule] != RelativeLayout.TRUE) {
                relativeLayoutParam.addRule(xRule);
                relativeLayoutParam.addRule(20 - xRule, 0);
            }
            if (relativeLayoutParam.getRules()[yRule] != RelativeLayout.TRUE) {
                relativeLayoutParam.addRule(yRule);
                relativeLayoutParam.addRule(22 - yRule, 0);
            }
        } else if (layoutParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linearLayoutParam = (LinearLayout.LayoutParams) layoutParams;
            linearLayoutParam.gravity = (alignY == ALIGN_TOP ? Gravity.TOP : Gravity.BOTTOM)
                    | (alignX == ALIGN_LEFT ? Gravity.START : Gravity.END);
        } else if (layoutParams instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams frameLayoutParam = (FrameLayout.LayoutParams) layoutParams;
            frameLayoutParam.gravity = (alignY == ALIGN_TOP ? Gravity.TOP : Gravity.BOTTOM)
                    | (alignX == ALIGN_LEFT ? Gravity.START : Gravity.END);
        }
        // Margins apply only on the aligned sides: marginX -5, alignX right, marginY 20, alignY
        // top gives left 0, top 20, right 0, bottom 0.
        marginX = marginX >= 0 ? marginX : 0;
        marginY = marginY >= 0 ? marginY : 0;

        layoutParams.setMargins(alignX == ALIGN_LEFT ? marginX : 0,
                alignY == ALIGN_TOP ? marginY : 0,
                alignX == ALIGN_LEFT ? 0 : marginX,
                alignY == ALIGN_TOP ? 0 : marginY);
    }

    /**
     * 隐藏更多游戏按钮
     */
    public void hideButton() {
        if (mMgmButton != null) {
            mMgmButton.setVisibility(View.GONE);
        }
    }

    /**
     * 显示更多精品游戏弹窗
     */
    @Override
    public void show() {
        // A new fragment is built on every call with the current lists and interval; the old
        // reference is replaced, which is what updateData later checks.
        mMgmDialogFragment = PromoMgmDialogFragment.newInstance(mBannerData, mGamesData, bannerInterval,
                mgmStatListener, adActionListener);

        mMgmDialogFragment.show(mFragmentManager, TAG);

        // 收集打开上报
        PromoAdTrackManager.trackPromoClicked(null, true, null, isMgmButtonClicked ?
                PromoAdTrackManager.POSITION_MGM_ENTRY : PromoAdTrackManager.POSITION_MGM_SELF,
                null);
        // Reset so a later direct call to show() is reported as opened by the host, not by the
        // button.
        isMgmButtonClicked = false;
    }

    @Override
    public void destroy() {
        Log.w(TAG, "destroy: ");
        PackagesPool.removePackagePoolChangedListener(mPackagePoolChangedListener);
        HttpUtils.getInstance().cancelRequestByTag(this);
        // Nulling the button is why hideButton checks for null; showButton and initData use it
        // without that check.
        mMgmButton = null;
        mMgmDialogFragment = null;
    }
}
