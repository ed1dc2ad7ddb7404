/*
 * An overlay dialog that shows the voice command help layout. The close button or a background tap
 * dismisses it; it sends no result or UI command.
 */
package com.qualavik.mylittlepet.ui.popups;

import android.content.Context;
import android.view.View;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.ui.common.OverlayPopupDialog;

public class VoiceCommandPopupDialog extends OverlayPopupDialog implements View.OnClickListener {
	public VoiceCommandPopupDialog(Context context) {
		super(context, null);
	}

	@Override
	protected View createContentView() {
		// The layout is inflated without a parent.
		contentView = safeInflate(R.layout.popup_voice_command, null);
		contentView.findViewById(R.id.btn_close).setOnClickListener(this);
		contentView.findViewById(R.id.popup_bg).setOnClickListener(this);
		return contentView;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Clicks from any other view are ignored.
		switch(id) {
			case R.id.btn_close:
			case R.id.popup_bg:
				dismiss();
				return;
		}
	}
}
