/*
 * Offers a choice between connecting a Google or a Facebook account. All three close paths go
 * through animateClose: either connect button, a background tap, or a background cancel.
 * animateClose fires UI command 17, slides the body out, then dismisses and reports the result.
 * closeResult holds the tapped button's view id, or 0 for a background tap.
 */
package com.qualavik.mylittlepet.ui.popups;

import android.content.Context;
import android.view.View;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.UICommandIntf;

public class SelectSNSPopupView extends LightPopupView implements View.OnClickListener {
	/**
	 * Set on the first close so that taps during the exit animation do not start a second one.
	 */
	boolean closing;

	public SelectSNSPopupView(Context context, LightPopupViewController controller, UICommandIntf cmdIntf) {
		super(context, controller);
		setUiCommandListener(cmdIntf);
	}

	@Override
	protected View getContentView() {
		contentView = safeInflate(R.layout.popup_select_sns);
		contentView.findViewById(R.id.btn_connect_google).setOnClickListener(this);
		contentView.findViewById(R.id.btn_connect_facebook).setOnClickListener(this);
		contentView.findViewById(R.id.popup_bg).setOnClickListener(this);

		// Runs the entry animation on the body; animateClose calls the same helper with false to
		// slide it out.
		ControlUtil.moveAndHideView(true, contentView.findViewById(R.id.layer_body), 0.5f, 0f);
		return contentView;
	}

	@Override
	public void handleBackgroundCancel() {
		animateClose();
	}

	void animateClose() {
		if ( closing ) return;
		fireUICommand(17, this);
		closing = true;
		ControlUtil.moveAndHideView(false, contentView.findViewById(R.id.layer_body), 0.5f, 0, new ControlUtil.OnViewAnimationEnd() {
			@Override
			public void onViewAnimationEnd() {
				contentView.findViewById(R.id.layer_body).clearAnimation();
				contentView.findViewById(R.id.layer_body).setVisibility(View.INVISIBLE);
				dismiss();
				// fireResult runs only after the exit animation ends and the popup is dismissed,
				// and it reports the closeResult set in onClick.
				fireResult();
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.btn_connect_google:
			case R.id.btn_connect_facebook:
				// The result is the button's own resource id, so the listener tells Google and
				// Facebook apart by comparing it with R.id values.
				closeResult = view.getId();
				animateClose();
				break;
			case R.id.popup_bg:
				closeResult = 0;
				animateClose();
				break;
		}
	}
}
