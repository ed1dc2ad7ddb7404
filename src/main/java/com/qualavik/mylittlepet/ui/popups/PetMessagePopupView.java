/*
 * Builds a one-off message popup from a JSON object: a pet animation, the time sent, a title
 * chosen by message type, the message text and a close button. Every value is read through
 * JSONUtil with defaults, and the whole view is built in getContentView.
 */
package com.qualavik.mylittlepet.ui.popups;

import android.content.Context;
import android.graphics.Point;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import app.util.DisplayUtil;
import app.util.JSONUtil;
import app.util.TimeUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.pet.PetControl;

import org.json.JSONObject;

public class PetMessagePopupView extends LightPopupView {
    JSONObject messageJson;

    public PetMessagePopupView(Context context, LightPopupViewController controller, JSONObject _messageJson) {
        super(context, controller);

        messageJson = _messageJson;
    }

    @Override
    protected View getContentView() {
        String type = JSONUtil.getJsonString(messageJson, "type");
        // A missing actionId defaults to 1.
        int actionId = JSONUtil.getJsonInt(messageJson, "actionId", 1);
        String petId = JSONUtil.getJsonString(messageJson, "petId");
        String petName = JSONUtil.getJsonString(messageJson, "petName");
        String petMessage = JSONUtil.getJsonString(messageJson, "petMessage");
        // regDate is in seconds and is scaled to milliseconds. A missing value gives 0.
        long regDate = JSONUtil.getJsonLong(messageJson, "regDate", 0) * 1000L;
        String regDateString = TimeUtil.getRecentTimeString(regDate);

        contentView = safeInflate(R.layout.popup_pet_message);
        // Type "FG" marks a gift message.
        boolean isGift = type.equals("FG");

        PetControl petControl = (PetControl)contentView.findViewById(R.id.pet_control);
        petControl.setTouchable(false);
        petControl.setCanMove(false);
        petControl.setIgnorePositionOffset(true);

        // Centres the pet horizontally for a 104dp-wide figure, 70dp from the top.
        Point pos = new Point((DisplayUtil.getDisplayWidth(true) - DisplayUtil.PixelFromDP(104)) / 2,
                DisplayUtil.PixelFromDP(70));
        petControl.moveObjPosition(pos, true);

        // Gift messages leave the pet's action free; other messages pin the action given in the
        // JSON.
        if (!isGift)
            petControl.setFixedActionId(actionId);

        petControl.setResInfo("pet", petId);

        ControlUtil.setTextView(contentView, R.id.text_date, regDateString);

        HelloPetFriend friend = new HelloPetFriend(messageJson);
        String friendUnknown = Constants.getResString(R.string.common_ui_friend);
        String friendId = friend.getName();

        TextView titleView = (TextView)contentView.findViewById(R.id.text_title);
        // "FG" gets the gift title with the friend's name, "SC" gets the pet's name, and any other
        // type gets the pet-message title with the friend's name. Html.fromHtml lets the resource
        // strings carry markup.
        if (isGift)
            titleView.setText(Html.fromHtml(String.format(Constants.getResString(R.string.popup_ui_gift_message_from), friendId)));
        else if ("SC".equals(type))
            titleView.setText(Html.fromHtml(String.format(Constants.getResString(R.string.popup_ui_message_from), petName)));
        else
            titleView.setText(Html.fromHtml(String.format(Constants.getResString(R.string.popup_ui_pet_message_from), friendId)));

        ControlUtil.setTextView(contentView, R.id.text_pet_message, petMessage);

        contentView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return contentView;
    }
}
