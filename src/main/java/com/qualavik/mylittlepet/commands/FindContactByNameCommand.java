/*
 * Finds a phone number for a contact whose display name contains the given text; the permission
 * gate in BaseContactCommand runs first. Only the first matching phone row is used. phoneNumber
 * stays null when nothing matches or the query fails.
 */
package com.qualavik.mylittlepet.commands;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.qualavik.mylittlepet.global.AppInfo;

public class FindContactByNameCommand extends BaseContactCommand {
    PetContact contact = new PetContact();

    public FindContactByNameCommand(String name) {
        contact.displayName = name;
    }

    @Override
    public void handleCommand() {
        Context context = AppInfo.getInstance().getContext();

        String selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like ?";
        // The text goes in as a bound argument wrapped in %, so "ann" also matches "Joanna"; any %
        // or _ in it act as LIKE wildcards.
        String[] selectionArgs = new String[]{ "%" + contact.displayName + "%" };
        String[] projection = new String[]{ ContactsContract.CommonDataKinds.Phone.NUMBER };

        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, null);
            // A null cursor throws here and is caught below, leaving phoneNumber unset.
            if (cursor.moveToFirst()) {
                contact.phoneNumber = cursor.getString(0);
            }
        } catch(Throwable ignored) {}

        if(cursor != null) {
            cursor.close();
        }
    }

    public PetContact getContact() {
        return contact;
    }
}
