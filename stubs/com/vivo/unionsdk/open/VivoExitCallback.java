package com.vivo.unionsdk.open;

/**
 * Stand-in for the VIVO union SDK's exit callback (a sign-in service that can't be had here).
 */
public interface VivoExitCallback {
    void onExitConfirm();

    void onExitCancel();
}
