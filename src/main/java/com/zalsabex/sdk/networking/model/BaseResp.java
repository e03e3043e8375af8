/*
 * Base for the response parsers: holds the error code that each subclass's parse fills first and
 * then checks before reading anything else.
 */
package com.zalsabex.sdk.networking.model;

import com.ixtefen.pay.android.GGErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server answer's error code: the answer's "error_code", SUCCESS when it has none.
 */
public class BaseResp {
    protected int errorCode;

    /** NETWORK_RESPONSE_PARSE_FAIL when the answer is no JSON object. */
    protected int parseErrorCode(String response) {
        try {
            // An answer without "error_code" counts as SUCCESS; optInt also falls back to SUCCESS
            // when the value is not a number.
            return new JSONObject(response).optInt("error_code", GGErrorCode.SUCCESS.getCode());
        } catch (JSONException | NullPointerException e) {
            return GGErrorCode.NETWORK_RESPONSE_PARSE_FAIL.getCode();
        }
    }

    public int getErrorCode() {
        return errorCode;
    }
}
