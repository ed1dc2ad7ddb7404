/*
 * Shows the reward from a spin-result JSON object. getContentView turns the 1-based "type" field
 * into a code from the spin_results array, then adds a cookie image, a PetControl or an
 * ItemControl to layer_container. The cookie name is set straight from "reward". Pet and item
 * controls register this dialog as their resource listener, and onObjResourceReady sets the gift
 * name once loading is done. The OK button dismisses the dialog.
 */
package com.qualavik.mylittlepet.ui.petpark;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.util.DisplayUtil;
import app.util.JSONUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.popups.LightPopupView;
import com.qualavik.mylittlepet.ui.popups.LightPopupViewController;

import org.json.JSONObject;

/**
 * 스핀 결과를 표시하는 다이얼로그
 */
public class SpinResultDialog extends LightPopupView implements ObjControlBase.OnObjResourceReadyEvent {
	/**
	 * Read both when building the view and later in onObjResourceReady, which works out the reward
	 * label again from the same "type".
	 */
	JSONObject spinResult;

	public SpinResultDialog(Context context, LightPopupViewController controller, UICommandIntf listener, JSONObject spinResult) {
		super(context, controller);

		this.spinResult = spinResult;
		setUiCommandListener(listener);
	}
	
	/**
	 * 다이얼로그의 UI를 설정한다. 수신한 스핀 결과에 따라, 쿠키/펫/아이템 (보석/티켓) 을 표시해준다.
	 * @return	구성한 컨텐츠 View
	 */
	@Override
	protected View getContentView() {
		contentView = safeInflate(R.layout.popup_spin_result);
		contentView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// A missing "type" counts as 1, which gives index 0, and type 3 gives index 2; the value
		// must lie between 1 and the length of spin_results.
		int type = JSONUtil.getJsonInt(spinResult, "type", 1) - 1;
		String[] arrResult = getResources().getStringArray(R.array.spin_results);
		String strResult = arrResult[type];
		
		if("C".equals(strResult)) {		// cookie
			showCookieReward(spinResult);
		}
		else if("P".equals(strResult)) {	// pet
			showPetReward(spinResult);
		}
		else if("I".equals(strResult) || "T".equals(strResult)) {	// item or ticket
			showItemReward(spinResult, strResult);
		}
			
		return contentView;
	}

	/**
	 * 쿠키 이미지를 구성해서 다이얼로그에 추가한다.
	 */
	void showCookieReward(JSONObject r) {
		// "reward" holds the cookie count for this result, defaulting to 0; 1500 appears as
		// "1,500" in the name string.
		int cnt = JSONUtil.getJsonInt(r, "reward", 0);
		String itemName = String.format(getContext().getString(R.string.pet_menu_btn_cookie), TextUtil.getCommaNumber(cnt)); 
		
		ControlUtil.setTextView(contentView, R.id.text_gift_name, itemName);

		ImageView iv = new ImageView(getContext());
		iv.setImageResource(R.drawable.img_gift_cookie);

		FrameLayout.LayoutParams lpNew = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpNew.gravity = Gravity.CENTER;
		((FrameLayout)contentView.findViewById(R.id.layer_container)).addView(iv, lpNew);
	}

	/**
	 * 펫 컨트롤을 생성해서 다이얼로그에 추가한다.
	 */
	void showPetReward(JSONObject r) {
		String reward = JSONUtil.getJsonString(r, "reward");

		PetControl gift = new PetControl(getContext(), false);
		gift.setCanMove(false);
		gift.setIgnorePositionOffset(true);
		gift.setTouchable(false);
		gift.setObjResourceEvent(this);
		gift.setNeedCache(false);

		int itemSize = DisplayUtil.PixelFromDP(70);
		gift.moveObjPosition(new Point(itemSize, itemSize), true);
		// The listener is registered before setResInfo, so onObjResourceReady can fill in the
		// pet's name once it loads.
		gift.setResInfo("pet", reward);

		FrameLayout.LayoutParams lpNew = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		((FrameLayout)contentView.findViewById(R.id.layer_container)).addView(gift, lpNew);
	}
	
	/**
	 * 아이템(보석 or 표) 컨트롤을 생성해서 다이얼로그에 추가한다.
	 * @param r					스핀 결과
	 * @param strResult			스핀을 통해 얻은 상품 종류
	 */
	void showItemReward(JSONObject r, String strResult) {
		String reward = JSONUtil.getJsonString(r, "reward");
		
		ItemControl gift = new ItemControl(getContext(), false);
		gift.setCanMove(false);
		gift.setIgnorePositionOffset(true);
		gift.setTouchable(false);
		gift.setObjResourceEvent(this);
		gift.setNeedCache(false);

		int itemSize = DisplayUtil.PixelFromDP(70);
		gift.moveObjPosition(new Point(itemSize, itemSize), true);
		// Only "I" rewards get doubled scale; "T" rewards keep the default view scale.
		gift.setResetEvent("preview");
		
		// "I" 상품이면 크기를 2배로 보정해준다.
		if("I".equals(strResult))
			gift.setViewScale(2.0f);

		gift.setIsPreview(true);
		gift.setResInfo("item", reward);

		FrameLayout.LayoutParams lpNew = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		((FrameLayout)contentView.findViewById(R.id.layer_container)).addView(gift, lpNew);
	}

	/**
	 * 펫, 아이템 컨트롤의 리소스가 준비되면, 리소스의 이름을 다이얼로그에 표시해준다.
	 * @param control		리소스가 준비된 펫,아이템 컨트롤
	 */
	@Override
	public void onObjResourceReady(ObjControlBase control) {
		// If the control has no resource, the gift name is left as it was.
		ObjResource obj = control.getObjResource();
		if(obj==null)
			return;
		String resName = obj.getObjInfo().getName();

		// Pets show their resource name. Items instead show the spin_reward entry at the same
		// type−1 index plus "cnt" (default 0); for example type 4 with cnt 3 formats
		// spin_reward[3] with "3".
		if(control instanceof PetControl) {
			ControlUtil.setTextView(contentView, R.id.text_gift_name, resName);
		}
		else {
			int type = JSONUtil.getJsonInt(spinResult, "type", 1) - 1;
			String[] arrReward = getResources().getStringArray(R.array.spin_reward);
			String reward = arrReward[type];
			int cnt = JSONUtil.getJsonInt(spinResult, "cnt", 0);
			String itemName = String.format(getContext().getString(R.string.spin_ui_item_count), reward, TextUtil.getCommaNumber(cnt));
			ControlUtil.setTextView(contentView, R.id.text_gift_name, itemName);
		}
	}

	/**
	 * 펫, 아이템 컨트롤의 리소스 준비에 실패했을 때 호출
	 */
	@Override
	public void onObjResourceFailed(ObjControlBase control) {
	}
}
