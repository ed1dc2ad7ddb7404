/*
 * Announces a newly earned pet badge and sends the user on to a related screen. getContentView
 * logs the screen and builds a message, using either the my-room text or a format filled with the
 * default room's name. It then shows the badge with its current count. OK opens the pet book,
 * while cancel and a background tap both open the main menu for "myroom" with the new pet's uid.
 */
package com.qualavik.mylittlepet.ui.popups;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import app.util.Logger;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.common.PetMasterBadgeView;
import com.qualavik.mylittlepet.ui.friend.PetBookActivity;
import com.qualavik.mylittlepet.ui.main.MainActivity;

public class NewBadgePopupView extends LightPopupView {
    String badgeKey;
    String newPetUid;
    boolean myRoomMode;

    public NewBadgePopupView(Context context, LightPopupViewController controller, String badgeKey, String newPetUid, boolean myRoomMode) {
        super(context, controller);
        this.badgeKey= badgeKey;
        this.newPetUid= newPetUid;
        this.myRoomMode= myRoomMode;
        // Keeps background taps going to handleBackgroundCancel, which is overridden below.
        setCancellable(true);
    }

    @Override
    protected View getContentView() {
        AppInfo.getInstance().trackScreenView("입양 축하 팝업");
        contentView= safeInflate(R.layout.popup_new_badge);
        String msg;
        if( myRoomMode ) {
            msg = getContext().getString(R.string.petbook_ui_new_badge_myroom);
        } else {
            String formatMsg = Logger.context.getString(R.string.petbook_ui_new_badge);
            msg = String.format(formatMsg, MyProfile.getRooms().getDefaultRoomInfo().getRoomName());
        }
        // Newlines become <BR/> because Html.fromHtml treats raw line breaks as plain whitespace.
        msg= msg.replace("\n", "<BR/>");
        ((TextView)contentView.findViewById(R.id.text_message)).setText(Html.fromHtml(msg));


        PetMasterBadgeView bv= (PetMasterBadgeView)contentView.findViewById(R.id.view_badge);
        // The badge count is read from the profile each time the content is built.
        int cnt= MyProfile.getPets().getMyBadgeCount(badgeKey);
        bv.setBadgeInfo(badgeKey, cnt);
        contentView.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is built before dismiss and the activity is started after it, so the
                // close result fires first.
                Context context= getContext();
                Intent intent= new Intent(context, PetBookActivity.class);
                dismiss();
                context.startActivity(intent);
            }
        });
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context= getContext();
                Intent intent= MainActivity.getMainMenuIntent(getContext(), "myroom");
                intent.putExtra("newPetUid", newPetUid);
                dismiss();
                context.startActivity(intent);
            }
        });
        return contentView;
    }

    @Override
    public void handleBackgroundCancel() {
        // Mirrors the cancel button: it builds the same "myroom" intent with newPetUid, lets super
        // dismiss, then starts the activity.
        Context context= getContext();
        Intent intent= MainActivity.getMainMenuIntent(getContext(), "myroom");
        intent.putExtra("newPetUid", newPetUid);
        super.handleBackgroundCancel();
        context.startActivity(intent);
    }
}
