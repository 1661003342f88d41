/*
 * Shows a short toast of a string resource, using the context from AppInfoUtils.
 */
package com.fenvabex.utils;

import android.widget.Toast;

public class ToastUtils {

    public static void show(int resId) {
        Toast.makeText(AppInfoUtils.getContext(), resId, Toast.LENGTH_SHORT).show();
    }
}
