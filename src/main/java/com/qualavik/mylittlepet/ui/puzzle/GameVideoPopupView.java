/*
 * Popup shown to explain the lives limit, offering an unlimited ticket purchase, a video, or the
 * offerwall. The buy and video choices go to the listener as UI commands 32 and 33 and then close
 * the popup. The offerwall starts a new activity and leaves the popup open.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import app.util.AlertUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.GameItemInfo;
import com.qualavik.mylittlepet.global.GameDataManager;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.offerwall.OfferwallActivity;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.popups.LightPopupView;
import com.qualavik.mylittlepet.ui.popups.LightPopupViewController;

public class GameVideoPopupView extends LightPopupView {

	int ticketCost;
	int ticketEffect;

	public GameVideoPopupView(Context context, LightPopupViewController controller, UICommandIntf listener) {
		super(context, controller);
		this.listener = listener;
	}

	@Override
	protected View getContentView() {
		contentView = safeInflate(R.layout.popup_game_video);

		// 무제한 티켓 가격과 횟수
		GameItemInfo ticketInfo = GameDataManager.getInstance().getItemInfo(GameDataManager.GameItemType.Unlimited);
		// Price comes from getCost(0) and the use count from getEffect(1); a zero count is shown
		// as 10.
		ticketCost = ticketInfo.getCost(0);
		ticketEffect = (int)ticketInfo.getEffect(1);
		if ( ticketEffect == 0 )
			ticketEffect = 10;

		// 제한목숨 안내 메세지
		int limitLives = GameDataManager.getInstance().getDefaultTotal();
		String message = String.format(getContext().getString(R.string.game_ui_limit_desc), limitLives);
		ControlUtil.setTextView(contentView, R.id.text_message, message);


		// 무제한 티켓 구매 버튼
		Button button = (Button)contentView.findViewById(R.id.btn_buy_ticket);
		// The button text gets cost then count, while the confirmation text below gets count then
		// cost.
		button.setText(String.format(getContext().getString(R.string.game_ui_buy_unlimited_ticket), ticketCost, ticketEffect));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String msg = String.format(getContext().getString(R.string.game_ui_confirm_buy_unlimited_ticket), ticketEffect, ticketCost);
				// Command 32 fires only after the user confirms; cancelling does nothing.
				AlertUtil.showAlertConfirm((BaseActivity)controller.getActivity(), msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						fireUICommand(32);
						dismiss();
					}
				}, null);
			}
		});


		// 동영상 보기
		button = (Button)contentView.findViewById(R.id.btn_show_video);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fireUICommand(33);
				dismiss();
			}
		});


		// 무료 쿠키 받기
		contentView.findViewById(R.id.btn_free_cookie).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openOfferwall();
			}
		});


		// 닫기
		contentView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		return contentView;
	}

	void openOfferwall() {
		Activity activity = controller.getActivity();
		Intent intent = new Intent(activity, OfferwallActivity.class);
		activity.startActivity(intent);
	}
}
