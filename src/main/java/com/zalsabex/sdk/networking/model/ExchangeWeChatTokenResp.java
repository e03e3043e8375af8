/*
 * Parses a token exchange answer. read takes the error code from BaseResp and, only on success,
 * reads the open id and tokens. It is package-private so the Twitter subclass can reuse it on its
 * own instance.
 */
package com.zalsabex.sdk.networking.model;

import com.ixtefen.pay.android.GGErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The auth server's answer to a WeChat token exchange: the account's open id and its tokens.
 */
public class ExchangeWeChatTokenResp extends BaseResp {
    public String openId;
    public String accessToken;
    public String refreshToken;

    public static ExchangeWeChatTokenResp parse(String response) {
        ExchangeWeChatTokenResp resp = new ExchangeWeChatTokenResp();
        resp.read(response);
        return resp;
    }

    /** Fills the error code and, on success, the open id and tokens. */
    void read(String response) {
        errorCode = parseErrorCode(response);
        if (errorCode != GGErrorCode.SUCCESS.getCode()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(response);
            // open_id and access_token are required: if either is missing the code becomes
            // NETWORK_RESPONSE_PARSE_FAIL, though openId may already be set when only access_token
            // is missing.
            openId = json.getString("open_id");
            accessToken = json.getString("access_token");
            // Optional: an absent refresh_token becomes the empty string, not an error.
            refreshToken = json.optString("refresh_token");
        } catch (JSONException e) {
            errorCode = GGErrorCode.NETWORK_RESPONSE_PARSE_FAIL.getCode();
        }
    }
}
