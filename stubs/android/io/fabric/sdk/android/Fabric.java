package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stands in for the Fabric crash-reporting start-up: it starts nothing and keeps nothing.
 */
public class Fabric {
    /**
     * Returns void; Fabric's returns the Fabric instance.
     */
    public static void with(Context context, Kit... kits) {
    }
}
