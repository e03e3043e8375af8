/*
 * Its one method yields the payment behind the request; GGPayment answers with itself.
 */
package com.ixtefen.pay.android;

import com.ixtefen.pay.android.data.GGPayment;

/**
 * A payment request as the payment server calls take it: the client's payment, which says the
 * buyer, the API version and the rebate asked for.
 */
public interface GGPayRequest {
    GGPayment getClientPaymentRequest();
}
