/*
 * Builds a message popup with optional OK and cancel buttons on top of LightPopupView. Callers set
 * buttons and alignment before the content view is built, and getContentView reads that state to
 * fill in the layout. Button clicks, a background tap and a plain dismiss all end in confirmPopup
 * or cancelPopup. Those set resultDelivered before dismissing, so the overridden dismiss lets the
 * close through.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.ui.popups.LightPopupView;
import com.qualavik.mylittlepet.ui.popups.LightPopupViewController;

public class DialogPopupView extends LightPopupView implements View.OnClickListener {
	/**
	 * Static one-shot flags: the next getContentView of any instance reads each flag and resets it
	 * to false, so set them right before building the popup that should use them.
	 */
	public static boolean temporaryOkButtonLeftAlign = false; //일회성 임시 왼쪽정렬
	public static boolean temporaryCenterAlignment = false; //일회성 임시 메시지 중앙정렬
	
	String message;
	boolean hasOkButton, hasCancelButton;
	String okText;
	String cancelText;
	DialogInterface.OnClickListener okListener;
	DialogInterface.OnClickListener cancelListener;
	/**
	 * Set by confirmPopup and cancelPopup before they dismiss; dismiss checks it to tell a close
	 * that already reported a result from one that has not.
	 */
	boolean resultDelivered;
	boolean centerAligned;
	
	Button okButton, cancelButton;
	
	public DialogPopupView(Context context, LightPopupViewController controller, boolean cancellable, String message) {
		super(context, controller);
		setCancellable(cancellable);
		
		this.message = message;
	}
	
	/**
	 * Calling this makes the OK button visible; a null okText keeps the layout's own label.
	 */
	public void setOKButton(String okText, DialogInterface.OnClickListener listener) {
		this.okText = okText;
		this.okListener = listener;
		hasOkButton = true;
	}
	
	public void setCancelButton(String cancelText, DialogInterface.OnClickListener listener) {
		this.cancelText = cancelText;
		this.cancelListener = listener;
		hasCancelButton = true;
	}
	
	public void setCenterAlignment(boolean bCenter) {
		centerAligned = bCenter;
	}
	
	@Override
	public void handleBackgroundCancel() {
		// With no cancel button, a background tap on a cancellable popup goes to the OK listener
		// but passes BUTTON_NEGATIVE, so that listener can tell it from a real OK tap; with
		// neither button nothing happens.
		if (!isCancellable) return;
		
		if (hasCancelButton) {
			cancelPopup();
		} else if (hasOkButton) {
			confirmPopup(false);
		}
	}

	@Override
	protected View getContentView() {
		View view = safeInflate(R.layout.popup_custom_dialog);
		TextView tvMessage = (TextView)view.findViewById(R.id.text_message);
		// Newlines are turned into <BR/> because Html.fromHtml treats them as plain whitespace.
		tvMessage.setText(Html.fromHtml(message.replace("\n", "<BR/>")));
		// The one-shot flag sets centerAligned on this instance, so a later rebuild of the same
		// popup stays centered even though the static flag is cleared.
		if (temporaryCenterAlignment) {
			centerAligned = true;
			temporaryCenterAlignment = false;
		}
		if (centerAligned) {
			tvMessage.setGravity(Gravity.CENTER_HORIZONTAL);
		}
		
		okButton = (Button)view.findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);
		okButton.setVisibility(hasOkButton ? View.VISIBLE : View.GONE);
		// The same label also goes on the btn_ok_test button so it matches btn_ok.
		if (okText != null) {
			okButton.setText(okText);
			
			((Button)view.findViewById(R.id.btn_ok_test)).setText(okText);
		}

		if (temporaryOkButtonLeftAlign) {
			temporaryOkButtonLeftAlign = false;
			// Changes gravity on the button's existing params; the cast assumes btn_ok sits in a
			// FrameLayout.
			FrameLayout.LayoutParams newParam = (FrameLayout.LayoutParams)okButton.getLayoutParams();
			newParam.gravity = Gravity.LEFT;
		}
		
		cancelButton = (Button)view.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(this);
		cancelButton.setVisibility(hasCancelButton ? View.VISIBLE : View.GONE);
		
		// The two btn_cancel_test buttons follow the cancel button's visibility and label.
		view.findViewById(R.id.btn_cancel_test_left).setVisibility(hasCancelButton ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.btn_cancel_test_right).setVisibility(hasCancelButton ? View.VISIBLE : View.GONE);
		if (cancelText != null) {
			cancelButton.setText(cancelText);
			
			((Button)view.findViewById(R.id.btn_cancel_test_left)).setText(cancelText);
			((Button)view.findViewById(R.id.btn_cancel_test_right)).setText(cancelText);
		}
		
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			confirmPopup(true);
			break;
			
		case R.id.btn_cancel:
			cancelPopup();
			break;
		}
	}
	
	void confirmPopup(boolean isOk) {
		if (okListener != null) {
			// Listeners receive a null DialogInterface, so they must not rely on their first
			// argument.
			okListener.onClick(null, isOk ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
		}
		
		resultDelivered = true;
		dismiss();
	}
	
	void cancelPopup() {
		if (cancelListener != null) {
			cancelListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
		}

		resultDelivered = true;
		dismiss();
	}
	
	/**
	 * A dismiss with no result yet is turned into a cancel: cancelPopup reports BUTTON_NEGATIVE,
	 * sets resultDelivered and calls back in here, which then reaches super.dismiss.
	 */
	@Override
	public void dismiss() {
		if (resultDelivered) {
			super.dismiss();
		} else {
			cancelPopup();
		}
	}
}
