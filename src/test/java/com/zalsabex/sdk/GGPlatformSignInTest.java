/*
 * Drives GGPlatform sign-in end to end against the local SdkServer, which start restarts before
 * each test along with a fresh host activity. The login helper installs a session with
 * GGPlatform.initialize and calls GGPlatform.login with a Heard callback. When a sign-in screen is
 * due, it plays Android's part by running SignInActivity and handing the screen's result to
 * GGPlatform.handleActivityResult. Heard keeps every status it hears and completes on the first
 * one past OPENING. SignInActivity.user is static state shared by all tests, so tests that change
 * it rely on resetScreen to put it back.
 */
package com.zalsabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixtefen.pay.android.GGErrorCode;
import com.zalsabex.provider.SignInActivity;
import com.zalsabex.sdk.data.DataModel;
import com.zalsabex.sdk.networking.service.AuthService;
import com.zalsabex.server.SdkServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GGPlatformSignInTest {
    /**
     * Host of every login and of the sign-in screen it starts; it is rebuilt before each test, so
     * no started-activity record carries over between tests.
     */
    private Activity activity;

    /** Every status the callback heard; answers with the session once it is no longer opening. */
    private static class Heard extends Await<GGLoginSession> implements GGLoginSession.SessionCallback {
        /**
         * Statuses in the order the callback heard them; login checks that the first one is
         * OPENING.
         */
        final List<SessionStatus> statuses = new ArrayList<>();

        @Override
        public void onSessionProcessed(GGLoginSession session, Exception error) {
            statuses.add(session.getSessionStatus());
            // Only a status past OPENING completes the wait, so the session handed back is in its
            // final state, while OPENING still lands in statuses.
            if (session.getSessionStatus() != SessionStatus.OPENING) {
                set(session);
            }
        }
    }

    @Before
    public void start() throws Exception {
        SdkServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // GGPlatform gets the activity and the app id "app", the same id that builder gives every
        // session.
        GGPlatform.initialize(activity);
        GGPlatform.setAppId("app");
    }

    @After
    public void resetScreen() {
        // The screen's user is static and shared, so the null (cancel) or "binder" set by a test
        // would otherwise reach the next one; "player" is the user the screen signs in as by
        // default.
        SignInActivity.user = "player";
    }

    private GGLoginSession.Builder builder(GGLoginSession.SessionProvider provider) {
        // Every session uses app "app", key "key" and LEGACY_ENABLED, so only the provider, and
        // the request code where a test sets one, differ between tests.
        return new GGLoginSession.Builder(activity).setApplicationId("app").setApplicationKey("key")
                .setAuthMode(AuthMode.LEGACY_ENABLED).setSessionProvider(provider);
    }

    /** Plays Android's part: runs the started sign-in screen and hands its result back. */
    private void answerSignInScreen() {
        // If login started no screen this is null and the next line throws, which is why login
        // only calls this when a screen is due.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GGPlatform.ACTION_SIGN_IN, started.intent.getAction());
        // Only create() runs, so the result code and intent read below are whatever the screen set
        // while being created.
        Activity screen = Robolectric.buildActivity(SignInActivity.class, started.intent).create().get();
        // The request code GGPlatform chose is handed back unchanged so that it can match the
        // result to the pending login.
        GGPlatform.handleActivityResult(activity, started.requestCode,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private GGLoginSession login(GGLoginSession session) {
        GGPlatform.initialize(session);
        Heard heard = new Heard();
        GGPlatform.login(activity, heard);
        // Guest sessions and sessions that already hold a token, such as a restored one, start no
        // screen; answering a screen then would find nothing started and fail.
        if (session.getSessionProvider() != GGLoginSession.SessionProvider.GUEST && session.getTokenValue() == null) {
            answerSignInScreen();
        }
        GGLoginSession result = heard.get();
        // Whatever the outcome, the callback must first report OPENING.
        assertEquals(SessionStatus.OPENING, heard.statuses.get(0));
        return result;
    }

    @Test
    public void guestSignsInAsTheKeptAccountUntilReset() {
        GGLoginSession first = login(builder(GGLoginSession.SessionProvider.GUEST).build());
        assertEquals(SessionStatus.TOKEN_AVAILABLE, first.getSessionStatus());
        // The open id is checked against what the server itself reports for the session's token.
        String openId = AuthService.inspectTokenSync(first.getTokenValue().getAuthToken()).optString("open_id");
        assertEquals(openId, first.getOpenId());

        // A second guest login reuses the kept guest account, so the open id is unchanged.
        assertEquals(openId, login(builder(GGLoginSession.SessionProvider.GUEST).build()).getOpenId());

        // After the reset, the next guest login is expected to get a new account.
        GGPlatform.GGResetGuest(activity);
        assertNotEquals(openId, login(builder(GGLoginSession.SessionProvider.GUEST).build()).getOpenId());
    }

    @Test
    public void providersSignInThroughTheirScreen() {
        GGLoginSession.SessionProvider[] providers = {GGLoginSession.SessionProvider.GARENA,
                GGLoginSession.SessionProvider.FACEBOOK, GGLoginSession.SessionProvider.GOOGLE};
        for (GGLoginSession.SessionProvider provider : providers) {
            // All three providers go through the same screen; whatever request code is set,
            // answerSignInScreen hands back the one that was actually started.
            GGLoginSession session = login(builder(provider).setRequestCode(SDKConstants.DEFAULT_ACTIVITY_GOOGLE_REQUEST_CODE).build());
            assertEquals(SessionStatus.TOKEN_AVAILABLE, session.getSessionStatus());
            // The session's platform equals the provider's value, for example GOOGLE's value for a
            // GOOGLE session.
            assertEquals(provider.getValue(), session.getPlatform());
            // Each successful login replaces the current session, so the last one in the loop is
            // left current.
            assertSame(session, GGLoginSession.getCurrentSession());
        }
    }

    @Test
    public void cancelledScreenAndRefusedCredentialCloseTheSession() {
        // With no user the screen cancels, which the session reports as CLOSED with USER_CANCELLED
        // rather than as an error.
        SignInActivity.user = null;
        GGLoginSession cancelled = login(builder(GGLoginSession.SessionProvider.FACEBOOK).build());
        assertEquals(SessionStatus.CLOSED, cancelled.getSessionStatus());
        assertEquals(GGErrorCode.USER_CANCELLED, GGErrorCode.getErrorFromCode(cancelled.getErrorCode()));

        GGPlatform.initialize(builder(GGLoginSession.SessionProvider.GOOGLE).build());
        Heard heard = new Heard();
        GGPlatform.login(activity, heard);
        // No screen is built; only the request code is read, so a hand-made result can be
        // delivered for it.
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        // The credential names the FACEBOOK user while the session is a GOOGLE one, and the server
        // refuses the mismatched prefix, giving CLOSED_WITH_ERROR and LOGIN_REFUSED.
        GGPlatform.handleActivityResult(activity, requestCode, Activity.RESULT_OK,
                new Intent().putExtra(GGPlatform.EXTRA_CREDENTIAL, "facebook:someone"));
        assertEquals(SessionStatus.CLOSED_WITH_ERROR, heard.get().getSessionStatus());
        assertEquals(GGErrorCode.LOGIN_REFUSED, GGErrorCode.getErrorFromCode(heard.get().getErrorCode()));
    }

    @Test
    public void bindSessionOpensBesideTheCurrentOne() {
        GGLoginSession current = login(builder(GGLoginSession.SessionProvider.GUEST).build());
        SignInActivity.user = "binder";
        // The bind session is installed alongside the current guest session instead of replacing
        // it.
        GGPlatform.initializeForBind(builder(GGLoginSession.SessionProvider.FACEBOOK)
                .setRequestCode(SDKConstants.OBTAIN_BIND_SESSION_REQUEST_CODE).build());
        Heard heard = new Heard();
        GGPlatform.GGGetSessionForBind(activity, heard);
        answerSignInScreen();

        GGLoginSession bind = heard.get();
        assertSame(bind, GGLoginSession.getCurrentBindSession());
        assertEquals(SessionStatus.TOKEN_AVAILABLE, bind.getSessionStatus());
        // The expected open id comes straight from the server for "facebook:binder", because the
        // same user at the same provider is always the same account.
        assertEquals(AuthService.exchangeFacebookTokenSync("facebook:binder", "u", "app", "key").optString("open_id"), bind.getOpenId());
        assertSame(current, GGLoginSession.getCurrentSession());
        assertNotEquals(current.getOpenId(), bind.getOpenId());
    }

    @Test
    public void savedSessionIsRestoredRenewedAndCleared() throws Exception {
        GGLoginSession signedIn = login(builder(GGLoginSession.SessionProvider.FACEBOOK).build());
        String oldToken = signedIn.getTokenValue().getAuthToken();
        // Only the in-memory current session is dropped, so getLastLoginSession has to read the
        // saved copy.
        GGLoginSession.setCurrentSession(null);

        // True means a saved session was found and made current, which the next line relies on.
        assertTrue(GGPlatform.getLastLoginSession(activity));
        // The restored session already holds a token, so login opens no screen; it renews the
        // token, keeping the open id and ending the old token.
        GGLoginSession renewed = login(GGLoginSession.getCurrentSession());
        assertEquals(SessionStatus.TOKEN_AVAILABLE, renewed.getSessionStatus());
        assertEquals(signedIn.getOpenId(), renewed.getOpenId());
        assertNotEquals(oldToken, renewed.getTokenValue().getAuthToken());
        assertTrue(AuthService.inspectTokenSync(oldToken).has("error"));

        Await<DataModel.UserInfoRet> info = new Await<>();
        // The callback's answer is stored as the user info.
        GGPlatform.GGGetUserInfo(activity, info::set);
        assertEquals(signedIn.getOpenId(), info.get().userInfo.openID);

        String token = renewed.getTokenValue().getAuthToken();
        // Clearing removes the saved session, so getLastLoginSession now finds nothing.
        GGLoginSession.clearSession();
        assertFalse(GGPlatform.getLastLoginSession(activity));
        // The server may end the token only after clearSession returns, so the check polls up to
        // 100 times, 20 ms apart, about 2 s in all.
        for (int i = 0; i < 100 && !AuthService.inspectTokenSync(token).has("error"); i++) {
            Thread.sleep(20);
        }
        assertTrue(AuthService.inspectTokenSync(token).has("error"));
    }
}
