/*
 * All state is static: the application context, the app id and the two session callbacks sit in
 * fields, and the sessions sit in GGLoginSession's slots, so initialize or initializeForBind must
 * run before login or GGGetSessionForBind. Opening a session marks it OPENING, then renews its
 * tokens, signs in a guest, or starts a sign-in screen whose answer returns through
 * handleActivityResult. Every sign-in path ends in signedIn or in a report of a closed status, and
 * report applies the status on the main thread before calling back. The share methods write or
 * point at an image file, grant read access to it through the FileProvider, and start the target
 * app only when it is installed.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import bolts.Task;

import com.ixtefen.pay.android.GGErrorCode;
import com.zalsabex.sdk.cache.SharedPrefStorage;
import com.zalsabex.sdk.data.DataModel;
import com.zalsabex.sdk.data.GuestAccountRegInfo;
import com.zalsabex.sdk.facebook.FBPostItem;
import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.line.LinePostItem;
import com.zalsabex.sdk.networking.HttpRequestTask;
import com.zalsabex.sdk.networking.SimpleNetworkClient;
import com.zalsabex.sdk.networking.service.AuthService;
import com.zalsabex.sdk.plugin.GGPluginCallback;
import com.zalsabex.sdk.plugin.PluginResult;
import com.zalsabex.sdk.request.ResponseType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONArray;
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
    /**
     * Carries the provider constant's name in lower case, for example "facebook" for FACEBOOK.
     */
    public static final String EXTRA_PROVIDER = "provider";
    public static final String EXTRA_CREDENTIAL = "credential";
    /**
     * Passed to the Facebook exchange and to the default credential exchange; the Google exchange
     * takes no redirect.
     */
    private static final String REDIRECT_URI = "zalsabex://auth";
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    public static final String LINE_PACKAGE = "jp.naver.line.android";
    /** The app's own FileProvider, which hands shared images to the other apps. */
    private static final String FILE_PROVIDER_AUTHORITY = "com.ixtefen.android.fileprovider100095";

    /** Hears the signed-in account's info. */
    public interface UserInfoCallback extends GGPluginCallback<DataModel.UserInfoRet> {
    }

    /** Hears the app's friends, grouped by platform. */
    public interface FriendGroupListCallback extends GGPluginCallback<DataModel.FriendGroupsRet> {
    }

    /** Hears the asked friends' details. */
    public interface GroupFriendInfoCallback extends GGPluginCallback<DataModel.GroupFriendsInfoRet> {
    }

    /** The channel the app was distributed through, sent with every token exchange. */
    private static Integer channelSource = 0;
    /**
     * Visible to the package so GGLoginSession.clearSession can reach device storage. It is set by
     * initialize, getLastLoginSession, login and GGGetSessionForBind.
     */
    static Context appContext;
    private static String appId;
    /**
     * These callbacks are kept across the sign-in screen round trip so handleActivityResult can
     * answer the caller that started it. A later call replaces the earlier callback.
     */
    private static GGLoginSession.SessionCallback loginCallback;
    private static GGLoginSession.SessionCallback bindCallback;
    /**
     * Bound to the main looper, so every callback and status change runs on the UI thread, in the
     * order it was posted.
     */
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
        // The context is taken here as well, because a restore may come before any other call that
        // sets it.
        appContext = activity.getApplicationContext();
        String saved = new SharedPrefStorage(activity).getLoginSession();
        if (saved == null) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(saved);
            // A provider name that no longer exists makes valueOf throw IllegalArgumentException,
            // and a missing key makes getString or getInt throw JSONException. Both are caught
            // below, so the restore returns false instead of crashing.
            GGLoginSession session = new GGLoginSession.Builder(activity).setApplicationId(appId)
                    .setSessionProvider(GGLoginSession.SessionProvider.valueOf(json.getString("provider")))
                    .setRequestCode(json.getInt("request_code")).build();
            // These fields are written directly because the builder has no setters for platform or
            // tokens. The status stays CLOSED until login opens the session.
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
        // open sets OPENING at once and posts its callback before any background work starts, so
        // callers always hear OPENING before any result.
        open(session, callback);
        // A session that already holds tokens, such as one restored by getLastLoginSession, is
        // renewed with its refresh token instead of asking the user again.
        if (session.tokenValue != null) {
            renew(session, callback);
        } else if (session.provider == GGLoginSession.SessionProvider.GUEST) {
            signInGuest(session, callback);
        } else {
            // The other providers finish in handleActivityResult, which needs the session still
            // OPENING and the same request code.
            startSignInScreen(activity, session);
        }
    }

    /** Opens the bind session through its provider's sign-in screen; the current one stays. */
    public static void GGGetSessionForBind(Activity activity, GGLoginSession.SessionCallback callback) {
        appContext = activity.getApplicationContext();
        bindCallback = callback;
        GGLoginSession session = GGLoginSession.getCurrentBindSession();
        open(session, callback);
        // The bind flow never renews or signs in a guest; even a GUEST bind session is sent to the
        // sign-in screen.
        startSignInScreen(activity, session);
    }

    /**
     * Takes a sign-in screen's answer for the opening bind or current session with this request
     * code and exchanges its credential for tokens; a cancelled screen closes the session.
     */
    public static void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        GGLoginSession bind = GGLoginSession.getCurrentBindSession();
        GGLoginSession current = GGLoginSession.getCurrentSession();
        // The bind session is checked first, so if both sessions are opening under one request
        // code, the answer goes to the bind session. An answer that matches neither session, or a
        // session that is no longer OPENING, is ignored.
        if (isOpening(bind, requestCode)) {
            // With keep false, the bind result is never saved on the device, and the saved current
            // session stays untouched.
            takeCredential(bind, false, bindCallback, resultCode, data);
        } else if (isOpening(current, requestCode)) {
            takeCredential(current, true, loginCallback, resultCode, data);
        }
    }

    /** Gives the current account's open id, as the server knows its token. */
    public static void GGGetUserInfo(Activity activity, final UserInfoCallback callback) {
        // The token is read on the calling thread before the background task starts, so this call
        // needs a current session that holds tokens.
        final String token = GGLoginSession.getCurrentSession().getTokenValue().getAuthToken();
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                JSONObject answer = AuthService.inspectTokenSync(token);
                final DataModel.UserInfoRet result = new DataModel.UserInfoRet();
                // The flag is SUCCESS only when the inspect answer has an open_id. Otherwise
                // userInfo stays unset, and the flag carries the answer's error_code, or
                // NETWORK_EXCEPTION when there was no answer.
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

    /** Loads the app's other players, grouped by platform, with their open ids and uids. */
    public static void GGLoadAppFriendGroups(Activity activity, final FriendGroupListCallback callback) {
        // The token is sent as the only query parameter.
        final Map<String, String> params = tokenParams();
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                JSONObject answer = SimpleNetworkClient.getInstance().makeGetRequest(SDKConstants.getFriendGroupsUrl(), params);
                DataModel.FriendGroupsRet result = new DataModel.FriendGroupsRet();
                result.flag = flagOf(answer, "groups");
                result.groups = new ArrayList<>();
                // When the answer has no groups, the result holds an empty list next to the error
                // flag.
                JSONArray groups = answer == null ? null : answer.optJSONArray("groups");
                for (int i = 0; groups != null && i < groups.length(); i++) {
                    DataModel.FriendGroup group = new DataModel.FriendGroup();
                    group.platform = groups.optJSONObject(i).optInt("platform");
                    JSONArray friends = groups.optJSONObject(i).optJSONArray("friends");
                    for (int j = 0; j < friends.length(); j++) {
                        DataModel.IdInfo idInfo = new DataModel.IdInfo();
                        idInfo.openId = friends.optJSONObject(j).optString("open_id");
                        idInfo.uid = friends.optJSONObject(j).optLong("uid");
                        // Each friend is added to two parallel lists in the same order: ids holds
                        // only the open id, while idInfoList holds the open id and the uid.
                        group.ids.add(idInfo.openId);
                        group.idInfoList.add(idInfo);
                    }
                    result.groups.add(group);
                }
                post(callback, result);
                return null;
            }
        });
    }

    /** Loads the platform, name, icon and gender of each asked friend. */
    public static void GGLoadGroupFriendsInfo(Activity activity, List<String> openIds, final GroupFriendInfoCallback callback) {
        final Map<String, String> params = tokenParams();
        // The open ids go as one comma-separated parameter, so ["a", "b"] is sent as "a,b".
        params.put("open_ids", TextUtils.join(",", openIds));
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                JSONObject answer = SimpleNetworkClient.getInstance().makeGetRequest(SDKConstants.getFriendsInfoUrl(), params);
                DataModel.GroupFriendsInfoRet result = new DataModel.GroupFriendsInfoRet();
                result.flag = flagOf(answer, "friends");
                result.info = new ArrayList<>();
                JSONArray friends = answer == null ? null : answer.optJSONArray("friends");
                // Friends are read in the order the server sends them; missing numeric fields such
                // as platform and gender default to 0.
                for (int i = 0; friends != null && i < friends.length(); i++) {
                    JSONObject friend = friends.optJSONObject(i);
                    DataModel.GroupUserInfo info = new DataModel.GroupUserInfo();
                    info.platform = friend.optInt("platform");
                    info.openID = friend.optString("open_id");
                    info.nickName = friend.optString("nickname");
                    info.iconURL = friend.optString("icon");
                    info.gender = friend.optInt("gender");
                    result.info.add(info);
                }
                post(callback, result);
                return null;
            }
        });
    }

    /** Hands an invitation (title and text) to the Facebook app. */
    public static void GGSendRequestInvitationToFacebook(Activity activity, String title, String text, GGPluginCallback<PluginResult> callback) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, text);
        share(activity, FACEBOOK_PACKAGE, intent, "facebook.invite", callback);
    }

    /** Hands the item's PNG image, through the app's FileProvider, and its text to the Facebook app. */
    public static void GGShareToFacebook(Activity activity, FBPostItem item, GGPluginCallback<PluginResult> callback) {
        // The image is written to one fixed cache path, so each share overwrites the previous
        // file.
        File file = new File(activity.getCacheDir(), "share/facebook.png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(item.data);
        } catch (IOException e) {
            BBLogger.e(e);
            // When the write fails, the callback hears UNKNOWN_ERROR and no app is started.
            answer(callback, "facebook.share", GGErrorCode.UNKNOWN_ERROR);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_SUBJECT, item.title).putExtra(Intent.EXTRA_TEXT, item.text);
        // The image is passed as a content Uri with read permission, so the Facebook app can open
        // a file kept in this app's private cache.
        share(activity, FACEBOOK_PACKAGE, withImage(activity, intent, file), "facebook.share", callback);
    }

    /** Hands the item's link with its title and text to the Facebook app. */
    public static void GGSendLinkToFacebook(Activity activity, FBPostItem item, GGPluginCallback<PluginResult> callback) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, item.title).putExtra(Intent.EXTRA_TEXT, item.text + "\n" + item.link);
        share(activity, FACEBOOK_PACKAGE, intent, "facebook.link", callback);
    }

    /** Hands an image file or a message with a link to the LINE app. */
    public static void GGShareToLine(Activity activity, LinePostItem item, GGPluginCallback<PluginResult> callback) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (item.type == LinePostItem.PostType.IMAGE) {
            // withImage changes this same intent, so its return value need not be kept. The path
            // must lie under a directory the FileProvider shares, otherwise getUriForFile throws.
            withImage(activity, intent.setType("image/*"), new File(item.imagePath));
        } else {
            intent.setType("text/plain").putExtra(Intent.EXTRA_TEXT, item.message + "\n" + item.link);
        }
        share(activity, LINE_PACKAGE, intent, "line.share", callback);
    }

    public static boolean GGCheckLineInstalled(Activity activity) {
        return isInstalled(activity, LINE_PACKAGE);
    }

    /** Whether the app of the platform (3, Facebook) is installed. */
    public static boolean GGIsPlatformInstalled(Activity activity, int platform) {
        // Only the Facebook code 3 is recognised; any other platform value gives false without
        // looking up any package.
        return platform == GGLoginSession.SessionProvider.FACEBOOK.getValue() && isInstalled(activity, FACEBOOK_PACKAGE);
    }

    private static boolean isInstalled(Activity activity, String packageName) {
        try {
            // The package is looked up with no flags; a NameNotFoundException from the lookup is
            // taken to mean the app is not installed.
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static Intent withImage(Activity activity, Intent intent, File file) {
        Uri uri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, file);
        // The read-permission flag lets the receiving app read the content Uri for the activity it
        // starts.
        return intent.putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /** Starts the post in the app when it is installed, and answers the callback. */
    private static void share(Activity activity, String packageName, Intent intent, String source, GGPluginCallback<PluginResult> callback) {
        if (!isInstalled(activity, packageName)) {
            answer(callback, source, GGErrorCode.APP_NOT_INSTALLED);
            return;
        }
        // setPackage sends the intent to that one app, so no chooser appears. The callback hears
        // SUCCESS once the activity is started, not once the post is made.
        activity.startActivity(intent.setPackage(packageName));
        answer(callback, source, GGErrorCode.SUCCESS);
    }

    private static void answer(GGPluginCallback<PluginResult> callback, String source, GGErrorCode error) {
        PluginResult result = new PluginResult();
        result.source = source;
        result.flag = error.getCode();
        result.message = error.getStringValue();
        // status is 0 on SUCCESS and -1 otherwise, while flag keeps the specific code, for example
        // APP_NOT_INSTALLED.
        result.status = error == GGErrorCode.SUCCESS ? 0 : -1;
        post(callback, result);
    }

    private static Map<String, String> tokenParams() {
        Map<String, String> params = new HashMap<>();
        // The current session's token is read at the moment of the call, on the calling thread.
        params.put("access_token", GGLoginSession.getCurrentSession().getTokenValue().getAuthToken());
        return params;
    }

    /** SUCCESS when the answer has the key, else its error code, NETWORK_EXCEPTION without one. */
    static int flagOf(JSONObject answer, String key) {
        if (answer == null) {
            return GGErrorCode.NETWORK_EXCEPTION.getCode();
        }
        // An answer with neither the key nor an error_code gives UNKNOWN_ERROR. For example,
        // {"error_code": 5} gives 5, and {"uid": 9} checked for "uid" gives SUCCESS.
        return answer.has(key) ? GGErrorCode.SUCCESS.getCode() : answer.optInt("error_code", GGErrorCode.UNKNOWN_ERROR.getCode());
    }

    /**
     * Every plugin callback goes through here, so results built on background threads reach
     * callers on the main thread.
     */
    static <R> void post(final GGPluginCallback<R> callback, final R result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onPluginResult(result);
            }
        });
    }

    private static boolean isOpening(GGLoginSession session, int requestCode) {
        // Requiring OPENING drops repeated or late answers for a session that has already closed
        // or already got tokens.
        return session != null && session.requestCode == requestCode && session.status == SessionStatus.OPENING;
    }

    private static void open(GGLoginSession session, GGLoginSession.SessionCallback callback) {
        // The status is set here at once, not only in the posted report, so an answer that arrives
        // before the posted runnable runs still finds the session OPENING.
        session.status = SessionStatus.OPENING;
        report(session, SessionStatus.OPENING, GGErrorCode.SUCCESS.getCode(), callback);
    }

    /**
     * Sets the session's status and tells the callback, on the main thread, so that each callback
     * sees the status it is told of, in order.
     */
    private static void report(final GGLoginSession session, final SessionStatus status, final int errorCode,
            final GGLoginSession.SessionCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                session.status = status;
                session.errorCode = errorCode;
                // The error argument is always null; failures are told only through the status and
                // getErrorCode.
                callback.onSessionProcessed(session, null);
            }
        });
    }

    private static void startSignInScreen(Activity activity, GGLoginSession session) {
        // setPackage keeps the sign-in intent inside this app, so only this app's own screen for
        // ACTION_SIGN_IN can answer it.
        Intent intent = new Intent(ACTION_SIGN_IN).setPackage(activity.getPackageName())
                .putExtra(EXTRA_PROVIDER, session.provider.name().toLowerCase(Locale.ROOT));
        activity.startActivityForResult(intent, session.requestCode);
    }

    private static void takeCredential(final GGLoginSession session, final boolean keep,
            final GGLoginSession.SessionCallback callback, int resultCode, Intent data) {
        // A missing intent or a missing credential extra counts as a cancel, the same as a result
        // code other than OK. Either one closes the session as CLOSED with USER_CANCELLED, not
        // CLOSED_WITH_ERROR.
        final String credential = data == null ? null : data.getStringExtra(EXTRA_CREDENTIAL);
        if (resultCode != Activity.RESULT_OK || credential == null) {
            report(session, SessionStatus.CLOSED, GGErrorCode.USER_CANCELLED.getCode(), callback);
            return;
        }
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                JSONObject answer;
                // Facebook and Google credentials are exchanged through their own calls. Every
                // other provider, including an account's auth code, goes through the default
                // exchange with the redirect uri.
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
                // The refreshed tokens replace the old ones and are saved again, because keep is
                // true.
                signedIn(session, AuthService.refreshTokenSync(session.tokenValue.refreshToken), true, callback);
                return null;
            }
        });
    }

    /** Signs the guest kept on the device in, registering one first when none is kept. */
    private static void signInGuest(final GGLoginSession session, final GGLoginSession.SessionCallback callback) {
        final SharedPrefStorage storage = new SharedPrefStorage(appContext);
        // A stored uid of 0 means no guest is kept, so a new guest is registered.
        if (storage.getGuestUid() != 0) {
            grantGuest(session, storage.getGuestUid(), storage.getGuestPassword(), callback);
            return;
        }
        final GuestAccountRegInfo info = new GuestAccountRegInfo();
        // A random UUID becomes the guest password. It is saved with the uid, because the same
        // pair is needed to sign the guest in later.
        info.password = UUID.randomUUID().toString();
        info.app_id = session.applicationId;
        info.source = channelSource;
        AuthService.registerGuest(info, new HttpRequestTask.JSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject result) {
                // Registration counts as a success only when the answer has a uid; otherwise the
                // session closes with the answer's error code.
                int flag = flagOf(result, "uid");
                if (flag != GGErrorCode.SUCCESS.getCode()) {
                    report(session, SessionStatus.CLOSED_WITH_ERROR, flag, callback);
                    return;
                }
                // The account is saved before the grant, so a failed grant still leaves it on the
                // device for the next attempt.
                storage.saveGuestAccount(result.optLong("uid"), info.password);
                grantGuest(session, result.optLong("uid"), info.password, callback);
            }
        });
    }

    private static void grantGuest(final GGLoginSession session, long uid, String password, final GGLoginSession.SessionCallback callback) {
        AuthService.grantGuestToken(uid, password, ResponseType.TOKEN, session.applicationId, new HttpRequestTask.JSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject result) {
                // Guest tokens are always kept on the device.
                signedIn(session, result, true, callback);
            }
        });
    }

    /**
     * Takes the server's token answer: TOKEN_AVAILABLE (saved on the device when keep), or
     * CLOSED_WITH_ERROR with the answer's error code.
     */
    private static void signedIn(GGLoginSession session, JSONObject answer, boolean keep, GGLoginSession.SessionCallback callback) {
        // An answer counts as a success only when access_token is present; open_id, refresh_token
        // and platform take opt defaults if they are absent.
        int flag = flagOf(answer, "access_token");
        if (flag != GGErrorCode.SUCCESS.getCode()) {
            report(session, SessionStatus.CLOSED_WITH_ERROR, flag, callback);
            return;
        }
        session.tokenValue = new GGLoginSession.TokenValue(answer.optString("open_id"),
                answer.optString("access_token"), answer.optString("refresh_token"));
        session.platform = answer.optInt("platform");
        if (keep) {
            try {
                // The saved JSON keys match what getLastLoginSession reads, so a field added here
                // must also be read there. The provider is saved by its constant name.
                new SharedPrefStorage(appContext).saveLoginSession(new JSONObject()
                        .put("provider", session.provider.name()).put("request_code", session.requestCode)
                        .put("platform", session.platform).put("open_id", session.tokenValue.openId)
                        .put("access_token", session.tokenValue.authToken)
                        .put("refresh_token", session.tokenValue.refreshToken).toString());
            } catch (JSONException e) {
                // A failed save is only logged; the sign-in still succeeds for this run.
                BBLogger.e(e);
            }
        }
        report(session, SessionStatus.TOKEN_AVAILABLE, GGErrorCode.SUCCESS.getCode(), callback);
    }
}
