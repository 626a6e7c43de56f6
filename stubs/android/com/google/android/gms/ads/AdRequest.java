package com.google.android.gms.ads;

/**
 * Stands in for the Play Services Ads request; it carries nothing, since no ad is ever loaded.
 */
public class AdRequest {
    /**
     * No options such as test devices; only build.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
