package com.fenvabex.jni;

/**
 * Where the engine asks for an interstitial.
 */
public enum ChartboostLevel {
    LEVEL_RESUME,
    LEVEL_CLICK_PLAY_BUTTON,
    LEVEL_LOADING_IN_GAME,
    LEVEL_LOADING_OUT_GAME,
    LEVEL_PICTURE
}
