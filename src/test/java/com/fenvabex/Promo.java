package com.fenvabex;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the promo tests. */
final class Promo {

    /** Host.waitFor with the clock moving 50 ms a try: Picasso batches its answers on a delay. */
    static void settle(final Callable<Boolean> condition) throws Exception {
        Host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The dialog fragment the promo shows under its tag, once its dialog is showing. */
    static DialogFragment dialog(final Activity activity, final String tag) throws Exception {
        final DialogFragment[] found = new DialogFragment[1];
        settle(() -> {
            found[0] = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            return found[0] != null && found[0].getDialog() != null && found[0].getDialog().isShowing();
        });
        return found[0];
    }

    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view.isShown() ? view.getText().toString() : null;
    }

    /**
     * Sends a package broadcast. Robolectric registers the manifest's receivers with their actions
     * alone; the data scheme "package" that the manifest gives both is added to their filters here.
     */
    static void broadcast(Activity activity, String action, String packageName) {
        for (ShadowApplication.Wrapper receiver : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver.getClass().getName().startsWith("com.fenvabex.libpromo.")
                    && !receiver.intentFilter.hasDataScheme("package")) {
                receiver.intentFilter.addDataScheme("package");
            }
        }
        activity.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
        idle(100);
    }
}
