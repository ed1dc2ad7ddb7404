/*
 * Button subclass whose three constructors all pass their attribute set, or null from the
 * code-only one, to applyFontAttributes. That method applies nothing, so the button behaves as a
 * plain Button.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomFontButton extends Button {
	public CustomFontButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFontAttributes(attrs);
	}

	public CustomFontButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFontAttributes(attrs);
	}

	public CustomFontButton(Context context) {
		super(context);
		applyFontAttributes(null);
	}

    private void applyFontAttributes(AttributeSet attrs) {
        // no custom font attributes are applied
	}
}
