package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

/**
 * Stands in for the Crashlytics native crash-reporting kit; it reports nothing.
 */
public class CrashlyticsNdk extends Kit {
}
