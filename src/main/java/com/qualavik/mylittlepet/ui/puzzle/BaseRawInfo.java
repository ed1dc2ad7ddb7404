/*
 * Loads raw resources by name from the app's own package and pulls simple key/value properties out
 * of text. readInfoString reads a whole raw resource as one UTF-8 string. The three property
 * getters search that string for a key and take the characters right after it, up to the next
 * space; the float getter also stops at a newline. readRawImageBitmap decodes a raw resource into
 * a Bitmap. A missing resource gives null.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;

import app.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class BaseRawInfo {

	protected String readInfoString(Context context, String baseName) {
		Resources res = context.getResources();
		int infoId = res.getIdentifier(baseName, "raw", context.getPackageName());
		// getIdentifier returns 0 when no raw resource has this name, so nothing is opened and the
		// caller gets null.
		if(infoId == 0) return null;
		
		String infoStr = null;
		InputStream is = null;
		ByteArrayOutputStream os = null;
		try {
			os = new ByteArrayOutputStream();
			is = res.openRawResource(infoId);
			byte[] rbuf = new byte[4096];
			while(true) {
				int rc = is.read(rbuf);
				// read returns -1 at end of stream, so the loop ends once the whole resource has
				// been copied into the buffer stream.
				if(rc <= 0) break;
				os.write(rbuf, 0, rc);
			}
			infoStr = os.toString("utf-8");
		} catch(Throwable ex) {
			ex.printStackTrace();
		}
		// Both streams are closed after the try, so this runs on success and on failure; any error
		// leaves infoStr null.
		FileUtil.safeCloseInputStream(is);
		FileUtil.safeCloseOutputStream(os);
		return infoStr;
	}

	protected int getIntProperty(String info, String propName) {
		int klen = propName.length();
		// The value starts right after the key's first match. For example, "w=12 h=5" with key
		// "h=" gives kpos 5+2=7; no space follows, so kend is 8 and the result is 5. A missing key
		// gives 0. Non-numeric text makes Integer.valueOf throw.
		int kpos = info.indexOf(propName);
		if(kpos == -1) return 0;
		
		kpos += klen;

		int kend = info.indexOf(' ', kpos);
		if(kend == -1) kend = info.length();
		return Integer.valueOf(info.substring(kpos, kend));
	}

	protected float getFloatProperty(String info, String propName) {
		int klen = propName.length();
		int kpos = info.indexOf(propName);
		if(kpos == -1) return 0.0f;
		
		kpos += klen;

		int kend = info.indexOf(' ', kpos);
		int kend2 = info.indexOf('\n', kpos);
		// The value ends at whichever comes first, a space or a newline; if neither appears it
		// runs to the end of the text.
		if(kend2 != -1 && (kend == -1 || kend2 < kend)) kend = kend2;
		if(kend == -1) kend = info.length();
		return Float.valueOf(info.substring(kpos, kend));
	}

	protected String getStrProperty(String info, String propName) {
		int klen = propName.length();
		int kpos = info.indexOf(propName);
		// A missing key gives null, but a key followed directly by a space gives an empty string.
		if(kpos == -1) return null;
		
		kpos += klen;

		int kend = info.indexOf(' ', kpos);
		if(kend == -1) kend = info.length();
		return info.substring(kpos, kend);
	}
	
	protected Bitmap readRawImageBitmap(Context context, String resourceName) {
		Resources res = context.getResources();
		int imageId = res.getIdentifier(resourceName, "raw", context.getPackageName());
		if(imageId == 0) return null;

		Bitmap bitmap = null;
		InputStream is = null;
		try {
			is = res.openRawResource(imageId);
			TypedValue value = new TypedValue();
			
			final int outWidth = 0xffff;
			final int outHeight = 0xffff;
			// The density stored in value is passed to decodeResourceStream as the density of the
			// source image.
			value.density = Math.max(outWidth, outHeight);
			
			bitmap = BitmapFactory.decodeResourceStream(res, value, is, null, null);
		} catch(Throwable ex) {
		}
		
		// Errors from opening or decoding are ignored above, so a failure returns null.
		FileUtil.safeCloseInputStream(is);
		return bitmap;
	}
	
}
