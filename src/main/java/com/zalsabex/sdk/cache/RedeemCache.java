/*
 * Keeps one static token string, so clearing it through any instance clears it for every instance.
 */
package com.zalsabex.sdk.cache;

/**
 * The msdk token session that a rebate card redeem runs with, kept in memory.
 */
public class RedeemCache {
    private static String msdkTokenSession;

    public void clearMsdkTokenSession() {
        msdkTokenSession = null;
    }
}
