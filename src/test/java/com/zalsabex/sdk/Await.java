/*
 * Hands one answer from any thread to a waiting test. While it waits, it runs main-looper work, so
 * answers posted to the main thread can arrive.
 */
package com.zalsabex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Waits for an answer that a background thread or the main thread hands over, running the main
 * looper meanwhile.
 */
public class Await<T> {
    private final AtomicReference<T> value = new AtomicReference<>();

    public void set(T answer) {
        value.set(answer);
    }

    public T get() {
        // Gives up after 20 seconds; a null answer never ends the wait, so set(null) leads to a
        // timeout.
        long end = System.currentTimeMillis() + 20000;
        while (value.get() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return value.get();
    }
}
