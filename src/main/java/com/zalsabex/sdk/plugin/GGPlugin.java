/*
 * Base for one SDK action. GGPluginManager registers a callback under getId and then calls
 * executeAction. The plugin later calls publishResult with the same id to deliver its R.
 */
package com.zalsabex.sdk.plugin;

import android.app.Activity;
import android.content.Intent;

/**
 * One SDK action taking a P and answering an R through GGPluginManager.publishResult under its
 * id.
 */
public abstract class GGPlugin<P, R> {

    /**
     * Protected, so outside the package it is started only through GGPluginManager.executePlugin,
     * which registers the callback first.
     */
    protected abstract void executeAction(Activity activity, P param);

    /**
     * Used as the callback key; two plugins with the same id replace each other's callbacks.
     */
    public abstract String getId();

    /** Whether the action needs an activity of its own to run in. */
    public abstract boolean embedInActivity();

    /** The request code of the activity the action starts for a result, or null. */
    public abstract Integer getRequestCode();

    /** Takes an activity result for its request code; true when it was the plugin's. */
    public abstract boolean onActivityResult(Activity activity, int requestCode, Intent data);
}
