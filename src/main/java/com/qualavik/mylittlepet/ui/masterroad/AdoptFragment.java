/*
 * Shows a pet adoption popup page with the pet's icon, a name message and two buttons, one with
 * the given price and one with the pet's cookie cost from RawData. newInstance stores the
 * arguments and onCreate reads them back, so the fragment must be created through newInstance
 * before onCreateView builds the view from them. When isClear is set, both buttons get their clear
 * backgrounds and no click listener. Otherwise a tap posts event 98 through EventDispatcher with
 * the tapped view.
 */
package com.qualavik.mylittlepet.ui.masterroad;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pattern.EventDispatcher;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.pet.ObjResManager;

public class AdoptFragment extends Fragment implements View.OnClickListener {
    boolean isClear;
    String petId, price;

    /**
     * Packs the three values under the keys clear, petId and price, which must match the keys read
     * in onCreate.
     */
    public static AdoptFragment newInstance(boolean isClear, String petId, String price) {
        AdoptFragment fragment = new AdoptFragment();

        Bundle args = new Bundle();
        args.putBoolean("clear", isClear);
        args.putString("petId", petId);
        args.putString("price", price);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null unless the fragment was built by newInstance, so direct
        // construction fails here.
        isClear = getArguments().getBoolean("clear");
        petId = getArguments().getString("petId");
        price = getArguments().getString("price");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.layer_popup_reward_pet, container, false);

        // set icon image
        Bitmap bmPetIcon = ObjResManager.getInstance().loadPetIconBitmap(petId, "pet_small_"+petId+".png", R.drawable.pet_small_default);
        ImageView iconView = view.findViewById(R.id.iv_pet_icon);
        // The bitmap above comes from ObjResManager using petId and the file name
        // pet_small_<petId>.png, with pet_small_default passed as the fallback drawable.
        iconView.setImageBitmap(bmPetIcon);

        // set pet name
        TextView tvPetName = view.findViewById(R.id.tv_pet_name);
        // isClear picks the completed message over the adoption one, and both receive the pet's
        // name from ObjResManager.
        String msg = isClear ?
                getResources().getString(R.string.popup_adopt_pet_complete, ObjResManager.getInstance().getPetName(petId)) :
                getResources().getString(R.string.popup_adopt_pet, ObjResManager.getInstance().getPetName(petId));
        tvPetName.setText(msg);

        // rawPet is used only for the cookie cost shown on the second button.
        RawDataPet rawPet = RawData.getInstance().findPetData(petId);
        // set buy money button
        TextView btnMoney = view.findViewById(R.id.btn_money);
        btnMoney.setText(getString(R.string.popup_mission_adpot_pay, price));
        // Both buttons carry petId as their tag, so the view sent with event 98 identifies the
        // pet.
        btnMoney.setTag(petId);
        if ( isClear )
            btnMoney.setBackgroundResource(R.drawable.bg_mission_adopt_button_left_clear);
        else
            btnMoney.setOnClickListener(this);

        // set buy cookie button
        TextView btnCookie = view.findViewById(R.id.btn_cookie);
        btnCookie.setText(getString(R.string.popup_mission_adpot_cookie, TextUtil.getCommaNumber(rawPet.getCookieCost())));
        btnCookie.setTag(petId);
        if ( isClear )
            btnCookie.setBackgroundResource(R.drawable.bg_mission_adopt_button_right_clear);
        else
            btnCookie.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        EventDispatcher.getInstance().dispatchEvent(98, view);
    }
}
