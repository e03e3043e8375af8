/*
 * Builds the server URLs the SDK calls and holds its activity request codes. The base address is
 * read once, when the class is first initialised, from servers.properties in this package's
 * resource folder. Every URL getter then appends a fixed path to it. A missing resource makes that
 * first use fail, so no URL getter can work without it. The int codes are compile-time constants,
 * so reading them does not initialise the class or touch the resource.
 */
package com.zalsabex.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Request codes and server addresses of the SDK. Every URL is a path on the servers' base
 * address, which is read from the setting servers.properties that ships with the SDK.
 */
public class SDKConstants {
    public enum GGEnvironment {
        PRODUCTION
    }

    /**
     * Four distinct request codes; plugins report theirs through getRequestCode, and they must
     * differ so an activity result reaches only one owner.
     */
    public static final int DEFAULT_ACTIVITY_REQUEST_CODE = 0xA001;
    public static final int DEFAULT_ACTIVITY_FACEBOOK_REQUEST_CODE = 0xA002;
    public static final int DEFAULT_ACTIVITY_GOOGLE_REQUEST_CODE = 0xA003;
    public static final int OBTAIN_BIND_SESSION_REQUEST_CODE = 0xA004;

    /**
     * Set in the static initialiser; if readBaseUrl throws there, the JVM wraps it in an
     * ExceptionInInitializerError and later uses of the class fail with NoClassDefFoundError.
     */
    private static final String BASE_URL = readBaseUrl();

    /** The base address of the servers, from the shipped setting. */
    public static String getBaseUrl() {
        return BASE_URL;
    }

    private static String readBaseUrl() {
        Properties properties = new Properties();
        // A relative name resolves against this class's package, so the file must sit beside the
        // class in the resources.
        try (InputStream in = SDKConstants.class.getResourceAsStream("servers.properties")) {
            properties.load(in);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("servers.properties is missing", e);
        }
        return properties.getProperty("base_url");
    }

    /**
     * Plain concatenation: the base address must not end in a slash, or every URL gets a doubled
     * slash before its path.
     */
    private static String url(String path) {
        return BASE_URL + path;
    }

    /**
     * Auth server endpoints for guest accounts, social token exchanges, logout and token checks.
     */
    public static String getRegisterGuestAccountURL() { return url("/oauth/guest/register"); }
    public static String getGuestGrantTokenURL() { return url("/oauth/guest/token/grant"); }
    public static String getBindGuestAccountURL() { return url("/oauth/guest/bind"); }
    public static String getAuthFacebookTokenExchangeUrl() { return url("/oauth/facebook/exchange"); }
    public static String getAuthServerExchangeTokenUrl() { return url("/oauth/token/exchange"); }
    public static String getAuthGoogleTokenExchangeUrl() { return url("/oauth/google/exchange"); }
    public static String getAuthLineTokenExchangeUrl() { return url("/oauth/line/exchange"); }
    public static String getAuthVkTokenExchangeUrl() { return url("/oauth/vk/exchange"); }
    public static String getAuthWeChatTokenExchangeUrl() { return url("/oauth/wechat/exchange"); }
    public static String getAuthTwitterTokenExchangeUrl() { return url("/oauth/twitter/exchange"); }
    public static String getLogoutUrl() { return url("/oauth/logout"); }
    public static String getTokenInspectUrl() { return url("/oauth/token/inspect"); }
    public static String getAuthRefreshTokenUrl() { return url("/oauth/token/refresh"); }

    /**
     * Friend and payment endpoints.
     */
    public static String getFriendGroupsUrl() { return url("/app/friends/groups"); }
    public static String getFriendsInfoUrl() { return url("/app/friends/info"); }
    public static String getRedeemURL() { return url("/pay/rebate/redeem"); }
    public static String getGoogleCommitPayUrl() { return url("/pay/google/commit"); }
    public static String getPaymentItems() { return url("/pay/app_items"); }
    public static String getRebateOptionsUrl() { return url("/pay/rebate/options"); }
    public static String getChannelsGetUrl() { return url("/pay/channels"); }
    public static String getChannelsGetUrlV1() { return url("/pay/v1/channels"); }

    /**
     * GG Live streaming and channel endpoints.
     */
    public static String getGGLiveHeartbeatUrl() { return url("/live/heartbeat"); }
    public static String getGGLiveVerifyChannelStreamUrl() { return url("/live/stream/verify"); }
    public static String getGGLiveStopChannelStreamUrl() { return url("/live/stream/stop"); }
    public static String getGGLiveGetAccountInfoUrl() { return url("/live/account/info"); }
    public static String getGGLiveInitChannelStreamUrl() { return url("/live/stream/init"); }
    public static String getGGLiveRegisterChannelUrl() { return url("/live/channel/register"); }
    public static String getGGLiveUpdateChannelInfoUrl() { return url("/live/channel/update"); }
    public static String getGGLiveGetChannelInfoUrl() { return url("/live/channel/info"); }
    public static String getGGLiveGetRefreshTokenUrl() { return url("/live/token/refresh"); }
    public static String getGGLiveGetSessionTokenUrl() { return url("/live/session/token"); }
}
