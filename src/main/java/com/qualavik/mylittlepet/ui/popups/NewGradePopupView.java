/*
 * Congratulates the user on a new pet-master grade. getContentView shows the nickname and grade
 * icon, then picks one of two layouts. With a trophy, it uses the first message format and a
 * trophy image chosen from getMasterMaxGrade, and hides the profile photo. Without one, it uses
 * the second format with the profile photo and hides the trophy. OK dismisses.
 */
package com.qualavik.mylittlepet.ui.popups;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.MyProfile;

public class NewGradePopupView extends LightPopupView {
    boolean showTrophy;
    public NewGradePopupView(Context context, LightPopupViewController controller, boolean trophy) {
        super(context, controller);
        showTrophy= trophy;
        // Keeps background taps on the default handleBackgroundCancel, which just dismisses.
        setCancellable(true);
    }

    @Override
    protected View getContentView() {
        AppInfo.getInstance().trackScreenView("펫마스터 축하");
        String msg;
        contentView= safeInflate(R.layout.popup_new_petmaster);

        ControlUtil.setTextView(contentView, R.id.text_nickname, MyProfile.getProfile().getNickname(false));
        int masterGrade = MyProfile.getProfile().getMasterGrade();
        ImageView ivGrade= (ImageView)(contentView.findViewById(R.id.iv_master_grade));
        ControlUtil.setMasterGrade(ivGrade, masterGrade);

        if( showTrophy ) {
            String formatMsg = getContext().getString(R.string.petbook_ui_new_petmaster_1);
            // Both formats receive the current grade as their only argument; grade 3, for example,
            // fills the placeholder with 3.
            msg = String.format(formatMsg, masterGrade);
            ((ImageView) contentView.findViewById(R.id.iv_trophy_image)).setImageResource(getTrophyImageRes(MyProfile.getProfile().getMasterMaxGrade()));
            contentView.findViewById(R.id.iv_profile).setVisibility(View.GONE);
        } else {
            String formatMsg = getContext().getString(R.string.petbook_ui_new_petmaster_2);
            msg = String.format(formatMsg, masterGrade);
            ControlUtil.setPhotoImageView(contentView, R.id.iv_profile, MyProfile.getProfile().getProfileImage());
            contentView.findViewById(R.id.iv_trophy_image).setVisibility(View.GONE);
        }
        // Newlines become <BR/> so the line breaks survive Html.fromHtml.
        msg= msg.replace("\n", "<BR/>");

        ((TextView)contentView.findViewById(R.id.text_message)).setText(Html.fromHtml(msg));

        contentView.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return contentView;
    }

    /**
     * Grades 1 to 4 map to their own trophy. 5 and any other value, including 0 or negatives, fall
     * to the fifth image.
     */
    int getTrophyImageRes(int grade){
        switch (grade) {
            case 1: return R.drawable.img_trophy_on_1;
            case 2: return R.drawable.img_trophy_on_2;
            case 3: return R.drawable.img_trophy_on_3;
            case 4: return R.drawable.img_trophy_on_4;
            default: return R.drawable.img_trophy_on_5;
        }
    }
}
