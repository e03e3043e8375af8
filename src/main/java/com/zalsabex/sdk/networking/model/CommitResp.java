/*
 * Parses the Google payment commit answer. BaseResp reads the error code first, and only a success
 * goes on to read "transaction_id".
 */
package com.zalsabex.sdk.networking.model;

import com.ixtefen.pay.android.GGErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Google payment commit's answer: its error code and, on success, the server's transaction.
 */
public class CommitResp extends BaseResp {
    private String transactionId;

    public static CommitResp parse(String response) {
        CommitResp resp = new CommitResp();
        resp.errorCode = resp.parseErrorCode(response);
        if (resp.errorCode != GGErrorCode.SUCCESS.getCode()) {
            return resp;
        }
        try {
            // getString throws when the key is missing, so a success with no transaction_id
            // becomes NETWORK_RESPONSE_PARSE_FAIL and transactionId stays null.
            resp.transactionId = new JSONObject(response).getString("transaction_id");
        } catch (JSONException e) {
            resp.errorCode = GGErrorCode.NETWORK_RESPONSE_PARSE_FAIL.getCode();
        }
        return resp;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
