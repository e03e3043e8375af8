/*
 * Runs GGLiveLogoutPlugin through GGPluginManager after planting a cookie and a kept
 * "gglive_session" value in the "com.zalsabex.sdk" preferences. It then checks that the result
 * reports SUCCESS from source "gglive.logout" and that both the cookies and the kept session are
 * gone.
 */
package com.zalsabex.sdk.plugin.impl.gglive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.webkit.CookieManager;

import com.ixtefen.pay.android.GGErrorCode;
import com.zalsabex.sdk.Await;
import com.zalsabex.sdk.plugin.GGPluginManager;
import com.zalsabex.sdk.plugin.PluginResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GGLiveLogoutPluginTest {

    @Test
    public void logoutClearsCookiesAndTheKeptLiveSession() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CookieManager.getInstance().setCookie("http://localhost", "sso_session=abc");
        // commit writes synchronously, so the value is stored before the plugin runs.
        activity.getSharedPreferences("com.zalsabex.sdk", Context.MODE_PRIVATE).edit().putString("gglive_session", "abc").commit();

        Await<PluginResult> result = new Await<>();
        // The plugin is given no argument; its result arrives through the callback.
        GGPluginManager.getInstance().executePlugin(activity, new GGLiveLogoutPlugin(), null, result::set);

        assertEquals(GGErrorCode.SUCCESS.getCode(), result.get().flag);
        assertEquals("gglive.logout", result.get().source);
        assertFalse(CookieManager.getInstance().hasCookies());
        assertNull(activity.getSharedPreferences("com.zalsabex.sdk", Context.MODE_PRIVATE).getString("gglive_session", null));
    }
}
