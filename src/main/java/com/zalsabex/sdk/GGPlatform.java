package com.zalsabex.sdk;

/**
 * The SDK's entry points for the game.
 */
public class GGPlatform {
    /** The channel the app was distributed through, sent with every token exchange. */
    private static Integer channelSource = 0;

    public static Integer getChannelSource() {
        return channelSource;
    }
}
