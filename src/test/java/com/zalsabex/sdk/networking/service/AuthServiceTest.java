/*
 * Checks AuthService's account calls against the local SdkServer, which is restarted before each
 * test. Callback calls are answered through Await, the Sync calls return the server's JSON
 * directly, and the Task calls return parsed responses. Refusals arrive inside the answer as
 * "error" or "error_code" entries, not as exceptions, so every test reads outcomes from the JSON
 * or from getErrorCode. Tokens are made by exchanging credentials of the form "provider:user",
 * whose prefix must match the exchange used.
 */
package com.zalsabex.sdk.networking.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import bolts.Task;

import com.ixtefen.pay.android.GGErrorCode;
import com.zalsabex.sdk.Await;
import com.zalsabex.sdk.data.GuestAccountRegInfo;
import com.zalsabex.sdk.networking.model.ExchangeTwitterTokenResp;
import com.zalsabex.sdk.networking.model.ExchangeWeChatTokenResp;
import com.zalsabex.sdk.request.ResponseType;
import com.zalsabex.server.SdkServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthServiceTest {

    @Before
    public void startServer() throws Exception {
        SdkServer.start();
    }

    /**
     * Asks for a TOKEN answer for app "app"; the reply holds uid, open_id and access_token on
     * success or error_code on refusal.
     */
    private static JSONObject grant(long uid, String password) {
        Await<JSONObject> answer = new Await<>();
        AuthService.grantGuestToken(uid, password, ResponseType.TOKEN, "app", answer::set);
        return answer.get();
    }

    @Test
    public void guestIsRegisteredThenGrantedWithItsPasswordOnly() {
        GuestAccountRegInfo info = new GuestAccountRegInfo();
        info.password = "secret";
        info.app_id = "app";
        info.source = 0;
        Await<JSONObject> registered = new Await<>();
        AuthService.registerGuest(info, registered::set);
        // The uid from registration, together with the password, is all that a later grant needs.
        long uid = registered.get().optLong("uid");

        JSONObject token = grant(uid, "secret");
        assertEquals(uid, token.optLong("uid"));
        // The access token given by the grant inspects to the same open id that the grant
        // reported.
        assertEquals(token.optString("open_id"), AuthService.inspectTokenSync(token.optString("access_token")).optString("open_id"));

        // A wrong password is refused with LOGIN_REFUSED in the answer, not by an exception.
        assertEquals(GGErrorCode.LOGIN_REFUSED.getCode(), grant(uid, "other").optInt("error_code"));
    }

    @Test
    public void bindingGuestEndsItsTokenAndKeepsTheAccount() {
        GuestAccountRegInfo info = new GuestAccountRegInfo();
        info.password = "pw";
        info.app_id = "app";
        Await<JSONObject> registered = new Await<>();
        AuthService.registerGuest(info, registered::set);
        String guestToken = grant(registered.get().optLong("uid"), "pw").optString("access_token");
        JSONObject account = AuthService.exchangeFacebookTokenSync("facebook:binder", "uri", "app", "key");

        Await<JSONObject> bound = new Await<>();
        // The account's token comes first and the guest's second; the answer carries the account's
        // open id, and the guest token no longer inspects as valid.
        AuthService.bindGuestAccount(account.optString("access_token"), guestToken, bound::set);
        assertEquals(account.optString("open_id"), bound.get().optString("open_id"));
        assertTrue(AuthService.inspectTokenSync(guestToken).has("error"));
    }

    @Test
    public void tokenIsKnownUntilRefreshedOrLoggedOut() {
        JSONObject first = AuthService.exchangeFacebookTokenSync("facebook:ann", "uri", "app", "key");
        String openId = first.optString("open_id");

        // A refresh issues a new access token, ends the old one and keeps the open id; the refresh
        // token works only once, so using it again gives an error.
        JSONObject renewed = AuthService.refreshTokenSync(first.optString("refresh_token"));
        assertNotEquals(first.optString("access_token"), renewed.optString("access_token"));
        assertTrue(AuthService.inspectTokenSync(first.optString("access_token")).has("error"));
        assertEquals(openId, AuthService.inspectTokenSync(renewed.optString("access_token")).optString("open_id"));
        assertTrue(AuthService.refreshTokenSync(first.optString("refresh_token")).has("error"));

        // After logout the access token inspects as ACCESS_TOKEN_INVALID.
        AuthService.logoutSync(renewed.optString("access_token"), renewed.optString("refresh_token"));
        assertEquals(GGErrorCode.ACCESS_TOKEN_INVALID.getCode(),
                AuthService.inspectTokenSync(renewed.optString("access_token")).optInt("error_code"));
    }

    @Test
    public void eachProviderExchangeGivesThatProvidersAccount() {
        JSONObject[] answers = {
                AuthService.exchangeGarenaTokenSync("garena:bo", "uri", "app", "key"),
                AuthService.exchangeGoogleTokenSync("google:bo", "app", "key"),
                AuthService.exchangeLineTokenSync("line:bo", "app"),
                AuthService.exchangeVkTokenSync("vk:bo", "app")};
        int[] platforms = {1, 8, 5, 6};
        for (int i = 0; i < answers.length; i++) {
            JSONObject inspected = AuthService.inspectTokenSync(answers[i].optString("access_token"));
            assertEquals(platforms[i], inspected.optInt("platform"));
        }
        // The same user at the same provider is the same account.
        assertEquals(answers[1].optString("open_id"),
                AuthService.exchangeGoogleTokenSync("google:bo", "app", "key").optString("open_id"));
        // A GOOGLE credential sent to the FACEBOOK exchange is refused with LOGIN_REFUSED.
        assertEquals(GGErrorCode.LOGIN_REFUSED.getCode(),
                AuthService.exchangeFacebookTokenSync("google:bo", "uri", "app", "key").optInt("error_code"));
    }

    @Test
    public void taskExchangesParseTheServersAnswer() throws Exception {
        // Task exchanges are awaited with waitForCompletion, and the server's answer is parsed
        // into a response object; a WeChat account inspects as platform 7.
        Task<ExchangeWeChatTokenResp> weChat = AuthService.exchangeWeChatToken("wechat:cy", "app");
        weChat.waitForCompletion();
        assertEquals(GGErrorCode.SUCCESS.getCode(), weChat.getResult().getErrorCode());
        assertEquals(7, AuthService.inspectTokenSync(weChat.getResult().accessToken).optInt("platform"));

        // A refusal still completes the task with a result carrying LOGIN_REFUSED, so callers
        // check getErrorCode instead of expecting a faulted task.
        Task<ExchangeTwitterTokenResp> refused = AuthService.exchangeTwitterToken("facebook:cy", "secret", "app");
        refused.waitForCompletion();
        assertEquals(GGErrorCode.LOGIN_REFUSED.getCode(), refused.getResult().getErrorCode());
    }
}
