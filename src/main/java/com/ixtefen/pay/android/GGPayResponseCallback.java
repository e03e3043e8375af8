/*
 * onActivityResult calls it once per purchase screen result, with exactly one of exception and
 * transactionInfo non-null.
 */
package com.ixtefen.pay.android;

import com.ixtefen.pay.android.data.TransactionInfo;
import com.ixtefen.pay.android.data.TransactionStatus;

/**
 * Hears how a purchase ended: COMPLETED with the server's transaction, or a status at or past
 * CLOSED_WITH_ERROR with the exception that ended it.
 */
public interface GGPayResponseCallback {
    void onPaymentProcessed(TransactionStatus status, Exception exception, TransactionInfo transactionInfo);
}
