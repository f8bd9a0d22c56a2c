package com.garnevan.browser2.player;

/**
 * A video link found on a page.
 */
public class MediaItem {
    private String url;

    /**
     * The url is kept exactly as given; null and blank are not checked.
     */
    public MediaItem(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
