package com.android.billingclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.billingclient.api.Purchase;
import com.ixtefen.pay.android.GGAndroidPaymentPlatform;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the store's billing service (Google Play): its purchase screen and the purchases
 * it has sold and not yet had consumed. The screen sells the asked sku when the person pays and
 * answers with the signed purchase record; unpaid it answers cancelled with no purchase, as a
 * person who closes the screen does. What it sold stays owned until consumed.
 */
public class StoreActivity extends Activity {
    /** Whether the person at the screen pays; false unless a test sets it. */
    public static boolean paid;

    private static final List<Purchase> owned = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!paid) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            // Here the signature is only a Base64 SHA-256 digest of the record, whereas Google
            // Play signs purchase data with an RSA key.
            String record = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", getPackageName())
                    .put("productId", getIntent().getStringExtra(GGAndroidPaymentPlatform.EXTRA_SKU))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("developerPayload", getIntent().getStringExtra(GGAndroidPaymentPlatform.EXTRA_DEVELOPER_PAYLOAD))
                    .toString();
            // The store signs the record with its digest.
            String signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(record.getBytes("UTF-8")), Base64.NO_WRAP);
            synchronized (owned) {
                owned.add(new Purchase(record, signature));
            }
            setResult(RESULT_OK, new Intent().putExtra(GGAndroidPaymentPlatform.EXTRA_PURCHASE_DATA, record)
                    .putExtra(GGAndroidPaymentPlatform.EXTRA_SIGNATURE, signature));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** The purchases sold and not consumed. */
    public static List<Purchase> getOwnedPurchases() {
        synchronized (owned) {
            return new ArrayList<>(owned);
        }
    }

    /** Ends the ownership of the purchase with this token, once its item is delivered. */
    public static void consume(String purchaseToken) {
        synchronized (owned) {
            for (int i = 0; i < owned.size(); i++) {
                if (owned.get(i).getPurchaseToken().equals(purchaseToken)) {
                    owned.remove(i);
                    return;
                }
            }
        }
    }
}
