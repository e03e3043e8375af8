/*
 * Static calls for the live-streaming backend. Each builds a JSON body (or, for account info, a
 * cookie header) and starts an HttpRequestTask with executeParallel. The response is delivered
 * only through the JsonCallback, and no method returns a result. The session token for most calls
 * comes from getSessionToken, whose body carries token_id, token and uid.
 */
package com.zalsabex.sdk.networking.service;

import android.text.TextUtils;

import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.networking.HttpParam;
import com.zalsabex.sdk.networking.HttpRequestTask;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveService {
    //Heartbeat
    public static void postHeartbeat(String sessionToken, HttpRequestTask.JsonCallback jsonCallback) {
        // If JSONObject.put fails, the exception is only printed, and the request is still sent
        // with whatever keys were added before the failure. Every JSON-body method here handles it
        // this way.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("session_token", sessionToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSONObject constructor of HttpRequestTask sends this object as the request body. The
        // outcome arrives through jsonCallback.
        HttpRequestTask httpRequestTask = new HttpRequestTask(jsonObject, jsonCallback);
        httpRequestTask.executeParallel(SDKConstants.getGGLiveHeartbeatUrl());
    }

    public static void verifyChannelStream(String sessionToken, String streamKey, HttpRequestTask.JsonCallback jsonCallback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("session_token", sessionToken);
            jsonObject.put("stream_key", streamKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequestTask httpRequestTask = new HttpRequestTask(jsonObject, jsonCallback);
        httpRequestTask.executeParallel(SDKConstants.getGGLiveVerifyChannelStreamUrl());
    }

    public static void stopChannelStream(String sessionToken, String machineId, HttpRequestTask.JsonCallback jsonCallback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("session_token", sessionToken);
            jsonObject.put("machine_id", machineId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequestTask httpRequestTask = new HttpRequestTask(jsonObject, jsonCallback);
        httpRequestTask.executeParallel(SDKConstants.getGGLiveStopChannelStreamUrl());
    }

    public static void getAccountInfo(String ssoSessionToken, HttpRequestTask.JsonCallback jsonCallback) {
        // No body is sent (null). The SSO session token travels only as a "sso_session" cookie
        // header.
        HttpParam httpParam = new HttpParam("Cookie", "sso_session=" + ssoSessionToken);
        HttpRequestTask httpRequestTask = new HttpRequestTask(Collections.singletonList(httpParam), null, jsonCallback);
        httpRequestTask.executeParallel(SDKConstants.getGGLiveGetAccountInfoUrl());
    }

    public static void initChannelStream(String sessionToken, String region, int categoryId, String machineId, HttpRequestTask.JsonCallback jsonCallback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("session_token", sessionToken);
            jsonObject.put("region", region);
            // category_id and client_type are put as ints, so they go out as JSON numbers rather
            // than strings.
            jsonObject.put("category_id", categoryId);
            jsonObject.put("client_type", 4355);
            jsonObject.put("machine_id", machineId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequestTask httpRequestTask = new HttpRequestTask(jsonObject, jsonCallback);
        httpRequestTask.executeParallel(SDKConstants.getGGLiveInitChannelStreamUrl());
    }

    public static void registerChannel(String sessionToken, String name, String description, HttpRequestTask.JsonCallback jsonCallback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("session_token", sessionToken);
            jsonObject.put("name", name);
            jsonObject.put("description", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequestTask httpRequestTask = new HttpRequestTask(jsonObject, jsonCallback);
        httpRequestTask.executeParallel(SDKConstants.getGGLiveRegisterChannelUrl());
    }

    public static void updateChannel(String sessionToken, String name, String description, HttpRequestTask.JsonCallback jsonCallback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("session_token", sessionToken);
            // TextUtils.isEmpty is true for both null and "", so empty fields are left out and the
            // update sends only what was given. Example: name "A" with description "" produces a
            // body with session_token and name only.
            if(!TextUtils.isEmpty(name)) {
                jsonObject.put("name", name);
            }
            if(!TextUtils.isEmpty(description)) {
                jsonObject.put("description", description);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequestTask httpRequestTask = new HttpRequestTask(jsonObject, jsonCallback);
        httpRequestTask.executeParallel(SDKConstants.getGGLiveUpdateChannelInfoUrl());
    }

    public static void getChannelInfo(String sessionToken, HttpRequestTask.JsonCallback jsonCallback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("session_token", sessionToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequestTask httpRequestTask = new HttpRequestTask(jsonObject, jsonCallback);
        httpRequestTask.executeParallel(SDKConstants.getGGLiveGetChannelInfoUrl());
    }

    public static void refreshToken(String sessionToken, HttpRequestTask.JsonCallback jsonCallback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("session_token", sessionToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequestTask httpRequestTask = new HttpRequestTask(jsonObject, jsonCallback);
        httpRequestTask.executeParallel(SDKConstants.getGGLiveGetRefreshTokenUrl());
    }

    public static void getSessionToken(long tokenId, String token, long uid, HttpRequestTask.JsonCallback jsonCallback) {
        JSONObject jsonObject = new JSONObject();
        try {
            // token_id and uid are put as longs, so they are sent as JSON numbers, while token
            // stays a string.
            jsonObject.put("token_id", tokenId);
            jsonObject.put("token", token);
            jsonObject.put("uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequestTask httpRequestTask = new HttpRequestTask(jsonObject, jsonCallback);
        httpRequestTask.executeParallel(SDKConstants.getGGLiveGetSessionTokenUrl());
    }
}
