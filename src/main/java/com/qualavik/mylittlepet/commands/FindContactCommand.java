/*
 * Resolves a phone number to a contact's display name and photo through PhoneLookup, filling a
 * PetContact. It sets errorCode -1 when no lookup URI can be built and -2 when the query fails or
 * returns null. The static last-call and last-SMS slots are shared process-wide through their
 * getters and setters; handleCommand neither reads nor writes them.
 */
package com.qualavik.mylittlepet.commands;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import app.pattern.ThreadCommand;
import app.util.DisplayUtil;
import app.util.ImageUtil;

import com.qualavik.mylittlepet.global.AppInfo;

public class FindContactCommand extends ThreadCommand {

    /**
     * Static, so every caller in the process sees the same last contact until it is replaced.
     */
    public static PetContact lastCallContact;
    public static PetContact lastSMSContact;

    PetContact contact = new PetContact();

    public FindContactCommand(String phoneNumber) {
        contact.phoneNumber = phoneNumber;
    }

    public static PetContact getLastCallContact() {
        return lastCallContact;
    }

    public static PetContact getLastSMSContact() {
        return lastSMSContact;
    }

    public static void setLastCallContact(PetContact contact) {
        lastCallContact = contact;
    }

    public static void setLastSMSContact(PetContact contact) {
        lastSMSContact = contact;
    }

    @Override
    public void handleCommand() {
        Context context = AppInfo.getInstance().getContext();
        ContentResolver cr = context.getContentResolver();
        // The number is URI-encoded so characters such as '+' or '#' stay inside the path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contact.phoneNumber));
        if(uri == null) {
            errorCode = -1;
            return;
        }

        Cursor cursor = null;
        String[] projection = new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};
        String selection = null;
        String[] selectionArgs = null;
        try {
            cursor = cr.query(uri, projection, selection, selectionArgs, null);
        } catch(Throwable ignored) {}
        if(cursor == null) {
            errorCode = -2;
            return;
        }

        // Only the first matching row is used; the break below ends the loop after it.
        while(cursor.moveToNext()) {
           contact.displayName = cursor.getString(0);
           contact.photoUri = cursor.getString(1);
            if(contact.photoUri != null) {
                // The decoded photo is then scaled to a square with sides of
                // DisplayUtil.PixelFromDP(20) pixels, ignoring its aspect ratio; if scaling
                // throws, the decoded bitmap is kept.
                contact.photoBitmap = ImageUtil.decodeBitmapFromUri(context, Uri.parse(contact.photoUri), 300);
                if (contact.photoBitmap != null) {
                    int thumbnailSize = DisplayUtil.PixelFromDP(20);
                    try {
                        contact.photoBitmap = Bitmap.createScaledBitmap(contact.photoBitmap, thumbnailSize, thumbnailSize, false);
                    } catch (Throwable ignored) {}
                }
            }
            break;
        }

        cursor.close();
    }

    public PetContact getContact() {
        return contact;
    }
}
