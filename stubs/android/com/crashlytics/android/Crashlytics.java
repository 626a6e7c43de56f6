package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stands in for the Crashlytics crash-reporting kit; it reports nothing.
 */
public class Crashlytics extends Kit {
}
