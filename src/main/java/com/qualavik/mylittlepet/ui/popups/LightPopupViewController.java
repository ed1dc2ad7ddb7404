/*
 * Contract a host implements to stack, remove and query LightPopupView instances and to supply
 * their activity.
 */
package com.qualavik.mylittlepet.ui.popups;

import android.app.Activity;

public interface LightPopupViewController {
    public void addPopupView(LightPopupView view);
    public void dismissPopupView(LightPopupView view);
    public void dismissAllPopupView();
    public boolean dismissTopPopupView();
    public boolean hasPopupView();
    public Activity getActivity();
    public LightPopupView getLoadingPopupView();
}
