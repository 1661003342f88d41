/*
 * Full-screen dialog that lists promo games in a vertical RecyclerView; its adapter receives the
 * banner list, the games list and the banner refresh interval. Item clicks come back through
 * mMgmItemEventListener, which opens the clicked promo's link and forwards click and show events
 * to the MgmStatListener. newInstance sets the data and copies it into the argument bundle, so a
 * recreated fragment can restore it. notifyDataChange lets the owner refresh the adapter after
 * changing the lists.
 */
package com.fenvabex.libpromo.view.fragment;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvabex.libpromo.R;
import com.fenvabex.libpromo.bean.PromoMgmGameInfo;
import com.fenvabex.libpromo.view.base.BasePromoDialogFragment;
import com.fenvabex.libpromo.view.base.PromoAdActionListener;
import com.fenvabex.libpromo.view.widget.Banner;

import java.util.ArrayList;
import java.util.List;

public class PromoMgmDialogFragment extends BasePromoDialogFragment {

    private static final String TAG = "fenvabexPromoMgm";
    private static final String ARG_BANNER = "banner";
    private static final String ARG_GAMES = "games";
    private static final String ARG_INTERVAL = "interval";

    /**
     * These fields hold the caller's own list objects; only the bundle holds copies.
     */
    private List<PromoMgmGameInfo> mBannerData;
    private List<PromoMgmGameInfo> mGamesData;
    private PromoMgmRecyclerAdapter mMgmAdapter;
    RecyclerView mgmRecyclerView;
    private Banner mMgmBanner;

    private MgmStatListener mMgmStatListener;
    private int bannerInterval;
    private PromoAdActionListener listener;


    private void setStatListener(MgmStatListener mgmStatListener) {
        mMgmStatListener = mgmStatListener;
    }

    public static PromoMgmDialogFragment newInstance(List<PromoMgmGameInfo> bannerData, List<PromoMgmGameInfo> gamesData, int bannerInterval, MgmStatListener mgmStatListener, PromoAdActionListener onShowAndDismissListener) {
        PromoMgmDialogFragment fragment = new PromoMgmDialogFragment();
        fragment.setData(bannerData, gamesData, bannerInterval);
        fragment.setShowAndDismissListener(onShowAndDismissListener);
        fragment.setStatListener(mgmStatListener);

        return fragment;
    }


    private void setData(List<PromoMgmGameInfo> bannerData, List<PromoMgmGameInfo> gamesData, int bannerInterval) {
        mBannerData = bannerData;
        mGamesData = gamesData;
        this.bannerInterval = bannerInterval;
        // The arguments come back to a fragment that the system creates again; the listeners don't.
        Bundle arguments = new Bundle();
        // Copied into ArrayLists because putSerializable needs a Serializable value, which the
        // List interface does not guarantee.
        arguments.putSerializable(ARG_BANNER, new ArrayList<>(bannerData));
        arguments.putSerializable(ARG_GAMES, new ArrayList<>(gamesData));
        arguments.putInt(ARG_INTERVAL, bannerInterval);
        setArguments(arguments);
    }

    /**
     * Valid only after onCreateView has built the adapter; before that, mMgmAdapter is null.
     */
    public void notifyDataChange() {
        mMgmAdapter.notifyDataSetChanged();
    }

    private void setShowAndDismissListener(PromoAdActionListener listener) {
        this.listener = listener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.dialog_full_screen);
        // A null banner list marks a fragment recreated by the system, so all three values are
        // read from the arguments; the casts are unchecked.
        if (mBannerData == null) {
            mBannerData = (List<PromoMgmGameInfo>) getArguments().getSerializable(ARG_BANNER);
            mGamesData = (List<PromoMgmGameInfo>) getArguments().getSerializable(ARG_GAMES);
            bannerInterval = getArguments().getInt(ARG_INTERVAL);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.promo_mgm_dialog, container, false);
        View mgmCloseButton = rootView.findViewById(R.id.im_mgm_close);
        mgmRecyclerView = rootView.findViewById(R.id.rv_mgm);

        mgmCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The adapter gets the same list objects that the click handler below indexes into.
        mMgmAdapter = new PromoMgmRecyclerAdapter(getActivity(), mBannerData, mGamesData);
        mMgmAdapter.setMgmItemEventListener(mMgmItemEventListener);
        mMgmAdapter.setBannerRefreshInterval(bannerInterval);

        mgmRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        mgmRecyclerView.setAdapter(mMgmAdapter);

        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (listener != null) {
                    listener.onShow();
                }
            }
        });

        return rootView;
    }

    private PromoMgmRecyclerAdapter.MgmItemEventListener mMgmItemEventListener = new PromoMgmRecyclerAdapter.MgmItemEventListener() {

        @Override
        public void onClick(int itemType, int itemPosition) {
            // itemPosition indexes the list for its item type. A bad position is caught and
            // printed: for example, position 2 in a two-entry games list throws inside the try.
            // The stat listener still receives the click afterwards.
            if (itemType == MgmStatListener.ITEM_TYPE_BANNER) {
                try {
                    PromoMgmGameInfo bannerPromo = mBannerData.get(itemPosition);
                    handleIntent(bannerPromo.getLinkType(), bannerPromo.getLink());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (itemType == MgmStatListener.ITEM_TYPE_GAMES) {
                try {
                    PromoMgmGameInfo gamesPromo = mGamesData.get(itemPosition);
                    handleIntent(gamesPromo.getLinkType(), gamesPromo.getLink());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (mMgmStatListener != null) {
                mMgmStatListener.onClick(itemType, itemPosition);
            }
        }

        @Override
        public void onShow(int itemType, int itemPosition) {
            if (mMgmStatListener != null) {
                mMgmStatListener.onShow(itemType, itemPosition);
            }
        }
    };


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * The click handler opens a link only for ITEM_TYPE_BANNER and ITEM_TYPE_GAMES; any other type
     * still reaches onClick here.
     */
    public interface MgmStatListener {
        int ITEM_TYPE_BANNER = 0;
        int ITEM_TYPE_GAMES = 1;

        void onClick(int itemType, int itemId);

        void onShow(int itemType, int itemId);
    }

}
