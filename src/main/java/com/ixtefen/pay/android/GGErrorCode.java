/*
 * Pairs each error with a numeric code and a message; failureOf in the payment platform maps a
 * server code back through getErrorFromCode.
 */
package com.ixtefen.pay.android;

/**
 * The error codes that the SDK and its servers share; a server answer carries the code as
 * "error_code".
 */
public enum GGErrorCode {
    SUCCESS(0, "success"),
    UNKNOWN_ERROR(1, "unknown error"),
    NETWORK_EXCEPTION(2, "the server did not answer"),
    NETWORK_RESPONSE_PARSE_FAIL(3, "the server's answer could not be read"),
    ERROR_IN_PARAMS(4, "a parameter is missing or wrong"),
    ACCESS_TOKEN_INVALID(5, "the token is unknown or expired"),
    LOGIN_REFUSED(6, "the credential was refused"),
    USER_CANCELLED(7, "the user cancelled"),
    APP_NOT_INSTALLED(8, "the app to share to is not installed");

    private final int code;
    private final String stringValue;

    GGErrorCode(int code, String stringValue) {
        this.code = code;
        this.stringValue = stringValue;
    }

    public int getCode() {
        return code;
    }

    public String getStringValue() {
        return stringValue;
    }

    /** The error with this code; UNKNOWN_ERROR for a code no error has. */
    public static GGErrorCode getErrorFromCode(int code) {
        // Looks up by the code field, not the ordinal, so the constants may be reordered; codes
        // must stay unique, since the first match wins. Code 7 gives USER_CANCELLED and 99 gives
        // UNKNOWN_ERROR.
        for (GGErrorCode error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        return UNKNOWN_ERROR;
    }
}
