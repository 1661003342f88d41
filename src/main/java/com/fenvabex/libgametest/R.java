package com.fenvabex.libgametest;

public final class R {
    private static final int APPNAME_ID = 2131165262;
    public static final class string{
        public static final int app_name = APPNAME_ID;
    }
}
