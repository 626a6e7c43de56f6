package io.fabric.sdk.android;

/**
 * Stands in for the Fabric kit supertype: a crash-reporting module handed to Fabric.with.
 */
public abstract class Kit {
}
