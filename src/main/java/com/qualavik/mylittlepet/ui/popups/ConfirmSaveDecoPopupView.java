/*
 * Confirmation popup for saving decorations that reports at most once to OnSaveDecoResultListener:
 * true plus the checkbox state on OK, and false on any other way out. Cancel, back and other
 * dismiss calls go through dismiss, which turns a close without a result into setResult(false).
 * setResult then calls dismiss again, and because resultSent is now set, that second call reaches
 * super.dismiss.
 */
package com.qualavik.mylittlepet.ui.popups;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.AppInfo;

public class ConfirmSaveDecoPopupView extends LightPopupView implements View.OnClickListener {
	
	boolean checkboxEnabled;
	boolean mainRoom;
	String message;
	OnSaveDecoResultListener listener;
	/**
	 * Set on the first setResult, so later OK clicks or dismiss calls cannot report again.
	 */
	boolean resultSent;
	
	public ConfirmSaveDecoPopupView(Context context, LightPopupViewController controller, boolean checkboxEnabled, boolean mainRoom, String message, OnSaveDecoResultListener listener) {
		super(context, controller);
		this.listener = listener;
		this.message = message;
		this.checkboxEnabled = checkboxEnabled;
		this.mainRoom = mainRoom;
		
		AppInfo.getInstance().trackScreenView("꾸미기 Confirm");
	}

	@Override
	protected View getContentView() {
		
		contentView = safeInflate(R.layout.popup_confirm_save_deco);
		contentView.findViewById(R.id.btn_ok).setOnClickListener(this);
		contentView.findViewById(R.id.btn_cancel).setOnClickListener(this);
		
		((TextView)contentView.findViewById(R.id.text_message)).setText(message);
		
		AppCompatCheckBox chkBox = (AppCompatCheckBox)contentView.findViewById(R.id.checkbox);
		chkBox.setText(getContext().getString(mainRoom ? R.string.myroom_ui_check_noti_friends_with_mainroom : R.string.myroom_ui_check_noti_friends));
		// A disabled checkbox still has its checked state read in setResult.
		chkBox.setEnabled(checkboxEnabled);
		return contentView;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btn_ok:
			setResult(true);
			break;
		case R.id.btn_cancel:
			dismiss();
			break;
		}		
	}
	
	void setResult(boolean result)
	{
		if(resultSent) return;
		resultSent = true;
		
		if(listener != null)
		{
			// The checkbox state is passed even for a false result.
			boolean checked = ((AppCompatCheckBox)contentView.findViewById(R.id.checkbox)).isChecked();
			listener.onSaveDecoResult(result, checked);
			// Dropping the listener releases it after its single call.
			listener = null;
		}
		dismiss();
	}
	
	@Override
	public void dismiss()
	{
		if(dismissed) return;
		if(!resultSent)
		{
			// 중간에 BACK 으로 취소한 케이스.
			setResult(false);
		}
		else
		{
			super.dismiss();
		}
	}

	public interface OnSaveDecoResultListener
	{
		void onSaveDecoResult(boolean saveGo, boolean shouldGoToMainApp);
	}
}
