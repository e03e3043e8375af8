/*
 * Holds, unchangeably, the server's transaction id and the purchase record JSON text it was
 * committed with; both are set once in the constructor and are only read afterward.
 */
package com.ixtefen.pay.android.data;

/**
 * A committed purchase: the server's transaction id and the store's purchase record it was
 * committed with (JSON text).
 */
public class TransactionInfo {
    private final String transactionId;
    private final String paymentRequest;

    public TransactionInfo(String transactionId, String paymentRequest) {
        this.transactionId = transactionId;
        this.paymentRequest = paymentRequest;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getPaymentRequest() {
        return paymentRequest;
    }
}
