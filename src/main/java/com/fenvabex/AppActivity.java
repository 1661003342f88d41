/*
 * Sets the game's SDK pieces going in onCreate and then passes lifecycle events to them. The order
 * in onCreate matters: the application context holder and tracking are set up first, and the root
 * FrameLayout becomes the content view before any promo object is made. The IAP module is
 * initialised before login is called. wjUtils receives start, resume, pause, stop, back and
 * destroy, while the two promo objects are loaded in onCreate and destroyed in onDestroy.
 */
package com.fenvabex;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.fenvabex.libconfig.ModuleManager;
import com.fenvabex.libconfig.WJUtilsVIVO;
import com.fenvabex.libiap.VivoIAPImplement;
import com.fenvabex.libpromo.FenvabexPromoInter;
import com.fenvabex.libpromo.FenvabexPromoMgm;
import com.fenvabex.libpromo.download.APKDownloadService;
import com.fenvabex.libpromo.utils.PackagesPool;
import com.fenvabex.statistics.FenvabexTracking;
import com.fenvabex.utils.AppInfoUtils;

import wj.utils.WJUtilsInterface;

/**
 * The game's activity: sets the SDK modules going and hands them its lifecycle.
 */
public class AppActivity extends Activity implements WJUtilsInterface {
    /**
     * Created in onCreate; every lifecycle override below uses it, relying on Android calling
     * onCreate first.
     */
    WJUtilsVIVO wjUtils;
    FenvabexPromoInter promoInter;
    FenvabexPromoMgm promoMgm;
    FrameLayout root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppInfoUtils.init(this);
        // Before super.onCreate, so that the tracking sees this activity's create.
        FenvabexTracking.init(this);
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        setContentView(root);

        PackagesPool.init(this);
        APKDownloadService.cleanUpDownloadDic(this);
        // ModuleManager returns the same IAP instance on later calls, so init and login here act
        // on that shared object.
        VivoIAPImplement iap = ModuleManager.getInstance().getIapImp();
        iap.init(this);
        iap.login(this);

        wjUtils = new WJUtilsVIVO();
        wjUtils.start(this);

        promoInter = new FenvabexPromoInter(this);
        promoInter.load();
        promoMgm = new FenvabexPromoMgm(this);
        promoMgm.load();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The more-games button shows once its games have loaded.
        if (hasFocus) {
            // Runs on every gain of focus, not only the first, passing 16, 16 with right and top
            // alignment.
            promoMgm.showButton(root, 16, 16, FenvabexPromoMgm.ALIGN_RIGHT, FenvabexPromoMgm.ALIGN_TOP);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        wjUtils.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        wjUtils.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        wjUtils.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        wjUtils.onStop();
    }

    /**
     * super.onBackPressed is not called, so back does not finish the activity by itself; wjUtils
     * handles it.
     */
    @Override
    public void onBackPressed() {
        wjUtils.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        wjUtils.onDestroy();
        promoInter.destroy();
        promoMgm.destroy();
        super.onDestroy();
    }
}
