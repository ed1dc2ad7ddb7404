/*
 * Shows a popup with a message, an optional description and a one-line text field. It reports the
 * entered text or a cancel through AlertUtil.OnAlertEditResult, together with the caller's
 * requestCode and additionalData. Static setters configure the next popup built: getContentView
 * applies maxTextLength, inputType, the extra filter and the extra watcher, then resets them,
 * while canEmpty is not reset here. The OK button is enabled only when the field has text or
 * canEmpty is set. Closes go through confirmEdit or cancelEdit, which mark resultDelivered before
 * dismissing and call the listener afterwards.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.util.AlertUtil;
import app.util.SimpleTextWatcher;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.ui.popups.LightPopupView;
import com.qualavik.mylittlepet.ui.popups.LightPopupViewController;

public class EditDialogPopupView extends LightPopupView implements View.OnClickListener {
	/**
	 * Static and overwritten by each getContentView, so getEditText returns the field of the most
	 * recently built popup.
	 */
	static EditText editText;
	
	public static void setMaxTextLength(int n) { maxTextLength = n; }
	public static void setInputType(int type) { inputType = type; }
	public static void setTextWatcher(TextWatcher w) { editTextWatcher = w; }
	public static void setCanEmpty(boolean bEmpty) { canEmpty = bEmpty; }
	public static void setEditInputFilter(InputFilter filter) { editInputFilter = filter; }
	public static EditText getEditText() { return editText; }

	String message;
	String descriptionText;
	String initialText;
	String hintText;
	String okText;
	String cancelText;

	/**
	 * Restored after use: the length limit goes back to 8, and inputType 0 means the layout's own
	 * input type is kept.
	 */
	static int maxTextLength = 8;
	static int inputType = 0;
	static TextWatcher editTextWatcher;
	static boolean canEmpty = false;
	static InputFilter editInputFilter;
	
	AlertUtil.OnAlertEditResult editResultListener;
	boolean resultDelivered;
	
	Button okButton, cancelButton;

	int requestCode;
	Object additionalData;
	
	public EditDialogPopupView(Context context, LightPopupViewController controller, boolean cancellable, String message) {
		super(context, controller);
		setCancellable(cancellable);
		this.message = message;
	}
	
	public void setEditInfo(String descText, String initialText, String hintText, 
			AlertUtil.OnAlertEditResult listener, String okText, String cancelText) {
		this.descriptionText = descText;
		this.initialText = initialText;
		this.hintText = hintText;
		this.editResultListener = listener;
		this.okText = okText;
		this.cancelText = cancelText;
	}
	
	public void setAdditionalInfo(int reqCode, Object extraData) {
		requestCode = reqCode;
		additionalData = extraData;
	}
	
	@Override
	public void handleBackgroundCancel() {
		if (!isCancellable) return;
		cancelEdit();
	}

	@Override
	protected View getContentView() {
		View view = safeInflate(R.layout.popup_custom_edit_dialog);
		TextView tvMessage = (TextView)view.findViewById(R.id.text_message);
		tvMessage.setText(Html.fromHtml(message.replace("\n", "<BR/>")));
		
		// A null or empty description hides the description view instead of leaving blank space.
		if (descriptionText == null || descriptionText.length() == 0) {
			view.findViewById(R.id.text_desc).setVisibility(View.GONE);
		} else {
			TextView tvDesc = (TextView)view.findViewById(R.id.text_desc);
			tvDesc.setText(Html.fromHtml(descriptionText.replace("\n", "<BR/>")));
		}
		
		okButton = (Button)view.findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);
		if (okText != null) okButton.setText(okText);
		cancelButton = (Button)view.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(this);
		if (cancelText != null) cancelButton.setText(cancelText);
		
		editText = (EditText)view.findViewById(R.id.edit_input);
		editText.setSingleLine();
		editText.setText(initialText);
		// Selecting the whole initial text lets the first keystroke replace it.
		if (!TextUtil.isEmpty(initialText)) {
			editText.setSelection(0, initialText.length());
		}
		editText.setHint(hintText);
		if (inputType != 0) {
			editText.setInputType(inputType);
			
			inputType = 0;
		}
		editText.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String content = s.toString();
				// Removing the first character calls setText, which fires this watcher again, so
				// each leading space is stripped in turn: "  ab" becomes " ab", then "ab".
				if (content.startsWith(" ")) {
					editText.setText(content.substring(1));
				}
				updateOkEnabled();
			}
		});
		// Slot 0 always holds the length limit, and a second slot is made only for a custom
		// filter; with the default limit a 9th character is rejected.
		InputFilter[] filters = new InputFilter[editInputFilter != null ? 2 : 1];
		filters[0] = new InputFilter.LengthFilter(maxTextLength);
		maxTextLength = 8;
		if (editInputFilter != null) {
			filters[1] = editInputFilter;
			editInputFilter = null;
		}
		editText.setFilters(filters);
		if (editTextWatcher != null) {
			editText.addTextChangedListener(editTextWatcher);
			editTextWatcher = null;
		}
		// Sets the initial enabled state, because setText(initialText) ran before the watcher was
		// attached; okButton must already be assigned here.
		updateOkEnabled();
		
		return view;
	}
	
	void hideKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			confirmEdit();
			break;
			
		case R.id.btn_cancel:
			cancelEdit();
			break;
		}
	}

	@Override
	public void show() {
		super.show();
		// Focus and the soft keyboard are requested only after super.show has put the popup up;
		// SHOW_IMPLICIT marks this as an implicit keyboard request.
		editText.requestFocus();

		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	void confirmEdit() {
		// resultDelivered is set first so the overridden dismiss closes instead of cancelling; the
		// listener runs after dismissal and reads the field's text then.
		resultDelivered = true;
		hideKeyboard(editText);
		dismiss();

		if (editResultListener != null) {
			editResultListener.onAlertEditResult(requestCode, additionalData, editText.getText().toString());
		}
	}
	
	void cancelEdit() {
		resultDelivered = true;
		hideKeyboard(editText);
		dismiss();

		if (editResultListener != null) {
			editResultListener.onAlertEditCancelled(requestCode, additionalData);
		}
	}

	@Override
	public void dismiss() {
		if (resultDelivered) {
			super.dismiss();
		} else {
			// A dismiss with no result becomes a cancel, which reports onAlertEditCancelled and
			// then closes.
			cancelEdit();
		}
	}

	void updateOkEnabled() {
		// canEmpty keeps whatever setCanEmpty last set, since nothing here resets it.
		boolean isOkEnabled = canEmpty || editText.getText().length() > 0;
		okButton.setEnabled(isOkEnabled);
	}
}
