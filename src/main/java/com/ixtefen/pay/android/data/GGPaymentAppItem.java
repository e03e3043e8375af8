/*
 * Filled only by parseList, which reads each object of a JSON array. No setters exist, so an item
 * never changes after parsing.
 */
package com.ixtefen.pay.android.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A game item that a store sku delivers: its name, icon and amount, and whether it is sold as a
 * promotion.
 */
public class GGPaymentAppItem {
    private String sku;
    private String name;
    private String icon;
    private int amount;
    private boolean promotion;

    /** The items of the array; entries that are no objects are left out. */
    public static List<GGPaymentAppItem> parseList(JSONArray json) {
        List<GGPaymentAppItem> list = new ArrayList<>();
        // A null array gives an empty list, never null.
        if (json == null) {
            return list;
        }
        for (int i = 0; i < json.length(); i++) {
            // optJSONObject yields null for an entry that is not an object, and that entry is
            // skipped, so list positions can differ from array positions.
            JSONObject entry = json.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            GGPaymentAppItem item = new GGPaymentAppItem();
            // The opt getters never throw: a missing key leaves "" for strings, 0 for amount and
            // false for promotion. For example, {"sku":"a"} gives sku "a", name "" and amount 0.
            item.sku = entry.optString("sku");
            item.name = entry.optString("name");
            item.icon = entry.optString("icon");
            item.amount = entry.optInt("amount");
            item.promotion = entry.optBoolean("is_promotion");
            list.add(item);
        }
        return list;
    }

    public int getAmount() {
        return amount;
    }

    public String getItemName() {
        return name;
    }

    public String getItemIcon() {
        return icon;
    }

    public String getItemSku() {
        return sku;
    }

    public boolean isPromotion() {
        return promotion;
    }
}
