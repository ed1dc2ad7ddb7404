/*
 * A popup listing the user's pets for picking one, with a message and optionally a friend's
 * profile photo above. Each row shows the pet's large icon and name. Tapping a row fires UI
 * command 14 with that UserPetInfo through the listener set in the constructor and then dismisses;
 * the close button dismisses without firing anything. The pets array backs both the adapter and
 * the click handler, so list positions index straight into it.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.ui.popups.LightPopupView;
import com.qualavik.mylittlepet.ui.popups.LightPopupViewController;
import com.facebook.drawee.view.SimpleDraweeView;

public class SelectPetPopupView extends LightPopupView {
    String message;
    UserPetInfo[] pets;
    HelloPetFriend friend;

    public SelectPetPopupView(Context context, LightPopupViewController parent, UICommandIntf listener,
                              HelloPetFriend friend, UserPetInfo[] pets, String message) {
        super(context, parent);
        setUiCommandListener(listener);
        this.friend = friend;
        this.pets = pets;
        this.message = message;
    }

    @Override
    protected View getContentView() {
        final Context context = getContext();
        View root = safeInflate(R.layout.popup_select_pet);
        TextView tv = (TextView) root.findViewById(R.id.text_message);
        tv.setText(message);

        // Without a friend the profile image keeps whatever the layout defines.
        if (friend != null) {
            SimpleDraweeView iv = (SimpleDraweeView) root.findViewById(R.id.iv_profile);
            ControlUtil.setPhotoImageView(iv, friend.getImageUrl());
        }

        ListView listView = (ListView) root.findViewById(R.id.list_view);

        // Resource id 0 works here because getView is overridden and inflates rows itself.
        ArrayAdapter<UserPetInfo> adapter = new ArrayAdapter<UserPetInfo>(context, 0, pets) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View root;
                // Reuses a recycled row when offered and inflates row_pet_item only for new rows.
                if (convertView == null) {
                    root = safeInflate(R.layout.row_pet_item);
                } else {
                    root = convertView;
                }
                UserPetInfo data = pets[position];
                ImageView petImage = (ImageView) root.findViewById(R.id.image_user_profile);
                final String eachPetId = data.getPetId();
                // For pet id 1003 this loads pet_large_1003.png, passing pet_large_default as the
                // third argument.
                Bitmap bmp = ObjResManager.getInstance().loadPetIconBitmap(eachPetId, "pet_large_" + eachPetId + ".png", com.qualavik.mylittlepet.R.drawable.pet_large_default);
                petImage.setImageBitmap(bmp);

                ((TextView) root.findViewById(R.id.tv_row_title)).setText(data.getName());

                return root;
            }
        };
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes pets directly because the adapter was built over the same
                // array.
                UserPetInfo pet = pets[position];
                fireUICommand(14, pet);
                dismiss();
            }
        });

        View closeButton = root.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing here fires no command.
                dismiss();
            }
        });

        return root;
    }
}
