/*
 * Persists the SDK's login session, GG Live session and guest account in one private
 * SharedPreferences file. Every instance built from any context reads and writes the same file, so
 * the data is shared across instances. Writes use apply, which updates memory at once and saves to
 * disk in the background.
 */
package com.zalsabex.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the SDK keeps on the device.
 */
public class SharedPrefStorage {
    static final String PREFS = "com.zalsabex.sdk";
    static final String KEY_GGLIVE_SESSION = "gglive_session";
    static final String KEY_LOGIN_SESSION = "login_session";
    static final String KEY_GUEST_UID = "guest_uid";
    static final String KEY_GUEST_PASSWORD = "guest_password";

    private final SharedPreferences prefs;

    public SharedPrefStorage(Context context) {
        // MODE_PRIVATE keeps the file readable by this app only.
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Forgets the GG Live session. */
    public void clearGGLiveSession() {
        // apply returns at once; later reads in this process already see the removal.
        prefs.edit().remove(KEY_GGLIVE_SESSION).apply();
    }

    /** The signed-in session, as GGPlatform writes it; null when none is kept. */
    public String getLoginSession() {
        return prefs.getString(KEY_LOGIN_SESSION, null);
    }

    public void saveLoginSession(String session) {
        prefs.edit().putString(KEY_LOGIN_SESSION, session).apply();
    }

    public void clearLoginSession() {
        prefs.edit().remove(KEY_LOGIN_SESSION).apply();
    }

    /** The registered guest account's uid, 0 when none is kept. */
    public long getGuestUid() {
        // Zero is the stored default, so a uid of 0 means no guest account was saved.
        return prefs.getLong(KEY_GUEST_UID, 0);
    }

    public String getGuestPassword() {
        return prefs.getString(KEY_GUEST_PASSWORD, null);
    }

    public void saveGuestAccount(long uid, String password) {
        // Uid and password go through one editor, so they are saved together.
        prefs.edit().putLong(KEY_GUEST_UID, uid).putString(KEY_GUEST_PASSWORD, password).apply();
    }

    public void clearGuestAccount() {
        // Both keys are removed in one edit, so a uid is never left without its password.
        prefs.edit().remove(KEY_GUEST_UID).remove(KEY_GUEST_PASSWORD).apply();
    }
}
