/*
 * Loads one album image's thumbnail for a grid cell and shows it with a fade-in. The constructor
 * tags the ImageView with its item, and both handleCommand and Fire check that the tag still
 * refers to that item, so a cell rebound to another image ignores the stale load. Fire also stores
 * the thumbnail on the item and, when it is non-null, in ThumbnailManager's cache.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import app.pattern.ThreadCommand;
import app.util.ImageUtil;

import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.AppInfo;

import java.util.concurrent.Semaphore;

public class LoadThumbnailCommand extends ThreadCommand
{
    /**
     * Shared by all instances: at most four loads run at once, and waiting loads get permits in
     * arrival order.
     */
    static final Semaphore semaphore = new Semaphore(4, true);

    AlbumItem item;
    ImageView imageView;

    Bitmap thumbnail;

    public LoadThumbnailCommand(AlbumItem item, ImageView imageView) {
        this.item = item;
        this.imageView = imageView;
        imageView.setTag(item);
    }

    @Override
    public void handleCommand() {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupted wait gives up with no thumbnail; Fire then sets a null bitmap if the
            // cell is still bound.
            return;
        }

        if (!isItemBound()) {
            // Released on this early exit too, so a skipped load never keeps a permit.
            semaphore.release();
            return;
        }

        long origId = item.origId;

        Context context = AppInfo.getInstance().getContext();
        ContentResolver cr = context.getContentResolver();
        thumbnail = ImageUtil.loadThumbnail(false, origId, cr, true);
        if (thumbnail != null && item.orientation != 0)
        {
            // degrees to EXIF orientation
            int orientation = 1;
            // Any other angle keeps the value 1.
            switch(item.orientation) {
                case 90: orientation = 6; break;
                case 180: orientation = 3; break;
                case 270: orientation = 8; break;
            }
            thumbnail = ImageUtil.rotateBitmap(thumbnail, orientation);
        }

        semaphore.release();
    }

    boolean isItemBound() {
        return item == imageView.getTag();
    }

    @Override
    public void Fire() {
        if (isItemBound()) {
            item.thumbnail = thumbnail;

            imageView.setImageBitmap(thumbnail);
            ControlUtil.fadeInView(imageView, 100L);

            if (thumbnail != null)
                ThumbnailManager.getInstance().addToCache(item);
        }

        super.Fire();
    }
}
