/*
 * onResult gets the whole list once every owned purchase has been tried; the scan fills Result's
 * public fields in place.
 */
package com.ixtefen.pay.android;

import com.ixtefen.pay.android.data.GGPaymentAppItem;

import java.util.List;

/**
 * Hears the inventory scan's results, one for each purchase the store still owned.
 */
public interface GoogleIapInventoryScanCallback {
    void onResult(List<Result> results);

    /** A purchase's commit: success, or the error; item is the game item of its sku, if known. */
    class Result {
        public boolean success;
        /**
         * Stays null for a successful commit.
         */
        public String error;
        public GGPaymentAppItem item;
    }
}
