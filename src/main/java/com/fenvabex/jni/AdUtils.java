package com.fenvabex.jni;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the engine's ad requests to the registered handlers.
 */
public class AdUtils {
    private static final List<JNIAdHandler> sListeners = new ArrayList<>();

    public static void addAdJniListener(JNIAdHandler listener) {
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    /**
     * Called by the engine.
     */
    public static void showChartboost(ChartboostLevel level) {
        for (JNIAdHandler listener : sListeners) {
            listener.showChartboost(level);
        }
    }
}
