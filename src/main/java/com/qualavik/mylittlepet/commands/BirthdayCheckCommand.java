/*
 * Collects contacts with an event date (such as a birthday) that falls on today's month and day.
 * handleCommand first scans every Event data row, ordered by raw contact id, keeping the matching
 * rows' event type and raw contact id. After that cursor is closed, it looks up each kept
 * contact's structured name in a second pass. Results build up in a list read through
 * getEventContacts; the list is never cleared, so running the same instance again appends more
 * entries.
 */
package com.qualavik.mylittlepet.commands;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.format.Time;

import app.pattern.ThreadCommand;

import com.qualavik.mylittlepet.global.AppInfo;

import java.util.ArrayList;

public class BirthdayCheckCommand extends ThreadCommand {
    public class EventContact {
        public int eventType;
        public int contactId;
        public String name;

        @Override
        public String toString() {
            return "N:" + name + "-T:" + eventType;
        }
    }

    ArrayList<EventContact> contacts = new ArrayList<>();

    public ArrayList<EventContact> getEventContacts() {
        return contacts;
    }

    @Override
    public void handleCommand() {
        Time today = new Time();
        today.setToNow();
        // Time.month counts from 0, while the stored date's month counts from 1, so March is 2 + 1
        // = 3.
        int currMonth = today.month+1;
        int currDay = today.monthDay;

        Context context = AppInfo.getInstance().getContext();
        Cursor cursor = null;
        String whereClause = ContactsContract.Data.MIMETYPE + "=?";
        String[] whereArgs = {ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE};
        try {
            ContentResolver cr = context.getContentResolver();
            // A failed query is swallowed; a null cursor ends the command with an empty list.
            cursor = cr.query(ContactsContract.Data.CONTENT_URI, null, whereClause, whereArgs, ContactsContract.Data.RAW_CONTACT_ID);
        } catch(Throwable ignored) {}

        if(cursor == null) return;

        while(cursor.moveToNext()) {
            String eventDateStr = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
            if(eventDateStr == null || eventDateStr.length() == 0) continue;

            // "1990-03-07" splits into three parts, giving month 3 and day 7. A year-less
            // "--03-07" splits into "", "", "03", "07", so month and day are the last two parts.
            String[] datePart = eventDateStr.split("-");
            // A date with fewer than two dashes, such as "0307", gives fewer than three parts and
            // is skipped.
            if(datePart.length < 3) continue;

            try {
                int eventMonth = Integer.valueOf(datePart[datePart.length - 2]);
                int eventDay = Integer.valueOf(datePart[datePart.length - 1]);
                if(eventMonth != currMonth || eventDay != currDay) continue;
            } catch(Throwable ignored) {
                continue;
            }

            int eventType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));

            EventContact contact = new EventContact();
            contact.eventType = eventType;
            // Holds the raw contact id, which is what queryContactName filters on.
            contact.contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
            contacts.add(contact);
        }

        cursor.close();

        // One name query runs per kept row; a raw contact with two events on today's date appears
        // twice.
        for(int i=0; i<contacts.size(); i++) {
            EventContact contact = contacts.get(i);
            contact.name = queryContactName(contact);
        }
    }

    /**
     * Returns the display name from the first StructuredName row for the raw contact, or "" when
     * the query yields null or no rows.
     */
    String queryContactName(EventContact contact) {
        Context context = AppInfo.getInstance().getContext();

        String whereClause = ContactsContract.Data.RAW_CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?";
        String[] whereArgs = {contact.contactId+"", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, null, whereClause, whereArgs, ContactsContract.Data.RAW_CONTACT_ID);
        if(cursor == null) return "";

        while(cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
            cursor.close();
            return name;
        }

        cursor.close();
        return "";
    }
}
