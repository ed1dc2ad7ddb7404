/*
 * EditText subclass whose three constructors all pass their attribute set, or null from the
 * code-only one, to applyFontAttributes. That method applies nothing, so the field behaves as a
 * plain EditText.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomFontEditText extends EditText {

	public CustomFontEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFontAttributes(attrs);
	}

	public CustomFontEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFontAttributes(attrs);
	}

	public CustomFontEditText(Context context) {
		super(context);
		applyFontAttributes(null);
	}

    private void applyFontAttributes(AttributeSet attrs) {
        // no custom font attributes are applied
	}
}
