/*
 * Checks BillingService's shop calls against the local SdkServer, with a guest freshly signed in
 * through Shopper before each test. Each call returns a bolts Task that await waits on for up to
 * 20 s, and channel listings are compared as Shopper.describe text. SHOP is channel 201 as a new
 * guest sees it; buying through commit changes what later listings show. Errors from the server,
 * and answers that cannot be read, come back as error codes in the response objects.
 */
package com.zalsabex.sdk.networking.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import bolts.Task;

import com.android.billingclient.api.Purchase;
import com.ixtefen.pay.android.GGErrorCode;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.data.GGPaymentAppItem;
import com.zalsabex.sdk.Await;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.Shopper;
import com.zalsabex.sdk.networking.model.AppItemsResp;
import com.zalsabex.sdk.networking.model.ChannelsResp;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.networking.model.RebatesResp;
import com.zalsabex.server.SdkServer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingServiceTest {
    /**
     * Bonus points are rounded up: 65 plus 10% is 71.5, giving 72, and 330 plus 5% is 346.5,
     * giving 347. Subscriptions show -1 as their status until bought.
     */
    private static final String SHOP = "201: 65 Diamonds=72 330 Diamonds=347 VIP Month=100/30/-1 VIP Week=20/7/-1; ";

    private Activity activity;
    private GGLoginSession session;

    @Before
    public void signIn() throws Exception {
        SdkServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        session = Shopper.signIn(activity);
    }

    /**
     * Every call needs only the access token; callers add further keys to the returned map.
     */
    private Map<String, String> params(String token) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", token);
        return params;
    }

    private static <T> T await(Task<T> task) throws Exception {
        task.waitForCompletion(20, TimeUnit.SECONDS);
        return task.getResult();
    }

    private String productItems(int apiVersion, long rebateId) throws Exception {
        // Rebate id and api version are the inputs that choose which channels and items are
        // listed.
        GGPayment payment = new GGPayment.GGPaymentBuilder().setRebateId(rebateId).setApiVersion(apiVersion).build();
        String token = session.getTokenValue().getAuthToken();
        // Product items are fetched with the session's current token, so a test sees what this
        // guest has bought.
        return Shopper.describe(await(BillingService.getProductItems(activity, payment, params(token))).getChannels());
    }

    private CommitResp commit(Purchase purchase, int channelId) throws Exception {
        return await(BillingService.commitGooglePayment(activity, purchase, channelId, 0));
    }

    private Purchase purchase(String sku) throws Exception {
        // The payload carries the session token, and the purchase token is random, so each call
        // gives a new, distinct purchase.
        String payload = new JSONObject().put("token", session.getTokenValue().getAuthToken()).toString();
        return new Purchase(new JSONObject().put("productId", sku).put("purchaseToken", UUID.randomUUID().toString())
                .put("developerPayload", payload).toString(), "signature");
    }

    @Test
    public void productItemsAreFilteredAndNamedByRebateIdAndVersion() throws Exception {
        // bonuses rounded up: 10% of 65 and the one-time 5% of 330
        assertEquals(SHOP, productItems(2, 0));
        // the rebate card named, the channel of the card not valid to buy left out
        assertEquals(SHOP + "202: Monthly Card=300; ", productItems(2, -1));
        assertEquals(SHOP + "202: Monthly Card=300; ", productItems(2, 7));
        // With api version 1, channels 201 and 203 list no items, while 202 still lists the card.
        assertEquals("201:; 202: Monthly Card=300; 203:; ", productItems(1, 7));
    }

    @Test
    public void commitGivesOneTransactionAndTheSubscriptionRecord() throws Exception {
        Purchase purchase = purchase("vip_month");
        CommitResp committed = commit(purchase, 201);
        assertEquals(GGErrorCode.SUCCESS.getCode(), committed.getErrorCode());
        assertFalse(committed.getTransactionId().isEmpty());
        // Committing the same purchase again, with the same purchase token, is refused with
        // ERROR_IN_PARAMS, so one purchase gives at most one transaction.
        assertEquals(GGErrorCode.ERROR_IN_PARAMS.getCode(), commit(purchase, 201).getErrorCode());

        // After buying vip_month, only the VIP Month status changes, from -1 to 1.
        assertEquals(SHOP.replace("100/30/-1", "100/30/1"), productItems(2, 0));
    }

    @Test
    public void channelsAppItemsRebatesAndRedeemAnswerFromTheServer() throws Exception {
        String token = session.getTokenValue().getAuthToken();
        // Unlike product items with rebate id 0, the plain channel list also includes 202 with its
        // card and an empty 203.
        assertEquals(SHOP + "202: Monthly Card=300; 203:; ", Shopper.describe(await(BillingService.getPaymentChannels(params(token))).getChannels()));

        StringBuilder skus = new StringBuilder();
        for (GGPaymentAppItem item : await(BillingService.getPaymentAppItems(params(token))).getAppItems()) {
            skus.append(item.getItemSku()).append(' ');
        }
        // The app items' skus are expected in exactly this order.
        assertEquals("gem_65 gem_330 vip_month card_month ", skus.toString());

        Map<String, String> rebateParams = params(token);
        rebateParams.put("open_id", session.getOpenId());
        // Asking for rebate id 8 alone gives one rebate, the Weekly Card, marked not valid to
        // purchase.
        rebateParams.put("rebate_ids", "8");
        rebateParams.put("app_id", "100095");
        RebatesResp rebates = await(BillingService.getPaymentRebates(rebateParams));
        assertEquals("Weekly Card", rebates.getRebates().get(0).name);
        assertEquals(1, rebates.getRebates().size());
        assertFalse(rebates.getRebates().get(0).validToPurchase);

        Map<String, String> redeem = params(token);
        redeem.put("rebate_id", "7");
        Await<String> notOwned = new Await<>();
        BillingService.redeemRebateCard(notOwned::set, redeem);
        // Redeeming rebate 7 is refused while the guest owns no card; after card_month is
        // committed on channel 202, the same request succeeds with amount 10.
        assertEquals(GGErrorCode.ERROR_IN_PARAMS.getCode(), new JSONObject(notOwned.get()).getInt("error_code"));
        commit(purchase("card_month"), 202);
        Await<String> owned = new Await<>();
        BillingService.redeemRebateCard(owned::set, redeem);
        assertEquals(10, new JSONObject(owned.get()).getInt("amount"));
    }

    @Test
    public void serverErrorsAndUnreadableAnswersReachTheCaller() throws Exception {
        int invalid = GGErrorCode.ACCESS_TOKEN_INVALID.getCode();
        // An unknown token makes every call complete with ACCESS_TOKEN_INVALID as its error code,
        // not with a failed task.
        assertEquals(invalid, await(BillingService.getPaymentChannels(params("unknown"))).getErrorCode());
        GGPayment payment = new GGPayment.GGPaymentBuilder().setRebateId(-1L).build();
        assertEquals(invalid, await(BillingService.getProductItems(activity, payment, params("unknown"))).getErrorCode());
        assertEquals(invalid, await(BillingService.getPaymentAppItems(params("unknown"))).getErrorCode());
        assertEquals(invalid, await(BillingService.getPaymentRebates(params("unknown"))).getErrorCode());

        int parseFail = GGErrorCode.NETWORK_RESPONSE_PARSE_FAIL.getCode();
        // Text that is not JSON, and null, both parse to NETWORK_RESPONSE_PARSE_FAIL instead of
        // throwing.
        assertEquals(parseFail, ChannelsResp.parse("<html>").getErrorCode());
        assertEquals(parseFail, AppItemsResp.parse("<html>").getErrorCode());
        assertEquals(parseFail, CommitResp.parse("<html>").getErrorCode());
        assertEquals(parseFail, RebatesResp.parse(null).getErrorCode());
    }
}
