/*
 * Maps each response type to the string a grant request sends, and TOKEN is the only one.
 */
package com.zalsabex.sdk.request;

/**
 * What a grant request asks the auth server to answer with.
 */
public enum ResponseType {
    TOKEN("token");

    private final String value;

    ResponseType(String value) {
        this.value = value;
    }

    public String getStringValue() {
        return value;
    }
}
