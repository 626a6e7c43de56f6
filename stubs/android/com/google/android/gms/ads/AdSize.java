package com.google.android.gms.ads;

/**
 * Stands in for the Play Services Ads ad size; no ad is ever drawn, so the size is not kept.
 */
public class AdSize {
    public static final int FULL_WIDTH = -1;
    public static final AdSize BANNER = new AdSize(320, 50);

    public AdSize(int width, int height) {
    }
}
