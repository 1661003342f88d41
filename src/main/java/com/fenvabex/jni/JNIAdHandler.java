/*
 * Receives each ChartboostLevel that AdUtils forwards to every registered handler.
 */
package com.fenvabex.jni;

public interface JNIAdHandler {
    void showChartboost(ChartboostLevel level);
}
