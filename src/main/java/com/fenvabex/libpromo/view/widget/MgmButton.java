/*
 * Shows a game icon that rotates through a list of game entries and, when any entry is flagged
 * new, pulses a small tag beside it. Two separate status machines, one for the icon loop and one
 * for the tag animation, move between unknown, running, paused and cancelled. notifyDataChange
 * sets them from the data, while visibility, window focus, clicks and detaching pause, resume or
 * stop them. Both loops are self-reposting messages 1 (icon) and 2 (tag) on one Handler, so
 * starting a loop queues its first message and stopping it removes pending ones. setMgmGameInfo
 * must supply a non-null list before notifyDataChange runs.
 */
package com.fenvabex.libpromo.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenvabex.libpromo.R;
import com.fenvabex.libpromo.bean.PromoMgmGameInfo;
import com.fenvabex.libpromo.view.transform.RoundBitmapTransform;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MgmButton extends FrameLayout {
    private static final String TAG = "fenvabexPromoMgmButton";

    /**
     * Both status machines use these values, and a request to move to the status already held does
     * nothing.
     */
    private static final int STATUS_UNKNOW = 0;
    private static final int STATUS_RUNNING = 1;
    private static final int STATUS_PAUSE = 2;
    private static final int STATUS_CANCEL = 3;
    /**
     * Stored as the tag view's tag to record whether its last animation moved it in or out.
     */
    private static final int CURRENT_IN = 1;
    private static final int CURRENT_OUT = 2;

    private int currentIconLoopStatus = STATUS_UNKNOW;
    private int currentAnimStatus = STATUS_UNKNOW;
    private List<PromoMgmGameInfo> mMgmGameInfo;
    /**
     * True when at least one entry reports isNew; each notifyDataChange recomputes it.
     */
    private boolean showNewTag;


    private View mMgmButtonNewTag;
    private ImageView mMgmButtonIcon;

    /**
     * Index of the next entry to load; fillIcon wraps it to 0 when needed and advances it after
     * each load.
     */
    private int mCurrentPosition;
    //兜底轮播间隔
    private long iconRefreshInterval = 5000;
    /**
     * Delay in milliseconds between tag ticks; each tick runs a 500 ms animation, so the tag rests
     * about 1 s between flips.
     */
    private long newTagAnimInterval = 1500;


    public MgmButton(Context context) {
        this(context, null);
    }

    public MgmButton(Context context, List<PromoMgmGameInfo> mgmGameInfo) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        bindNewTagView();
        setClickable(true);
        // Starts hidden, and notifyDataChange never makes it visible, so the caller must show it.
        setVisibility(GONE);
        setMgmGameInfo(mgmGameInfo);
    }

    public void setMgmGameInfo(List<PromoMgmGameInfo> mgmGameInfo) {
        this.mMgmGameInfo = mgmGameInfo;
    }

    private void bindNewTagView() {
        // inflate
        View mgmButtonView = inflate(getContext(), R.layout.promo_mgm_button_point, this);
        mMgmButtonNewTag = mgmButtonView.findViewById(R.id.im_new);
        mMgmButtonIcon = mgmButtonView.findViewById(R.id.im_icon);
        // init animation current position
        mMgmButtonNewTag.setTag(CURRENT_OUT);
    }

    /**
     * 广告数据发生变化时，控件显影
     */
    public void notifyDataChange() {
        // Reset first so that a list with no new entries clears an earlier true value.
        showNewTag = false;
        for (PromoMgmGameInfo mgmGameInfo : mMgmGameInfo) {
            if (mgmGameInfo.isNew()) {
                showNewTag = true;
                break;
            }
        }
        // 空数据情况，控件隐藏，动画待命
        setVisibility(mMgmGameInfo.isEmpty() ? GONE : getVisibility());
        // new animation effect
        if (showNewTag) {
            // Passing UNKNOW first forces a restart. For example, if the tag loop is already
            // RUNNING, the UNKNOW step removes pending message 2 and hides the tag, then RUNNING
            // queues a fresh message and shows it again; without it the same-status check would
            // skip both. isShown() picks RUNNING only when this view and its ancestors are
            // visible.
            changeAnimStatus(STATUS_UNKNOW, isShown() ? STATUS_RUNNING : STATUS_PAUSE);
        } else {
            changeAnimStatus(STATUS_UNKNOW, STATUS_CANCEL);
        }
        // 兜底icon轮播：
        // 有数据但当前不在显影状，有数据且处于显影态，空数据，
        if (!mMgmGameInfo.isEmpty()) {
            // The UNKNOW step also resets mCurrentPosition to 0, so new data starts from its first
            // entry; an empty list cancels the loop, so fillIcon never reads an empty list.
            changeIconLoopStatus(STATUS_UNKNOW, isShown() ? STATUS_RUNNING : STATUS_PAUSE);
        } else {
            changeIconLoopStatus(STATUS_UNKNOW, STATUS_CANCEL);
        }
    }

    /**
     * 根据传入状态执行相应工作
     *
     * @param status 动画状态
     */
    private void changeAnimStatus(int... status) {
        // Statuses are applied in the order given, each only if it differs from the current one.
        for (int statu : status) {
            if (currentAnimStatus != statu) {
                switch (statu) {
                    // UNKNOW and CANCEL both stop the loop and hide the tag and differ only in the
                    // status recorded; visibility and focus changes later resume only PAUSE.
                    case STATUS_UNKNOW:
                    case STATUS_CANCEL:
                        mHandler.removeMessages(2);
                        // 无动画或取消
                        if (mMgmButtonNewTag.getVisibility() == View.VISIBLE) {
                            mMgmButtonNewTag.setVisibility(GONE);
                        }
                        break;
                    case STATUS_RUNNING:
                        // 运行中
                        mHandler.sendEmptyMessage(2);
                        if (mMgmButtonNewTag.getVisibility() != View.VISIBLE) {
                            mMgmButtonNewTag.setVisibility(VISIBLE);
                        }
                        break;
                    // Pausing leaves the tag visible in its last animated state.
                    case STATUS_PAUSE:
                        // 暂停中
                        mHandler.removeMessages(2);
                        break;
                    default:
                        break;
                }
                currentAnimStatus = statu;
            }
        }
    }

    /**
     * 根据传入状态执行相应工作
     *
     * @param status icon 轮播状态
     */
    private void changeIconLoopStatus(int... status) {
        for (int statu : status) {
            if (currentIconLoopStatus != statu) {
                switch (statu) {
                    // Unlike PAUSE and CANCEL, UNKNOW also rewinds to the first entry.
                    case STATUS_UNKNOW:
                        mCurrentPosition = 0;
                        mHandler.removeMessages(1);
                        break;
                    case STATUS_RUNNING:
                        // 运行中
                        mHandler.sendEmptyMessage(1);
                        break;
                    case STATUS_PAUSE:
                        // 暂停中
                        mHandler.removeMessages(1);
                        break;
                    case STATUS_CANCEL:
                        // 无数据或取消
                        mHandler.removeMessages(1);
                        break;
                    default:
                        break;
                }
                currentIconLoopStatus = statu;
            }
        }
    }

    private void fillIcon() {
        // Wraps past the end, including after the list was replaced by a shorter one; with three
        // entries the positions run 0, 1, 2, and then 3 is reset to 0.
        if (mCurrentPosition >= mMgmGameInfo.size()) {
            mCurrentPosition = 0;
        }
        PromoMgmGameInfo gameInfo = mMgmGameInfo.get(mCurrentPosition);
        String iconUrl = gameInfo.getIcon();
        // 获取管理器对象
        if (!TextUtils.isEmpty(iconUrl)) {
            // Picasso loads asynchronously, fits the image to the view and passes the qb_px_3
            // dimension, in pixels, to RoundBitmapTransform.
            Picasso
                    .get()
                    .load(iconUrl)
                    .fit()
                    .transform(new RoundBitmapTransform(getResources().getDimension(R.dimen.qb_px_3)))
                    .into(mMgmButtonIcon);
        }
        // An entry with an empty icon URL is skipped; the next tick shows the next game.
        mCurrentPosition++;
    }

    /**
     * Alternates the tag between shrunk to zero width and transparent, and full size and opaque,
     * each over 500 ms. The view tag, set to CURRENT_OUT at inflation, records the last direction,
     * so the first tick animates the tag in.
     */
    private void animateTag() {
        // old in
        if ((int) mMgmButtonNewTag.getTag() == CURRENT_IN) {
            // 当前显影，执行 out 动画
            mMgmButtonNewTag.animate().scaleX(0.0f).alpha(0.f).setDuration(500).start();
            mMgmButtonNewTag.setTag(CURRENT_OUT);
        } else if ((int) mMgmButtonNewTag.getTag() == CURRENT_OUT) {
            // 当前消失，执行 显影 动画
            mMgmButtonNewTag.animate().scaleX(1.0f).alpha(1.f).setDuration(500).start();
            mMgmButtonNewTag.setTag(CURRENT_IN);
        }
    }

    /**
     * Created without a Looper, so it posts to the thread that constructs the view. Each handled
     * message requeues itself with its delay, so a loop runs until its message is removed. RUNNING
     * is entered only from a status that has already removed that message, so two chains of the
     * same loop never run at once.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Log.d(TAG, "refresh icon .");
                fillIcon();
                mHandler.sendEmptyMessageDelayed(1, iconRefreshInterval);
            }
            if (msg.what == 2) {
                Log.d(TAG, "execute tag anim");
                animateTag();
                mHandler.sendEmptyMessageDelayed(2, newTagAnimInterval);
            }
        }
    };

    @Override
    public boolean performClick() {
        // Tapping cancels and hides the tag. Visibility and focus changes resume only PAUSE, so
        // the tag stays off until notifyDataChange runs again. The icon loop keeps running.
        changeAnimStatus(STATUS_CANCEL);
        return super.performClick();
    }

    /**
     * @param changedView 当前 view
     * @param visibility  将要设置的值 0，4，8
     */
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        Log.d(TAG, "onVisibilityChanged: ");
        // Called for visibility changes of this view and its ancestors. Only PAUSE and RUNNING
        // swap; any other status is passed back unchanged, which is a no-op.
        if (visibility == VISIBLE) {
            changeAnimStatus(currentAnimStatus == STATUS_PAUSE ? STATUS_RUNNING : currentAnimStatus);
            changeIconLoopStatus(currentIconLoopStatus == STATUS_PAUSE ? STATUS_RUNNING : currentIconLoopStatus);
        } else {
            changeAnimStatus(currentAnimStatus == STATUS_RUNNING ? STATUS_PAUSE : currentAnimStatus);
            changeIconLoopStatus(currentIconLoopStatus == STATUS_RUNNING ? STATUS_PAUSE : currentIconLoopStatus);
        }
    }

    /**
     * @param hasWindowFocus 当前 view hasWindowFocus 方法结果
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Uses the same pause and resume rule as onVisibilityChanged, so losing window focus stops
        // both loops until focus returns.
        if (hasWindowFocus) {
            changeAnimStatus(currentAnimStatus == STATUS_PAUSE ? STATUS_RUNNING : currentAnimStatus);
            changeIconLoopStatus(currentIconLoopStatus == STATUS_PAUSE ? STATUS_RUNNING : currentIconLoopStatus);
        } else {
            changeAnimStatus(currentAnimStatus == STATUS_RUNNING ? STATUS_PAUSE : currentAnimStatus);
            changeIconLoopStatus(currentIconLoopStatus == STATUS_RUNNING ? STATUS_PAUSE : currentIconLoopStatus);
        }
    }

    /**
     * 当前从父 View 中移除时
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d(TAG, "onDetachedFromWindow: ");
        // Removes both loops' messages. Resetting to UNKNOW rather than PAUSE means reattaching
        // does not resume them until notifyDataChange is called.
        mHandler.removeCallbacksAndMessages(null);
        currentIconLoopStatus = STATUS_UNKNOW;
        currentAnimStatus = STATUS_UNKNOW;
    }

}
