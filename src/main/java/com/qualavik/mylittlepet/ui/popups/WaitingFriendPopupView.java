/*
 * A non-cancellable prompt for a pending friend request. When best is true it shows a best-friend
 * request, otherwise an ordinary invite. The title formats the friend's name into a string
 * resource, and the message line shows the friend's own message. OK fires UI command 15 (best) or
 * 10 (invite), Cancel fires 16 or 11, and either one then dismisses the popup.
 */
package com.qualavik.mylittlepet.ui.popups;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.WaitingFriend;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.UICommandIntf;

public class WaitingFriendPopupView extends LightPopupView implements View.OnClickListener {
	WaitingFriend friend;
	boolean best;

	public WaitingFriendPopupView(Context context, LightPopupViewController controller, UICommandIntf cmdIntf, WaitingFriend friend, boolean best) {
		super(context, controller);

		this.friend = friend;
		listener = cmdIntf;
		this.best = best;
		// Background and back cancel are disabled, so the popup closes only through OK or Cancel.
		setCancellable(false);
	}

	@Override
	protected View getContentView() {
		View cv = safeInflate(R.layout.popup_waiting_friend);
		int strid = best ? R.string.popup_ui_best_from : R.string.popup_ui_invite_from;
		String str = String.format(Constants.getResString(strid), friend.getName(true));
		TextView textView = (TextView) cv.findViewById(R.id.text_title);
		// The title text is rendered as HTML, so markup in the string resource is applied. The
		// message text is set as plain text.
		textView.setText(Html.fromHtml(str));

		textView = (TextView) cv.findViewById(R.id.text_message);
		textView.setText(String.format(Constants.getResString(R.string.popup_ui_invite_message), friend.getMessage()));

		cv.findViewById(R.id.btn_ok).setOnClickListener(this);
		cv.findViewById(R.id.btn_cancel).setOnClickListener(this);

		return cv;
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.btn_ok:
				// The command number tells the listener both the answer and the request type:
				// 15/16 for a best-friend request, 10/11 for an invite.
				fireUICommand(best ? 15 : 10);
				dismiss();
				break;
			case R.id.btn_cancel:
				fireUICommand(best ? 16 : 11);
				dismiss();
				break;
		}
	}
}
