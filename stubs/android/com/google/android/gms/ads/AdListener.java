/*
 * Only two callbacks; the real listener also reports failures.
 */
package com.google.android.gms.ads;

/**
 * Stands in for the Play Services Ads listener. No ad ever loads, so nothing calls it.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
