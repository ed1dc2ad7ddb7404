package com.qualavik.mylittlepet.ui.petpark;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.PetInfo;
import com.qualavik.mylittlepet.ui.popups.LightPopupView;
import com.qualavik.mylittlepet.ui.popups.LightPopupViewController;

/**
  * 쿠키 부족으로 액션을 실행할 수 없는 경우, 표시하는 다이얼로그
  */
public class NoActionDialogPopupView extends LightPopupView implements View.OnClickListener {
	ObjResource objResource;								// 액션을 시도한 객체의 Resource 정보
	boolean canDismiss;										// 실제로 dismiss 할 수 있는지의 여부

	public NoActionDialogPopupView(Context context, LightPopupViewController controller, ObjResource objRes, UICommandIntf listener) {
		super(context, controller);
		this.objResource = objRes;
		setUiCommandListener(listener);
	}

	/**
	 * 컨텐츠 View 를 구성해서 반환
	 * @return	컨텐츠 View
	 */	
	@Override
	protected View getContentView() {
		View contentView = safeInflate(R.layout.popup_no_action_dialog);

		PetInfo petInfo = (PetInfo)objResource.getObjInfo();
		RawDataPet petData = RawData.getInstance().findPetData(petInfo.getObjId());

		// 보유 액션 개수, 보유 액션 점수, 전체 미보유 액션 점수, 필요한 쿠키 수를 구한다
		ObjAction[] actions = objResource.getActionsByType(ObjAction.ActionType.General);
		int actionCount = actions.length;
		int holdActionCount = 0;
		for(ObjAction action : actions) {
			if(MyProfile.getActions().hasPetAction(petInfo.getObjId(), action.getActionId()))
				holdActionCount++;
		}
		int basicWeight = petData.getCookieCost();

		// Cost scales with the share of general actions not yet held, multiplied before dividing
		// so integer truncation happens once: cost 100, 5 actions, 2 held gives 3 * 100 / 5 = 60.
		int curWeight = (actionCount - holdActionCount) * basicWeight / actionCount;
		// Part of the cost covered by held actions: 100 - 60 = 40 in the example, and 0 when no
		// action is held.
		int lackedWeight = basicWeight - curWeight;

		// Cookies still missing, e.g. 60 needed with 25 owned gives 35.
		int needCookie = curWeight - MyProfile.getProfile().getCookieCount();

		// 다이얼로그 메시지를 표시한다.
		String msg;
		
		String strActionCount = TextUtil.getCommaNumber(holdActionCount);
		String strLackedWeight = TextUtil.getCommaNumber(lackedWeight);
		String strNeedCookie = TextUtil.getCommaNumber(needCookie);
		
		// With nothing held, the held count and reduction are left out of the message.
		if(lackedWeight==0)
			msg = String.format(getContext().getString(R.string.pet_alert_no_action_empty), strNeedCookie);
		else
			msg = String.format(getContext().getString(R.string.pet_alert_no_action), strActionCount, strLackedWeight, strNeedCookie);

		((TextView)contentView.findViewById(R.id.text_message)).setText(Html.fromHtml(msg));
		contentView.findViewById(R.id.btn_cookie_store).setOnClickListener(this);
		contentView.findViewById(R.id.btn_show_offerwall).setOnClickListener(this);
		contentView.findViewById(R.id.btn_cancel).setOnClickListener(this);
		return contentView;
	}

	/**
	 * Click 이벤트 핸들러
	 * @param v	click한 버튼의 View
	 */	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_cancel:			// [취소] 버튼
			cancelDialog();
			break;
		case R.id.btn_cookie_store:		// [쿠키 상점] 버튼
			openCookieStore();
			break;
		case R.id.btn_show_offerwall:	// [오퍼월] 버튼
			openOfferwall();
			break;
		}
	}

	/**
	 * 쿠키상점 표시 요청
	 */		
	void openCookieStore() {
		fireUICommand(18);		// 쿠키상점 오픈 요청
		canDismiss = true;
		this.dismiss();
	}

	/**
	 * 쿠키오퍼월 표시 요청
	 */		
	void openOfferwall() {
		fireUICommand(12);			// 오퍼월 오픈 요청
		canDismiss = true;
		this.dismiss();
	}

	/**
	 * 다이얼로그 취소
	 */		
	void cancelDialog() {
		canDismiss = true;
		this.dismiss();
	}

	/**
	 * dismiss 이벤트 핸들러. 별다른 처리없이 호출된 경우, [취소]를 실행한다.
	 */	
	@Override
	public void dismiss() {
		// Every close path sets canDismiss before calling dismiss(). Any other dismiss() call is
		// turned into cancelDialog(), which sets the flag and re-enters here, so super.dismiss()
		// runs once.
		if(canDismiss)
			super.dismiss();
		else
			cancelDialog();
	}
}
