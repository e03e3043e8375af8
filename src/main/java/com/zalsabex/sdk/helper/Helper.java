/*
 * Reads the app id from the app's manifest meta-data. It asks PackageManager for the app's own
 * info with GET_META_DATA and turns whatever value it finds into a string. A missing bundle, a
 * missing key or a lookup failure all give null.
 */
package com.zalsabex.sdk.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the SDK's settings from the app's manifest.
 */
public class Helper {
    private static final String META_APPLICATION_ID = "com.zalsabex.sdk.ApplicationId";

    /** The app id of the manifest's meta-data; null when it has none. */
    public static String getMetaDataAppId(Context context) {
        try {
            // GET_META_DATA is needed, or metaData comes back null.
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A number-only value is read as an Integer.
            Object value = metaData == null ? null : metaData.get(META_APPLICATION_ID);
            // String.valueOf turns an Integer into its digits, so numeric and text ids both come
            // back as strings.
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            BBLogger.e(e);
            // The app's own package is looked up, so this is logged and null is returned.
            return null;
        }
    }
}
