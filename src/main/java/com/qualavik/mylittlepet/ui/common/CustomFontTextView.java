/*
 * TextView subclass with the same constructor hook as the other custom widgets, and that hook
 * applies nothing. It also has a static helper that loads fonts from assets and caches them by
 * path for reuse.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;

public class CustomFontTextView extends TextView {
	/**
	 * Static, so entries are shared by all instances and callers for the life of the process.
	 */
	static final HashMap<String,Typeface> typefaceCache = new HashMap<String,Typeface>();
	
	/**
	 * get font type with cache
	 */
	public static Typeface getTypeface(Context context, String path) {
		// On a miss the Typeface is created from assets and stored, so later calls with the same
		// path return that instance; if createFromAsset throws, nothing is cached.
		Typeface faceDef = typefaceCache.get(path);
		if(faceDef == null) {
			faceDef = Typeface.createFromAsset(context.getAssets(), path);
			typefaceCache.put(path, faceDef);
		}
		return faceDef;
	}

	public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFontAttributes(attrs);
	}

	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFontAttributes(attrs);
	}

	public CustomFontTextView(Context context) {
		super(context);
		applyFontAttributes(null);
	}

    private void applyFontAttributes(AttributeSet attrs) {
        // no custom font attributes are applied
	}
}
