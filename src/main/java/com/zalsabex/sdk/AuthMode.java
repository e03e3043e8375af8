/*
 * Sign-in mode a session builder can set; it has one constant.
 */
package com.zalsabex.sdk;

/**
 * How a session signs in.
 */
public enum AuthMode {
    LEGACY_ENABLED
}
