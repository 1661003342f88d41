/*
 * Resolves a device identifier string through a chain of fallbacks, and reports whether the
 * default locale's language is Chinese. Hardware identifiers are tried only below Android 10 and
 * only with READ_PHONE_STATE where the platform checks it; the generated value is the last resort.
 */
package com.fenvabex.statistics;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;
import java.util.UUID;

public class Utils {

    private static String generateDeviceIdentifiers() {
        // On Lollipop and later this counts the supported ABIs; earlier it takes the length of the
        // CPU_ABI string.
        int os = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Build.SUPPORTED_ABIS.length : Build.CPU_ABI.length();
        // Appends one digit per value, its length modulo 10, after a fixed "35" prefix; a
        // 12-character MODEL, for example, adds 2. These values are fixed for a build, so devices
        // that share all of them, fingerprint included, get the same result.
        String devIdShortInfo = "35" +
                Build.BOARD.length() % 10 +
                Build.BRAND.length() % 10 +
                os % 10 +
                Build.DEVICE.length() % 10 +
                Build.DISPLAY.length() % 10 +
                Build.HOST.length() % 10 +
                Build.ID.length() % 10 +
                Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10 +
                Build.TAGS.length() % 10 +
                Build.TYPE.length() % 10 +
                Build.USER.length() % 10;
        Log.d("fenvabex-statistics", "generateDeviceIdentifiers.");
        // The prefix string's int hash becomes the most significant 64 bits and the fingerprint's
        // hash the least significant, each sign-extended from int to long.
        return new UUID(devIdShortInfo.hashCode(), Build.FINGERPRINT.hashCode()).toString();
    }

    public static boolean isChinese() {
        // Compares only the language, so any zh locale returns true, not just the China one.
        return Locale.getDefault().getLanguage().equals(Locale.CHINA.getLanguage());
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceIdentifiers(Context context) {
        String deviceID = null;
        // From Android 10 the hardware lookups are skipped entirely, and the result comes from
        // ANDROID_ID or the generated value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android O and later reads the IMEI and falls back to the serial, both only when
                // READ_PHONE_STATE is granted.
                if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    deviceID = telephonyManager != null ? telephonyManager.getImei() : null;
                    if (TextUtils.isEmpty(deviceID)) {
                        deviceID = Build.getSerial();
                    }
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                // Below M no runtime permission check is made; this reads the legacy device ID and
                // falls back to Build.SERIAL.
                deviceID = telephonyManager != null ? telephonyManager.getDeviceId() : null;
                if (TextUtils.isEmpty(deviceID)) {
                    deviceID = Build.SERIAL;
                }
            }
        }

        // Fallback order is IMEI or device ID, then serial, then ANDROID_ID, then the generated
        // UUID, so the result is never empty. An unavailable serial reads "unknown".
        if (TextUtils.isEmpty(deviceID) || Build.UNKNOWN.equals(deviceID)) {
            deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        // Also covers a null or empty ANDROID_ID.
        if (TextUtils.isEmpty(deviceID)) {
            deviceID = generateDeviceIdentifiers();
        }

        return deviceID;
    }
}
