/*
 * Immutable name and value pair for one request header.
 */
package com.zalsabex.sdk.networking;

/**
 * One request header: a name and its value.
 */
public class HttpParam {
    public final String name;
    public final String value;

    public HttpParam(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
