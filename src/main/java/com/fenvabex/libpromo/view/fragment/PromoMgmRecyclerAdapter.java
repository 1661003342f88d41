/*
 * Shows an optional banner row followed by rows of game entries in a RecyclerView, with one game
 * per row in portrait and two per row in landscape. getItemCount recomputes the banner offset and
 * row count on each call, and onBindViewHolder uses that offset to turn adapter positions into
 * indexes in the games list. Show and click events from both holder types go to one
 * MgmItemEventListener, tagged with the item type and the index in the matching data list.
 * Clicking a game also clears its new flag, so the new tag stays hidden on later binds.
 */
package com.fenvabex.libpromo.view.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvabex.libpromo.R;
import com.fenvabex.libpromo.bean.PromoMgmGameInfo;
import com.fenvabex.libpromo.view.transform.RoundBitmapTransform;
import com.fenvabex.libpromo.view.widget.Banner;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PromoMgmRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Also used as the adapter position of the banner row in getItemViewType.
     */
    public static final int ITEM_TYPE_BANNER = 0;
    public static final int ITEM_TYPE_GAMES = 1;

    /**
     * The value is read only when the banner row is bound, so a change shows on the next bind.
     */
    public void setBannerRefreshInterval(int bannerRefreshInterval) {
        mBannerRefreshInterval = bannerRefreshInterval;
    }

    /**
     * Interval in seconds; MgmBannerViewHolder.update multiplies it by 1000.
     */
    private int mBannerRefreshInterval;
    /**
     * Read once from the activity's configuration; it picks the row layouts and the column count
     * for the adapter's whole life.
     */
    private boolean orientationLand;
    /**
     * Derived fields rewritten by updateItemCount; itemOffset is 1 when a banner row is shown and
     * 0 otherwise.
     */
    private int itemCount;
    private int itemOffset;
    private int column;

    /**
     * Both lists are kept by reference, so changes made by the caller show up on the next
     * getItemCount.
     */
    private List<PromoMgmGameInfo> mBannerData;
    private List<PromoMgmGameInfo> mGamesData;

    PromoMgmRecyclerAdapter(Activity context, List<PromoMgmGameInfo> bannerData, List<PromoMgmGameInfo> gamesData) {
        this.orientationLand = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        mBannerData = bannerData;
        mGamesData = gamesData;
        column = orientationLand ? 2 : 1;
    }

    /**
     * Rows are size / column + size % column, which rounds up for column 1 or 2. Example: 5 games
     * in landscape gives 2 + 1 = 3 rows, plus 1 for a banner, so 4 items.
     */
    private void updateItemCount() {
        this.itemOffset = mBannerData.isEmpty() ? 0 : 1;
        this.itemCount = this.itemOffset + (mGamesData.size() / column + mGamesData.size() % column);
    }

    public void setMgmItemEventListener(MgmItemEventListener mgmItemEventListener) {
        this.mMgmItemEventListener = mgmItemEventListener;
    }

    private MgmItemEventListener mMgmItemEventListener;

    @Override
    public int getItemViewType(int position) {
        // The banner can only sit at position 0, and only while banner data is non-empty; every
        // other position is a games row.
        return !mBannerData.isEmpty() && position == ITEM_TYPE_BANNER ? ITEM_TYPE_BANNER : ITEM_TYPE_GAMES;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        // The layout is picked by orientation, and the games layout's tag decides whether the
        // holder works as two-column.
        switch (viewType) {
            case ITEM_TYPE_BANNER:
                return new MgmBannerViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(
                        orientationLand ? R.layout.promo_mgm_item_banner_land : R.layout.promo_mgm_item_banner_port,
                        viewGroup, false));
            case ITEM_TYPE_GAMES:
                return new MgmGamesViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(
                        orientationLand ? R.layout.promo_mgm_item_list_land : R.layout.promo_mgm_item_list_port,
                        viewGroup, false));
            default:
                throw new IllegalArgumentException("Error: unknown item type " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int viewPosition) {
        if (viewHolder instanceof MgmBannerViewHolder) {
            MgmBannerViewHolder bannerVH = (MgmBannerViewHolder) viewHolder;
            // Wraps the holder's callbacks so banner events reach the adapter's listener tagged as
            // ITEM_TYPE_BANNER.
            bannerVH.setBannerItemEventListener(new MgmBannerViewHolder.BannerItemEventListener() {
                @Override
                public void onShow(int position) {
                    if (mMgmItemEventListener != null) {
                        mMgmItemEventListener.onShow(ITEM_TYPE_BANNER, position);
                    }
                }

                @Override
                public void onClick(int position) {
                    if (mMgmItemEventListener != null) {
                        mMgmItemEventListener.onClick(ITEM_TYPE_BANNER, position);
                    }
                }
            });
            bannerVH.update(mBannerData, mBannerRefreshInterval);
        } else if (viewHolder instanceof MgmGamesViewHolder) {
            MgmGamesViewHolder gamesVH = (MgmGamesViewHolder) viewHolder;
            // Removes the banner row. Example with a banner in landscape: viewPosition 3 gives row
            // 2, and pos becomes 4, so the row shows games 4 and 5.
            int pos = viewPosition - this.itemOffset;
            // multiColumn comes from the inflated layout's tag, not from the column field, so the
            // two must agree for rows to map to the right games.
            if (gamesVH.multiColumn) {
                // each row holds two games, so the row index maps to the left game's index
                pos *= 2;
                PromoMgmGameInfo leftData = mGamesData.get(pos);
                PromoMgmGameInfo rightData = null;
                // With an odd game count the last row has no right game, and the two-argument
                // update hides the right cell.
                if ((pos + 1) < mGamesData.size()) {
                    rightData = mGamesData.get(pos + 1);
                }
                gamesVH.update(leftData, rightData);
                // onShow fires on every bind, so a row that scrolls back into view reports its
                // games again.
                if (mMgmItemEventListener != null) {
                    mMgmItemEventListener.onShow(ITEM_TYPE_GAMES, pos);
                    if (rightData != null)
                        mMgmItemEventListener.onShow(ITEM_TYPE_GAMES, pos + 1);
                }
            } else {
                PromoMgmGameInfo data = mGamesData.get(pos);
                gamesVH.update(data);
                if (mMgmItemEventListener != null) {
                    mMgmItemEventListener.onShow(ITEM_TYPE_GAMES, pos);
                }
            }

            // Final copy for the click callback; the holder adds offset 0 for the left game and 1
            // for the right one.
            final int finalPosition = pos;
            gamesVH.setItemClickListener(new MgmGamesViewHolder.GamesItemClickListener() {
                @Override
                public void onClick(int offset) {
                    // Clears the flag in the data so a rebind does not show the new tag again; the
                    // holder has already hidden it on screen.
                    mGamesData.get(finalPosition + offset).setIsNew(false);
                    if (mMgmItemEventListener != null) {
                        mMgmItemEventListener.onClick(ITEM_TYPE_GAMES, finalPosition + offset);
                    }
                }
            });
        } else {
            throw new IllegalArgumentException("Error: unknown item viewHolder.");
        }
    }

    @Override
    public int getItemCount() {
        // Recomputing here keeps itemOffset current for onBindViewHolder after the lists change.
        updateItemCount();

        return this.itemCount;
    }

    /**
     * Holds one row with a left game and, when the layout's tag marks it two-column, a right game.
     */
    static class MgmGamesViewHolder extends RecyclerView.ViewHolder {
        interface GamesItemClickListener {
            /*
             * @param offset 0 : left; 1 : right
             */
            void onClick(int offset);
        }

        /**
         * Tag value that marks the two-column row layout.
         */
        private static final String HORIZONTAL = "0";

        boolean multiColumn;

        private ViewGroup mLeftGroup;
        private ImageView mIcon;
        private TextView mTitle;
        private TextView mDesc;
        private Button mDownload;
        private ImageView mNewTag;

        private ViewGroup mRightGroup;
        private Button mRightDownload;
        private ImageView mRightIcon;
        private TextView mRightTitle;
        private TextView mRightDesc;
        private ImageView mRightNewTag;

        private GamesItemClickListener mItemClickListener;

        MgmGamesViewHolder(@NonNull View itemView) {
            super(itemView);

            // The row layout must carry a tag; it is compared to HORIZONTAL to decide whether the
            // right-hand views exist.
            multiColumn = itemView.getTag().equals(HORIZONTAL);

            // Hides the new tag at once, then reports offset 0. The item listener must be set
            // first, which onBindViewHolder does on every bind.
            View.OnClickListener leftItemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mNewTag.getVisibility() != View.GONE) {
                        mNewTag.setVisibility(View.GONE);
                    }
                    mItemClickListener.onClick(0);
                }
            };

            mLeftGroup = itemView.findViewById(R.id.item_left);
            mIcon = itemView.findViewById(R.id.im_icon);
            mTitle = itemView.findViewById(R.id.tv_title);
            mDesc = itemView.findViewById(R.id.tv_desc);
            mNewTag = itemView.findViewById(R.id.im_new);
            mDownload = itemView.findViewById(R.id.bt_download);

            // The whole left cell and its button share one listener, so both report the same
            // click.
            mLeftGroup.setOnClickListener(leftItemClickListener);

            mDownload.setOnClickListener(leftItemClickListener);

            // The right-hand views are looked up only in the two-column layout; in single-column
            // rows they stay null, so only the one-argument update fits there.
            if (multiColumn) {
                View.OnClickListener rightItemClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mRightNewTag.getVisibility() != View.GONE) {
                            mRightNewTag.setVisibility(View.GONE);
                        }
                        mItemClickListener.onClick(1);
                    }
                };

                this.mRightGroup = itemView.findViewById(R.id.item_right);
                this.mRightDownload = itemView.findViewById(R.id.bt_download_multi);
                this.mRightIcon = itemView.findViewById(R.id.im_icon_multi);
                this.mRightTitle = itemView.findViewById(R.id.tv_title_multi);
                this.mRightDesc = itemView.findViewById(R.id.tv_desc_multi);
                this.mRightNewTag = itemView.findViewById(R.id.im_new_multi);

                this.mRightGroup.setOnClickListener(rightItemClickListener);

                this.mRightDownload.setOnClickListener(rightItemClickListener);
            }

        }

        void update(PromoMgmGameInfo data) {
            mTitle.setText(data.getAppName());
            mDesc.setText(data.getDesc());
            // status 1: the app is already installed
            mDownload.setText(data.getAppStatus() == 1 ?
                    R.string.promo_txt_open : R.string.promo_txt_install);
            mNewTag.setVisibility(data.isNew() ? View.VISIBLE : View.GONE);

            // fit() scales the icon to the ImageView's size, and the corner radius comes from a
            // dimension resource.
            Picasso.get().load(data.getIcon()).transform(
                    new RoundBitmapTransform(itemView.getResources().getDimension(R.dimen.qb_px_5))).fit().into(mIcon);
        }

        /**
         * Binds the left game through the one-argument update, then fills or hides the right cell.
         */
        void update(@NonNull PromoMgmGameInfo data, @Nullable PromoMgmGameInfo dataRight) {
            update(data);
            if (dataRight != null) {
                mRightGroup.setVisibility(View.VISIBLE);
                mRightTitle.setText(dataRight.getAppName());
                mRightDesc.setText(dataRight.getDesc());
                mRightDownload.setText(dataRight.getAppStatus() == 1 ?
                        R.string.promo_txt_open : R.string.promo_txt_install);
                mRightNewTag.setVisibility(dataRight.isNew() ? View.VISIBLE : View.GONE);
                Picasso.get().load(dataRight.getIcon()).transform(
                        new RoundBitmapTransform(itemView.getResources().getDimension(R.dimen.qb_px_5))).fit().into(mRightIcon);
            } else {
                // INVISIBLE, not GONE, keeps the empty right cell's space in the row.
                mRightGroup.setVisibility(View.INVISIBLE);
            }
        }

        void setItemClickListener(GamesItemClickListener clickListener) {
            this.mItemClickListener = clickListener;
        }

    }

    /**
     * Forwards the Banner widget's show and click positions to whichever listener the adapter last
     * set.
     */
    static class MgmBannerViewHolder extends RecyclerView.ViewHolder {
        private Banner mBanner;

        interface BannerItemEventListener {
            void onShow(int position);

            void onClick(int position);
        }

        private BannerItemEventListener mBannerItemEventListener;

        MgmBannerViewHolder(@NonNull View itemView) {
            super(itemView);

            mBanner = itemView.findViewById(R.id.banner_mgm);
            mBanner.setBannerItemShowListener(new Banner.OnBannerItemShowListener() {
                @Override
                public void onShow(final int position) {
                    // Null-checked because the Banner may report a show before onBindViewHolder
                    // sets the listener.
                    if (mBannerItemEventListener != null) {
                        mBannerItemEventListener.onShow(position);
                    }
                }
            });
            mBanner.setBannerItemClickListener(new Banner.OnBannerItemClickListener() {
                @Override
                public void onClick(final int position) {
                    if (mBannerItemEventListener != null) {
                        mBannerItemEventListener.onClick(position);
                    }
                }
            });

        }

        void update(List<PromoMgmGameInfo> data, int bannerRefreshInterval) {
            // Turns the interval from seconds into milliseconds for the Banner.
            mBanner.setAutoPlayDuration(bannerRefreshInterval * 1000L);
            mBanner.updateData(data);
        }

        public void setBannerItemEventListener(BannerItemEventListener bannerItemEventListener) {
            this.mBannerItemEventListener = bannerItemEventListener;
        }
    }

    /**
     * type is ITEM_TYPE_BANNER or ITEM_TYPE_GAMES; position is the index into the banner list or
     * the games list.
     */
    public interface MgmItemEventListener {
        void onShow(int type, int position);

        void onClick(int type, int position);
    }
}
