/*
 * Popup that asks for a member id and an optional invite message, then sends both as a UI command.
 * The id field can be prefilled from the constructor. The submit button stays disabled until the
 * trimmed id is non-empty. The message hint is the formatted default invitation, and it is sent as
 * the message when the field is left blank.
 */
package com.qualavik.mylittlepet.ui.popups;

import android.content.Context;
import android.text.Editable;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.util.SimpleTextWatcher;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.UICommandIntf;

public class AddFriendPopupView extends LightPopupView implements View.OnClickListener
{
	EditText memberIdInput;
	EditText messageInput;
	String memberId;
	
	public AddFriendPopupView(Context context, LightPopupViewController controller, UICommandIntf uiCommandListener, String memberId)
	{
		super(context, controller);
		
		setUiCommandListener(uiCommandListener);
		this.memberId = memberId;  
	}

	@Override
	protected View getContentView() 
	{
		contentView = safeInflate(R.layout.popup_add_friend);

		memberIdInput = (EditText)contentView.findViewById(R.id.edit_member_id);
		if(!TextUtil.isEmpty(memberId)) 
		{
			memberIdInput.setText(memberId);
		}
		memberIdInput.addTextChangedListener(new SimpleTextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s) 
			{
				// updateSubmitButton reads contentView, so the watcher skips it until the view has
				// been inflated.
				if(AddFriendPopupView.this.contentView != null)
					updateSubmitButton();
			}
		});

		messageInput = (EditText)contentView.findViewById(R.id.edit_message);

		UserPetInfo petInfo = MyProfile.getPets().getMyPetInfos()[0];
		String hostName = MyProfile.getProfile().getNickname(false);

		messageInput.setHint(String.format(Constants.getResString(R.string.popup_alert_invite_friend), hostName));

		contentView.findViewById(R.id.btn_add_friend).setOnClickListener(this);
		contentView.findViewById(R.id.btn_close).setOnClickListener(this);

		// Sets the initial button state, since the prefilled id was applied before the watcher was
		// attached.
		updateSubmitButton();

		return contentView;
	}
	
	void updateSubmitButton()
	{
		String memberId = memberIdInput.getText().toString().trim();
		// Trimming means an id of only spaces leaves the button disabled at half opacity.
		boolean enable = memberId.length() > 0;
		View btn = contentView.findViewById(R.id.btn_add_friend);
		btn.setEnabled(enable);
		btn.setAlpha(enable ? 1.0f : 0.5f);
	}
	
	void hideKeyboard(EditText editBox)
	{
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(editBox.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	String getInviteMessage()
	{
		String msg = messageInput.getText().toString().trim();
		// Falls back to the hint, so an empty message sends the default invitation that names the
		// host.
		if(msg.length() == 0)
			msg = messageInput.getHint().toString();

		return msg;
	}

	@Override
	public void onClick(View view) 
	{
		switch(view.getId())
		{
		case R.id.btn_add_friend:
			hideKeyboard(memberIdInput);
			// Sends command 8 with the trimmed id and the message as a Pair; the popup stays open
			// on this path, unlike the close path.
			fireUICommand(8, new Pair<String, String>(memberIdInput.getText().toString().trim(), getInviteMessage()));
			break;
		case R.id.btn_close:
			hideKeyboard(memberIdInput);
			// Close reports command 7 with this popup before dismissing it.
			fireUICommand(7, this);
			dismiss();
			break;
		}
	}
}
