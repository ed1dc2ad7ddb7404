/*
 * Base class for lightweight popups added as full-size children of a host view rather than shown
 * as dialogs; a LightPopupViewController adds and removes them. Each show call asks the subclass
 * for fresh content through getContentView, adds it and hands this view to the controller. dismiss
 * runs only once: it reports the close result to the UICommandIntf listener, detaches from the
 * controller, drops both references and passes the content to GarbageViewManager.
 */
package com.qualavik.mylittlepet.ui.popups;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.ui.puzzle.GarbageViewManager;

public abstract class LightPopupView extends FrameLayout {
    protected LightPopupViewController controller;
    protected View contentView;
    protected boolean dismissed;
    protected UICommandIntf listener;
    protected boolean isAttached;
    protected boolean isCancellable = true;

    /**
     * This is sent as param1 of command 7 when the popup closes. It stays 0 unless a subclass sets
     * it.
     */
    protected int closeResult;

    /**
     * Guards fireResult so the close result is sent at most once for the life of the instance.
     */
    protected boolean resultFired;

    public LightPopupView(Context context, LightPopupViewController controller) {
        super(context);
        this.controller= controller;
    }

    public void setUiCommandListener(UICommandIntf listener)
    {
        this.listener= listener;
    }

    protected abstract View getContentView();

    public void show() {
        // This runs first, while the controller is still set, because hideIME needs it to find the
        // activity.
        hideIME();
        dismissed= false;
        // Removes content from an earlier show so repeated calls don't stack views.
        if( contentView!=null ) removeView(contentView);
        contentView= getContentView();
        // Clickable content consumes taps so they don't reach views behind it. When the popup is
        // cancellable, a tap on the content root itself runs handleBackgroundCancel.
        contentView.setClickable(true);
        if( isCancellable ) {
            contentView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleBackgroundCancel();
                }
            });
        }

        addView(contentView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        controller.addPopupView(this);
    }

    public void dismiss() {
        // A second call returns at once, since the controller and listener are already null by
        // then.
        if( dismissed ) return;
        // The result must fire before the listener is cleared below, or it would be lost.
        fireResult();
        dismissed= true;
        controller.dismissPopupView(this);
        controller= null;
        listener= null;

        if (contentView != null) {
            // The content is handed to GarbageViewManager and the field is cleared, so a later
            // show inflates new content.
            GarbageViewManager.getInstance().addGarbageView(contentView);
            contentView= null;
        }
    }

    protected void fireResult() {
        if( !resultFired ) {
            resultFired= true;
            // Command 7 carries this view as data and closeResult as param1.
            fireUICommand(7, this, closeResult);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttached= true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttached= false;
    }

    protected void fireUICommand(int cmd) {
        fireUICommand(cmd, null, 0, 0);
    }
    protected void fireUICommand(int cmd, Object data) {
        fireUICommand(cmd, data, 0, 0);
    }
    protected void fireUICommand(int cmd, int param1) {
        fireUICommand(cmd, null, param1, 0);
    }
    protected void fireUICommand(int cmd, int param1, int param2) {
        fireUICommand(cmd, null, param1, param2);
    }
    protected void fireUICommand(int cmd, Object data, int param1) {
        fireUICommand(cmd, data, param1, 0);
    }
    /**
     * All the overloads end here, with missing arguments defaulting to null or 0. Nothing is sent
     * when no listener is set.
     */
    protected void fireUICommand(int cmd, Object data, int param1, int param2) {
        if( listener!=null ) listener.onUICommand(cmd, data, param1, param2);
    }

    public void setCancellable(boolean cancellable) {
        isCancellable= cancellable;
    }
    public boolean isCancellable() {
        return isCancellable;
    }
    /**
     * Subclasses override this to react to background taps; the default just dismisses.
     */
    public void handleBackgroundCancel() {
        dismiss();
    }

    protected void hideIME() {
        // Returns without doing anything when there is no controller, no activity or no focused
        // view.
        if( controller==null ) return;
        Activity activity= controller.getActivity();
        if( activity== null ) return;

        // Hide the soft keyboard of the focused view, if any
        View currentFocus = activity.getCurrentFocus();
        if( currentFocus !=null ) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    protected View safeInflate(int resId) {
        return ControlUtil.safeInflate(getContext(), resId, null);
    }
    protected View safeInflate(int resId, ViewGroup root) {
        return ControlUtil.safeInflate(getContext(), resId, root);
    }
}
