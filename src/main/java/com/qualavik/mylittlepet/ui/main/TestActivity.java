/*
 * Opens a test screen with one pet control that loads pet "1003", starts centred, can move and be
 * touched, but cannot be dragged.
 */
package com.qualavik.mylittlepet.ui.main;

import android.os.Bundle;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

public class TestActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test);
        PetControl controller = (PetControl)findViewById(R.id.pet_control);
        controller.setCanMove(true);
        controller.setInitialCenter(true);
        controller.setTouchable(true);
        controller.setDraggable(false);
        controller.setResInfo("pet", "1003");
    }

    @Override
    protected String getScreenName() {
        return "테스트";
    }
}
