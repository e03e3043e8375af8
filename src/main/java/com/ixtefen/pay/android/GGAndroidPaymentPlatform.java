/*
 * Static calls around BillingService's Bolts tasks. Each builds a parameter map or payload, starts
 * a task and turns its answer into a callback through failureOf, which treats a faulted task, a
 * null answer and a nonzero error code alike. A purchase spans two calls:
 * processPaymentWithChannelItem stores the context, callback and channel in static fields and
 * opens the purchase screen, and onActivityResult reads them back to commit, so it must come
 * after. A second purchase started before the first's result overwrites those fields. The
 * inventory scan runs on a background thread and waits on each task in turn.
 */
package com.ixtefen.pay.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import bolts.Continuation;
import bolts.Task;

import com.android.billingclient.StoreActivity;
import com.android.billingclient.api.Purchase;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.data.GGPaymentAppItem;
import com.ixtefen.pay.android.data.TransactionInfo;
import com.ixtefen.pay.android.data.TransactionStatus;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.networking.model.AppItemsResp;
import com.zalsabex.sdk.networking.model.BaseResp;
import com.zalsabex.sdk.networking.model.ChannelsResp;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.networking.service.BillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment SDK's entry points for the game: the channels and items on sale, a purchase
 * through the store's purchase screen committed to the payment server, and the scan that
 * commits what the store still owns. Every callback runs on the main thread.
 */
public class GGAndroidPaymentPlatform {
    /**
     * The intent action of the store's purchase screen. It takes EXTRA_SKU and
     * EXTRA_DEVELOPER_PAYLOAD, and answers a sale with EXTRA_PURCHASE_DATA (the purchase record)
     * and EXTRA_SIGNATURE.
     */
    public static final String ACTION_PURCHASE = "com.ixtefen.pay.action.PURCHASE";
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_DEVELOPER_PAYLOAD = "developer_payload";
    public static final String EXTRA_PURCHASE_DATA = "purchase_data";
    public static final String EXTRA_SIGNATURE = "signature";

    /** Hears the channel list, or the exception that ended its fetch. */
    public interface GGPaymentOptionsCallback {
        void onResultObtained(List<GGPayment.PaymentChannel> channelList, Exception exception);
    }

    // The purchase whose screen is open: onActivityResult commits it.
    private static Context appContext;
    private static GGPayResponseCallback payCallback;
    private static int payChannelId;

    public static void GGSetEnvironment(SDKConstants.GGEnvironment environment) {
        // Production is the one environment; its servers are at the base address setting.
    }

    /** Fetches the channels and items on sale for the payment's buyer and rebate id. */
    public static void getPaymentChannelList(Activity activity, GGPayment payment, final GGPaymentOptionsCallback callback) {
        // Sent alongside the payment itself; platform goes as its decimal string, so 1 becomes
        // "1".
        Map<String, String> params = new HashMap<>();
        params.put("app_id", payment.getAppId());
        params.put("buyer_id", payment.getBuyerId());
        params.put("access_token", payment.getToken());
        params.put("platform", String.valueOf(payment.getPlatform()));
        BillingService.getProductItems(activity, payment, params).continueWith(new Continuation<ChannelsResp, Void>() {
            @Override
            public Void then(Task<ChannelsResp> task) {
                Exception failure = failureOf(task);
                // Exactly one of the list and the exception is non-null: a good answer gives its
                // channels and no exception, and any failure gives a null list.
                callback.onResultObtained(failure == null ? task.getResult().getChannels() : null, failure);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Opens the store's purchase screen for the item, for a result with the request code; the
     * activity hands the result to onActivityResult, which answers the callback.
     */
    public static void processPaymentWithChannelItem(Activity activity, GGPayment payment, GGPayResponseCallback callback,
            GGPayment.Denomination item, String channelId, int requestCode) {
        // The application context, not the activity, is kept in the static field, so the field
        // does not hold on to the activity after it is gone.
        appContext = activity.getApplicationContext();
        payCallback = callback;
        // A non-numeric channel id throws NumberFormatException here, after the context and
        // callback are already stored and before any screen opens.
        payChannelId = Integer.parseInt(channelId);
        String payload;
        // The scan later reads channel_id back from the owned purchase's developer payload to
        // commit with the same channel. Channel "12" goes in as the JSON number 12.
        try {
            // The server commits a purchase for the token and channel it was bought with.
            payload = new JSONObject().put("app_id", payment.getAppId()).put("token", payment.getToken())
                    .put("channel_id", payChannelId).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // setPackage limits the intent to this app's own package, so only its own purchase screen
        // can take ACTION_PURCHASE.
        Intent intent = new Intent(ACTION_PURCHASE).setPackage(activity.getPackageName())
                .putExtra(EXTRA_SKU, item.getItemId()).putExtra(EXTRA_DEVELOPER_PAYLOAD, payload);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Takes the purchase screen's result: a bought item is committed to the server and consumed
     * at the store; nothing bought closes the purchase by the user.
     */
    public static void onActivityResult(Intent data) {
        // Copied to a final local so the continuation answers this purchase's callback, even if a
        // new purchase replaces payCallback before the commit ends.
        final GGPayResponseCallback callback = payCallback;
        final Purchase purchase;
        try {
            String record = data == null ? null : data.getStringExtra(EXTRA_PURCHASE_DATA);
            // No data or no purchase record, as when the screen finishes without a sale, closes
            // the purchase as cancelled by the user.
            if (record == null) {
                callback.onPaymentProcessed(TransactionStatus.CLOSED_BY_USER,
                        new Exception(GGErrorCode.USER_CANCELLED.getStringValue()), null);
                return;
            }
            // A record that the Purchase constructor rejects with JSONException closes the
            // purchase with that error, and nothing is committed.
            purchase = new Purchase(record, data.getStringExtra(EXTRA_SIGNATURE));
        } catch (JSONException e) {
            callback.onPaymentProcessed(TransactionStatus.CLOSED_WITH_ERROR, e, null);
            return;
        }
        BillingService.commitGooglePayment(appContext, purchase, payChannelId, 0).continueWith(new Continuation<CommitResp, Void>() {
            @Override
            public Void then(Task<CommitResp> task) {
                Exception failure = failureOf(task);
                if (failure != null) {
                    callback.onPaymentProcessed(TransactionStatus.CLOSED_WITH_ERROR, failure, null);
                    return null;
                }
                // Consumed only after the server took the commit. A failed commit leaves the
                // purchase owned, so a later inventory scan can commit it.
                StoreActivity.consume(purchase.getPurchaseToken());
                callback.onPaymentProcessed(TransactionStatus.COMPLETED, null,
                        new TransactionInfo(task.getResult().getTransactionId(), purchase.getOriginalJson()));
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Commits each purchase the store still owns (bought, but its result never committed) and
     * consumes the committed ones; the results name the game item of each sku, as the app items
     * endpoint gives them for the token and role.
     */
    public static void scanGoogleInAppPurchaseInventory(Activity activity, String appId, String token, int serverId, int roleId,
            final GoogleIapInventoryScanCallback callback) {
        final Context context = activity.getApplicationContext();
        final Map<String, String> params = new HashMap<>();
        params.put("app_id", appId);
        params.put("access_token", token);
        params.put("server_id", String.valueOf(serverId));
        params.put("role_id", String.valueOf(roleId));
        // Runs on the Bolts background pool, where blocking on each task does not stall the UI
        // thread; only the final list goes to the UI thread.
        Task.callInBackground(new Callable<List<GoogleIapInventoryScanCallback.Result>>() {
            @Override
            public List<GoogleIapInventoryScanCallback.Result> call() throws Exception {
                Task<AppItemsResp> itemsTask = BillingService.getPaymentAppItems(params);
                itemsTask.waitForCompletion();
                // A failed item fetch does not stop the scan: the list is empty and every result
                // keeps item null.
                List<GGPaymentAppItem> appItems = failureOf(itemsTask) == null ? itemsTask.getResult().getAppItems() : new ArrayList<GGPaymentAppItem>();

                List<GoogleIapInventoryScanCallback.Result> results = new ArrayList<>();
                for (Purchase purchase : StoreActivity.getOwnedPurchases()) {
                    GoogleIapInventoryScanCallback.Result result = new GoogleIapInventoryScanCallback.Result();
                    // The first app item whose sku equals the purchase's sku names the result; if
                    // none matches, item stays null.
                    for (GGPaymentAppItem appItem : appItems) {
                        if (appItem.getItemSku().equals(purchase.getSku())) {
                            result.item = appItem;
                            break;
                        }
                    }
                    // Reads back the channel_id written at purchase time, and optInt gives 0 when
                    // the key is missing. A payload that is not JSON throws out of call() and ends
                    // the scan.
                    int channelId = new JSONObject(purchase.getDeveloperPayload()).optInt("channel_id");
                    Task<CommitResp> commit = BillingService.commitGooglePayment(context, purchase, channelId, 0);
                    commit.waitForCompletion();
                    Exception failure = failureOf(commit);
                    result.success = failure == null;
                    if (result.success) {
                        // As in onActivityResult, only a committed purchase is consumed. A failed
                        // one stays owned for the next scan, and its result carries failureOf's
                        // message.
                        StoreActivity.consume(purchase.getPurchaseToken());
                    } else {
                        result.error = failure.getMessage();
                    }
                    results.add(result);
                }
                return results;
            }
        }).continueWith(new Continuation<List<GoogleIapInventoryScanCallback.Result>, Void>() {
            @Override
            public Void then(Task<List<GoogleIapInventoryScanCallback.Result>> task) {
                callback.onResult(task.getResult());
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /** The task's fault, or an exception naming the answer's error; null for a good answer. */
    private static Exception failureOf(Task<? extends BaseResp> task) {
        if (task.isFaulted()) {
            return task.getError();
        }
        if (task.getResult() == null) {
            // getProductItems gives no answer when the rebate cards' details are missing.
            return new Exception(GGErrorCode.UNKNOWN_ERROR.getStringValue());
        }
        // Only the SUCCESS code gives null; any other code becomes an exception with its message.
        // Code 5 gives "the token is unknown or expired", and an unlisted 42 gives "unknown
        // error".
        int code = task.getResult().getErrorCode();
        return code == GGErrorCode.SUCCESS.getCode() ? null : new Exception(GGErrorCode.getErrorFromCode(code).getStringValue());
    }
}
