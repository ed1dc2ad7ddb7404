/*
 * Panel offering three ways to add a friend. The body slides in when the view is built. Any choice
 * or a background tap sets closeResult and runs a closing animation. After the animation the popup
 * is dismissed and the result is fired. The closing flag makes the close run once and ignores
 * clicks while the animation plays.
 */
package com.qualavik.mylittlepet.ui.popups;

import android.content.Context;
import android.view.View;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.UICommandIntf;

public class SelectAddFriendMethodPopupView extends LightPopupView implements View.OnClickListener {
    boolean closing;

    public SelectAddFriendMethodPopupView(Context context, LightPopupViewController controller, UICommandIntf uiCommandIntf) {
        super(context, controller);

        setUiCommandListener(uiCommandIntf);
    }

    @Override
    protected View getContentView() {
        contentView = safeInflate(R.layout.popup_select_add_friend_method);

        contentView.findViewById(R.id.btn_add_friend_with_id).setOnClickListener(this);
        contentView.findViewById(R.id.btn_facebook_friend).setOnClickListener(this);
        contentView.findViewById(R.id.btn_google_friend).setOnClickListener(this);
        contentView.findViewById(R.id.popup_bg).setOnClickListener(this);

        // Animates the body into view when the content is built.
        ControlUtil.moveAndHideView(true, contentView.findViewById(R.id.layer_body), 0.5f, 0.0f);

        return contentView;
    }

    @Override
    public void handleBackgroundCancel() {
        // A background cancel uses the same animated close, keeping whatever closeResult is
        // already set.
        closeWithAnimation();
    }

    void closeWithAnimation()
    {
        if (closing)
            return;

        // UI command 17 with this popup is sent as closing begins, before the animation runs.
        fireUICommand(17, this);

        closing = true;
        ControlUtil.moveAndHideView(false, contentView.findViewById(R.id.layer_body), 0.5f, 0.0f, new ControlUtil.OnViewAnimationEnd() {
            @Override
            public void onViewAnimationEnd() {
                contentView.findViewById(R.id.layer_body).clearAnimation();
                contentView.findViewById(R.id.layer_body).setVisibility(View.INVISIBLE);
                // dismiss comes before fireResult, so the result is delivered after the popup has
                // closed.
                dismiss();
                fireResult();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (closing)
            return;

        switch (v.getId()) {
            case R.id.btn_add_friend_with_id:
            case R.id.btn_facebook_friend:
            case R.id.btn_google_friend:
            {
                // The clicked button's id becomes the result, so the caller can tell which method
                // was picked. A background tap reports 0.
                closeResult = v.getId();
                closeWithAnimation();
            }
                break;

            case R.id.popup_bg:
                closeResult = 0;
                closeWithAnimation();
                break;
        }
    }
}
