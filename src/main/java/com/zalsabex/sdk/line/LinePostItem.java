/*
 * Describes a post for LINE, built only through its Builder. The type is fixed when the builder is
 * made. The image path, message and link are set by chained calls, and which of them matter
 * depends on the type.
 */
package com.zalsabex.sdk.line;

/**
 * A post for LINE: an image by its file path, or a message with a link.
 */
public class LinePostItem {
    public enum PostType {
        IMAGE, TEXT_LINK
    }

    public final PostType type;
    public String imagePath;
    public String message;
    public String link;

    /**
     * Private, so the Builder is the only way to create an item.
     */
    private LinePostItem(PostType type) {
        this.type = type;
    }

    public static class Builder {
        private final LinePostItem item;

        /**
         * The builder wraps one item from the start, and every setter writes straight into it.
         */
        public Builder(PostType type) {
            item = new LinePostItem(type);
        }

        public Builder imagePath(String imagePath) {
            item.imagePath = imagePath;
            return this;
        }

        public Builder message(String message) {
            item.message = message;
            return this;
        }

        public Builder link(String link) {
            item.link = link;
            return this;
        }

        /**
         * Returns the same instance every time, so builder calls made after build still change the
         * item already handed out.
         */
        public LinePostItem build() {
            return item;
        }
    }
}
