package com.vivo.unionsdk.open;

/**
 * Stand-in for the VIVO union SDK's settings (a sign-in service that can't be had here).
 */
public class VivoConfigInfo {
    private boolean mShowAssit;

    public void setShowAssit(boolean showAssit) {
        mShowAssit = showAssit;
    }
}
