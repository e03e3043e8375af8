/*
 * Receives one plugin result; GGPluginManager posts the call to the UI thread.
 */
package com.zalsabex.sdk.plugin;

/**
 * Hears a plugin's result, on the main thread.
 */
public interface GGPluginCallback<R> {
    void onPluginResult(R result);
}
