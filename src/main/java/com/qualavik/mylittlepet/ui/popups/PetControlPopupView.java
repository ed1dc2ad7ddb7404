/*
 * Popup for previewing and setting the home pet's size and transparency with two seek bars.
 * getContentView reads the saved values from preferences, turns them into seek bar positions and
 * shows a sample pet in a PetControl. onProgressChanged turns positions back into scale and alpha
 * and updates the preview live. Only OK writes the values to preferences and sends them to
 * PetService; cancel or a background tap drops them.
 */
package com.qualavik.mylittlepet.ui.popups;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.util.DisplayUtil;
import app.util.PrefUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.home.PetService;

public class PetControlPopupView extends LightPopupView implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    PetControl petControl;

    SeekBar sizeSeekBar;
    SeekBar alphaSeekBar;

    TextView sizeText;
    TextView alphaText;

    float scale;
    float alpha;

    /**
     * Both bars count in tenths from an offset. Size progress 0..8 maps to x0.7..x1.5, and alpha
     * progress 0..8 maps to 0.2..1.0.
     */
    final int sizeOffset = 7;
    final int sizeMax = 15;

    final int alphaOffset = 2;
    final int alphaMax = 10;

    public PetControlPopupView(Context context, LightPopupViewController controller) {
        super(context, controller);
    }

    @Override
    protected View getContentView() {
        contentView = safeInflate(R.layout.popup_pet_control);

        contentView.findViewById(R.id.popup_bg).setOnClickListener(this);
        contentView.findViewById(R.id.btn_ok).setOnClickListener(this);
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(this);

        // Half of 140dp by 138dp, used as the preview pet's position.
        int pw = DisplayUtil.PixelFromDP(140) / 2;
        int ph = DisplayUtil.PixelFromDP(138) / 2;

        petControl = (PetControl)contentView.findViewById(R.id.pet_control);
        petControl.setTouchable(false);
        petControl.setCanMove(false);
        petControl.setIgnorePositionOffset(true);
        petControl.moveObjPosition(new Point(pw, ph), false);
        // The preview always uses the same fixed pet resource id, whatever pet the user has.
        petControl.setResInfo("pet", "1003");
        petControl.setDistanceScale(0.84f);

        // Both default to 1.0 when nothing is saved, which is x1.0 size and full opacity.
        scale = PrefUtil.getConfigFloat(getContext(), "setting.home.pet.scale", 1.0f);
        alpha = PrefUtil.getConfigFloat(getContext(), "setting.home.pet.alpha", 1.0f);

        sizeSeekBar = (SeekBar)contentView.findViewById(R.id.seekbar_size);
        sizeSeekBar.setMax(sizeMax - sizeOffset);
        // Example: saved scale 1.2 gives (int)12.0 - 7 = 5. A value outside the range is clamped
        // by SeekBar to 0..max.
        int progress = (int)(scale * 10.0f) - sizeOffset;
        sizeSeekBar.setProgress(progress);
        sizeSeekBar.setOnSeekBarChangeListener(this);

        alphaSeekBar = (SeekBar)contentView.findViewById(R.id.seekbar_alpha);
        alphaSeekBar.setMax(alphaMax - alphaOffset);
        // Example: alpha 1.0 gives 10 - 2 = 8, the bar's maximum.
        progress = (int)(alpha * 10) - alphaOffset;
        alphaSeekBar.setProgress(progress);
        // Listeners are attached after the initial setProgress calls, so onProgressChanged runs
        // only for later changes, once the text views exist.
        alphaSeekBar.setOnSeekBarChangeListener(this);

        sizeText = (TextView)contentView.findViewById(R.id.tv_pet_size);
        alphaText = (TextView)contentView.findViewById(R.id.tv_pet_alpha);

        sizeText.setText(String.format("x%.1f", scale));
        alphaText.setText(String.format("%d%%", (int)(alpha*100)));

        petControl.setViewScale(scale);
        petControl.setViewAlpha(alpha);

        return contentView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.popup_bg:
            case R.id.btn_cancel:
                dismiss();
                break;

            case R.id.btn_ok:
                saveSettings();
                break;
        }
    }

    void saveSettings()
    {
        // Saved under the same keys getContentView reads, so the popup reopens at these settings.
        PrefUtil.setConfigFloat(getContext(), "setting.home.pet.scale", scale);
        PrefUtil.setConfigFloat(getContext(), "setting.home.pet.alpha", alpha);
        // the home pets take the new look at once
        getContext().startService(new Intent(getContext(), PetService.class).setAction(PetService.ACTION_PET_SCALE).putExtra("scale", scale));
        getContext().startService(new Intent(getContext(), PetService.class).setAction(PetService.ACTION_PET_ALPHA).putExtra("alpha", alpha));

        dismiss();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
        // Any bar other than the size bar is treated as the alpha bar.
        if (seekBar == sizeSeekBar) {
            // Example: progress 5 gives (5 + 7) / 10 = 1.2, shown as "x1.2".
            scale = ((float)progress + sizeOffset) / 10.0f;
            sizeText.setText(String.format("x%.1f", scale));
            petControl.setViewScale(scale);
            petControl.refreshViewScale();
        } else {
            // Example: progress 3 gives (3 + 2) / 10 = 0.5, shown as "50%".
            alpha = ((float)progress + alphaOffset) / 10.0f;
            alphaText.setText(String.format("%d%%", (int)(alpha*100)));
            petControl.setViewAlpha(alpha);
            petControl.refreshViewAlpha();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar){}
}
