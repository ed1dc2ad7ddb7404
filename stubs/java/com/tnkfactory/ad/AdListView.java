// Stand-in for TNK Factory ad SDK: an empty offer wall view with its close button.
package com.tnkfactory.ad;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public class AdListView extends FrameLayout {
    final Button closeButton;

    public AdListView(Context context) {
        super(context);
        closeButton = new Button(context);
        addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public View getCloseButton() {
        return closeButton;
    }
}
