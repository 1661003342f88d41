package com.fenvabex.libpromo;

public class FenvabexPromo {

    /**
     * The launch time sent with the promo request.
     */
    public static long sInitTime = System.currentTimeMillis();
}
