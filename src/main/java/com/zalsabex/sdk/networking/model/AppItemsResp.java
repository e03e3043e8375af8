/*
 * Parses the app items answer. BaseResp reads the error code first, and only a success goes on to
 * parse the "app_items" array into GGPaymentAppItem objects.
 */
package com.zalsabex.sdk.networking.model;

import com.ixtefen.pay.android.GGErrorCode;
import com.ixtefen.pay.android.data.GGPaymentAppItem;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app items endpoint's answer: its error code and, on success, the game items the skus
 * deliver.
 */
public class AppItemsResp extends BaseResp {
    private List<GGPaymentAppItem> appItems;

    public static AppItemsResp parse(String response) {
        AppItemsResp resp = new AppItemsResp();
        resp.errorCode = resp.parseErrorCode(response);
        // On any error appItems stays null, so callers should check getErrorCode before using the
        // list.
        if (resp.errorCode != GGErrorCode.SUCCESS.getCode()) {
            return resp;
        }
        try {
            resp.appItems = GGPaymentAppItem.parseList(new JSONObject(response).optJSONArray("app_items"));
        } catch (JSONException e) {
            // A parse failure turns a success into NETWORK_RESPONSE_PARSE_FAIL and leaves appItems
            // null.
            resp.errorCode = GGErrorCode.NETWORK_RESPONSE_PARSE_FAIL.getCode();
        }
        return resp;
    }

    public List<GGPaymentAppItem> getAppItems() {
        return appItems;
    }
}
