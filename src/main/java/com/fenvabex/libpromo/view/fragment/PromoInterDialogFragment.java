/*
 * Full-screen dialog that shows one interstitial promo image, chosen to fit the screen
 * orientation. Tapping the image, the bottom bar or the download button follows the promo link
 * through handleIntent and reports a click. The close button, or a failed image load, dismisses
 * the dialog. The promo comes from fields set in newInstance, or from the argument bundle when the
 * system recreates the fragment. The listener is told when the dialog shows and when it is
 * dismissed.
 */
package com.fenvabex.libpromo.view.fragment;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvabex.libpromo.R;
import com.fenvabex.libpromo.bean.PromoInterGameInfo;
import com.fenvabex.libpromo.view.base.BasePromoDialogFragment;
import com.fenvabex.libpromo.view.base.PromoAdActionListener;
import com.fenvabex.libpromo.view.transform.RoundBitmapTransform;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class PromoInterDialogFragment extends BasePromoDialogFragment {

    private static final String TAG = "fenvabexPromoInter";
    private static final String ARG_PARAM = "param";

    private PromoInterGameInfo mParam;
    private ImageView mViewImage;

    private static final int INTENT_LINK = 1;
    private static final int INTENT_DISMISS = 2;

    private PromoAdActionListener listener;


    /**
     * Sets the promo and the listener before the fragment is shown, so onCreate finds mParam
     * already set and skips the bundle.
     */
    public static PromoInterDialogFragment newInstance(PromoInterGameInfo param, PromoAdActionListener onShowAndDismissListener) {
        PromoInterDialogFragment fragment = new PromoInterDialogFragment();
        fragment.setArguments(param);
        fragment.setShowAndDismissListener(onShowAndDismissListener);
        return fragment;
    }

    private void setShowAndDismissListener(PromoAdActionListener onShowAndDismissListener) {
        this.listener = onShowAndDismissListener;
    }


    /**
     * Overloads the platform setArguments(Bundle): it keeps the promo in mParam and also in a
     * bundle, which the last line stores as the fragment's arguments.
     */
    public void setArguments(PromoInterGameInfo param) {
        mParam = param;
        // The arguments come back to a fragment that the system creates again; the listener doesn't.
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_PARAM, param);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.dialog_full_screen);
        // A null mParam means the fragment was recreated without newInstance, so the promo is read
        // back from the arguments.
        if (mParam == null) {
            mParam = (PromoInterGameInfo) getArguments().getSerializable(ARG_PARAM);
        }
    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.promo_inter_dialog, container, false);

        View viewBottom = rootView.findViewById(R.id.fm_bottom_view);
        View viewDownload = rootView.findViewById(R.id.ib_dowload);
        View viewClose = rootView.findViewById(R.id.ib_close);
        mViewImage = rootView.findViewById(R.id.im_bg);
        View.OnClickListener jumpAppStoreListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link is handled first, then the click is reported to the listener.
                intentHandle(INTENT_LINK);
                if (listener != null) {
                    listener.onClick();
                }
            }
        };


        // Expects the promo to have an image; the orientation recorded in the base onCreate
        // decides which URL is loaded.
        PromoInterGameInfo.ImageBean image = mParam.getImage();
        String imageUrl = mIsLandscape ? image.getLandscapeUrl() : image.getPortraitUrl();

        Picasso.get().load(imageUrl)
                .fit()
                .transform(new RoundBitmapTransform(getResources().getDimension(R.dimen.qb_px_16)))
                .into(mViewImage, new Callback.EmptyCallback() {
                    @Override
                    public void onError(Exception e) {
                        Log.e(TAG, "fill image failed." + e);
                        intentHandle(INTENT_DISMISS);
                    }
                });


        mViewImage.setOnClickListener(jumpAppStoreListener);
        viewBottom.setOnClickListener(jumpAppStoreListener);
        viewDownload.setOnClickListener(jumpAppStoreListener);
        viewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intentHandle(INTENT_DISMISS);
            }
        });
        // Set here because the dialog exists by the time onCreateView runs; the listener is told
        // once the dialog window is shown.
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

    /**
     * Runs on every dismissal, including the close button and a failed image load.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss();
        }
    }

    private void intentHandle(int intent) {
        if (intent == INTENT_LINK) {
            handleIntent(mParam.getLinkType(), mParam.getAppLink());
        } else if (intent == INTENT_DISMISS) {
            dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mParam = null;
        // Cancels any pending Picasso load into mViewImage at the same point that mParam is
        // cleared.
        Picasso.get().cancelRequest(mViewImage);

    }
}
