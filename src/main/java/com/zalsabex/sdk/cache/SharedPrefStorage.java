package com.zalsabex.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the SDK keeps on the device.
 */
public class SharedPrefStorage {
    static final String PREFS = "com.zalsabex.sdk";
    static final String KEY_GGLIVE_SESSION = "gglive_session";

    private final SharedPreferences prefs;

    public SharedPrefStorage(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Forgets the GG Live session. */
    public void clearGGLiveSession() {
        prefs.edit().remove(KEY_GGLIVE_SESSION).apply();
    }
}
