/*
 * Shows a rounded-corner image carousel that looks endless: the adapter reports Integer.MAX_VALUE
 * items and maps each adapter position to a data index by modulo, and the carousel starts near the
 * middle of that range at a multiple of the data size. A PagerSnapHelper snaps one page at a time,
 * and the custom layout manager centres the target page during smooth scrolls. A Handler posts a
 * delayed message that advances one page and re-posts itself. When scrolling stops, the scroll
 * listener recomputes mCurrentPosition, moves the white indicator dot and fires the show callback.
 * Touch, window focus and attach/detach pause and resume autoplay through bannerState. Callers
 * fill the carousel with updateData, and item clicks travel from the adapter through
 * mOnItemClickListener to the external click listener.
 */
package com.fenvabex.libpromo.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvabex.libpromo.R;
import com.fenvabex.libpromo.bean.PromoMgmGameInfo;
import com.fenvabex.libpromo.view.transform.RoundBitmapTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * @class 该类为横幅条的实现. <p>
 * 内有预设 RecyclerView 并将相关功能以封装好的，可供外界直接设置或调用。
 * 外界仅需调用 updateData 将要显示的数据设置进来就实现了一个完整功能的横幅条.
 * 若想添加点击事件，则调用 setBannerItemClickListener 方法并在 onClick 方法中定义点击事件内容.
 * 视图布局为:<p>
 * -----------this-----------
 * |   -------------------   |
 * |   |     recyclerView  |   |
 * |   |-------------------|   |
 * |   |       indicator   |   |
 * |   -------------------   |
 * |        FrameLayout      |
 * -----------------------------
 */

public class Banner extends FrameLayout {
    // log tag
    private static final String TAG = "fenvabexPromoMgmBanner";
    /**
     * setOrientation passes these values straight to LinearLayoutManager, so they must equal its
     * HORIZONTAL (0) and VERTICAL (1) constants.
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    /**
     * Only startPlay and stop read scrollMode; the handler itself never checks it.
     */
    public static final int AUTO_SCROLL = 0;
    public static final int MANUAL_SCROLL = 1;
    /**
     * bannerState stays INITIAL until the first startPlay or stop in auto mode. The touch, focus
     * and attach hooks only act on STILL or RUNNING, so none of them starts autoplay from INITIAL;
     * the first start always comes from updateData through gotoStartPosition.
     */
    private static final int STILL = 0;
    private static final int RUNNING = 1;
    private static final int INITIAL = -1;
    // 轮播状态: INITIAL, STILL 或 RUNNING.
    private int bannerState = INITIAL;
    //是否允许指示器
    private boolean enableIndicator;
    // 外层横幅条的滚动方向
    private int orientation;
    // 横幅条的指示器大小
    private int indicatorSize;
    // 横幅条的自动滚动类型
    private int scrollMode;
    // 设置自定义间隔（若自动滑动）
    private long autoPlayDuration = 5000;
    // 外层横幅条
    private RecyclerView mRecyclerView;
    // LinearLayoutManager的初始偏移
    private int mOffset;
    // 起始滚动位置
    private int mStartPos;
    // 自动滚动的消息标识.
    private static final int WHAT_AUTO_PLAY = 1000;
    // 指示器整体容器
    private LinearLayout mIndicatorContainer;
    // 指示器.每个点的样式.大小.
    private LinearLayout.LayoutParams mIndicatorParam;
    // 指示器上个指针.单独设的作用是提升效率.不必每次都轮询.
    private int mBeforeItemPosition = -1;
    // 横幅条的当前位置.
    private int mCurrentPosition;
    // 图片的数据源
    private List<PromoMgmGameInfo> mBannerData = new ArrayList<>();

    /**
     * Without attributes every setting keeps its field default: horizontal, AUTO_SCROLL, 5000 ms,
     * indicator off and size 0. An indicator enabled later is built lazily by updateIndicator.
     */
    public Banner(Context context) {
        super(context);
        // 外层帧布局需等待外界设置属性.
        initBanner();
        initIndicator();
    }

    /**
     * setCustomAttrs must run before initBanner and initIndicator, because they read orientation,
     * enableIndicator and indicatorSize. The listener and handler fields are already initialised
     * by the time the constructor body runs, so initBanner can hand them to the RecyclerView.
     */
    public Banner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 获取自定义属性.
        TypedArray typeArray = getContext().obtainStyledAttributes(attrs, R.styleable.Banner);
        setCustomAttrs(typeArray);
        typeArray.recycle();
        // 外层帧布局需等待外界设置属性.
        initBanner();
        initIndicator();
    }

    /**
     * Delegates with defStyleAttr 0, so the XML attributes go through the same setCustomAttrs
     * path.
     */
    public Banner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 设置横幅条的对应属性
     * 自定义属性列表: orientation, play_mode, play_duration, indicator_show, indicator_size.
     */
    private void setCustomAttrs(TypedArray typeArray) {
        // 横幅条的滚动方向．默认为 HORIZONTAL．
        orientation = typeArray.getInt(R.styleable.Banner_orientation, Banner.HORIZONTAL);
        // 横幅条的自动滚动类型．默认为 AUTO_SCROLL．
        scrollMode = typeArray.getInt(R.styleable.Banner_play_mode, Banner.AUTO_SCROLL);
        // 设置自定义间隔（若自动滑动）．
        autoPlayDuration = typeArray.getInt(R.styleable.Banner_play_duration, (int) autoPlayDuration);
        // 是否允许指示器
        enableIndicator = typeArray.getBoolean(R.styleable.Banner_indicator_show, false);
        // 指示器的大小.
        indicatorSize = typeArray.getDimensionPixelOffset(R.styleable.Banner_indicator_size, 0);
    }

    /**
     * 设置横幅条的自动滚动类型
     *
     * @param scrollMode AUTO_SCROLL 为自动滚动. MANUAL_SCROLL 为手动滚动
     */
    public void setScrollMode(int scrollMode) {
        // Takes effect at the next startPlay or stop. A message already queued keeps re-posting
        // itself until stop() clears the handler.
        this.scrollMode = scrollMode;
    }

    /**
     * 设置自动滚动间隔时间.
     *
     * @param duration 毫秒
     */
    public void setAutoPlayDuration(long duration) {
        // Values outside 1000 to 300000 ms are only logged and the previous duration is kept; for
        // example, 500 leaves the duration at 5000.
        if (duration < 1000 || duration > 300000) {
            Log.w(TAG, "set interval out of range.... range is [1.5s-300s]．" +
                    " error interval: " + duration / 1000);
        } else {
            autoPlayDuration = duration;
        }
    }

    /**
     * 设置横幅条的滚动方向
     *
     * @param orientation HORIZONTAL 或 VERTICAL
     */
    public void setOrientation(int orientation) {
        // The layout manager always exists here, because initBanner installs it in every
        // constructor.
        this.orientation = orientation;
        ((LinearLayoutManager) mRecyclerView.getLayoutManager()).setOrientation(orientation);
    }

    /**
     * 设置横幅条是否需要展示指示器
     *
     * @param enableIndicator 如果为 true 则展示.
     */
    public void setEnableIndicator(boolean enableIndicator) {
        // Only stores the flag. With true, the dot container is created on the next updateData;
        // with false, later updates skip the dots but an existing container is not removed.
        this.enableIndicator = enableIndicator;
    }

    /**
     * 设置横幅条的指示器大小. 单位为像素
     *
     * @param indicatorSize 指示器大小
     */
    public void setIndicatorSize(int indicatorSize) {
        // Must be nonzero before the indicator is built, or initIndicator throws. mIndicatorParam
        // is created only once, so a later size applies only if the container has not been built
        // yet.
        this.indicatorSize = indicatorSize;
    }

    /**
     * 设置横幅条的项目展示监听器
     *
     * @param bannerItemShowListener 展示监听器
     */
    public void setBannerItemShowListener(OnBannerItemShowListener bannerItemShowListener) {
        // The index passed to onShow is the data index (position modulo the data size), not the
        // adapter position.
        this.mBannerItemShowListener = bannerItemShowListener;
    }

    /**
     * 设置横幅条的项目点击监听器
     *
     * @param bannerItemClickListener 点击监听器
     */
    public void setBannerItemClickListener(OnBannerItemClickListener bannerItemClickListener) {
        // The index passed to onClick is the data index the adapter computed when it bound the
        // clicked item.
        this.mBannerItemClickListener = bannerItemClickListener;
    }

    /**
     * 传递数据源给横幅条并展示.
     *
     * @param bannerData 图片的数据源.
     */
    public void updateData(List<PromoMgmGameInfo> bannerData) {
        // 将源数据清空, 再加入新数据
        mBannerData.clear();
        // Refills the same list instance the adapter holds, so notifyDataSetChanged is enough for
        // the adapter to see the new items.
        mBannerData.addAll(bannerData);
        // 刷新
        mRecyclerView.getAdapter().notifyDataSetChanged();
        // 如果开启了指示器则更新
        updateIndicator();

        // The empty branch avoids gotoStartPosition, which takes a modulo by the data size and
        // would divide by zero. The non-empty branch re-centres, resets the dots and restarts
        // autoplay.
        if (mBannerData.isEmpty()) {
            // 数据源为空则停止滚动
            stop();
            // 重新计算当前index
            mCurrentPosition = 0;
        } else {
            // 重新定位开始位置
            gotoStartPosition();
            // 通知数据展示了
            onShow(mCurrentPosition);
        }
    }

    /**
     * 开始自动轮播.
     */
    public void startPlay() {
        // Clearing pending messages first keeps repeated calls from stacking several autoplay
        // chains. The first page turn comes a full autoPlayDuration after the call.
        if (scrollMode == Banner.AUTO_SCROLL) {
            bannerState = RUNNING;
            mPlayHandler.removeCallbacksAndMessages(null);
            mPlayHandler.sendEmptyMessageDelayed(WHAT_AUTO_PLAY, autoPlayDuration);
        } else {
            Log.d(TAG, "Banner is manual mode. use startPlay will invalid.");
        }
    }

    /**
     * 停止自动轮播.
     */
    public void stop() {
        // Only auto mode moves to STILL, so a manual-mode banner never gets resumed by the touch,
        // focus or attach hooks.
        if (scrollMode == Banner.AUTO_SCROLL) {
            bannerState = STILL;
        }
        // Also in manual mode: a play started before a switch to it stops here.
        mPlayHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 绘制前裁剪出圆角
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The clip is rebuilt from the measured size on every draw and applied before super, so
        // the RecyclerView and the indicator are both cut to the rounded corners.
        float radius = getContext().getResources().getDimension(R.dimen.qb_px_10);
        Path clipPath = new Path();
        clipPath.addRoundRect(new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight()), radius, radius, Path.Direction.CW);
        canvas.clipPath(clipPath);

        super.dispatchDraw(canvas);
    }

    /**
     * 根据手指对屏幕的动作来判断当前滑动情况,并做相应处理.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // getAction() without masking matches only plain single-pointer codes; pointer-down/up
        // events of extra fingers fall through unchanged.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // 当自动滚动模式下的时候
                if (bannerState == STILL) {
                    // Releasing the finger resumes autoplay only if a press paused it (STILL),
                    // restarting the full delay.
                    startPlay();
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // 当手指在自动滑动状态下滑动时,关闭定时滑动功能.
                if (bannerState == RUNNING) {
                    // A press pauses autoplay so the queued page turn cannot fight the user's
                    // drag.
                    stop();
                }
                break;
        }
        // The event is always passed on, so the RecyclerView still receives drags and item clicks.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 当焦点发送改变的时候.可以看作是屏幕是否完全显示.
     *
     * @param hasWindowFocus 失去焦点为false, 反之为true
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Gaining focus resumes a paused banner and losing focus pauses a running one; the INITIAL
        // state is left untouched in both cases.
        if (hasWindowFocus) {
            if (bannerState == STILL) {
                startPlay();
            }
        } else {
            if (bannerState == RUNNING) {
                stop();
            }
        }
    }

    /**
     * 当开始展示的时候开始定时滚动.利用的是onAttachedToWindow()特性.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-attaching resumes only a banner that was paused, for example by onDetachedFromWindow.
        if (bannerState == STILL) {
            startPlay();
        }
    }

    /**
     * 从窗口移除时停止定时滚动.利用的是onDetachedFromWindow()特性.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching clears the handler, so no delayed message keeps scrolling a view that is off
        // screen.
        if (bannerState == RUNNING) {
            stop();
        }
    }

    /**
     * 展示尺寸变化时, 重新计算偏移值.
     *
     * @param w    新宽
     * @param h    新高
     * @param oldw 旧宽
     * @param oldh 旧高
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Items are assumed to be three times the content height wide. Example: w=1080, h=300 and
        // no padding give an item width of 900 and mOffset = 540 - 450 = 90, which centres the
        // item.
        super.onSizeChanged(w, h, oldw, oldh);
        int offset = mOffset;
        // 高宽为移除PADDING后的值
        int height = h - getPaddingTop() - getPaddingBottom();
        int width = w - getPaddingLeft() - getPaddingRight();
        // 项目宽度按高度的3倍计算.
        int bitmapWidth = height * 3;
        // 使项目居中的偏移
        mOffset = width / 2 - bitmapWidth / 2;
        // The old offset is 0 only before the first sizing. If updateData already chose a start
        // position then, that position is re-applied with the real centring offset.
        if (offset == 0 && mStartPos != 0) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            if (layoutManager != null) {
                layoutManager.scrollToPositionWithOffset(mStartPos, mOffset);
            }
        }
    }

    // 横幅条的主要功能方法

    /**
     * @class BannerLinearLayoutManager <p>类描述： 平滑滚动时使内容居中的布局管理器</p>
     * RecyclerView仅提供平滑定位到指定位置. 但其内容又是居中显示. <p>
     * 如果屏幕一页显示多个项目. 会导致起始目标项目在左侧.
     */
    static class BannerLinearLayoutManager extends LinearLayoutManager {
        BannerLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        /**
         * Used by scroll(); it replaces the default scroller so that each autoplay step ends with
         * the target page centred instead of aligned to the start edge.
         */
        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            // 自定义居中平滑滚动器
            LinearSmoothScroller scroller = new CenterSmoothScroll(recyclerView.getContext());
            scroller.setTargetPosition(position);
            startSmoothScroll(scroller);
        }

        /**
         * A new scroller is created for every smooth scroll, as LinearSmoothScroller instances are
         * single-use.
         */
        static class CenterSmoothScroll extends LinearSmoothScroller {
            CenterSmoothScroll(Context context) {
                super(context);
            }

            // 滚动速度系数.
            private static final float MILLISECONDS_PER_INCH = 100;

            /**
             * Returns the box centre minus the view centre and ignores snapPreference. Example:
             * box 0..1000 and view 1200..1800 give 500 - 1500 = -1000, so the view moves 1000 px
             * back to the centre.
             */
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // 屏幕中心距 - 目标View中心距 = 目标View需要移动的距离．
                return (boxEnd - boxStart) / 2 + boxStart - ((viewEnd - viewStart) / 2 + viewStart);
            }

            /**
             * Milliseconds per pixel: at 480 dpi this is 100/480 ≈ 0.21 ms per pixel; higher
             * values would slow the scroll.
             */
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // 设置居中滚动的速度
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        }
    }

    /**
     * 初始化外层横幅条.
     * 其中包括: RecycleView的建造, 设置布局管理器, 适配器, 滚动监听器, 滚动辅助类的添加.
     */
    private void initBanner() {
        // 建立外层横幅条
        mRecyclerView = new RecyclerView(getContext());
        // The orientation set later goes to the layout manager through setOrientation.
        mRecyclerView.setLayoutManager(new BannerLinearLayoutManager(getContext(), orientation, false));
        // The adapter receives the very list that updateData refills and the click bridge that
        // forwards to onClick.
        mRecyclerView.setAdapter(new BannerAdapter(getContext(), mBannerData, mOnItemClickListener));
        mRecyclerView.addOnScrollListener(mOnScrollListener);
        // The snap helper settles every fling on a single page; the idle state it ends in triggers
        // the scroll listener's update.
        PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
        pagerSnapHelper.attachToRecyclerView(mRecyclerView);
        // 添加至父控件中
        addView(mRecyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * 根据是否的开启指示器, 创建指示器.
     */
    private void initIndicator() {
        // Runs from the constructors, and from updateIndicator for an indicator enabled later.
        if (enableIndicator) {
            // 指示器的总容器为帧布局.并在底部居中.
            LayoutParams param = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // The bottom margin lifts the dots off the lower edge; together with the gravity
            // below, the row sits at the bottom of the frame.
            param.setMargins(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.qb_px_5));
            param.gravity = Gravity.BOTTOM;
            // 指示器的实际容器
            mIndicatorContainer = new LinearLayout(getContext());
            mIndicatorContainer.setOrientation(LinearLayout.HORIZONTAL);
            mIndicatorContainer.setVerticalGravity(Gravity.CENTER);
            mIndicatorContainer.setHorizontalGravity(Gravity.CENTER);
            // 添加到帧布局中
            addView(mIndicatorContainer, param);
            // 每个点之间的间距
            int distance = getResources().getDimensionPixelOffset(R.dimen.qb_px_5);
            // 初始化每个点.(视图及距离)
            if (indicatorSize == 0) {
                // Reached when the indicator is enabled but no size was set in XML or via
                // setIndicatorSize before the indicator is built.
                throw new IllegalArgumentException("Indicator size cannot be 0. You must set a size for indicator.");
            }
            // Every dot added by updateIndicator reuses this one params object, with indicatorSize
            // squares and the distance as side margins.
            mIndicatorParam = new LinearLayout.LayoutParams(indicatorSize, indicatorSize);
            mIndicatorParam.setMargins(distance, 0, distance, 0);
        }
    }

    /**
     * 立即开始下一页项目的平滑滚动
     */
    private void scroll() {
        // Pre-increments, so mCurrentPosition already points at the target while the smooth scroll
        // runs; the scroll listener overwrites it when the scroll stops.
        mRecyclerView.smoothScrollToPosition(++mCurrentPosition);
    }

    /**
     * 滚动至开始位置.<p>
     * 目的是为了更新横幅条.
     * 其中包含: 找到开始位置, 设置布局管理器的开始位置, 改变指示器状态, 开始滚动
     */
    private void gotoStartPosition() {
        // updateData resets to data index 0, the first item.
        gotoStartPosition(0);
    }

    private void gotoStartPosition(int desPos) {
        // 设置开始位置: 中间附近且为数据总数的整数倍, 再加上目标下标.
        mStartPos = 1073741823 - 1073741823 % mBannerData.size() + desPos;
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        assert layoutManager != null;
        // Passing mOffset centres the item, provided onSizeChanged has already computed the
        // offset; otherwise onSizeChanged re-applies mStartPos.
        layoutManager.scrollToPositionWithOffset(mStartPos, mOffset);
        // 将索引改为当前的位置
        mCurrentPosition = mStartPos;
        // 更新显示当前位置的指示器
        changeIndicatorStatus(mCurrentPosition);
        // 开始自动滚动
        startPlay();
    }

    /**
     * 更新指示器.<p>
     * 指示器需根据数据源的大小调整指示器的总数.
     */
    private void updateIndicator() {
        // Builds the container on first use, which lets an indicator enabled after construction
        // still appear.
        if (enableIndicator) {
            if (mIndicatorContainer == null) {
                initIndicator();
            }
            // 复位指示器状态
            mBeforeItemPosition = -1;
            // Adds or removes one dot per pass until the count matches the data. Example: 5 dots
            // and 3 items give adjust 2, so the last dot is removed twice.
            while (true) {
                // 需要调整的指示器数目
                int adjust = mIndicatorContainer.getChildCount() - mBannerData.size();
                if (adjust == 0) {
                    return;
                } else {
                    if (adjust > 0) {
                        mIndicatorContainer.removeViewAt(mIndicatorContainer.getChildCount() - 1);
                    } else {
                        View view = new View(getContext());
                        mIndicatorContainer.addView(view, mIndicatorParam);
                    }
                }
            }
        }
    }

    /**
     * 更新指示器位置.
     */
    private void changeIndicatorStatus(int position) {
        // Skipped when the indicator is off, because mIndicatorContainer may not exist.
        if (enableIndicator) {
            // 指示器中的位置
            int imagePosition = getRealPosition(position, mIndicatorContainer.getChildCount());
            // After updateIndicator resets the previous position to -1, every dot is repainted
            // gray, because the old index may no longer exist.
            if (mBeforeItemPosition == -1) {
                // 初始化
                for (int i = 0; i < mIndicatorContainer.getChildCount(); ++i) {
                    mIndicatorContainer.getChildAt(i).setBackgroundResource(R.drawable.round_gray);
                }
            } else {
                // 将之前的小白点换回灰色
                mIndicatorContainer.getChildAt(mBeforeItemPosition)
                        .setBackgroundResource(R.drawable.round_gray);
            }
            // 更改当前指位置
            mIndicatorContainer.getChildAt(imagePosition).setBackgroundResource(R.drawable.round_white);
            // 记录上次位置
            mBeforeItemPosition = imagePosition;
        }
    }

    /**
     * 得到页面的真实位置.<p>
     * 利用取模运算.
     *
     * @param position 真实滚动位置.取决于页面的滚动总数
     * @return 返回页的真实位置
     */
    private int getRealPosition(int position, int dataSize) {
        // Callers must pass a nonzero size; this is the same modulo the adapter uses, so the dots
        // and callbacks agree with the bound item.
        return position % dataSize;
    }

    /***
     * 横幅条出现的回调
     * @param index 位于的下标
     */
    private void onShow(int index) {
        // Skipped entirely when no listener is set, so an empty data list never reaches the modulo
        // here.
        if (mBannerItemShowListener != null) {
            int position = getRealPosition(index, mBannerData.size());
            mBannerItemShowListener.onShow(position);
        }
    }

    /**
     * @interface 图片項目点击事件的监听器防止外界接口类需实现接口方法：onClick
     */
    public interface OnBannerItemClickListener {
        /***
         * 图片项目被点击时回调这个方法
         * @param index 展示的图片的下标位置
         *
         */
        void onClick(int index);
    }

    /**
     * 外层横幅条滚动被滚动停止的监听器.
     * 内层图片点击的监听器.
     * 当图片被点击时,调用的实例的onClick方法.
     */
    private OnBannerItemClickListener mBannerItemClickListener;
    private OnBannerItemShowListener mBannerItemShowListener;

    /**
     * Called through mOnItemClickListener; clicks are dropped silently when no external listener
     * is set.
     */
    private void onClick(int index) {
        if (mBannerItemClickListener != null) {
            mBannerItemClickListener.onClick(index);
        }
    }

    /**
     * @interface 图片项目展示事件的监听器方法外界接口类需实现接口方法：onShow
     */
    public interface OnBannerItemShowListener {

        /**
         * 图片项目被展示时回调这个方法
         * @param index 展示的图片的下标位置
         *
         */
        void onShow(int index);
    }

    /**
     * @class BannerAdapter <p>类描述： 面向横幅条的专属适配器类</p>
     * 是重写的适配器类.
     * 内层的容纳图片的主要容器.
     * 直观来说, 外层RecycleView 的内容就是每个 Item 中放置了一个ImageView.
     * ImageView 的内容就是用户所设置的图片数据, 利用Picasso进行加载并展示.
     */
    static class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.BannerViewHolder> {
        // ViewHolder的实现.
        private static class BannerViewHolder extends RecyclerView.ViewHolder {

            // 必要的视图
            ImageView bannerImage;
            TextView bannerTitle;
            private float cornerSize;

            /**
             * 绑定实际视图
             * @param itemView 父类实体
             */
            BannerViewHolder(@NonNull View itemView) {
                super(itemView);
                // Reads the same dimension the banner uses for its outer clip, so the image
                // corners match the frame corners.
                cornerSize = itemView.getContext().getResources().getDimension(R.dimen.qb_px_10);
                // 寻找出对应的View
                bannerImage = itemView.findViewById(R.id.im_banner_bg);
                Log.d("BannerViewHolder", "bannerImage.getWidth():" + bannerImage.getWidth());
            }

            /**
             * 更新视图方法
             * @param bannerInfo 传递进来的一条数据
             */
            void updateView(PromoMgmGameInfo bannerInfo) {
                // 请求图片加载
                Picasso.get().load(bannerInfo.getBanPic()).fit()
                        .transform(new RoundBitmapTransform(cornerSize))
                        .into(bannerImage);
            }

        }

        // 横屏模式标识符
        private boolean orientationLand;
        private List<PromoMgmGameInfo> mBannerData;
        private OnItemClickListener mItemClickListener;

        /**
         * 构造方法1
         *
         * @param context 上下文
         */
        BannerAdapter(Context context) {
            // Banner itself uses only the three-argument constructor.
            this(context, null);
        }

        /**
         * 构造方法2
         *
         * @param context    上下文
         * @param bannerData 数据源
         */
        BannerAdapter(Context context, List<PromoMgmGameInfo> bannerData) {
            this(context, bannerData, null);
        }

        /**
         * 构造方法3
         *
         * @param context       上下文
         * @param bannerData    数据源
         * @param clickListener 点击事件监听器
         */
        BannerAdapter(Context context, List<PromoMgmGameInfo> bannerData, OnItemClickListener clickListener) {
            // The orientation is read once here, so onCreateViewHolder keeps choosing the layout
            // of the configuration the adapter was created in.
            orientationLand = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            mBannerData = bannerData;
            mItemClickListener = clickListener;
        }

        /**
         * 设置数据源
         *
         * @param data 数据源
         */
        public void setBannerData(List<PromoMgmGameInfo> data) {
            // Replaces the reference but does not notify; the caller must call
            // notifyDataSetChanged.
            mBannerData = data;
        }

        /**
         * 设置点击事件.
         *
         * @param itemClickListener 点击监听器.
         */
        public void setItemClickListener(OnItemClickListener itemClickListener) {
            mItemClickListener = itemClickListener;
        }

        /**
         * 创建层级关系.
         *
         * @param parent   根总布局
         * @param viewType 无用类型
         * @return 返回匹配好Item布局的ViewHolder
         */
        @NonNull
        @Override
        public BannerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // LayoutInflater布局填充器能将XML声明的View转换为可用的对象
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(orientationLand ? R.layout.item_banner_land : R.layout.item_banner_port, parent, false);
            // The layout must contain im_banner_bg, which the holder looks up.
            return new BannerViewHolder(view);
        }

        /**
         * 根据当前在RecycleView内的下标,来绑定所对应的数据.
         *
         * @param holder   绑定好的ViewHolder
         * @param position 当前下标
         */
        @Override
        public void onBindViewHolder(@NonNull BannerViewHolder holder, int position) {
            // 真实位置. position 是指横幅条的相对位置
            final int realPosition = getRealPosition(position);
            // 获取当前位置对应数据.
            PromoMgmGameInfo data = mBannerData.get(realPosition);
            // 更新ViewHolder
            holder.updateView(data);

            // 添加点击事件.
            if (mItemClickListener != null) {
                // A new listener is set on each bind so that the captured realPosition matches the
                // data now shown by a recycled view.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mItemClickListener.onItemClick(realPosition);
                    }
                });
            }
        }

        // 返回总Item数.
        @Override
        public int getItemCount() {
            // The huge count makes the list look endless; an empty list reports 0, so no bind ever
            // runs a modulo by zero.
            return mBannerData.isEmpty() ? 0 : Integer.MAX_VALUE;
        }

        /**
         * 得到页面的真实位置.<p>
         * 利用取模运算, 使总数可以设置为极大值.
         *
         * @param position 滚动位置,取决于页面的滚动总数.
         * @return 返回页的真实位置
         */
        private int getRealPosition(int position) {
            // Example: position 1073741822 with 4 items maps to index 2.
            return position % mBannerData.size();
        }

        /**
         * 内层项目受点击的接口.
         */
        interface OnItemClickListener {
            /**
             * 回调方法
             * @param index 当前index
             */
            void onItemClick(int index);
        }

    }

    /**
     * 外层RecycleView的滚动监听器.
     * 其主要功能为得到当前所指位置.从而进行指示器状态的更新.
     * 思路：当状态发生变化时.
     */
    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        // Only the idle state is handled, so the position, dots and show callback update once per
        // settled page, not for every scroll frame.
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            // 当滑动停止.时. 改变所有显示项目的对应指针
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                assert layoutManager != null;
                // 可见项目的首尾位置
                int firstShow = layoutManager.findFirstVisibleItemPosition();
                int lastShow = layoutManager.findLastVisibleItemPosition();
                // Takes the middle of the visible items. Example: first 1073741820 and last
                // 1073741822 give a count of 2 and a current position of 1073741821; with first 10
                // and last 11, the integer division picks 10.
                int count = lastShow - firstShow;
                // 取可见项目的中间位置
                mCurrentPosition = (count / 2) + firstShow;
                changeIndicatorStatus(mCurrentPosition);
                // When the visible range touches either end of the adapter range, the banner jumps
                // back near the middle with the same data index, so scrolling can continue.
                if ((firstShow == 0) || (lastShow == Integer.MAX_VALUE)) {
                    // 此处的置换思路为防止越界，但是由于每次都是 startPosition 的整数倍为中心开始
                    // 因此中间位置无论怎么变化，取模一定相同
                    int specialPosition = getRealPosition(mCurrentPosition, mBannerData.size());
                    // gotoStartPosition also repaints the indicator and restarts autoplay, and it
                    // sets mCurrentPosition, which the show callback below then reads.
                    gotoStartPosition(specialPosition);
                }
                onShow(mCurrentPosition);
            }
        }
    };
    /**
     * 内层项目点击事件的监听器.作用是内层发现项目被点击了.使外层传出点击事件到实例.
     */
    private BannerAdapter.OnItemClickListener mOnItemClickListener = new BannerAdapter.OnItemClickListener() {
        // Bridges the adapter's package-private interface to the public OnBannerItemClickListener.
        @Override
        public void onItemClick(int index) {
            onClick(index);
        }
    };

    /**
     * 自动滚动的消息处理器.
     * 每次收到消息时滚动一页, 并发送下一条延时消息.
     */
    @SuppressLint("HandlerLeak")
    private Handler mPlayHandler = new Handler() {
        // The handler is bound to the looper of the thread that constructs the Banner, so scroll()
        // touches the RecyclerView on that thread.
        @Override
        public void handleMessage(Message msg) {
            // Only WHAT_AUTO_PLAY is handled; startPlay and stop remove every message on this
            // handler.
            if (msg.what == WHAT_AUTO_PLAY) {
                Log.d(TAG, "scrolled.");
                // Each message advances one page and schedules the next, forming a chain that only
                // removeCallbacksAndMessages in startPlay or stop breaks.
                scroll();
                // 发送下一条消息.
                mPlayHandler.sendEmptyMessageDelayed(WHAT_AUTO_PLAY, autoPlayDuration);
            }
        }
    };

}
