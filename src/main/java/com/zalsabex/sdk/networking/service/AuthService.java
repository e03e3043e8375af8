/*
 * Static wrappers around the SDK's authentication endpoints. Each method builds its own parameter
 * map and takes its URL from SDKConstants, so no state is shared between calls. There are three
 * calling styles. registerGuest, grantGuestToken and bindGuestAccount run on a Bolts background
 * thread and hand the JSONObject to a callback. The *Sync methods return the SimpleNetworkClient
 * result directly on whatever thread calls them. exchangeWeChatToken and exchangeTwitterToken
 * return a Bolts Task: an HttpRequestTask call is followed by a continuation that turns failures
 * into exceptions and parses the body into a typed response.
 */
package com.zalsabex.sdk.networking.service;

import android.support.annotation.NonNull;

import bolts.Continuation;
import bolts.Task;

import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.data.GuestAccountRegInfo;
import com.zalsabex.sdk.networking.HttpRequestTask;
import com.zalsabex.sdk.networking.SimpleNetworkClient;
import com.zalsabex.sdk.networking.model.ExchangeTwitterTokenResp;
import com.zalsabex.sdk.networking.model.ExchangeWeChatTokenResp;
import com.zalsabex.sdk.request.ResponseType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class AuthService {
    /**
     * Posts a guest registration from a Bolts background thread. onCompleted is called inside
     * call(), so the callback runs on that background thread, and any UI work in it has to be
     * moved to the main thread by the caller.
     */
    public static void registerGuest(@NonNull final GuestAccountRegInfo guestAccountRegInfo,
            @NonNull final HttpRequestTask.JSONObjectCallback jsonObjectCallback) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                Map<String, String> params = new HashMap<>();
                params.put("password", guestAccountRegInfo.password);
                params.put("client_type", String.valueOf(2));
                // String.valueOf turns the numeric app_id and source fields of GuestAccountRegInfo
                // into decimal strings, because every form value in the map is a String.
                params.put("app_id", String.valueOf(guestAccountRegInfo.app_id));
                params.put("source", String.valueOf(guestAccountRegInfo.source));
                JSONObject resultHolder = SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getRegisterGuestAccountURL(), null, params, true);
                // Bolts catches an exception thrown by onCompleted and stores it in the Task
                // returned by callInBackground. That Task is dropped here, so such an exception
                // never reaches the caller.
                jsonObjectCallback.onCompleted(resultHolder);
                return null;
            }
        });
    }

    /**
     * Requests a guest token for a uid and password. The response_type text comes from
     * responseType.getStringValue(), and the result is delivered through the callback on the
     * background thread, as in registerGuest.
     */
    public static void grantGuestToken(final long uid, final String password, @NonNull final ResponseType responseType, final String clientId, @NonNull final HttpRequestTask.JSONObjectCallback jsonObjectCallback) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", String.valueOf(uid));
                // String.valueOf on a null password or clientId sends the literal text "null"
                // rather than leaving the field out.
                params.put("password", String.valueOf(password));
                params.put("response_type", responseType.getStringValue());
                params.put("client_type", String.valueOf(2));
                params.put("client_id", String.valueOf(clientId));
                JSONObject resultHolder = SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getGuestGrantTokenURL(), null, params, true);
                jsonObjectCallback.onCompleted(resultHolder);
                return null;
            }
        });
    }

    /**
     * Sends the regular access token and the guest access token together in one POST. The result
     * reaches the callback on the background thread, as in the other callback methods.
     */
    public static void bindGuestAccount(final String accessToken, final String guestAccessToken, @NonNull final HttpRequestTask.JSONObjectCallback jsonObjectCallback) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                Map<String, String> params = new HashMap<>();
                params.put("access_token", accessToken);
                params.put("guest_access_token", guestAccessToken);
                JSONObject resultHolder = SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getBindGuestAccountURL(), null, params,true);
                jsonObjectCallback.onCompleted(resultHolder);
                return null;
            }
        });
    }

    /**
     * Exchanges a Facebook access token using the authorization_code grant.
     * GGPlatform.getChannelSource() must not be null, because calling toString on null throws
     * NullPointerException before any request is made.
     */
    public static JSONObject exchangeFacebookTokenSync(String facebookAccessToken, String redirectUri, String clientId, String clientSecret) {
        final Map<String, String> params = new HashMap<>();
        params.put("grant_type", "authorization_code");
        params.put("facebook_access_token", facebookAccessToken);
        params.put("redirect_uri", redirectUri);
        params.put("source", GGPlatform.getChannelSource().toString());
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getAuthFacebookTokenExchangeUrl(), params);
    }

    /**
     * Same form as the Facebook exchange, but the authorization code goes under the key "code" and
     * is posted to getAuthServerExchangeTokenUrl.
     */
    public static JSONObject exchangeGarenaTokenSync(final String authCode, final String redirectUri, String clientId, String clientSecret){
        final Map<String, String> params = new HashMap<>();
        params.put("grant_type", "authorization_code");
        params.put("code", authCode);
        params.put("redirect_uri", redirectUri);
        params.put("source", GGPlatform.getChannelSource().toString());
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getAuthServerExchangeTokenUrl(), params);
    }

    /**
     * Unlike the Facebook and Garena exchanges, no grant_type or redirect_uri is sent; only the
     * token, source and client credentials are.
     */
    public static JSONObject exchangeGoogleTokenSync(String googleAccessToken, String clientId, String clientSecret) {
        final Map<String, String> params = new HashMap<>();
        params.put("google_access_token", googleAccessToken);
        params.put("source", GGPlatform.getChannelSource().toString());
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getAuthGoogleTokenExchangeUrl(), params);
    }

    /**
     * The Line and VK exchanges send only the platform token and client_id, with no source and no
     * client_secret.
     */
    public static JSONObject exchangeLineTokenSync(String lineAccessToken, String clientId) {
        final Map<String, String> params = new HashMap<>();
        params.put("line_access_token", lineAccessToken);
        params.put("client_id", clientId);
        return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getAuthLineTokenExchangeUrl(), params);
    }

    public static JSONObject exchangeVkTokenSync(String vkAccessToken, String clientId) {
        final Map<String, String> params = new HashMap<>();
        params.put("vk_access_token", vkAccessToken);
        params.put("client_id", clientId);
        return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getAuthVkTokenExchangeUrl(), params);
    }

    /**
     * The parameter map is built on the calling thread and captured by the background callable.
     * The request then runs on a Bolts background thread, and the continuation runs on
     * Task.BACKGROUND_EXECUTOR.
     */
    public static Task<ExchangeWeChatTokenResp> exchangeWeChatToken(String authCode, String clientId) {
        final Map<String, String> params = new HashMap<>();
        params.put("auth_code", authCode);
        params.put("client_id", clientId);
        return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
            @Override
            public HttpRequestTask.StringResult call() {
                HttpRequestTask requestTask = new HttpRequestTask(HttpRequestTask.RequestType.POST, params);
                return requestTask.executeStringSync(SDKConstants.getAuthWeChatTokenExchangeUrl());
            }
        }).continueWith(new Continuation<HttpRequestTask.StringResult, ExchangeWeChatTokenResp>() {
            @Override
            public ExchangeWeChatTokenResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
                // A faulted first step, or a null StringResult, becomes a plain IOException, so
                // the returned Task is faulted with IOException and the original cause is not
                // carried over.
                if (task.isFaulted() || task.getResult() == null) {
                    throw new IOException();
                }
                HttpRequestTask.StringResult result = task.getResult();
                // The timeout is checked before parsing, so a timed-out result faults the Task
                // with TimeoutException and never reaches parse.
                if (result.hasTimedOut) {
                    throw new TimeoutException();
                }

                return ExchangeWeChatTokenResp.parse(result.response);
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * Follows the same request, fault and timeout steps as exchangeWeChatToken, but also sends the
     * Twitter token secret.
     */
    public static Task<ExchangeTwitterTokenResp> exchangeTwitterToken(String twitterAccessToken, String tokenSecret, String clientId) {
        final Map<String, String> params = new HashMap<>();
        params.put("twitter_access_token", twitterAccessToken);
        params.put("token_secret", tokenSecret);
        params.put("client_id", clientId);
        return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
            @Override
            public HttpRequestTask.StringResult call() {
                HttpRequestTask requestTask = new HttpRequestTask(HttpRequestTask.RequestType.POST, params);
                return requestTask.executeStringSync(SDKConstants.getAuthTwitterTokenExchangeUrl());
            }
        }).continueWith(new Continuation<HttpRequestTask.StringResult, ExchangeTwitterTokenResp>() {
            @Override
            public ExchangeTwitterTokenResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
                if (task.isFaulted() || task.getResult() == null) {
                    throw new IOException();
                }
                HttpRequestTask.StringResult result = task.getResult();
                if (result.hasTimedOut) {
                    throw new TimeoutException();
                }

                return ExchangeTwitterTokenResp.parse(result.response);
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * Sends a logout GET with both tokens. The response is dropped, so the caller cannot tell
     * whether the server accepted the logout.
     */
    public static void logoutSync(String accessToken, String refreshToken) {
        final Map<String, String> params = new HashMap<>();
        params.put("access_token", accessToken);
        params.put("refresh_token", refreshToken);
        SimpleNetworkClient.getInstance().makeGetRequest(SDKConstants.getLogoutUrl(), params);
    }

    public static JSONObject inspectTokenSync(String accessToken) {
        final Map<String, String> params = new HashMap<>();
        params.put("token", accessToken);
        // The access token is sent under the key "token" instead of "access_token".
        return SimpleNetworkClient.getInstance().makeGetRequest(SDKConstants.getTokenInspectUrl(), params);
    }

    /**
     * Uses the refresh_token grant, so only the refresh token is needed and no client credentials
     * are sent.
     */
    public static JSONObject refreshTokenSync(String refreshToken) {
        final Map<String, String> params = new HashMap<>();
        params.put("refresh_token", refreshToken);
        params.put("grant_type", "refresh_token");

        return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getAuthRefreshTokenUrl(), params);
    }
}
