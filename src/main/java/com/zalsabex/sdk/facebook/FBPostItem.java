/*
 * Holds a Facebook post. The texts, link and image address are fixed when it is built, but the
 * image bytes are set afterwards.
 */
package com.zalsabex.sdk.facebook;

/**
 * A post for Facebook: its texts and link, and either an image's PNG bytes (data) or an image's
 * address (imgUrl).
 */
public class FBPostItem {
    public final String title;
    public final String caption;
    public final String text;
    public final String link;
    public final String imgUrl;
    /**
     * Not final and not set by either constructor; it stays null until a caller assigns it.
     */
    public byte[] data;

    public FBPostItem(String title, String caption, String text, String link) {
        // The four-argument form leaves imgUrl null.
        this(title, caption, text, link, null);
    }

    public FBPostItem(String title, String caption, String text, String link, String imgUrl) {
        this.title = title;
        this.caption = caption;
        this.text = text;
        this.link = link;
        this.imgUrl = imgUrl;
    }
}
