/*
 * A translucent full-screen dialog base that builds its content in show() through the subclass's
 * createContentView and reports the outcome to an OverlayPopupDialogEvent listener. A click on any
 * view other than popup_bg records that view's id and closeDialog passes it to onPetPoupMenuAction
 * before dismissing; a click on popup_bg just dismisses. onDismiss calls onCancelPetPopupMenu only
 * when no action was fired, then drops the listener.
 */
package com.qualavik.mylittlepet.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;

public abstract class OverlayPopupDialog extends Dialog implements DialogInterface.OnDismissListener, View.OnClickListener {
    protected int dialogTag;
    protected Object dialogData;

    protected OverlayPopupDialogEvent listener;
    protected View contentView;

    protected boolean isEventFired;
    protected int selectedButtonId;

    public void setData(Object data) { dialogData = data; }
    public void setTag(int tag) { dialogTag = tag; }

    public Object getData() { return dialogData; }
    public int getTag() { return dialogTag; }

    public interface OverlayPopupDialogEvent {
        void onPetPoupMenuAction(int action);
        void onCancelPetPopupMenu();
    }

    public OverlayPopupDialog(Context context, OverlayPopupDialogEvent listener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.listener = listener;

        setOnDismissListener(this);

        // status bar 투명하게 하고 alert
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setType(ControlUtil.getAlertFlag());
    }

    @Override
    public void show() {
        // Content is rebuilt on every show, so subclasses create fresh views each time.
        contentView = createContentView();
        setContentView(contentView);
        super.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Unregistering and nulling the listener keeps any later dismiss callback from reaching
        // it.
        setOnDismissListener(null);
        if (!isEventFired && listener !=  null) {
            listener.onCancelPetPopupMenu();
        }
        listener = null;
    }

    protected abstract View createContentView();

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.popup_bg) {
            // Detaching the background's listener ignores repeat taps while closing;
            // selectedButtonId 0 means no action is reported.
            v.setOnClickListener(null);
            selectedButtonId = 0;
            closeDialog();
        }
        else {
            // isEventFired keeps onDismiss from also reporting a cancel.
            isEventFired = true;
            selectedButtonId = id;
            closeDialog();
        }
    }

    protected void closeDialog() {
        // Closing through the background leaves this at 0, so nothing is reported here and
        // onDismiss reports a cancel instead.
        if (selectedButtonId != 0) {
            listener.onPetPoupMenuAction(selectedButtonId);
            selectedButtonId = 0;
        }
        dismiss();
    }

    protected View safeInflate(int layoutId, ViewGroup parent) {
        return ControlUtil.safeInflate(getContext(), layoutId, parent);
    }
}
