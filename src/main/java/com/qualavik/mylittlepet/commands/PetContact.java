/*
 * Holds the phone number, name, photo URI and photo bitmap found by contact lookups.
 */
package com.qualavik.mylittlepet.commands;

import android.graphics.Bitmap;

public class PetContact {
    public String phoneNumber;
    public String displayName;
    public String photoUri;
    public Bitmap photoBitmap;
}
