/*
 * Looks up a string value by key by handing the key to AppInfoUtils.getMetaDataString.
 */
package com.fenvabex.utils;

public class MetaDataUtils {

    public static String getStringValue(String key) {
        return AppInfoUtils.getMetaDataString(key);
    }
}
