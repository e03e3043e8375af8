/*
 * Builds the form for the Google payment commit from a Play Billing Purchase. The numbers are sent
 * as decimal strings.
 */
package com.zalsabex.sdk.networking.model;

import com.android.billingclient.api.Purchase;

import java.util.HashMap;
import java.util.Map;

/**
 * The Google payment commit's request: the store's signed purchase record and the channel it
 * was bought through.
 */
public class CommitReq {
    public static Map<String, String> toParams(Purchase purchase, int channelId, int useGamePointQty) {
        Map<String, String> params = new HashMap<>();
        // The original JSON and its signature are sent unchanged, since the signature covers that
        // exact text.
        params.put("receipt", purchase.getOriginalJson());
        params.put("signature", purchase.getSignature());
        params.put("channel_id", String.valueOf(channelId));
        params.put("use_game_point_qty", String.valueOf(useGamePointQty));
        return params;
    }
}
