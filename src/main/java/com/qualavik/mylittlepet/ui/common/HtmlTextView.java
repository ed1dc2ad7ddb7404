/*
 * A TextView that renders its HtmlTextView styleable attribute as HTML, with newlines turned into
 * <BR/> breaks.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;

public class HtmlTextView extends TextView {

	public HtmlTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyAttributes(attrs);
	}

	public HtmlTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(attrs);
	}

	public HtmlTextView(Context context) {
		super(context);
		applyAttributes(null);
	}
	
	private void applyAttributes(AttributeSet attrs) {
		TypedArray typedArray;
		String htmlString = null;
		if (attrs != null && (typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.HtmlTextView)) != null) {
			// Index 0 is the first attribute of the HtmlTextView styleable; if it is absent, the
			// text set by the normal TextView attributes stays.
			htmlString = typedArray.getString(0);
			if (htmlString != null) {
				htmlString = htmlString.replace("\n", "<BR/>");
			}
			// The TypedArray is recycled once the string has been read.
			typedArray.recycle();
		}
		
		if (htmlString != null) {
			setText(Html.fromHtml(htmlString));
		}
	}
}
