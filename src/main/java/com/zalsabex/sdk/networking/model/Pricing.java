/*
 * Turns a server pricing configuration in JSON into the GGPayment channel and denomination objects
 * shown for purchase. The string entry point parses the text, and the object overload then builds
 * a Pricing from its app, promos, subscriptions, channels, rebates and app_items sections. It
 * indexes rebates by id and, for each channel and SKU, builds a Denomination that carries promo
 * bonuses, subscription status and rebate naming. The nested model classes read leniently: a
 * missing object gives defaults or null, and a missing array gives an empty list.
 */
package com.zalsabex.sdk.networking.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.zalsabex.sdk.helper.BBLogger;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.data.GGPaymentAppItem;
import com.ixtefen.pay.android.ndk.RebateOptionItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pricing implements Serializable {

    private App app;
    private List<Promo> promoList;
    private Subscription subscription;
    private List<Channel> channels;
    private List<RebateOptionItem> rebates;
    private List<GGPaymentAppItem> appItems;

    /**
     * A null input gives a Pricing with every field null. Otherwise each section is parsed on its
     * own. App.parse and the local parseList methods never return null, but Subscription.parse
     * returns null when the plural "subscriptions" key is absent.
     */
    @NonNull
    public static Pricing parse(@Nullable JSONObject json) {
        Pricing pricing = new Pricing();
        if (json == null) {
            return pricing;
        }

        App app = App.parse(json.optJSONObject("app"));
        List<Promo> promoList = Promo.parseList(json.optJSONArray("promos"));
        Subscription sub = Subscription.parse(json.optJSONObject("subscriptions"));
        List<Channel> channels = Channel.parseList(json.optJSONArray("channels"));
        List<RebateOptionItem> rebates = RebateOptionItem.parseList(json.optJSONArray("rebates"));
        List<GGPaymentAppItem> appItems = GGPaymentAppItem.parseList(json.optJSONArray("app_items"));

        pricing.app = app;
        pricing.promoList = promoList;
        pricing.subscription = sub;
        pricing.channels = channels;
        pricing.rebates = rebates;
        pricing.appItems = appItems;
        return pricing;
    }

    /**
     * Returns null, not an empty list, for a null or empty string and for text that is not a JSON
     * object. The parse error is logged, so callers can tell a missing or broken config from one
     * with no channels.
     */
    @Nullable
    static List<GGPayment.PaymentChannel> toPaymentChannelList(@Nullable String serverConfig) {
        if (TextUtils.isEmpty(serverConfig)) {
            return null;
        }

        JSONObject json;
        try {
            json = new JSONObject(serverConfig);
        } catch (JSONException e) {
            BBLogger.e(e);
            return null;
        }

        return toPaymentChannelList(json);
    }

    /**
     * Converts every parsed channel into a PaymentChannel in server order. Each Channel.Sku
     * becomes a Denomination unless its rebate card exists and is not valid to purchase.
     */
    @Nullable
    private static List<GGPayment.PaymentChannel> toPaymentChannelList(@Nullable JSONObject json) {
        if (json == null) {
            return null;
        }

        Pricing pricing = Pricing.parse(json);
        App app = pricing.app;
        List<Promo> promoList = pricing.promoList;
        Subscription subscription = pricing.subscription;
        List<Channel> channels = pricing.channels;
        // Maps each rebate to its rebateId so SKUs can find theirs by rebateCardId.
        // LongSparseArray.append falls back to put for a key that is not larger than the last one,
        // so a later rebate with the same id replaces the earlier one.
        LongSparseArray<RebateOptionItem> rebateMap = new LongSparseArray<>();
        if (pricing.rebates != null) {
            for (RebateOptionItem rebate : pricing.rebates) {
                rebateMap.append(rebate.rebateId, rebate);
            }
        }

        List<GGPayment.PaymentChannel> paymentChannels = new ArrayList<>();
        for (Channel channel : channels) {
            GGPayment.PaymentChannel paymentChannel = new GGPayment.PaymentChannel();
            paymentChannel.setChannelId(channel.id);
            paymentChannel.setName(channel.info.name);
            paymentChannel.setIconUrl(channel.info.icon);
            paymentChannel.setDescription(channel.info.description);
            paymentChannel.setFlag(channel.info.flag);

            List<GGPayment.Denomination> denominationList = new ArrayList<>();
            for (Channel.Sku sku : channel.items) {
                // A SKU without rebate_card_id has id 0, so it only gets a rebate if the server
                // sent one whose id is 0.
                RebateOptionItem rebate = rebateMap.get(sku.rebateCardId);

                String name = sku.name;
                String iconUrl = app.pointIcon;
                String denominationId = sku.id;
                int pointAmount = sku.appPointAmount;
                String realAmount = sku.price;
                long rebateId = sku.rebateCardId;

                // app_point_bonus is a percentage of the sku's point amount, rounded up per promo
                int totalBonus = 0;
                // Each matching promo is counted once, even if it both targets this SKU and
                // applies to all items. For example, with 150 points, a 10% promo adds ceil(15.0)
                // = 15 and a one-time 7.5% promo adds ceil(11.25) = 12. That gives totalBonus 27
                // and oneTimeBonus 12.
                int oneTimeBonus = 0;
                for (Promo promo : promoList) {
                    if (promo.hasItem(channel.id, sku.id) || promo.isOnAllItems) {
                        // A promo parsed without app_point_bonus holds NaN. Math.ceil keeps the
                        // NaN, and the int cast turns it into 0, so such a promo adds no points.
                        int bonus = (int) Math.ceil(sku.appPointAmount * promo.appPointBonus / 100f);
                        totalBonus += bonus;
                        if (promo.isOneTimePromo) {
                            oneTimeBonus += bonus;
                        }
                    }
                }
                // Because of ceil, any positive percentage on a positive point amount adds at
                // least one point, so any matching promo of that kind marks the SKU as
                // recommended.
                boolean isRecommended = totalBonus > 0;
                GGPayment.Denomination denomination = new GGPayment.Denomination(name, denominationId, pointAmount,
                        iconUrl, realAmount, isRecommended, totalBonus, oneTimeBonus);
                denomination.setRebateId(rebateId);
                denomination.setAppItemId(sku.appItemId);
                denomination.setPointName(app.pointName);

                // Subscription details are attached only when the SKU itself has a "subscription"
                // object. The user's status comes from the separate top-level subscriptions map,
                // keyed by channel id and then SKU id.
                if (sku.subscription != null) {
                    int status;
                    long lastPaymentTime;
                    long gracePeriodExpire;

                    Subscription.Item.Info sub;
                    if (subscription != null && (sub = subscription.get(channel.id, sku.id)) != null) {
                        status = sub.status;
                        lastPaymentTime = sub.lastPaymentTime;
                        gracePeriodExpire = sub.gracePeriodExpire;
                    } else {
                        // These fallbacks match the defaults in Subscription.Item.Info.parse, so a
                        // SKU with no status entry and an entry with missing fields both give
                        // status -1 and zero times.
                        status = -1;
                        lastPaymentTime = 0;
                        gracePeriodExpire = 0;
                    }
                    denomination.setSubscription(new GGPayment.Denomination.Subscription(sku.subscription.period, status, lastPaymentTime, gracePeriodExpire, sku.subscription.introPrice, sku.subscription.introCycle, sku.subscription.introCurrencyAmount));
                }

                // This check runs after the denomination is fully built. An invalid rebate only
                // skips the add, and a valid one only replaces the display name with the rebate's
                // name.
                if (rebate != null) {
                    if (!rebate.validToPurchase) {
                        continue;
                    }
                    denomination.setName(rebate.name);
                }

                denominationList.add(denomination);
            }
            // A channel whose SKUs were all dropped by the rebate check is still added, with an
            // empty item list.
            paymentChannel.setItems(denominationList);

            paymentChannels.add(paymentChannel);
        }
        return paymentChannels;
    }

    /**
     * Point icon and name are shared by every denomination. They are empty strings when the "app"
     * object lacks those keys, but null when "app" itself is absent.
     */
    private static class App implements Serializable {
        private String pointIcon;
        private String pointName;

        @NonNull
        private static App parse(@Nullable JSONObject json) {
            App app = new App();
            if (json == null) {
                return app;
            }
            app.pointIcon = json.optString("point_icon", "");
            app.pointName = json.optString("point_name", "");
            return app;
        }
    }

    /**
     * A promo applies to a SKU either through isOnAllItems or through targetItems. targetItems
     * maps a channel id to the SKU ids it covers and starts empty, so a promo with no target_items
     * matches nothing by item.
     */
    private static class Promo implements Serializable {
        private long id;
        private boolean isOneTimePromo;
        private float appPointBonus;
        private boolean isOnAllItems;

        private Map<String, Set<String>> targetItems = new HashMap<>();

        /**
         * Returns false for a channel the promo does not list, as well as for a SKU that is not in
         * that channel's set.
         */
        private boolean hasItem(String channelId, String skuId) {
            if (!targetItems.containsKey(channelId)) {
                return false;
            }
            Set<String> skuSet = targetItems.get(channelId);
            return skuSet != null && skuSet.contains(skuId);
        }

        @Nullable
        private static Promo parse(@Nullable JSONObject json) {
            if (json == null) {
                return null;
            }

            Promo promo = new Promo();
            promo.id = json.optLong("id");
            promo.appPointBonus = (float) json.optDouble("app_point_bonus");
            promo.isOnAllItems = json.optBoolean("is_on_all_items");
            promo.isOneTimePromo = json.optBoolean("is_one_time_promo");

            JSONObject targetItemsJson = json.optJSONObject("target_items");
            if (targetItemsJson != null) {
                for (Iterator<String> i = targetItemsJson.keys(); i.hasNext(); ) {
                    String channelKey = i.next();
                    Object value = targetItemsJson.opt(channelKey);
                    // Entries that are not arrays are ignored. Array elements go through
                    // optString, so numeric SKU ids are stored as their string form and can still
                    // match Sku.id.
                    if (value instanceof JSONArray) {
                        Set<String> skuSet = new HashSet<>();
                        promo.targetItems.put(channelKey, skuSet);

                        JSONArray array = (JSONArray) value;
                        for (int j = 0; j < array.length(); j++) {
                            skuSet.add(array.optString(j));
                        }
                    }
                }
            }
            return promo;
        }

        @NonNull
        private static List<Promo> parseList(@Nullable JSONArray json) {
            List<Promo> list = new ArrayList<>();
            if (json == null) {
                return list;
            }

            for (int i = 0; i < json.length(); i++) {
                // Entries that are not JSON objects make parse return null and are skipped, so the
                // list holds only real promos.
                Promo promo = parse(json.optJSONObject(i));
                if (promo != null) {
                    list.add(promo);
                }
            }
            return list;
        }
    }

    /**
     * A channel is identified by the string id used for promo and subscription lookups. Its
     * display data sits in Info, and its purchasable SKUs sit in items.
     */
    private static class Channel implements Serializable {
        private String id;
        private Info info;
        private List<Sku> items;

        @NonNull
        private static Channel parse(@Nullable JSONObject json) {
            Channel channel = new Channel();
            if (json == null) {
                return channel;
            }

            channel.id = json.optString("id");
            channel.info = Info.parse(json.optJSONObject("info"));
            channel.items = Sku.parseList(json.optJSONArray("items"));
            return channel;
        }

        @NonNull
        private static List<Channel> parseList(@Nullable JSONArray json) {
            List<Channel> list = new ArrayList<>();
            if (json == null) {
                return list;
            }

            for (int i = 0; i < json.length(); i++) {
                // Every array slot adds a Channel, even one that is not an object. Such an entry
                // yields a Channel with null id, info and items.
                list.add(Channel.parse(json.optJSONObject(i)));
            }
            return list;
        }

        private static class Info implements Serializable {
            private long channelId;
            private String name;
            private String description;
            private int priority;
            private String icon;

            private int flag;

            /**
             * Uses optString and optInt without defaults, so missing keys become empty strings and
             * 0 rather than null.
             */
            @NonNull
            private static Info parse(@Nullable JSONObject json) {
                Info info = new Info();
                if (json == null) {
                    return info;
                }

                info.channelId = json.optLong("channel_id", 0);
                info.name = json.optString("name");
                info.description = json.optString("description");
                info.priority = json.optInt("priority");
                info.icon = json.optString("icon");
                info.flag = json.optInt("flag");
                return info;
            }
        }

        /**
         * A purchasable item. Its id must be unique within the channel, because promo targets and
         * subscription statuses are looked up by channel id and SKU id.
         */
        private static class Sku implements Serializable {
            private String id;
            private String name;
            private int appPointAmount;
            private String price;
            private float currencyAmount;
            private String currency;
            private long rebateCardId;
            private long appItemId;
            private Sub subscription;

            @Nullable
            private static Sku parse(@Nullable JSONObject json) {
                if (json == null) {
                    return null;
                }

                Sku item = new Sku();
                item.id = json.optString("id");
                item.name = json.optString("name");
                item.appPointAmount = json.optInt("app_point_amount");
                item.price = json.optString("price");
                // optDouble without a fallback returns NaN when currency_amount is missing or not
                // numeric.
                item.currencyAmount = (float) json.optDouble("currency_amount");
                item.currency = json.optString("currency");
                // 0 means no rebate card and no app item. A rebate or app item with id 0 cannot be
                // told apart from a missing one.
                item.rebateCardId = json.optLong("rebate_card_id", 0);
                item.appItemId = json.optLong("app_item_id", 0);
                item.subscription = Sub.parse(json.optJSONObject("subscription"));
                return item;
            }

            @NonNull
            private static List<Sku> parseList(@Nullable JSONArray json) {
                List<Sku> skuList = new ArrayList<>();
                if (json == null) {
                    return skuList;
                }

                for (int i = 0; i < json.length(); i++) {
                    Sku sku = Sku.parse(json.optJSONObject(i));
                    if (sku != null) {
                        skuList.add(sku);
                    }
                }
                return skuList;
            }

            /**
             * The subscription terms offered for a SKU: a billing period plus an intro price,
             * amount and cycle count.
             */
            private static class Sub implements Serializable {
                private int period;

                // optional
                private String introPrice;
                private double introCurrencyAmount;
                private int introCycle;

                @Nullable
                private static Sub parse(@Nullable JSONObject json) {
                    if (json == null) {
                        return null;
                    }

                    Sub sub = new Sub();
                    sub.period = json.optInt("period", 0);
                    // The intro fields default to "" and 0, so a subscription with no intro offer
                    // still passes complete values to the Denomination.Subscription constructor.
                    sub.introPrice = json.optString("intro_price", "");
                    sub.introCurrencyAmount = json.optDouble("intro_currency_amount", 0);
                    sub.introCycle = json.optInt("intro_cycle", 0);
                    return sub;
                }
            }
        }
    }

    /**
     * Status lookup shaped as channel id, then SKU id, then Info. Keys whose values are not
     * objects are skipped at both levels.
     */
    private static class Subscription implements Serializable {
        private Map<String, Item> channels;

        @Nullable
        private static Subscription parse(@Nullable JSONObject json) {
            if (json == null) {
                return null;
            }

            Subscription subscription = new Subscription();
            subscription.channels = new HashMap<>();
            for (Iterator<String> i = json.keys(); i.hasNext(); ) {
                String channelKey = i.next();
                Object value = json.opt(channelKey);
                if (value instanceof JSONObject) {
                    Item item = Item.parse((JSONObject) value);
                    if (item != null) {
                        subscription.channels.put(channelKey, item);
                    }
                }
            }
            return subscription;
        }

        /**
         * Returns null when the channel or SKU has no entry. The conversion then falls back to
         * status -1 with zero times.
         */
        @Nullable
        private Item.Info get(String channelId, String skuId) {
            if (channels == null || !channels.containsKey(channelId)) {
                return null;
            }

            Item item = channels.get(channelId);
            if (item != null && item.info != null && item.info.containsKey(skuId)) {
                return item.info.get(skuId);
            }
            return null;
        }

        private static class Item implements Serializable {
            private Map<String, Info> info;

            @Nullable
            private static Item parse(@Nullable JSONObject json) {
                if (json == null) {
                    return null;
                }

                Item item = new Item();
                item.info = new HashMap<>();
                for (Iterator<String> i = json.keys(); i.hasNext(); ) {
                    String skuKey = i.next();
                    Object value = json.opt(skuKey);
                    if (value instanceof JSONObject) {
                        Info info = Item.Info.parse((JSONObject) value);
                        if (info != null) {
                            item.info.put(skuKey, info);
                        }
                    }
                }
                return item;
            }

            private static class Info implements Serializable {
                private int status;
                private long lastPaymentTime;
                private long gracePeriodExpire;

                @Nullable
                private static Info parse(@Nullable JSONObject json) {
                    if (json == null) {
                        return null;
                    }

                    Info info = new Info();
                    // -1 marks an unknown status, and the channel conversion uses the same value
                    // when no entry exists at all.
                    info.status = json.optInt("status", -1);
                    info.lastPaymentTime = json.optLong("last_payment_time", 0);
                    info.gracePeriodExpire = json.optLong("grace_period_expire", 0);
                    return info;
                }
            }
        }
    }
}
