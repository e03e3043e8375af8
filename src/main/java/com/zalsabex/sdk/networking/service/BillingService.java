/*
 * Static calls for the billing flow: redeeming rebate cards, committing Google Play purchases, and
 * fetching app items, rebate options and payment channels. Most methods share one Bolts pattern. A
 * background callable runs a blocking HttpRequestTask, and a continuation on
 * Task.BACKGROUND_EXECUTOR turns a fault or null result into IOException and a timeout into
 * TimeoutException, then parses the response. getProductItems adds post-processing after that
 * pattern: it filters channels by the rebate id on the pay request, and for rebate id -1 it makes
 * a second rebate-options request inside the continuation to rename items before filtering.
 */
package com.zalsabex.sdk.networking.service;

import android.content.Context;

import bolts.Continuation;
import bolts.Task;

import com.android.billingclient.api.Purchase;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.helper.Helper;
import com.zalsabex.sdk.networking.HttpRequestTask;
import com.zalsabex.sdk.networking.model.AppItemsResp;
import com.zalsabex.sdk.networking.model.ChannelsResp;
import com.zalsabex.sdk.networking.model.CommitReq;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.networking.model.RebatesResp;
import com.ixtefen.pay.android.GGErrorCode;
import com.ixtefen.pay.android.GGPayRequest;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.data.GGRebateOptionsRequest;
import com.ixtefen.pay.android.helper.NetworkUtils;
import com.ixtefen.pay.android.ndk.RebateOptionItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

public class BillingService {
    /**
     * The result comes back only through resultCallback; the method itself returns nothing. The
     * caller's params map is passed straight into the POST body.
     */
    public static void redeemRebateCard(HttpRequestTask.StringCallback resultCallback, Map<String, String> params) {
        HttpRequestTask httpRequestTask = new HttpRequestTask(HttpRequestTask.RequestType.POST, params, resultCallback);
        httpRequestTask.executeParallel(SDKConstants.getRedeemURL());
    }

    public static Task<CommitResp> commitGooglePayment(final Context context, Purchase purchase, int channelId, int useGamePointQty) {
        // CommitReq.toParams runs on the calling thread, so a problem in the purchase data
        // surfaces there rather than as a faulted Task.
        final Map<String, String> params = CommitReq.toParams(purchase, channelId, useGamePointQty);
        return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
            @Override
            public HttpRequestTask.StringResult call() {
                HttpRequestTask requestTask = new HttpRequestTask(HttpRequestTask.RequestType.POST, params);
                return requestTask.executeStringSync(SDKConstants.getGoogleCommitPayUrl());
            }
        }).continueWith(new Continuation<HttpRequestTask.StringResult, CommitResp>() {
            @Override
            public CommitResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
                if (task.isFaulted() || task.getResult() == null) {
                    throw new IOException();
                }
                HttpRequestTask.StringResult result = task.getResult();
                if (result.hasTimedOut) {
                    throw new TimeoutException();
                }
                return CommitResp.parse(result.response);
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * GET with the caller's params, mapped to AppItemsResp. getPaymentRebates and
     * getPaymentChannels below follow the same steps, differing only in URL and parser.
     */
    public static Task<AppItemsResp> getPaymentAppItems(final Map<String, String> params) {
        return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
            @Override
            public HttpRequestTask.StringResult call() {
                HttpRequestTask requestTask = new HttpRequestTask(HttpRequestTask.RequestType.GET, params);
                return requestTask.executeStringSync(SDKConstants.getPaymentItems());
            }
        }).continueWith(new Continuation<HttpRequestTask.StringResult, AppItemsResp>() {
            @Override
            public AppItemsResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
                if (task.isFaulted() || task.getResult() == null) {
                    throw new IOException();
                }
                HttpRequestTask.StringResult result = task.getResult();
                if (result.hasTimedOut) {
                    throw new TimeoutException();
                }
                return AppItemsResp.parse(result.response);
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    public static Task<RebatesResp> getPaymentRebates(final Map<String, String> params) {
        return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
            @Override
            public HttpRequestTask.StringResult call() {
                HttpRequestTask requestTask = new HttpRequestTask(HttpRequestTask.RequestType.GET, params);
                return requestTask.executeStringSync(SDKConstants.getRebateOptionsUrl());
            }
        }).continueWith(new Continuation<HttpRequestTask.StringResult, RebatesResp>() {
            @Override
            public RebatesResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
                if (task.isFaulted() || task.getResult() == null) {
                    throw new IOException();
                }
                HttpRequestTask.StringResult result = task.getResult();
                if (result.hasTimedOut) {
                    throw new TimeoutException();
                }
                return RebatesResp.parse(result.response);
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    public static Task<ChannelsResp> getPaymentChannels(final Map<String, String> params) {
        return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
            @Override
            public HttpRequestTask.StringResult call() {
                HttpRequestTask requestTask = new HttpRequestTask(HttpRequestTask.RequestType.GET, params);
                return requestTask.executeStringSync(SDKConstants.getChannelsGetUrl());
            }
        }).continueWith(new Continuation<HttpRequestTask.StringResult, ChannelsResp>() {
            @Override
            public ChannelsResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
                if (task.isFaulted() || task.getResult() == null) {
                    throw new IOException();
                }
                HttpRequestTask.StringResult result = task.getResult();
                if (result.hasTimedOut) {
                    throw new TimeoutException();
                }
                return ChannelsResp.parse(result.response);
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * Used only when the pay request's API version is 1. The channel list comes from the V1 URL,
     * and rebate handling is left to ChannelsResp.parseV1 rather than done here.
     */
    private static Task<ChannelsResp> getProductItemsV1(final GGPayRequest ggPayRequest, final Map<String, String> params) {
        return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
            @Override
            public HttpRequestTask.StringResult call() {
                HttpRequestTask requestTask = new HttpRequestTask(HttpRequestTask.RequestType.GET, params);
                return requestTask.executeStringSync(SDKConstants.getChannelsGetUrlV1());
            }
        }).continueWith(new Continuation<HttpRequestTask.StringResult, ChannelsResp>() {
            @Override
            public ChannelsResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
                if (task.isFaulted() || task.getResult() == null) {
                    throw new IOException();
                }
                HttpRequestTask.StringResult result = task.getResult();
                if (result.hasTimedOut) {
                    throw new TimeoutException();
                }
                // The rebate id is read inside the continuation, so it reflects the pay request as
                // it is when the response arrives.
                Long rebateId = ggPayRequest.getClientPaymentRequest().getRebateId();
                return ChannelsResp.parseV1(result.response, rebateId);
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * Picks the V1 path or the current path by API version. On the current path the channel list
     * is post-processed according to the rebate id on the client payment request.
     */
    public static Task<ChannelsResp> getProductItems(final Context context, final GGPayRequest ggPayRequest, final Map<String, String> params) {
        if (ggPayRequest.getClientPaymentRequest().getApiVersion() == 1) {
            return getProductItemsV1(ggPayRequest, params);
        }
        return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
            @Override
            public HttpRequestTask.StringResult call() {
                HttpRequestTask requestTask = new HttpRequestTask(HttpRequestTask.RequestType.GET, params);
                return requestTask.executeStringSync(SDKConstants.getChannelsGetUrl());
            }
        }).continueWith(new Continuation<HttpRequestTask.StringResult, ChannelsResp>() {
            @Override
            public ChannelsResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
                if (task.isFaulted() || task.getResult() == null) {
                    throw new IOException();
                }
                HttpRequestTask.StringResult result = task.getResult();
                if (result.hasTimedOut) {
                    throw new TimeoutException();
                }

                // A response with any non-success error code is returned as parsed, with no
                // filtering or rebate lookup.
                ChannelsResp resp = ChannelsResp.parse(result.response);
                if(resp.getErrorCode() != GGErrorCode.SUCCESS.getCode()) {
                    return resp;
                }

                Long rebateId = ggPayRequest.getClientPaymentRequest().getRebateId();
                // The rebate id picks one of three branches. Null or 0 keeps only normal items, -1
                // looks up rebate names for the items, and any other value runs the general
                // filterChannels.
                if (rebateId == null || rebateId == 0) {
                    //filter only normal item
                    List<GGPayment.PaymentChannel> filteredChannels = NetworkUtils.filterNormalPaymentChannelList(resp.getChannels());
                    resp.setChannels(filteredChannels);
                } else if (rebateId == -1) {
                    //collect rebate ids of the items; if any exist, request their rebate meta data
                    List<GGPayment.PaymentChannel> channelList = resp.getChannels();
                    // With rebate id -1 and no channel list, the Task completes with a null result
                    // instead of the response, so callers must check for null.
                    if(channelList == null){
                        return null;
                    }

                    // Collects every non-zero rebate id from every item, keeping duplicates.
                    // Example: items with rebate ids 0, 7 and 7 give [7, 7], and the 0 is skipped.
                    List<Long> rebateIds = new ArrayList<>();
                    for (GGPayment.PaymentChannel channel: channelList) {
                        for (GGPayment.Denomination item: channel.getItems()) {
                            if (item.getRebateId() != 0) {
                                rebateIds.add(item.getRebateId());
                            }
                        }
                    }

                    // If no item carries a rebate, there is nothing to look up, so the channels
                    // are only filtered.
                    if (rebateIds.isEmpty()) {
                        List<GGPayment.PaymentChannel> filteredChannels = NetworkUtils.filterChannels(resp.getChannels());
                        resp.setChannels(filteredChannels);
                        return resp;
                    } else {
                        // The rebate-options request is built from the current login session (open
                        // id, platform, auth token) and the pay request.
                        // GGLoginSession.getCurrentSession() has to be available at this point.
                        GGRebateOptionsRequest.GGRebateOptionsRequestBuilder builder = new GGRebateOptionsRequest.GGRebateOptionsRequestBuilder();
                        builder.setAppId(Helper.getMetaDataAppId(context))
                                .setOpenId(GGLoginSession.getCurrentSession().getOpenId())
                                .setPlatform(GGLoginSession.getCurrentSession().getPlatform())
                                .setToken(GGLoginSession.getCurrentSession().getTokenValue().getAuthToken())
                                .setServerId(ggPayRequest.getClientPaymentRequest().getAppServerId())
                                .setRoleId(ggPayRequest.getClientPaymentRequest().getRoleId())
                                .setRebateIds(rebateIds)
                                .setLocale(ggPayRequest.getClientPaymentRequest().getLocale());

                        //call get rebate meta data api
                        HttpRequestTask requestRebateTask = new HttpRequestTask(HttpRequestTask.RequestType.GET, builder.Build().getParams(context));
                        // This second request runs synchronously inside the continuation, which is
                        // already on a background executor. A timeout faults the returned Task
                        // with TimeoutException.
                        HttpRequestTask.StringResult rebateResult = requestRebateTask.executeStringSync(SDKConstants.getRebateOptionsUrl());
                        if (rebateResult.hasTimedOut) {
                            throw new TimeoutException();
                        }

                        RebatesResp rebatesResp = RebatesResp.parse(rebateResult.response);
                        List<RebateOptionItem> rebateOptionItems = rebatesResp.getRebates();

                        // A rebate response with no rebates list makes the whole Task complete
                        // with null, dropping the channels as well.
                        if(rebateOptionItems == null){
                            return null;
                        }

                        // Every item is compared with every rebate option, and a matching rebate
                        // id copies that option's name onto the item. If several options match,
                        // the last one wins.
                        for (GGPayment.PaymentChannel channel: channelList) {
                            for (GGPayment.Denomination item: channel.getItems()) {
                                for (RebateOptionItem rebateItem : rebateOptionItems) {
                                    if (rebateItem.rebateId == item.getRebateId()) {
                                        //set name
                                        item.setName(rebateItem.name);
                                    }
                                }
                            }
                        }

                        // Filtering happens after renaming, so the filter sees the rebate names.
                        List<GGPayment.PaymentChannel> filteredChannels = NetworkUtils.filterChannels(channelList);
                        resp.setChannels(filteredChannels);
                    }
                } else {
                    List<GGPayment.PaymentChannel> filteredChannels = NetworkUtils.filterChannels(resp.getChannels());
                    resp.setChannels(filteredChannels);
                }
                // Reached by the null or 0 branch, by the rebate branch with ids found, and by the
                // general branch, each with channels already replaced.
                return resp;
            }
        }, Task.BACKGROUND_EXECUTOR);
    }
}
