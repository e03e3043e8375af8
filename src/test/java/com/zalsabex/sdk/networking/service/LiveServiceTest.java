/*
 * Checks LiveService's calls against the local SdkServer. Before each test, signIn gets an access
 * token for "facebook:streamer" and trades it with getSessionToken for the live session token that
 * every later call takes. The call helper runs one request with a GGLiveCallback and returns its
 * outcome as a JSONObject, so success replies and error words are both read with optString.
 */
package com.zalsabex.sdk.networking.service;

import static org.junit.Assert.assertEquals;

import com.zalsabex.sdk.Await;
import com.zalsabex.sdk.networking.HttpRequestTask;
import com.zalsabex.sdk.plugin.impl.gglive.network.GGLiveCallback;
import com.zalsabex.server.SdkServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveServiceTest {

    /** The outcome of one call: the reply on success, {"error": word} on an error. */
    private interface Call {
        void run(HttpRequestTask.JsonCallback callback);
    }

    /**
     * Success gives the reply itself; an error gives a new object whose only key is "error",
     * holding the server's word.
     */
    private static JSONObject call(Call call) {
        final Await<JSONObject> answer = new Await<>();
        call.run(new GGLiveCallback() {
            @Override
            protected void onSuccess(JSONObject reply) {
                answer.set(reply);
            }

            @Override
            protected void onError(String error) {
                try {
                    // JSONObject.put declares a checked JSONException, so it is rethrown as an
                    // AssertionError, which fails the test.
                    answer.set(new JSONObject().put("error", error));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        return answer.get();
    }

    private String session;

    @Before
    public void signIn() throws Exception {
        SdkServer.start();
        JSONObject token = AuthService.exchangeFacebookTokenSync("facebook:streamer", "uri", "app", "key");
        session = call(c -> LiveService.getSessionToken(1, token.optString("access_token"), token.optLong("uid"), c)).optString("session_token");
    }

    @Test
    public void channelIsRegisteredUpdatedAndReadBack() {
        call(c -> LiveService.registerChannel(session, "Town", "building", c));
        // An empty name leaves the name unchanged: it stays "Town" while the description becomes
        // "farming".
        call(c -> LiveService.updateChannel(session, "", "farming", c));
        JSONObject channel = call(c -> LiveService.getChannelInfo(session, c));
        assertEquals("Town", channel.optString("name"));
        assertEquals("farming", channel.optString("description"));
    }

    @Test
    public void streamIsStartedVerifiedAndStoppedByItsMachine() {
        call(c -> LiveService.registerChannel(session, "Town", "", c));
        // Starting a stream returns the key that verification expects; machine "m1" is the one
        // recorded as running the stream.
        String key = call(c -> LiveService.initChannelStream(session, "SG", 2, "m1", c)).optString("stream_key");
        assertEquals("error_stream_key", call(c -> LiveService.verifyChannelStream(session, "other", c)).optString("error"));
        // optString with a null default gives null when the reply has no "error" key, meaning the
        // call succeeded.
        assertEquals(null, call(c -> LiveService.verifyChannelStream(session, key, c)).optString("error", null));
        // Only the machine that started the stream can stop it; "m2" gets error_no_stream and the
        // stream keeps running for "m1".
        assertEquals("error_no_stream", call(c -> LiveService.stopChannelStream(session, "m2", c)).optString("error"));
        assertEquals(null, call(c -> LiveService.stopChannelStream(session, "m1", c)).optString("error", null));
    }

    @Test
    public void refreshedSessionReplacesTheOldOne() {
        // Refreshing issues a new session token and ends the old one, which then gets
        // error_session.
        String renewed = call(c -> LiveService.refreshToken(session, c)).optString("session_token");
        assertEquals("error_session", call(c -> LiveService.postHeartbeat(session, c)).optString("error"));
        // The account name is the user part of the credential the session was made from.
        assertEquals("streamer", call(c -> LiveService.getAccountInfo(renewed, c)).optString("name"));
    }

    @Test
    public void unknownSessionAndTokenGetTheServersErrorWord() {
        assertEquals("error_session", call(c -> LiveService.postHeartbeat("unknown", c)).optString("error"));
        assertEquals("error_token", call(c -> LiveService.getSessionToken(1, "unknown", 5, c)).optString("error"));
    }
}
