/*
 * Decodes each PhotoStateData's URI into a bitmap capped by maxSize and, when targetWidth is
 * positive, also makes a thumbnail, storing both back into the same objects. The array passed in
 * is updated in place and returned by getPhotoList. An entry whose decode or thumbnail step yields
 * null keeps its earlier bitmaps.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import app.pattern.ThreadCommand;
import app.util.ImageUtil;

import com.qualavik.mylittlepet.global.AppInfo;

public class LoadPhotoCommand extends ThreadCommand
{
    PhotoStateData photoList[];
    int maxSize;
    int targetWidth;
    int targetHeight;
    boolean keepRatio;

    public LoadPhotoCommand(PhotoStateData photoList[], int maxSize, int targetWidth, int targetHeight, boolean keepRatio) {
        this.photoList = photoList;
        this.maxSize = maxSize;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.keepRatio = keepRatio;
    }

    @Override
    public void handleCommand() {
        Context context = AppInfo.getInstance().getContext();
        for(PhotoStateData photoData : photoList)
        {
            // Requests a collection before each decode, so images are decoded one at a time.
            System.gc();

            Uri uri = Uri.parse(photoData.getUri());
            Bitmap bitmap = ImageUtil.decodeBitmapFromUri(context, uri, maxSize);
            if (bitmap != null) {
                if (targetWidth > 0) {
                    int targetW = targetWidth;
                    int targetH = targetHeight;
                    if (keepRatio) {
                        // crop area with the target aspect ratio inside the bitmap
                        float fRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
                        // Example: a 4000x3000 bitmap has ratio 1.33; a 200x100 target (ratio 2)
                        // gives 4000x2000, and a 100x100 target (ratio 1) gives 3000x3000, using
                        // integer arithmetic, and that size is what createThumbnail receives.
                        if (((float)targetWidth / (float)targetHeight) > fRatio) {
                            targetW = bitmap.getWidth();
                            targetH = targetW * targetHeight / targetWidth;
                        } else {
                            targetH = bitmap.getHeight();
                            targetW = targetH * targetWidth / targetHeight;
                        }
                    }
                    Bitmap thumbnail = ImageUtil.createThumbnail(bitmap, targetW, targetH);
                    if (thumbnail != null) {
                        photoData.updateBitmaps(bitmap, thumbnail);
                    }
                } else {
                    // With no target width only the full bitmap is stored and the thumbnail is set
                    // to null.
                    photoData.updateBitmaps(bitmap, null);
                }
            }
        }
    }

    public PhotoStateData[] getPhotoList() {
        return photoList;
    }
}
