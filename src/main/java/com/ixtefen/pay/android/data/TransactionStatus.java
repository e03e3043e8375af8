/*
 * Gives each way a purchase can end the fixed integer code that getValue returns.
 */
package com.ixtefen.pay.android.data;

/**
 * How a purchase ended; a value at or past CLOSED_WITH_ERROR's is a failure.
 */
public enum TransactionStatus {
    COMPLETED(0),
    CLOSED_WITH_ERROR(1),
    CLOSED_BY_USER(2);

    private final int value;

    TransactionStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
