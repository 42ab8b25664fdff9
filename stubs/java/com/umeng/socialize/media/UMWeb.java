/*
 * Stand-in for the Umeng share and sign-in SDK (com.umeng.socialize), which no registry serves.
 * Only the members the app calls are written.
 */
package com.umeng.socialize.media;

/**
 * A web page to share: its url, title, thumbnail and description.
 */
public class UMWeb {

    private final String url;
    private String title;
    private UMImage thumb;
    private String description;

    public UMWeb(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
