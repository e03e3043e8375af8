/*
 * Finishes at once in onCreate, so the caller's result arrives without any screen ever being
 * shown.
 */
package com.zalsabex.provider;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalsabex.sdk.GGPlatform;

/**
 * Stand-in for the providers' sign-in screens (account, Facebook, Google): it signs the user in
 * as soon as it starts and answers with the provider's credential for that user,
 * "provider:user", which the stand-in server accepts. With no user set it answers cancelled, as
 * a person who closes the screen does.
 */
public class SignInActivity extends Activity {
    /** Who signs in on the screen; null to cancel it. */
    public static String user = "player";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (user == null) {
            setResult(RESULT_CANCELED);
        } else {
            String provider = getIntent().getStringExtra(GGPlatform.EXTRA_PROVIDER);
            setResult(RESULT_OK, new Intent().putExtra(GGPlatform.EXTRA_CREDENTIAL, provider + ":" + user));
        }
        finish();
    }
}
