/*
 * Queries the device's external image store for every image, builds one AlbumItem per row, then
 * orders the list newest first by modification time. handleCommand fills albumItems, and getResult
 * returns that same list, so it should be read only after the command completes, as
 * PhotoSelectorView does from its completion listener.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.pattern.ThreadCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LoadAlbumListCommand extends ThreadCommand
{
    /**
     * List owned by the command and returned by getResult; each load appends to it, so one
     * instance serves one load.
     */
    ArrayList<AlbumItem> albumItems = new ArrayList<>();
    ContentResolver contentResolver;

    public LoadAlbumListCommand(ContentResolver context) {
        contentResolver = context;
    }

    public ArrayList<AlbumItem> getResult() {
        return albumItems;
    }

    @Override
    public void handleCommand() {
        loadAlbumItems();

        // newest first
        Collections.sort(albumItems, new Comparator<AlbumItem>() {
            @Override
            public int compare(AlbumItem lhs, AlbumItem rhs) {
                // A larger date sorts earlier; Collections.sort is stable, so images with equal
                // dates keep the order the query returned them in.
                if (lhs.date == rhs.date) return 0;
                else if (lhs.date > rhs.date) return -1;
                else return 1;
            }
        });
    }

    void loadAlbumItems() {
        String columns[] = new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.ORIENTATION
        };

        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Each row's column indices are looked up by name, and the cursor is closed once every row
        // has been read.
        Cursor c = MediaStore.Images.Media.query(contentResolver, contentUri, columns, "", null, MediaStore.Images.Media.DATE_MODIFIED+" DESC");
        while (c.moveToNext()) {
            AlbumItem item = new AlbumItem();
            item.origId = c.getLong(c.getColumnIndex(MediaStore.Images.Media._ID));
            item.imagePath = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
            item.date = c.getLong(c.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
            item.orientation = c.getInt(c.getColumnIndex(MediaStore.Images.Media.ORIENTATION));

            albumItems.add(item);
        }

        c.close();
    }
}
