/*
 * Connects plugin runs to their callbacks. executePlugin stores the callback under the plugin's id
 * and then starts the action. publishResult takes that callback out and posts the result to the
 * activity's UI thread. The map is shared and guarded by this object's lock. Each stored callback
 * fires at most once.
 */
package com.zalsabex.sdk.plugin;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs plugins and hands each published result to the callback that the run was given, on the
 * main thread.
 */
public class GGPluginManager {
    private static final GGPluginManager INSTANCE = new GGPluginManager();

    /**
     * Holds one callback per plugin id. A second run of the same plugin before it publishes
     * replaces the first callback, which then never hears back.
     */
    private final Map<String, GGPluginCallback<?>> callbacks = new HashMap<>();

    public static GGPluginManager getInstance() {
        return INSTANCE;
    }

    /** Runs the plugin's action; its result goes to the callback. */
    public synchronized <P, R> void executePlugin(Activity activity, GGPlugin<P, R> plugin, P param, GGPluginCallback<R> callback) {
        // Registered before the action starts, so a plugin that publishes at once, on this thread,
        // still finds its callback.
        callbacks.put(plugin.getId(), callback);
        plugin.executeAction(activity, param);
    }

    /** Hands the result to the callback of the plugin with this id, once. */
    public <R> void publishResult(final R result, Activity activity, String pluginId) {
        final GGPluginCallback<R> callback;
        synchronized (this) {
            @SuppressWarnings("unchecked")
            GGPluginCallback<R> registered = (GGPluginCallback<R>) callbacks.remove(pluginId);
            callback = registered;
        }
        if (callback == null) {
            // A result for an id with no callback, or a second publish, is dropped.
            return;
        }
        // Runs outside the lock; runOnUiThread calls at once when already on the UI thread and
        // posts otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onPluginResult(result);
            }
        });
    }
}
