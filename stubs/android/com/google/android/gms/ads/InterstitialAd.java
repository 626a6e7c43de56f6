package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stands in for the Play Services Ads full-screen ad: it never loads, so it is never shown.
 */
public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    /**
     * Never throws here for a missing unit ID.
     */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
