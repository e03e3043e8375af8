/*
 * Logs the user out of the live session by clearing the locally saved session, every WebView
 * cookie and the token session in the redeem cache, then publishing a success result under its own
 * id. It runs without an activity of its own and takes no activity results.
 */
package com.zalsabex.sdk.plugin.impl.gglive;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;

import com.zalsabex.sdk.cache.RedeemCache;
import com.zalsabex.sdk.cache.SharedPrefStorage;
import com.zalsabex.sdk.plugin.GGPlugin;
import com.zalsabex.sdk.plugin.GGPluginManager;
import com.zalsabex.sdk.plugin.PluginResult;
import com.ixtefen.pay.android.GGErrorCode;

public class GGLiveLogoutPlugin extends GGPlugin<Void, PluginResult> {

    @Override
    protected void executeAction(Activity activity, Void param) {
        //clear the session locally.
        new SharedPrefStorage(activity).clearGGLiveSession();

        // Before Lollipop, CookieSyncManager must be created before CookieManager is used; newer
        // versions clear cookies asynchronously, and the null callback means completion is not
        // awaited.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            android.webkit.CookieSyncManager.createInstance(activity);
            CookieManager.getInstance().removeAllCookie();
        } else {
            CookieManager.getInstance().removeAllCookies(null);
        }

        new RedeemCache().clearMsdkTokenSession();

        //return success
        PluginResult result = new PluginResult();
        result.status = 0;
        result.flag = GGErrorCode.SUCCESS.getCode();
        result.source = getId();
        // The result is published before the asynchronous cookie removal is known to have
        // finished.
        GGPluginManager.getInstance().publishResult(result, activity, getId());
    }

    @Override
    public String getId() {
        return "gglive.logout";
    }

    @Override
    public boolean embedInActivity() {
        return false;
    }

    @Override
    public Integer getRequestCode() {
        // No request code, because this plugin starts no activity.
        return null;
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, Intent data) {
        return false;
    }

}
