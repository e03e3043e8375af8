/*
 * Keeps a session's settings, filled by Builder, together with the status, error code, platform
 * and tokens that GGPlatform writes directly into the package-visible fields as sign-in goes on.
 * Two static slots hold the current session and the bind session; GGPlatform fills them, and
 * clearSession empties the current one. getOpenId gives null until a sign-in has stored tokens.
 */
package com.zalsabex.sdk;

import android.app.Activity;

import bolts.Task;

import com.zalsabex.sdk.cache.SharedPrefStorage;
import com.zalsabex.sdk.networking.service.AuthService;

import java.util.concurrent.Callable;

/**
 * A sign-in with one provider: its settings, its status and, once signed in, the account's open
 * id and tokens. GGPlatform opens it; the current session is kept on the device, the bind session
 * only in memory.
 */
public class GGLoginSession {

    /**
     * Provider codes are fixed integers, not ordinals. The saved session stores the constant's
     * name and restores it with valueOf, so renaming a constant stops saved sessions from being
     * restored.
     */
    public enum SessionProvider {
        GARENA(1), FACEBOOK(3), GUEST(4), GOOGLE(8);

        private final int value;

        SessionProvider(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Hears a session's status changes, on the main thread. */
    public interface SessionCallback {
        void onSessionProcessed(GGLoginSession session, Exception error);
    }

    /** The signed-in account's open id and tokens. */
    public static class TokenValue {
        /**
         * The refresh token has no getter; it is read only inside this package, to renew a session
         * or to sign it out.
         */
        final String openId;
        final String authToken;
        final String refreshToken;

        TokenValue(String openId, String authToken, String refreshToken) {
            this.openId = openId;
            this.authToken = authToken;
            this.refreshToken = refreshToken;
        }

        public String getOpenId() {
            return openId;
        }

        public String getAuthToken() {
            return authToken;
        }
    }

    public static class Builder {
        private final GGLoginSession session = new GGLoginSession();

        public Builder(Activity activity) {
        }

        public Builder setApplicationId(String applicationId) {
            session.applicationId = applicationId;
            return this;
        }

        public Builder setApplicationKey(String applicationKey) {
            session.applicationKey = applicationKey;
            return this;
        }

        public Builder setAuthMode(AuthMode authMode) {
            session.authMode = authMode;
            return this;
        }

        public Builder setSessionProvider(SessionProvider provider) {
            session.provider = provider;
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            session.requestCode = requestCode;
            return this;
        }

        public GGLoginSession build() {
            return session;
        }
    }

    private static GGLoginSession currentSession;
    private static GGLoginSession currentBindSession;

    String applicationId;
    String applicationKey;
    AuthMode authMode;
    SessionProvider provider;
    /**
     * Sign-in screens are started for a result with this code, and handleActivityResult matches
     * answers by it. The current and bind sessions need different codes to be told apart.
     */
    int requestCode = SDKConstants.DEFAULT_ACTIVITY_REQUEST_CODE;
    /**
     * A new session starts CLOSED. GGPlatform moves it to OPENING and then to TOKEN_AVAILABLE or
     * to a closed status.
     */
    SessionStatus status = SessionStatus.CLOSED;
    int errorCode;
    int platform;
    TokenValue tokenValue;

    public static GGLoginSession getCurrentSession() {
        return currentSession;
    }

    public static GGLoginSession getCurrentBindSession() {
        return currentBindSession;
    }

    static void setCurrentSession(GGLoginSession session) {
        currentSession = session;
    }

    static void setCurrentBindSession(GGLoginSession session) {
        currentBindSession = session;
    }

    /**
     * Forgets the current session, here and on the device, and signs it out at the server in the
     * background.
     */
    public static void clearSession() {
        // The session is captured before its slot is cleared, so its tokens can still be sent to
        // the server after the current session is gone.
        final GGLoginSession session = currentSession;
        currentSession = null;
        // If no call has set the application context yet, the copy saved on the device is left in
        // place.
        if (GGPlatform.appContext != null) {
            new SharedPrefStorage(GGPlatform.appContext).clearLoginSession();
        }
        // A session that never got tokens has nothing to sign out, so only the local state is
        // cleared.
        if (session == null || session.tokenValue == null) {
            return;
        }
        // The server logout runs off the calling thread, and its outcome is not reported to
        // anyone.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                AuthService.logoutSync(session.tokenValue.authToken, session.tokenValue.refreshToken);
                return null;
            }
        });
    }

    public TokenValue getTokenValue() {
        return tokenValue;
    }

    public String getOpenId() {
        return tokenValue == null ? null : tokenValue.openId;
    }

    public int getPlatform() {
        return platform;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public SessionStatus getSessionStatus() {
        return status;
    }

    /** GGErrorCode's code of the last failure. */
    public int getErrorCode() {
        return errorCode;
    }

    public SessionProvider getSessionProvider() {
        return provider;
    }

    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }
}
