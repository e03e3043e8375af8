/*
 * Parses a Twitter exchange answer through the WeChat parser's read, so both have the same fields
 * and error rules.
 */
package com.zalsabex.sdk.networking.model;

/**
 * The auth server's answer to a Twitter token exchange; it has the WeChat answer's form.
 */
public class ExchangeTwitterTokenResp extends ExchangeWeChatTokenResp {
    public static ExchangeTwitterTokenResp parse(String response) {
        ExchangeTwitterTokenResp resp = new ExchangeTwitterTokenResp();
        resp.read(response);
        return resp;
    }
}
