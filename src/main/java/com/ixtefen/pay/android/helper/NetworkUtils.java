/*
 * Both filters take channel lists from the channels endpoint. The normal filter first removes the
 * rebate items from each channel and then passes the list to filterChannels, which drops the
 * channels left with nothing.
 */
package com.ixtefen.pay.android.helper;

import com.ixtefen.pay.android.data.GGPayment;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters of the payment channel lists that the channels endpoint gives.
 */
public class NetworkUtils {
    /** The channels with only their normal items (no rebate card); channels left empty go. */
    public static List<GGPayment.PaymentChannel> filterNormalPaymentChannelList(List<GGPayment.PaymentChannel> channels) {
        for (GGPayment.PaymentChannel channel : channels) {
            List<GGPayment.Denomination> normal = new ArrayList<>();
            for (GGPayment.Denomination item : channel.getItems()) {
                // A rebate id of 0 marks an ordinary item; any other value ties the item to a
                // rebate card.
                if (item.getRebateId() == 0) {
                    normal.add(item);
                }
            }
            // The channel objects passed in are changed in place, so the caller's channels also
            // lose their rebate items even though a new list is returned.
            channel.setItems(normal);
        }
        return filterChannels(channels);
    }

    /** The channels that have an item to sell. */
    public static List<GGPayment.PaymentChannel> filterChannels(List<GGPayment.PaymentChannel> channels) {
        List<GGPayment.PaymentChannel> kept = new ArrayList<>();
        for (GGPayment.PaymentChannel channel : channels) {
            if (!channel.getItems().isEmpty()) {
                kept.add(channel);
            }
        }
        return kept;
    }
}
