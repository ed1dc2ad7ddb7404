package com.qualavik.mylittlepet.ui.petcafe;

// Preview of a web link (og: title, description, image URL), cached per URL by WebLinkPreviewView.
public class LinkCache {
    String title;
    String desc;
    String imageUrl;

    public LinkCache(String title, String desc, String imageUrl) {
        this.title = title;
        this.desc = desc;
        this.imageUrl = imageUrl;
    }
}
