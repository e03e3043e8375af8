package com.pelrelix.unityplugin;

import java.util.Locale;

/**
 * Constants here are read by the plugin; GAME_LOCALE is the only mutable field.
 */
public class GameConfigs {

    /** The id of the app at the SDK. */
    public static final String APP_SDK_ASSIGN_ID = "YOUR_APP_SDK_ASSIGN_ID";

    /** The key of the app at the SDK. */
    public static final String APP_SDK_KEY = "YOUR_APP_SDK_KEY";

    /** Game locale. */
    public static Locale GAME_LOCALE = new Locale("en", "SG");

    /** Push settings */
    public static final String PUSH_APP_KEY = "YOUR_PUSH_APP_KEY";
    public static final String PUSH_POST_KEY = "YOUR_PUSH_POST_KEY";

    /** Local Notification request ID */
    public static final int LOCAL_NOTIFICATION_ID = 11281;
    /**
     * The second notification ID is derived from the first, so with 11281 as base it is 11282;
     * changing the base shifts both.
     */
    public static final int LOCAL_NOTIFICATION_ID_2 = LOCAL_NOTIFICATION_ID + 1;

    /** Payment request ID */
    public static final int PAYMENT_REQUEST_ID = 4658;

}
