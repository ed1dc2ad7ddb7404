/*
 * One gallery image's media id, file path, modification time and rotation in degrees, plus its
 * cached thumbnail; hashing uses only the id.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.graphics.Bitmap;

public class AlbumItem {
    public String imagePath;
    public Long origId;
    public long date;
    public int orientation;

    public Bitmap thumbnail;

    @Override
    public int hashCode() {
        String id = ""+origId;
        return id.hashCode();
    }
}
