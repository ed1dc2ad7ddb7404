/*
 * Asks the user for a pet name and passes the trimmed name to an OnRegisterReady listener.
 * isCancellable becomes false after a name is submitted. setRegisterError restores it and shows a
 * status message, so the caller can report a failure and let the user try again. Every dismiss
 * goes through cancelInput, which hides the keyboard before the popup really closes.
 */
package com.qualavik.mylittlepet.ui.popups;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.Constants;

public class RegisterDialogPopupView extends LightPopupView implements View.OnClickListener {
    /**
     * Callback that receives the entered name when OK is pressed with non-blank text.
     */
    public interface OnRegisterReady {
        void onRegisterReady(String petName);
    }

    Button okButton;
    Button cancelButton;

    EditText inputField;
    OnRegisterReady registerListener;

    String petName;
    String subtitle;

    public RegisterDialogPopupView(Context context, LightPopupViewController controller, String _petName, String _subtitle, OnRegisterReady listener) {
        super(context, controller);

        petName = _petName;
        subtitle = _subtitle;
        registerListener = listener;

        // The popup can be cancelled from the start, until a name is submitted.
        isCancellable = true;
    }

    @Override
    protected View getContentView() {
        View frame = safeInflate(R.layout.popup_register_dialog);

        okButton = (Button)frame.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(this);

        cancelButton = (Button)frame.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);

        TextView messageView = (TextView)frame.findViewById(R.id.text_message);
        // The pet name is put into the prompt's format string, which is then parsed as HTML.
        String message = String.format(Constants.getResString(R.string.popup_ui_need_name_for_pet), petName);
        messageView.setText(Html.fromHtml(message));

        inputField = (EditText)frame.findViewById(R.id.edit_input);

        return frame;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                submitName();
                break;

            case R.id.btn_cancel:
                cancelInput();
                break;
        }
    }

    void hideKeyboard(EditText text)
    {
        InputMethodManager imanager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imanager.hideSoftInputFromWindow(text.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    void submitName()
    {
        // The keyboard is hidden on every OK, even when the input is rejected.
        hideKeyboard(inputField);

        if (registerListener != null) {
            // Trimming makes whitespace-only input count as empty. With no listener, OK only hides
            // the keyboard.
            String name = inputField.getText().toString().trim();

            if (name.length() == 0)
                setRegisterError(Constants.getResString(R.string.popup_ui_input_pet_name));
            else {
                registerListener.onRegisterReady(name);
                // Cancelling stays locked after a submit until setRegisterError unlocks it.
                isCancellable = false;
            }
        }
    }

    /**
     * Public so the caller can report a failed registration. Showing the status re-enables
     * cancelling.
     */
    public void setRegisterError(String message)
    {
        TextView statusText = (TextView)contentView.findViewById(R.id.text_status);
        statusText.setText(message);
        statusText.setVisibility(View.VISIBLE);

        isCancellable = true;
    }

    /**
     * Stays false until cancelInput runs, and dismiss checks it.
     */
    boolean dismissConfirmed;

    void cancelInput()
    {
        hideKeyboard(inputField);
        dismissConfirmed = true;
        dismiss();
    }

    /**
     * A first dismiss call goes to cancelInput, which sets the flag and calls dismiss again. That
     * second call reaches super.dismiss, so the keyboard is always hidden first.
     */
    @Override
    public void dismiss()    {
        if (dismissConfirmed)
            super.dismiss();
        else
            cancelInput();
    }
}
