/*
 * Signs in a guest the way the game does, calling GGPlatform.initialize with the activity, then
 * with a guest session for app "app", then GGPlatform.login, and returns the session once its
 * status is past OPENING. describe turns payment channels into one line of text that tests compare
 * whole, e.g. "201: 65 Diamonds=72 VIP Month=100/30/-1; ".
 */
package com.zalsabex.sdk;

import android.app.Activity;

import com.ixtefen.pay.android.data.GGPayment;

import java.util.List;

/**
 * A guest signed in through GGPlatform, as the game signs in, and the shop's channels in short.
 */
public class Shopper {
    public static GGLoginSession signIn(Activity activity) {
        GGPlatform.initialize(activity);
        // A guest session needs only the app id here; no application key or auth mode is set.
        GGPlatform.initialize(new GGLoginSession.Builder(activity).setApplicationId("app")
                .setSessionProvider(GGLoginSession.SessionProvider.GUEST).build());
        Await<GGLoginSession> signedIn = new Await<>();
        // The OPENING report is skipped so that the session returned is the final one.
        GGPlatform.login(activity, (session, error) -> {
            if (session.getSessionStatus() != SessionStatus.OPENING) {
                signedIn.set(session);
            }
        });
        return signedIn.get();
    }

    /** "channel: name=points[/period/status] ...;" for each channel. */
    public static String describe(List<GGPayment.PaymentChannel> channels) {
        StringBuilder text = new StringBuilder();
        for (GGPayment.PaymentChannel channel : channels) {
            text.append(channel.getChannelId()).append(':');
            for (GGPayment.Denomination item : channel.getItems()) {
                text.append(' ').append(item.getName()).append('=').append(item.getAppPoints());
                if (item.isSubscription()) {
                    // Subscriptions add period then status after the points, as in "VIP
                    // Week=20/7/-1".
                    text.append('/').append(item.getSubscription().getPeriod()).append('/').append(item.getSubscription().getStatus());
                }
            }
            text.append("; ");
        }
        return text.toString();
    }
}
