package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import bolts.Task;

import com.ixtefen.pay.android.GGErrorCode;
import com.zalsabex.sdk.cache.SharedPrefStorage;
import com.zalsabex.sdk.data.DataModel;
import com.zalsabex.sdk.data.GuestAccountRegInfo;
import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.networking.HttpRequestTask;
import com.zalsabex.sdk.networking.service.AuthService;
import com.zalsabex.sdk.plugin.GGPluginCallback;
import com.zalsabex.sdk.request.ResponseType;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry points for the game: sign-in (guest, account, Facebook, Google), bind, the
 * saved session and user info. Server calls run in the background; every callback runs on the
 * main thread.
 */
public class GGPlatform {
    /**
     * The intent action of the providers' sign-in screens. They take EXTRA_PROVIDER and answer
     * RESULT_OK with EXTRA_CREDENTIAL (an access token or, for an account, an auth code).
     */
    public static final String ACTION_SIGN_IN = "com.zalsabex.sdk.action.SIGN_IN";
    public static final String EXTRA_PROVIDER = "provider";
    public static final String EXTRA_CREDENTIAL = "credential";
    private static final String REDIRECT_URI = "zalsabex://auth";

    /** Hears the signed-in account's info. */
    public interface UserInfoCallback extends GGPluginCallback<DataModel.UserInfoRet> {
    }

    /** The channel the app was distributed through, sent with every token exchange. */
    private static Integer channelSource = 0;
    static Context appContext;
    private static String appId;
    private static GGLoginSession.SessionCallback loginCallback;
    private static GGLoginSession.SessionCallback bindCallback;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Integer getChannelSource() {
        return channelSource;
    }

    public static void initialize(Activity activity) {
        appContext = activity.getApplicationContext();
    }

    /** Makes the session the current one, which login then opens. */
    public static void initialize(GGLoginSession session) {
        GGLoginSession.setCurrentSession(session);
    }

    /** Makes the session the bind session, which GGGetSessionForBind then opens. */
    public static void initializeForBind(GGLoginSession session) {
        GGLoginSession.setCurrentBindSession(session);
    }

    public static void setAppId(String id) {
        appId = id;
    }

    public static void GGEnableDebugLog() {
        BBLogger.enableDebug();
    }

    public static void GGSetEnvironment(SDKConstants.GGEnvironment environment) {
        // Production is the one environment; its servers are at the base address setting.
    }

    /**
     * Restores the session saved on the device as the current one; false when none is saved.
     */
    public static boolean getLastLoginSession(Activity activity) {
        appContext = activity.getApplicationContext();
        String saved = new SharedPrefStorage(activity).getLoginSession();
        if (saved == null) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(saved);
            GGLoginSession session = new GGLoginSession.Builder(activity).setApplicationId(appId)
                    .setSessionProvider(GGLoginSession.SessionProvider.valueOf(json.getString("provider")))
                    .setRequestCode(json.getInt("request_code")).build();
            session.platform = json.getInt("platform");
            session.tokenValue = new GGLoginSession.TokenValue(json.getString("open_id"),
                    json.getString("access_token"), json.getString("refresh_token"));
            GGLoginSession.setCurrentSession(session);
            return true;
        } catch (JSONException | IllegalArgumentException e) {
            BBLogger.e(e);
            return false;
        }
    }

    /**
     * Opens the current session: a restored one is renewed, a guest is signed in (registered
     * first, once per device), and the other providers' sign-in screen is started for a result
     * with the session's request code, which handleActivityResult takes.
     */
    public static void login(Activity activity, GGLoginSession.SessionCallback callback) {
        appContext = activity.getApplicationContext();
        loginCallback = callback;
        final GGLoginSession session = GGLoginSession.getCurrentSession();
        open(session, callback);
        if (session.tokenValue != null) {
            renew(session, callback);
        } else if (session.provider == GGLoginSession.SessionProvider.GUEST) {
            signInGuest(session, callback);
        } else {
            startSignInScreen(activity, session);
        }
    }

    /** Opens the bind session through its provider's sign-in screen; the current one stays. */
    public static void GGGetSessionForBind(Activity activity, GGLoginSession.SessionCallback callback) {
        appContext = activity.getApplicationContext();
        bindCallback = callback;
        GGLoginSession session = GGLoginSession.getCurrentBindSession();
        open(session, callback);
        startSignInScreen(activity, session);
    }

    /**
     * Takes a sign-in screen's answer for the opening bind or current session with this request
     * code and exchanges its credential for tokens; a cancelled screen closes the session.
     */
    public static void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        GGLoginSession bind = GGLoginSession.getCurrentBindSession();
        GGLoginSession current = GGLoginSession.getCurrentSession();
        if (isOpening(bind, requestCode)) {
            takeCredential(bind, false, bindCallback, resultCode, data);
        } else if (isOpening(current, requestCode)) {
            takeCredential(current, true, loginCallback, resultCode, data);
        }
    }

    /** Gives the current account's open id, as the server knows its token. */
    public static void GGGetUserInfo(Activity activity, final UserInfoCallback callback) {
        final String token = GGLoginSession.getCurrentSession().getTokenValue().getAuthToken();
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                JSONObject answer = AuthService.inspectTokenSync(token);
                final DataModel.UserInfoRet result = new DataModel.UserInfoRet();
                result.flag = flagOf(answer, "open_id");
                if (result.flag == GGErrorCode.SUCCESS.getCode()) {
                    result.userInfo = new DataModel.UserInfo();
                    result.userInfo.openID = answer.optString("open_id");
                }
                post(callback, result);
                return null;
            }
        });
    }

    /** Forgets the guest account kept on the device; the next guest sign-in registers anew. */
    public static void GGResetGuest(Activity activity) {
        new SharedPrefStorage(activity).clearGuestAccount();
    }

    /** SUCCESS when the answer has the key, else its error code, NETWORK_EXCEPTION without one. */
    static int flagOf(JSONObject answer, String key) {
        if (answer == null) {
            return GGErrorCode.NETWORK_EXCEPTION.getCode();
        }
        return answer.has(key) ? GGErrorCode.SUCCESS.getCode() : answer.optInt("error_code", GGErrorCode.UNKNOWN_ERROR.getCode());
    }

    static <R> void post(final GGPluginCallback<R> callback, final R result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onPluginResult(result);
            }
        });
    }

    private static boolean isOpening(GGLoginSession session, int requestCode) {
        return session != null && session.requestCode == requestCode && session.status == SessionStatus.OPENING;
    }

    private static void open(GGLoginSession session, GGLoginSession.SessionCallback callback) {
        session.status = SessionStatus.OPENING;
        close(session, SessionStatus.OPENING, GGErrorCode.SUCCESS.getCode(), callback);
    }

    /**
     * Sets the session's status and tells the callback, on the main thread, so that each callback
     * sees the status it is told of, in order.
     */
    private static void close(final GGLoginSession session, final SessionStatus status, final int errorCode,
            final GGLoginSession.SessionCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                session.status = status;
                session.errorCode = errorCode;
                callback.onSessionProcessed(session, null);
            }
        });
    }

    private static void startSignInScreen(Activity activity, GGLoginSession session) {
        Intent intent = new Intent(ACTION_SIGN_IN).setPackage(activity.getPackageName())
                .putExtra(EXTRA_PROVIDER, session.provider.name().toLowerCase(Locale.ROOT));
        activity.startActivityForResult(intent, session.requestCode);
    }

    private static void takeCredential(final GGLoginSession session, final boolean keep,
            final GGLoginSession.SessionCallback callback, int resultCode, Intent data) {
        final String credential = data == null ? null : data.getStringExtra(EXTRA_CREDENTIAL);
        if (resultCode != Activity.RESULT_OK || credential == null) {
            close(session, SessionStatus.CLOSED, GGErrorCode.USER_CANCELLED.getCode(), callback);
            return;
        }
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                JSONObject answer;
                if (session.provider == GGLoginSession.SessionProvider.FACEBOOK) {
                    answer = AuthService.exchangeFacebookTokenSync(credential, REDIRECT_URI, session.applicationId, session.applicationKey);
                } else if (session.provider == GGLoginSession.SessionProvider.GOOGLE) {
                    answer = AuthService.exchangeGoogleTokenSync(credential, session.applicationId, session.applicationKey);
                } else {
                    answer = AuthService.exchangeGarenaTokenSync(credential, REDIRECT_URI, session.applicationId, session.applicationKey);
                }
                signedIn(session, answer, keep, callback);
                return null;
            }
        });
    }

    private static void renew(final GGLoginSession session, final GGLoginSession.SessionCallback callback) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                signedIn(session, AuthService.refreshTokenSync(session.tokenValue.refreshToken), true, callback);
                return null;
            }
        });
    }

    /** Signs the guest kept on the device in, registering one first when none is kept. */
    private static void signInGuest(final GGLoginSession session, final GGLoginSession.SessionCallback callback) {
        final SharedPrefStorage storage = new SharedPrefStorage(appContext);
        if (storage.getGuestUid() != 0) {
            grantGuest(session, storage.getGuestUid(), storage.getGuestPassword(), callback);
            return;
        }
        final GuestAccountRegInfo info = new GuestAccountRegInfo();
        info.password = UUID.randomUUID().toString();
        info.app_id = session.applicationId;
        info.source = channelSource;
        AuthService.registerGuest(info, new HttpRequestTask.JSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject result) {
                int flag = flagOf(result, "uid");
                if (flag != GGErrorCode.SUCCESS.getCode()) {
                    close(session, SessionStatus.CLOSED_WITH_ERROR, flag, callback);
                    return;
                }
                storage.saveGuestAccount(result.optLong("uid"), info.password);
                grantGuest(session, result.optLong("uid"), info.password, callback);
            }
        });
    }

    private static void grantGuest(final GGLoginSession session, long uid, String password, final GGLoginSession.SessionCallback callback) {
        AuthService.grantGuestToken(uid, password, ResponseType.TOKEN, session.applicationId, new HttpRequestTask.JSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject result) {
                signedIn(session, result, true, callback);
            }
        });
    }

    /**
     * Takes the server's token answer: TOKEN_AVAILABLE (saved on the device when keep), or
     * CLOSED_WITH_ERROR with the answer's error code.
     */
    private static void signedIn(GGLoginSession session, JSONObject answer, boolean keep, GGLoginSession.SessionCallback callback) {
        int flag = flagOf(answer, "access_token");
        if (flag != GGErrorCode.SUCCESS.getCode()) {
            close(session, SessionStatus.CLOSED_WITH_ERROR, flag, callback);
            return;
        }
        session.tokenValue = new GGLoginSession.TokenValue(answer.optString("open_id"),
                answer.optString("access_token"), answer.optString("refresh_token"));
        session.platform = answer.optInt("platform");
        if (keep) {
            try {
                new SharedPrefStorage(appContext).saveLoginSession(new JSONObject()
                        .put("provider", session.provider.name()).put("request_code", session.requestCode)
                        .put("platform", session.platform).put("open_id", session.tokenValue.openId)
                        .put("access_token", session.tokenValue.authToken)
                        .put("refresh_token", session.tokenValue.refreshToken).toString());
            } catch (JSONException e) {
                BBLogger.e(e);
            }
        }
        close(session, SessionStatus.TOKEN_AVAILABLE, GGErrorCode.SUCCESS.getCode(), callback);
    }
}
