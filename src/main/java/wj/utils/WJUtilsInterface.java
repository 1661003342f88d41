package wj.utils;

import android.app.Activity;

/**
 * The host game activity as WJUtils sees it.
 */
public interface WJUtilsInterface {
    Activity getActivity();
}
