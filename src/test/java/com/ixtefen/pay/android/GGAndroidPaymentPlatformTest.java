/*
 * Exercises the payment platform end to end against SdkServer and StoreActivity, whose static paid
 * flag decides whether a purchase goes through. Each test signs in first, so payment builds a
 * request with that session's buyer and platform. buyAtTheStore opens a purchase and creates the
 * store screen from the started intent, and onActivityResult feeds that screen's result back.
 * Heard collects any callback answer along with its thread, and scan wraps the inventory scan in
 * an Await.
 */
package com.ixtefen.pay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.StoreActivity;
import com.android.billingclient.api.Purchase;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.data.TransactionInfo;
import com.ixtefen.pay.android.data.TransactionStatus;
import com.zalsabex.sdk.Await;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.Shopper;
import com.zalsabex.sdk.networking.SimpleNetworkClient;
import com.zalsabex.sdk.networking.model.CommitReq;
import com.zalsabex.server.SdkServer;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GGAndroidPaymentPlatformTest {
    private Activity activity;
    private GGLoginSession session;

    /** A callback's answer and the thread it came on. */
    private static class Heard extends Await<Heard> implements GGAndroidPaymentPlatform.GGPaymentOptionsCallback, GGPayResponseCallback {
        List<GGPayment.PaymentChannel> channels;
        TransactionStatus status;
        Exception exception;
        TransactionInfo info;
        Thread thread;

        @Override
        public void onResultObtained(List<GGPayment.PaymentChannel> channelList, Exception exception) {
            channels = channelList;
            // The channel callback reuses onPaymentProcessed with a null status and null info, so
            // one record and one set serve both callbacks.
            onPaymentProcessed(null, exception, null);
        }

        @Override
        public void onPaymentProcessed(TransactionStatus status, Exception exception, TransactionInfo transactionInfo) {
            this.status = status;
            this.exception = exception;
            info = transactionInfo;
            // Kept so tests can check the callback came on the main looper's thread.
            thread = Thread.currentThread();
            set(this);
        }
    }

    @Before
    public void signIn() throws Exception {
        // The server is started before signing in, which every test needs.
        SdkServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        session = Shopper.signIn(activity);
    }

    @After
    public void resetStore() {
        // paid is static, so it is reset to unpaid after each test, whatever the test set it to.
        StoreActivity.paid = false;
    }

    private GGPayment payment(String token) {
        // The token is a parameter so a test can pass one the server refuses, such as "unknown".
        return new GGPayment.GGPaymentBuilder().setAppId("YOUR_APP_ID").setBuyerId(session.getOpenId()).setToken(token)
                .setPlatform(session.getPlatform()).setRebateId(-1L).setConvertGooglePlayPrices(true).build();
    }

    /** Opens the purchase as the game does and runs the store's screen; gives the screen's result. */
    private ShadowActivity buyAtTheStore(Heard heard) {
        GGPayment.Denomination item = new GGPayment.Denomination("65 Diamonds", "gem_65", 65, "", "0.99", true, 7, 0);
        GGAndroidPaymentPlatform.processPaymentWithChannelItem(activity, payment(session.getTokenValue().getAuthToken()),
                heard, item, "201", 4658);
        // processPaymentWithChannelItem must start the store for a result with the request code it
        // was given, 4658 here.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4658, started.requestCode);
        // The store screen is only created, which is enough for it to set the result read back
        // through the shadow.
        return shadowOf(Robolectric.buildActivity(StoreActivity.class, started.intent).create().get());
    }

    private List<GoogleIapInventoryScanCallback.Result> scan() {
        Await<List<GoogleIapInventoryScanCallback.Result>> results = new Await<>();
        GGAndroidPaymentPlatform.scanGoogleInAppPurchaseInventory(activity, "YOUR_APP_ID",
                session.getTokenValue().getAuthToken(), 0, 0, results::set);
        // get blocks, running the main looper, until the scan hands over its list.
        return results.get();
    }

    @Test
    public void channelListArrivesOnTheMainThreadOrFails() {
        Heard heard = new Heard();
        GGAndroidPaymentPlatform.getPaymentChannelList(activity, payment(session.getTokenValue().getAuthToken()), heard);
        // Delivery must be on the main looper's thread, which get keeps running while it waits.
        assertEquals(Looper.getMainLooper().getThread(), heard.get().thread);
        // Channel 201 lists four items and channel 202 one, in the form Shopper.describe gives.
        assertEquals("201: 65 Diamonds=72 330 Diamonds=347 VIP Month=100/30/-1 VIP Week=20/7/-1; 202: Monthly Card=300; ",
                Shopper.describe(heard.channels));

        Heard failed = new Heard();
        // A token the server refuses must give an exception and no channel list.
        GGAndroidPaymentPlatform.getPaymentChannelList(activity, payment("unknown"), failed);
        assertNotNull(failed.get().exception);
        assertNull(failed.channels);
    }

    @Test
    public void purchaseIsCommittedOnlyWhenPaid() throws Exception {
        Heard unpaid = new Heard();
        GGAndroidPaymentPlatform.onActivityResult(buyAtTheStore(unpaid).getResultIntent());
        // The unpaid store result must close the transaction with a status value at or above
        // CLOSED_WITH_ERROR and carry an exception.
        assertTrue(unpaid.get().status.getValue() >= TransactionStatus.CLOSED_WITH_ERROR.getValue());
        assertNotNull(unpaid.exception);

        StoreActivity.paid = true;
        Heard paid = new Heard();
        GGAndroidPaymentPlatform.onActivityResult(buyAtTheStore(paid).getResultIntent());
        assertEquals(TransactionStatus.COMPLETED, paid.get().status);
        assertEquals(Looper.getMainLooper().getThread(), paid.thread);
        // a repeat commit of the record is refused with the server's transaction
        Map<String, String> repeat = CommitReq.toParams(new Purchase(paid.info.getPaymentRequest(), "signature"), 201, 0);
        assertEquals(paid.info.getTransactionId(), SimpleNetworkClient.getInstance()
                .makePostRequest(SDKConstants.getGoogleCommitPayUrl(), repeat).optString("transaction_id"));
        // Nothing is left for the inventory scan once the purchase is committed.
        assertTrue(scan().isEmpty());
    }

    @Test
    public void scanCommitsWhatTheStoreStillOwns() {
        // An unpaid purchase whose result is never passed to onActivityResult leaves nothing for
        // the scan.
        buyAtTheStore(new Heard());
        assertTrue(scan().isEmpty());

        StoreActivity.paid = true;
        // A paid purchase left uncommitted the same way must be found and committed by exactly one
        // scan, so a second scan finds nothing.
        buyAtTheStore(new Heard());
        List<GoogleIapInventoryScanCallback.Result> results = scan();
        assertEquals(1, results.size());
        assertTrue(results.get(0).success);
        assertEquals("gem_65", results.get(0).item.getItemSku());
        assertTrue(scan().isEmpty());
    }
}
