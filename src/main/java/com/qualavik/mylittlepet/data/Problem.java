/*
 * Collects a text log under a key through the append overloads, can reset the log with clear, and
 * passes the key and log text between components as a Parcelable.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

// 문제정보
public class Problem implements Parcelable {
    String key;
    StringBuffer log;

    /**
     * A null str starts an empty log instead, since the StringBuffer constructor throws on null.
     */
    public Problem(String key, String str) {
        this.key = key;
        log = new StringBuffer();
        if ( str != null ) {
            log = new StringBuffer(str);
        } else {
            log = new StringBuffer();
        }
    }

    public String getKey() {
        return key;
    }
    public String getLog() {
        return log.toString();
    }

    protected Problem(Parcel in) {
        key = in.readString();
        // The log travels as one string; writeToParcel writes log.toString(), which is never null,
        // so a parcel written here always has a string to rebuild from.
        log = new StringBuffer(in.readString());
    }

    public void append(String str) {
        log.append(str);
    }
    public void append(int i) {
        log.append(i);
    }
    public void append(float f) {
        log.append(f);
    }
    public void append(char ch) {
        log.append(ch);
    }

    public void clear(String str) {
        log = new StringBuffer(str);
    }

    public void clear() {
        log = new StringBuffer();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(log.toString());
    }

    public static final Creator<Problem> CREATOR = new Creator<Problem>() {
        @Override
        public Problem createFromParcel(Parcel in) {
            return new Problem(in);
        }

        @Override
        public Problem[] newArray(int size) {
            return new Problem[size];
        }
    };
}
