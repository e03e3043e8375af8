/*
 * Holds a plugin's answer in four public fields that callers set and read directly.
 */
package com.zalsabex.sdk.plugin;

/**
 * What a plugin answers: its id (source), an error flag (GGErrorCode's code), a message and a
 * status.
 */
public class PluginResult {
    public String source;
    public int flag;
    public String message;
    public int status;
}
