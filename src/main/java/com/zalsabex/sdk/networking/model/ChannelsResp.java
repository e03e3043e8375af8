/*
 * Parses the payment channels answer. parse reads the error code and, only on success, gets the
 * channel list from Pricing. parseV1 builds on parse and then filters each channel's items by
 * rebate id, changing the channel objects in place.
 */
package com.zalsabex.sdk.networking.model;

import com.ixtefen.pay.android.GGErrorCode;
import com.ixtefen.pay.android.data.GGPayment;

import java.util.ArrayList;
import java.util.List;

/**
 * The channels endpoint's answer: its error code and, on success, the payment channels that
 * Pricing makes of it.
 */
public class ChannelsResp extends BaseResp {
    private List<GGPayment.PaymentChannel> channels;

    public static ChannelsResp parse(String response) {
        ChannelsResp resp = new ChannelsResp();
        resp.errorCode = resp.parseErrorCode(response);
        // Channels stay null unless the code is SUCCESS.
        if (resp.errorCode == GGErrorCode.SUCCESS.getCode()) {
            resp.channels = Pricing.toPaymentChannelList(response);
        }
        return resp;
    }

    /**
     * The first version's answer: each channel keeps the items of the rebate id asked for, its
     * normal items for null or 0, all of them for -1.
     */
    public static ChannelsResp parseV1(String response, Long rebateId) {
        ChannelsResp resp = parse(response);
        // Returns unfiltered when there are no channels or when -1 asks for every item.
        if (resp.channels == null || (rebateId != null && rebateId == -1)) {
            return resp;
        }
        // Null is treated as 0, the id of the normal items.
        long wanted = rebateId == null ? 0 : rebateId;
        for (GGPayment.PaymentChannel channel : resp.channels) {
            List<GGPayment.Denomination> items = new ArrayList<>();
            for (GGPayment.Denomination item : channel.getItems()) {
                // With wanted 5 and item rebate ids 0, 5 and 5, the channel keeps the two items
                // with id 5.
                if (item.getRebateId() == wanted) {
                    items.add(item);
                }
            }
            // Replaces the items of the channel object itself, not of a copy.
            channel.setItems(items);
        }
        return resp;
    }

    public List<GGPayment.PaymentChannel> getChannels() {
        return channels;
    }

    public void setChannels(List<GGPayment.PaymentChannel> channels) {
        this.channels = channels;
    }
}
