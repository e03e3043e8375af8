/*
 * Plain holder for guest registration fields; source is an Integer so it can stay null.
 */
package com.zalsabex.sdk.data;

/**
 * What the auth server needs to register a guest account: the password the device made for it,
 * the app id and the channel source.
 */
public class GuestAccountRegInfo {
    public String password;
    public String app_id;
    public Integer source;
}
