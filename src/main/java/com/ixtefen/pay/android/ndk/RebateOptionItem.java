/*
 * Turns the "rebates" array of a server answer into card objects. The string overload parses the
 * text and then hands the array to the JSONArray overload.
 */
package com.ixtefen.pay.android.ndk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A rebate card: its id, its name and whether the buyer may buy it now.
 */
public class RebateOptionItem {
    public long rebateId;
    public String name;
    public boolean validToPurchase;

    /** The "rebates" of a server answer; null when the answer has none. */
    public static List<RebateOptionItem> parseList(String response) {
        try {
            JSONArray rebates = new JSONObject(response).optJSONArray("rebates");
            // Unparseable text and a missing array both give null, while an empty array gives an
            // empty list, so a caller can tell a bad answer from an answer with no cards.
            return rebates == null ? null : parseList(rebates);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The cards of the array; entries that are no objects are left out. */
    public static List<RebateOptionItem> parseList(JSONArray json) {
        List<RebateOptionItem> list = new ArrayList<>();
        if (json == null) {
            return list;
        }
        for (int i = 0; i < json.length(); i++) {
            JSONObject entry = json.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            RebateOptionItem item = new RebateOptionItem();
            // Missing keys take the opt defaults: id 0, and false for valid_to_purchase. An entry
            // that lacks valid_to_purchase is therefore still listed, but as not buyable.
            item.rebateId = entry.optLong("id");
            item.name = entry.optString("name");
            item.validToPurchase = entry.optBoolean("valid_to_purchase");
            list.add(item);
        }
        return list;
    }
}
