/*
 * Hosts a single LightPopupView inside an OverlayPopupDialog. createContentView makes an empty
 * FrameLayout, asks the subclass for the popup built with this class's controller, and shows it.
 * The controller and the dialog share the popupView field: addPopupView stores the popup and adds
 * it full-size to the frame, and the dismiss methods remove it from the frame.
 */
package com.qualavik.mylittlepet.ui.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.qualavik.mylittlepet.ui.popups.LightPopupView;
import com.qualavik.mylittlepet.ui.popups.LightPopupViewController;

public abstract class LightPopupOverlayPopupDialog extends OverlayPopupDialog {
    LightPopupView popupView;

    public LightPopupOverlayPopupDialog(Context context, OverlayPopupDialogEvent listener) {
        super(context, listener);
    }

    @Override
    protected View createContentView() {
        contentView = new FrameLayout(getContext());

        // The controller is a field initializer, so it already exists when show() calls this
        // method.
        popupView = createLightPopupView(popupViewController);
        popupView.show();
        return contentView;
    }

    LightPopupViewController popupViewController = new LightPopupViewController() {
        @Override
        public void addPopupView(LightPopupView popupView) {
            LightPopupOverlayPopupDialog.this.popupView = popupView;
            ((FrameLayout)contentView).addView(popupView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void dismissPopupView(LightPopupView popupView) {
            // A null popup is ignored; nothing else in the frame is touched.
            if (popupView == null)
                return;
            ((FrameLayout)contentView).removeView(popupView);
        }

        @Override
        public void dismissAllPopupView() {
            dismissPopupView(popupView);
        }

        @Override
        public boolean dismissTopPopupView() {
            // Reports false when no popup has been stored.
            if (popupView == null)
                return false;
            dismissPopupView(popupView);
            return true;
        }

        @Override
        public boolean hasPopupView() {
            return (popupView != null);
        }

        @Override
        public LightPopupView getLoadingPopupView() {
            if (popupView == null)
                return null;
            // Only a LoadingPopupView counts as a loading popup; any other kind yields null.
            if (popupView instanceof LoadingPopupView)
                return popupView;
            return null;
        }

        @Override
        public Activity getActivity() {
            // Popups hosted in this dialog receive no Activity from the controller.
            return null;
        }
    };

    protected abstract LightPopupView createLightPopupView(LightPopupViewController controller);
}
