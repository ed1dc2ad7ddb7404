/*
 * Congratulates the user on a heart total for a named pet. The constructor stores the count and
 * name, and getContentView formats them into the message and wires OK to dismiss.
 */
package com.qualavik.mylittlepet.ui.popups;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.util.TextUtil;

import com.qualavik.mylittlepet.R;

public class HeartPetCongraturationPopupView extends LightPopupView {
    int heartCount= 0;
    String petName= null;
    public HeartPetCongraturationPopupView(Context context, LightPopupViewController controller, int heartCount, String petName) {
        super(context, controller);
        this.heartCount= heartCount;
        this.petName= petName;
    }
    @Override
    protected View getContentView() {
        contentView= safeInflate(R.layout.popup_heart_pet_congraturation);
        TextView tvMsg= (TextView)(contentView.findViewById(R.id.tv_message));
        String formatMsg= getContext().getString(R.string.pet_alert_heart_pet_congraturations);
        // The format gets three arguments in order: the heart count passed through
        // TextUtil.getCommaNumber, the pet name, and the result of TextUtil.getBottomLetterEulRul
        // for that name.
        String msg= String.format(formatMsg, TextUtil.getCommaNumber(heartCount), petName, TextUtil.getBottomLetterEulRul(petName));
        tvMsg.setText(msg);
        contentView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return contentView;
    }

}
