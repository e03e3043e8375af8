/*
 * Lists the states a login session can be in; it holds no logic.
 */
package com.zalsabex.sdk;

/**
 * Where a login session stands.
 */
public enum SessionStatus {
    OPENING,
    TOKEN_AVAILABLE,
    CLOSED,
    CLOSED_WITH_ERROR
}
