/*
 * Builds a rebate list response from raw response text. Null text becomes a parse-failure error
 * code. Otherwise BaseResp reads the error code first, and rebates are parsed only on success.
 */
package com.zalsabex.sdk.networking.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixtefen.pay.android.GGErrorCode;
import com.ixtefen.pay.android.ndk.RebateOptionItem;

import java.util.List;

public class RebatesResp extends BaseResp {
    private List<RebateOptionItem> rebates;

    @NonNull
    public static RebatesResp parse(@Nullable String response) {
        RebatesResp resp = new RebatesResp();
        if (response == null) {
            resp.errorCode = GGErrorCode.NETWORK_RESPONSE_PARSE_FAIL.getCode();
            return resp;
        }

        resp.errorCode = resp.parseErrorCode(response);
        // On any non-success code the rebates stay null, so callers must check errorCode before
        // reading getRebates.
        if (resp.errorCode != GGErrorCode.SUCCESS.getCode()) {
            return resp;
        }

        resp.rebates = RebateOptionItem.parseList(response);

        return resp;
    }

    @Nullable
    public List<RebateOptionItem> getRebates() {
        return rebates;
    }

    public void setRebates(@Nullable List<RebateOptionItem> list) {
        rebates = list;
    }
}
