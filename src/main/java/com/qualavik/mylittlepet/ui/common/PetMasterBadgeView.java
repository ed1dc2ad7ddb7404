/*
 * Shows a pet icon with a star badge overlapping its lower right corner. setBadgeInfo loads the
 * pet's on or off badge image depending on whether it has stars, and picks a star drawable from
 * the count. setUseWhiteBack optionally inserts a white circle behind the icon. Sizes are given in
 * dp and converted with DisplayUtil.PixelFromDP.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.util.DisplayUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.pet.PetInfo;

public class PetMasterBadgeView extends FrameLayout {
    ImageView petImageView;
    ImageView whiteBackImageView;
    ImageView badgeImageView;

    public PetMasterBadgeView(@NonNull Context context) {
        super(context);
        initControls();
    }

    public PetMasterBadgeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initControls();
    }

    protected void initControls() {
        petImageView = new ImageView(getContext());
        // The icon is 65x66 dp; the badge, offset 39,37 dp and sized 34.5x36 dp, reaches about
        // 73.5x73 dp, past the icon's edge.
        addView(petImageView, new LayoutParams(DisplayUtil.PixelFromDP(65), DisplayUtil.PixelFromDP(66)));
        badgeImageView = new ImageView(getContext());
        LayoutParams params = new LayoutParams(DisplayUtil.PixelFromDP(34.5f), DisplayUtil.PixelFromDP(36));
        params.setMargins(DisplayUtil.PixelFromDP(39), DisplayUtil.PixelFromDP(37), 0, 0);
        addView(badgeImageView, params);
    }

    public void setBadgeInfo(String petId, int starCount) {
        RawDataPet pet = RawData.getInstance().findPetData(petId);
        petImageView.setImageBitmap(getPetResBitmap(petId, starCount > 0));
        // A starred pet whose data has a heart count above zero always shows five stars; an
        // unknown pet id keeps its count.
        if (starCount > 0 && pet != null && pet.getHeartCnt() > 0)
            starCount = 5;
        badgeImageView.setImageResource(getBadgeResId(starCount));
    }

    public static Bitmap getPetResBitmap(String oldPetId, boolean isOn) {
        String petId = oldPetId;
        // Every chick id shares the badge images of id 2010.
        if (PetInfo.isChick(oldPetId))
            petId = "2010";

        // For pet id 1003 with stars, this builds img_badge_1003_on.png.
        String fileName = String.format(isOn ? "img_badge_%s_on.png" : "img_badge_%s_off.png", petId);
        return ObjResManager.getInstance().loadPetIconBitmap(petId, fileName, 0);
    }

    int getBadgeResId(int starCount) {
        switch(starCount) {
            // Zero yields resource id 0, so the badge shows no drawable; negative counts and
            // counts above 4 fall through to five stars.
            case 0: return 0;
            case 1: return R.drawable.img_badge_star_1;
            case 2: return R.drawable.img_badge_star_2;
            case 3: return R.drawable.img_badge_star_3;
            case 4: return R.drawable.img_badge_star_4;
        }
        return R.drawable.img_badge_star_5;
    }

    public void setUseWhiteBack() {
        // Added at most once; later calls do nothing.
        if (whiteBackImageView != null)
            return;

        final int padding = DisplayUtil.PixelFromDP(3);
        whiteBackImageView = new ImageView(getContext());
        whiteBackImageView.setPadding(padding, padding, padding, padding);
        whiteBackImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        whiteBackImageView.setImageResource(R.drawable.bg_white_circle);
        // Index 0 draws it beneath the icon and badge, and reusing the icon's layout params gives
        // it the icon's size; the 3 dp padding insets the circle.
        addView(whiteBackImageView, 0, petImageView.getLayoutParams());
    }
}
