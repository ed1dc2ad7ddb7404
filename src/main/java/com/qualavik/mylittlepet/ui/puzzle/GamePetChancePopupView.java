/*
 * Shows an information popup about the pet chance. Its close and OK buttons both just dismiss it.
 * It starts the image's frame animation when there is one, and shows the player's current game
 * level, comma-grouped, inside a formatted HTML string.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.popups.LightPopupView;
import com.qualavik.mylittlepet.ui.popups.LightPopupViewController;

public class GamePetChancePopupView extends LightPopupView {
    public GamePetChancePopupView(Context context, LightPopupViewController popupVC) {
        super(context, popupVC);
    }

    @Override
    protected View getContentView() {
        contentView = safeInflate(R.layout.popup_game_pet_chance);
        contentView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        contentView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ImageView iv = (ImageView)contentView.findViewById(R.id.iv_pet_chance);
        // If the drawable is not an `AnimationDrawable`, the cast throws, the error is swallowed,
        // and the image stays static.
        try {
            ((AnimationDrawable)iv.getDrawable()).start();
        }
        catch (Throwable e) {}

        String levelText = String.format(getContext().getString(R.string.game_ui_pet_chance_current_level), TextUtil.getCommaNumber(MyProfile.getProfile().getGameLevel()));
        // `Html.fromHtml` treats a plain newline as whitespace, so each one becomes a `<BR/>` to
        // keep the line breaks.
        levelText = levelText.replace("\n", "<BR/>");
        TextView tvCurrentLevel = (TextView)contentView.findViewById(R.id.tv_current_level);
        tvCurrentLevel.setText(Html.fromHtml(levelText));
        return contentView;
    }

}
