/*
 * Shows one pet action for the user to receive: a pet that plays only that action, a speech
 * balloon asking for a heart or a cookie, and a button with the action's cookie cost.
 * getContentView inflates the layout, sets up a PetControl that cannot be touched or moved, and
 * sends all clicks to onClick. The receive button only sends UI command 19 with the action to the
 * listener and leaves the popup open. Closing goes through closePopup, which sets canDismiss and
 * then calls dismiss.
 */
package com.qualavik.mylittlepet.ui.petpark;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.DisplayUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.PetBalloon;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.popups.LightPopupView;
import com.qualavik.mylittlepet.ui.popups.LightPopupViewController;

/**
  * 펫과 사용자가 인터랙션을 하는 액션 다이얼로그
  */
public class PetActionPopupView extends LightPopupView implements View.OnClickListener {
	PetControl petControl;
	String petId;
	ObjAction action;

	/**
	 * Set only by closePopup; dismiss checks it so that a dismissal from outside still goes
	 * through closePopup first.
	 */
	boolean canDismiss;
	
	public PetActionPopupView(Context context, LightPopupViewController controller, String petId, ObjAction action, UICommandIntf listener) {
		super(context, controller);
		this.petId = petId;
		this.action = action;
		
		setUiCommandListener(listener);
	}
	
	/**
	 * 컨텐츠 View 를 구성해서 반환
	 * @return	컨텐츠 View
	 */		
	@Override
	protected View getContentView() {
		View contentView = safeInflate(R.layout.popup_pet_action);

		contentView.findViewById(R.id.popup_bg).setOnClickListener(this);
		contentView.findViewById(R.id.btn_close).setOnClickListener(this);

		// A pet whose data has a heart count above zero shows the heart description, and any other
		// pet shows the common one; the resource-ready callback repeats this test to pick the
		// balloon text.
		boolean isHeartAction = RawData.getInstance().findPetData(petId).getHeartCnt()>0;
		contentView.findViewById(R.id.tv_heart_action_desc).setVisibility(isHeartAction ? View.VISIBLE : View.GONE);
		contentView.findViewById(R.id.tv_common_action_desc).setVisibility(!isHeartAction ? View.VISIBLE : View.GONE);

		ControlUtil.setTextView(contentView, R.id.tv_action_name, action.getName());
		
		// The pet sits at x = 148dp and y = two thirds of a 150dp size; where 150dp is 300px, py
		// is 200px.
		int petSize = DisplayUtil.PixelFromDP(150);
		int px = DisplayUtil.PixelFromDP(148);
		int py = petSize * 2 / 3;

		// 펫 컨트롤을 설정한다.
		petControl = (PetControl)contentView.findViewById(R.id.pet_control);
		petControl.setTouchable(false);
		petControl.setCanMove(false);
		petControl.setFixedActionId(action.getActionId());
		petControl.setIgnorePositionOffset(true);
		petControl.moveObjPosition(new Point(px, py), true);
		petControl.setObjResourceEvent(new ObjControlBase.OnObjResourceReadyEvent() {
			@Override
			public void onObjResourceReady(ObjControlBase control) {
				// Runs after the pet's resources finish loading, so the balloon is shown only on a
				// control that has something to display.
				boolean isHeartAction = RawData.getInstance().findPetData(petId).getHeartCnt()>0;
				String msg = Constants.getResString(isHeartAction ? R.string.action_ui_please_heart : R.string.action_ui_please_cookie);
				PetBalloon balloon = new PetBalloon(PetBalloon.BalloonType.General, msg, 10000000, 0);
				petControl.showBalloon(balloon, true);
			}

			@Override
			public void onObjResourceFailed(ObjControlBase control) {
			}
		});

		if(action.isCategory("event")) {
			// 이벤트의 경우 펫의 스케일과 위치를 변경한다.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			petControl.setLayoutParams(lp);
			
			// Event actions are anchored bottom-centre and rescaled by petSize × 1.35 / display
			// height; with base scale 1.0, petSize 300px and a 1920px-high display, the scale
			// becomes 405/1920 ≈ 0.21.
			float scale = petControl.getBaseImageScale() * petSize * 1.35f / DisplayUtil.getDisplaySize(false).y;
			petControl.changeBaseImageScale(scale);
		}
		// Called after the position, the scale and the resource-ready listener are set, so the
		// load starts with the final configuration and the balloon callback already in place.
		petControl.setResInfo("pet", petId);


		RawDataPet petData = RawData.getInstance().findPetData(petId);

		// 쿠키 사용량을 표시
		contentView.findViewById(R.id.btn_receive_action).setOnClickListener(this);
		TextView tv = (TextView)contentView.findViewById(R.id.tv_need_cookie);
		// The cost comes from getCostForAction, not the getCookieCost value that other pet dialogs
		// use.
		int needWeight = petData.getCostForAction();
		tv.setText(String.format(getContext().getString(R.string.action_button_use_cookie), needWeight));
		
		return contentView;
	}

	/**
	 * Click 이벤트 핸들러
	 * @param v	click한 버튼의 View
	 */	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_close:
		case R.id.popup_bg:
			closePopup();
			break;
		case R.id.btn_receive_action:
			useAction();
			break;
		}
	}

	/**
	 * 선택한 펫액션을 실행 요청
	 */		
	void useAction() {
		// Does not dismiss; the listener that handles command 19 decides what happens next.
		fireUICommand(19, action);
	}

	/**
	 * 팝업 닫기
	 */		
	void closePopup() {
		this.canDismiss = true;
		dismiss();
	}
	
	/**
	 * dismiss 이벤트 핸들러. 별다른 처리없이 호출된 경우, 팝업을 닫기를 실행한다.
	 */	
	@Override
	public void dismiss() {
		// If the flag is unset, closePopup sets it and calls dismiss again, and that second call
		// reaches super.dismiss.
		if(canDismiss)
			super.dismiss();
		else
			closePopup();
	}
}
