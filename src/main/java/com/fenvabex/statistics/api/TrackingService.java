/*
 * Reports app usage and ad events to a remote statistics endpoint and follows one activity class's
 * lifecycle to count sessions. The constructor validates the app key, reads package info and the
 * channel, loads the stored session counter, sends a launch event and registers itself for
 * activity callbacks. Each event method fills a request bean with device id, app id, channel,
 * local time and version, then hands it to track or trackPromo. Those serialize it to JSON, sign
 * it with an MD5 of JSON plus app key, and POST it. On the GOOGLE_PLAY channel they first fetch
 * the advertising id on an IO thread when the id is empty.
 */
package com.fenvabex.statistics.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.fenvabex.network.callback.StringCallback;
import com.fenvabex.network.http.HttpRequest;
import com.fenvabex.network.http.HttpUtils;
import com.fenvabex.statistics.Utils;
import com.fenvabex.statistics.bean.AdTrackReqBean;
import com.fenvabex.statistics.bean.UserTrackReqBean;
import com.fenvabex.statistics.exception.FenvabexTrackException;
import com.fenvabex.utils.JacksonUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import retrofit2.HttpException;

/**
 * Registers itself with the Application in its constructor, so each instance stays attached to the
 * Application until destroy is called.
 */
public class TrackingService implements  Application.ActivityLifecycleCallbacks{
    private static final String HOST = "https://track.analytics.example/v2";
    private static final String JOIN_PRE = "/event_pre";
    private static final String JOIN_CUSTOM = "/event_custom";
    private static final String JOIN_PROMO = "/promo";
    /**
     * Preference key holding whether the install event is still pending; the default of true means
     * a fresh install.
     */
    private static final String KEY_FIRST_PLAY = "first_play";
    /**
     * Preference key for the persisted session counter.
     */
    private static final String KEY_SESSION_FLAG = "sessionId";
    private static final String KEY_SIGN = "sign";
    private static final String KEY_APP_TRACK_KEY = "app_track_key";
    /**
     * Manifest meta-data key for the channel; the value GOOGLE_PLAY switches device id lookup to
     * the advertising id.
     */
    private static final String CHANNEL_KEY = "FENVABEX_CHANNEL";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String TAG = "fenvabex-statistics";

    private String mAppKey;
    private Context mContext;
    private SharedPreferences mSharedPreference;
    private SimpleDateFormat mTimeFormat;
    private String mTimeZone;
    /**
     * Starts from the stored preference and is cleared, both here and in preferences, by the first
     * trackActive call.
     */
    private boolean mFirstPlay;
    /**
     * -1 means the counter has not been loaded; the constructor replaces it with the stored value,
     * which defaults to 0.
     */
    private int mSessionFlag = -1;
    private String mAppId;
    private String mChannel;
    private String mVersion;
    /**
     * Stays 0 until the first pause, so the first resume sees a gap equal to the current epoch
     * millis and always starts a new session.
     */
    private long mPauseTime;
    /**
     * 60 * 1000 = 60000 ms, so a pause longer than one minute ends the session.
     */
    private long mSessionContinueMillis = 60 * 1000;
    /**
     * Cached device id, filled by getDeviceId, by the advertising id lookup in track and
     * trackPromo, or by the handler below.
     */
    private String mDeviceId;
    /**
     * Runs on the main looper and only reacts to messages with what == 1, storing their obj as the
     * device id.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1){
                mDeviceId = (String)msg.obj;
            }
        }
    };

    /**
     * The order matters: the key check runs first, and getAppParam must run before trackLauncher
     * because the launch bean needs app id, version and channel, and getDeviceId branches on the
     * channel.
     */
    public TrackingService(Context context, String appKey){
        this.mAppKey = appKey;
        this.mContext = context.getApplicationContext();
        mTimeZone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
        // A single formatter shared by every event builder for the local time field.
        mTimeFormat= new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        mSharedPreference = mContext.getSharedPreferences("track", Context.MODE_PRIVATE);
        mFirstPlay = mSharedPreference.getBoolean(KEY_FIRST_PLAY, true);

        checkAppKey();
        getAppParam();
        getSessionFlag();
        trackLauncher();

        ((Application) mContext).registerActivityLifecycleCallbacks(this);
    }

    /**
     * Stops the session tracking of the activities.
     */
    public void destroy(){
        ((Application) mContext).unregisterActivityLifecycleCallbacks(this);
    }

    /**
     * Only read in onActivityResumed; changing it affects the next resume, not sessions already
     * counted.
     */
    public void setSessionContinueMillis(long millis){
        mSessionContinueMillis = millis;
    }

    /**
     * Purchase events use session flag -1, so they are not tied to a session; cost is sent as
     * given with the currency string.
     */
    public void trackPurchase(String currency, double cost, String item){
        UserTrackReqBean reqBean = new UserTrackReqBean();
        reqBean.setUdid(getDeviceId());
        reqBean.setAppId(mAppId);
        reqBean.setChannel(mChannel);
        reqBean.setLocalTime(mTimeFormat.format(new Date()));
        reqBean.setLocalTimeZone(mTimeZone);
        reqBean.setDeviceType("Android");
        reqBean.setVersion(mVersion);
        reqBean.setSessionFlag(-1);

        reqBean.setActionType("purchase");
        reqBean.setCurrency(currency);
        reqBean.setPurchaseCost(cost);
        reqBean.setPurchaseItem(item);

        track(JOIN_PRE, reqBean);
    }

    /**
     * Sends the caller's event name under action type custom to the custom event path.
     */
    public void trackCustomEvent(String event){
        UserTrackReqBean reqBean = new UserTrackReqBean();
        reqBean.setUdid(getDeviceId());
        reqBean.setAppId(mAppId);
        reqBean.setChannel(mChannel);
        reqBean.setLocalTime(mTimeFormat.format(new Date()));
        reqBean.setLocalTimeZone(mTimeZone);
        reqBean.setDeviceType("Android");
        reqBean.setVersion(mVersion);
        reqBean.setSessionFlag(-1);

        reqBean.setActionType("custom");
        reqBean.setCustomEvent(event);

        track(JOIN_CUSTOM, reqBean);
    }

    /**
     * Sent once per construction; unlike most events it also carries device model and OS release.
     */
    private void trackLauncher(){
        UserTrackReqBean reqBean = new UserTrackReqBean();
        reqBean.setUdid(getDeviceId());
        reqBean.setAppId(mAppId);
        reqBean.setChannel(mChannel);
        reqBean.setLocalTime(mTimeFormat.format(new Date()));
        reqBean.setLocalTimeZone(mTimeZone);
        reqBean.setDeviceType("Android");
        reqBean.setDeviceModel(Build.MODEL);
        reqBean.setOsVersion(Build.VERSION.RELEASE);
        reqBean.setVersion(mVersion);
        reqBean.setActionType("launch");
        reqBean.setSessionFlag(-1);

        track(JOIN_PRE, reqBean);
    }

    /**
     * The first call on a device sends install and persists the cleared flag with apply, so later
     * calls and later app starts send active.
     */
    private void trackActive(){
        UserTrackReqBean reqBean = new UserTrackReqBean();
        reqBean.setUdid(getDeviceId());
        reqBean.setAppId(mAppId);
        reqBean.setChannel(mChannel);
        reqBean.setLocalTime(mTimeFormat.format(new Date()));
        reqBean.setLocalTimeZone(mTimeZone);

        reqBean.setDeviceType("Android");
        reqBean.setDeviceModel(Build.MODEL);
        reqBean.setOsVersion(Build.VERSION.RELEASE);
        reqBean.setVersion(mVersion);
        reqBean.setSessionFlag(-1);
        if(mFirstPlay){
            reqBean.setActionType("install");
            mFirstPlay = false;
            mSharedPreference.edit().putBoolean(KEY_FIRST_PLAY, false).apply();
        }else{
            reqBean.setActionType("active");
        }

        track(JOIN_PRE, reqBean);
    }

    /**
     * Carries the current session counter so sessionIn and sessionOut pairs can be grouped on the
     * server.
     */
    private void trackSession(boolean in){
        UserTrackReqBean reqBean = new UserTrackReqBean();
        reqBean.setUdid(getDeviceId());
        reqBean.setAppId(mAppId);
        reqBean.setChannel(mChannel);
        reqBean.setLocalTime(mTimeFormat.format(new Date()));
        reqBean.setLocalTimeZone(mTimeZone);
        reqBean.setDeviceType("Android");
        reqBean.setVersion(mVersion);
        reqBean.setSessionFlag(mSessionFlag);

        reqBean.setActionType(in ? "sessionIn" : "sessionOut");
        track(JOIN_PRE, reqBean);
    }

    /**
     * Two-pass send: on GOOGLE_PLAY with an empty udid it fetches the advertising id off the main
     * thread, caches it, writes it into the bean and calls itself again on the main thread. The
     * second pass has a udid and goes to the POST branch. If the lookup fails, the event is only
     * logged and not sent.
     */
    private void track(final String joinUrl, final UserTrackReqBean bean){
        //统计设备id信息
        if("GOOGLE_PLAY".equals(mChannel) && TextUtils.isEmpty(bean.getUdid())){
            Observable.fromCallable(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                    // Assigning the cache here makes later getDeviceId calls return the id at
                    // once, so later events skip the lookup.
                    return mDeviceId = info.getId();
                }
            }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<String>() {
                @Override
                public void accept(String s) throws Exception {
                    bean.setUdid(mDeviceId);
                    track(joinUrl, bean);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Log.e(TAG, "get google ads id failed." + throwable);
                }
            });
        }else{
            Log.d(TAG, "track device id " + bean.getUdid());
            String url = HOST + joinUrl;
            // The exact JSON string that is posted is also the one signed, so the server can
            // recompute the signature from the body.
            String paramJson = JacksonUtils.beanAsString(bean);
            String sign = signParam(paramJson);
            HttpRequest httpRequest = new HttpRequest.ClientBuilder()
                    .addHeaderParams(KEY_SIGN, sign)
                    .addBodyParams(paramJson)
                    .build();
            // Passes this as the request tag; failures log the HTTP status code for HttpException
            // and the exception text otherwise.
            HttpUtils.getInstance().post(this, url, httpRequest, new StringCallback() {
                @Override
                public void onFailure(Throwable e) {
                    String error = null;
                    if(e instanceof HttpException){
                        error = String.valueOf(((HttpException)e).code());
                    }else if(e != null){
                        error = e.toString();
                    }
                    Log.e(TAG, "statistics error.{url:"+url+",errorMsg: "+error+"}");
                }

                @Override
                public void onSuccess(String response) {
                    Log.d(TAG, "statistics finish {url:"+url+",response: "+response+"}");
                }
            });
        }

    }

    /**
     * Ad source is fixed to outer, and the caller's location goes into the show type field; no
     * promoted app or picture id is set.
     */
    public void trackOuterAdEvent(String actionType, String adLocation){
        AdTrackReqBean reqBean = new AdTrackReqBean();
        reqBean.setUdid(getDeviceId());
        reqBean.setAppId(mAppId);
        reqBean.setDeviceType("Android");
        reqBean.setChannel(mChannel);
        reqBean.setVersion(mVersion);
        reqBean.setActionType(actionType);
        reqBean.setAdSource("outer");
        reqBean.setAdShowType(adLocation);
        reqBean.setLocalTime(mTimeFormat.format(new Date()));
        reqBean.setLocalTimeZone(mTimeZone);

        trackPromo(reqBean);
    }

    /**
     * App id here is the promoted app, while the bean's own app id is still this package.
     */
    public void trackInnerPromo(String appId, String source, String actionType, String pictureId, String adShowType, String adLocation){
        AdTrackReqBean reqBean = new AdTrackReqBean();
        reqBean.setUdid(getDeviceId());
        reqBean.setAppId(mAppId);
        reqBean.setDeviceType("Android");
        reqBean.setChannel(mChannel);
        reqBean.setVersion(mVersion);
        reqBean.setPromotedAppId(appId);
        reqBean.setAdSource(source);
        reqBean.setActionType(actionType);
        reqBean.setAdShowType(adShowType);
        reqBean.setPictureId(pictureId);
        reqBean.setAdLocation(adLocation);
        reqBean.setLocalTime(mTimeFormat.format(new Date()));
        reqBean.setLocalTimeZone(mTimeZone);

        trackPromo(reqBean);
    }

    /**
     * Same two-pass advertising id flow as track, but always posts to the promo path.
     */
    private void trackPromo(final AdTrackReqBean bean){
        if("GOOGLE_PLAY".equals(mChannel) && TextUtils.isEmpty(bean.getUdid())){
            Observable.fromCallable(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                    return mDeviceId = info.getId();
                }
            }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<String>() {
                @Override
                public void accept(String s) throws Exception {
                    bean.setUdid(mDeviceId);
                    trackPromo(bean);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Log.e(TAG, "get google ads id failed." + throwable);
                }
            });
        }else{
            String paramJson = JacksonUtils.beanAsString(bean);
            String sign = signParam(paramJson);
            HttpRequest httpRequest = new HttpRequest.ClientBuilder()
                    .addHeaderParams(KEY_SIGN, sign)
                    .addBodyParams(paramJson)
                    .build();
            final String url = HOST + JOIN_PROMO;
            HttpUtils.getInstance().post(this, url, httpRequest, new StringCallback() {
                @Override
                public void onFailure(Throwable e) {
                    String error = null;
                    if(e instanceof HttpException){
                        error = String.valueOf(((HttpException)e).code());
                    }else if(e != null){
                        error = e.toString();
                    }
                    Log.e(TAG, "statistics error.{url:"+url+",errorMsg: "+error+"}");

                }

                @Override
                public void onSuccess(String response) {
                    Log.d(TAG, "statistics finish {url:"+url+",response: "+response+"}");
                }
            });
        }
    }

    private void checkAppKey(){
        // An empty key throws, so the constructor stops before sending the launch event or
        // registering callbacks.
        if (mAppKey.isEmpty()) {
            throw new FenvabexTrackException("appKey is invalid.");
        }
        Log.d(TAG, "app key is set.");
    }

    /**
     * The app id is the package name. Version comes from versionName and channel from manifest
     * meta-data; the channel stays null when there is no meta-data bundle or key. If the package
     * lookup fails, both remain null.
     */
    private void getAppParam(){
        mAppId = mContext.getPackageName();
        PackageManager packageManager = mContext.getPackageManager();
        try{
            PackageInfo packInfo = packageManager.getPackageInfo(mAppId, 0);
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mAppId, PackageManager.GET_META_DATA);
            if(packInfo != null){
                mVersion = packInfo.versionName;
            }
            mChannel = applicationInfo.metaData == null ? null : applicationInfo.metaData.getString(CHANNEL_KEY);
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
    }

    /**
     * Reloads the counter if it is still -1, then increments and persists it; for example a stored
     * 4 becomes 5 for the new session.
     */
    private void updateSessionFlag(){
        if(mSessionFlag == -1){
            getSessionFlag();
        }
        mSessionFlag += 1;
        mSharedPreference.edit().putInt(KEY_SESSION_FLAG, mSessionFlag).apply();
    }

    private void getSessionFlag(){
        mSessionFlag = mSharedPreference.getInt(KEY_SESSION_FLAG, 0);
    }

    /**
     * Returns the cached id when present. On GOOGLE_PLAY with no cache it returns null, which
     * makes track and trackPromo start the async advertising id lookup. Otherwise it takes the id
     * from Utils and caches it.
     */
    private String getDeviceId(){
        String deviceId;
        if(!TextUtils.isEmpty(mDeviceId)){
            deviceId = mDeviceId;
        }else if("GOOGLE_PLAY".equals(mChannel)){
            deviceId = null;
        }else{
            deviceId = Utils.getDeviceIdentifiers(mContext);
            mDeviceId = deviceId;
        }

        return deviceId;
    }

    /**
     * Signature is the MD5 of JSON followed by the app key, as 32 lowercase hex characters.
     * getBytes uses the platform default charset, and null is returned if MD5 is unavailable.
     */
    private String signParam(String paramJson){
        String sign = null;
        try {
            String signContent = paramJson + mAppKey;
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] signByte = messageDigest.digest(signContent.getBytes());
            StringBuilder strBuilder = new StringBuilder();
            for (byte aSignByte : signByte) {
                // Masking with 0xFF turns negative bytes into 0 to 255; a byte of 0x0A gives a,
                // padded to 0a, so every byte gives two characters.
                String temp = Integer.toHexString(aSignByte & 0xFF);
                if (temp.length() == 1) {
                    strBuilder.append(0);
                }
                strBuilder.append(temp);
            }
            sign = strBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return sign;
    }

    /**
     * Matches the exact class only, so subclasses are not tracked. If the class cannot be loaded,
     * the result is false and no active or session events are sent.
     */
    private boolean isAppActivity(Object activity){
        boolean result = false;
        try {
            result = activity.getClass() == Class.forName("com.fenvabex.AppActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Creation of the tracked activity sends install or active, so a recreated activity sends
        // active again.
        if(isAppActivity(activity)){
            trackActive();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if(isAppActivity(activity)){
            // Example: paused at 100000 and resumed at 130000 gives 30000, which keeps the
            // session; resumed at 200000 gives 100000, which exceeds 60000 and increments the
            // counter before sessionIn is sent.
            long leaveTime = System.currentTimeMillis() - mPauseTime;
            if(leaveTime > mSessionContinueMillis){ //间隔超过mSessionContinueMillis，则为新的session
                updateSessionFlag();
            }
            trackSession(true);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if(isAppActivity(activity)){
            // The pause time is stored before sessionOut is sent so that the next resume measures
            // the gap from this pause.
            mPauseTime = System.currentTimeMillis();
            trackSession(false);
        }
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
}
