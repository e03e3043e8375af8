/*
 * Maps each raw JSON response to exactly one onSuccess or onError call, using its "result" field.
 */
package com.zalsabex.sdk.plugin.impl.gglive.network;

import android.text.TextUtils;

import com.zalsabex.sdk.networking.HttpRequestTask;

import org.json.JSONObject;

public abstract class GGLiveCallback implements HttpRequestTask.JsonCallback {
    @Override
    public final void onResultObtained(JSONObject rawResponse) {

        if (rawResponse == null) {
            //the returned json is bad
            onError("error_network_exception");
        } else {
            String result = rawResponse.optString("result");
            if("success".equals(result)){
                // The reply is null if it is missing or not an object.
                onSuccess(rawResponse.optJSONObject("reply"));
            }else if(TextUtils.isEmpty(result)) {
                onError("error_unknown");
            }else {
                onError(result);
            }
        }
    }

    protected abstract void onSuccess(JSONObject reply);

    protected abstract void onError(String error);
}
