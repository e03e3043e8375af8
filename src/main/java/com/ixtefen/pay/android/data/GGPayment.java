/*
 * Holds the buyer's payment settings, which only GGPaymentBuilder writes, since the fields have no
 * setters. The builder creates one instance up front and build returns it, so setters called after
 * build still change the built payment. A payment is also its own GGPayRequest. PaymentChannel and
 * Denomination are plain holders filled by setters and constructors. Denomination folds bonus
 * points into its point count and may carry a Subscription record.
 */
package com.ixtefen.pay.android.data;

import com.ixtefen.pay.android.GGPayRequest;

import java.util.List;
import java.util.Locale;

/**
 * A payment of the signed-in buyer: the app, the buyer and token, and the rebate card asked for
 * (null or 0 none, -1 all, else that card). It is its own payment request. PaymentChannel and
 * Denomination are what the buyer can pay through and for.
 */
public class GGPayment implements GGPayRequest {
    private String appId;
    private String buyerId;
    private String token;
    private int platform;
    /**
     * A Long rather than a long, so the builder can leave it null as well as set 0, -1 or a card
     * id.
     */
    private Long rebateId;
    private boolean convertGooglePlayPrices;
    // API version 1 takes the first channels endpoint; the default takes the second.
    private int apiVersion = 2;

    @Override
    public GGPayment getClientPaymentRequest() {
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public String getBuyerId() {
        return buyerId;
    }

    public String getToken() {
        return token;
    }

    public int getPlatform() {
        return platform;
    }

    public Long getRebateId() {
        return rebateId;
    }

    public int getApiVersion() {
        return apiVersion;
    }

    /** The game server of the buyer's role; the game has one, 0. */
    public int getAppServerId() {
        return 0;
    }

    /** The buyer's role on the game server; the game has none, 0. */
    public long getRoleId() {
        return 0;
    }

    /** The device's locale, in which the servers name things. */
    public String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * As a nested class it sets the payment's private fields directly, and each setter returns the
     * builder so calls can be chained.
     */
    public static class GGPaymentBuilder {
        /**
         * The one payment every setter writes into; it exists from the builder's creation.
         */
        private final GGPayment payment = new GGPayment();

        public GGPaymentBuilder setAppId(String appId) {
            payment.appId = appId;
            return this;
        }

        public GGPaymentBuilder setBuyerId(String buyerId) {
            payment.buyerId = buyerId;
            return this;
        }

        public GGPaymentBuilder setToken(String token) {
            payment.token = token;
            return this;
        }

        public GGPaymentBuilder setPlatform(int platform) {
            payment.platform = platform;
            return this;
        }

        public GGPaymentBuilder setRebateId(Long rebateId) {
            payment.rebateId = rebateId;
            return this;
        }

        public GGPaymentBuilder setConvertGooglePlayPrices(boolean convert) {
            payment.convertGooglePlayPrices = convert;
            return this;
        }

        public GGPaymentBuilder setApiVersion(int apiVersion) {
            payment.apiVersion = apiVersion;
            return this;
        }

        /**
         * Returns the same object on every call: two build() calls give one payment, and later
         * setters still change it.
         */
        public GGPayment build() {
            return payment;
        }
    }

    /** A way to pay (a store or a card) with the items it sells. */
    public static class PaymentChannel {
        /**
         * Held as a string here, but processPaymentWithChannelItem parses it with
         * Integer.parseInt, so it must be numeric there.
         */
        private String channelId;
        private String name;
        private String iconUrl;
        private String description;
        private int flag;
        /**
         * Null until setItems is called.
         */
        private List<Denomination> items;

        public String getChannelId() {
            return channelId;
        }

        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public List<Denomination> getItems() {
            return items;
        }

        public void setItems(List<Denomination> items) {
            this.items = items;
        }
    }

    /** An item on sale: its store sku, price and the app points it gives. */
    public static class Denomination {
        private String name;
        /**
         * Constructor fields are final; only name, appItemId, rebateId, pointName and subscription
         * change later, through setters.
         */
        private final String itemId;
        private final int appPoints;
        private final String iconUrl;
        private final String price;
        private final boolean recommended;
        private final int bonusAppPoints;
        private final int oneTimeBonusAppPoints;
        private long appItemId;
        private long rebateId;
        private String pointName;
        private Subscription subscription;

        /**
         * appItemId and rebateId start at 0 and subscription at null, so a new item is a normal,
         * non-subscription item until its setters run.
         */
        public Denomination(String name, String itemId, int appPoints, String iconUrl, String price,
                boolean recommended, int bonusAppPoints, int oneTimeBonusAppPoints) {
            this.name = name;
            this.itemId = itemId;
            this.appPoints = appPoints;
            this.iconUrl = iconUrl;
            this.price = price;
            this.recommended = recommended;
            this.bonusAppPoints = bonusAppPoints;
            this.oneTimeBonusAppPoints = oneTimeBonusAppPoints;
        }

        /** The store sku. */
        public String getItemId() {
            return itemId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPrice() {
            return price;
        }

        /** The app points a purchase gives: the item's own and the promos' bonus. */
        public int getAppPoints() {
            // oneTimeBonusAppPoints is not added: 100 points with a bonus of 20 and a one-time
            // bonus of 50 give 120.
            return appPoints + bonusAppPoints;
        }

        public long getAppItemId() {
            return appItemId;
        }

        public void setAppItemId(long appItemId) {
            this.appItemId = appItemId;
        }

        /** The rebate card the item sells; 0 for a normal item. */
        public long getRebateId() {
            // A long that is never null, unlike GGPayment's Long rebateId.
            return rebateId;
        }

        public void setRebateId(long rebateId) {
            this.rebateId = rebateId;
        }

        public void setPointName(String pointName) {
            this.pointName = pointName;
        }

        /**
         * Decided by the presence of a Subscription record; setSubscription(null) makes the item a
         * regular one again.
         */
        public boolean isSubscription() {
            return subscription != null;
        }

        public Subscription getSubscription() {
            return subscription;
        }

        public void setSubscription(Subscription subscription) {
            this.subscription = subscription;
        }

        /**
         * A subscription item's period (days) and the buyer's record of it: status -1 and times 0
         * when the buyer has none.
         */
        public static class Subscription {
            private final int period;
            private final int status;
            private final long lastPaymentTime;
            private final long gracePeriodExpire;
            private final String introPrice;
            private final int introCycle;
            private final double introCurrencyAmount;

            /**
             * Immutable once built; a changed record needs a new Subscription.
             */
            public Subscription(int period, int status, long lastPaymentTime, long gracePeriodExpire,
                    String introPrice, int introCycle, double introCurrencyAmount) {
                this.period = period;
                this.status = status;
                this.lastPaymentTime = lastPaymentTime;
                this.gracePeriodExpire = gracePeriodExpire;
                this.introPrice = introPrice;
                this.introCycle = introCycle;
                this.introCurrencyAmount = introCurrencyAmount;
            }

            public int getPeriod() {
                return period;
            }

            public int getStatus() {
                return status;
            }

            public long getLastPaymentTime() {
                return lastPaymentTime;
            }
        }
    }
}
