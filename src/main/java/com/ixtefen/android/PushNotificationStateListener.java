/*
 * Callbacks in register/unregister pairs: onRegistered carries a registration id, and
 * onRegisteredWithPlatform a push token.
 */
package com.ixtefen.android;

/**
 * Hears the push notification registration's state.
 */
public interface PushNotificationStateListener {
    void onRegistered(String registrationId);

    void onUnregistered();

    void onRegisteredWithPlatform(String pushToken);

    void onUnRegisteredWithPlatform();
}
