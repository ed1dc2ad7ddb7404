/*
 * Popup that offers to use a MagicPortion or Pig item. It shows the item icon with its badge and a
 * message for that type, converted from HTML. The OK button dismisses. The use button fires UI
 * command 35 with the item type. While attached, it observes event 87 and dismisses itself on any
 * dispatch.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import app.pattern.EventDispatcher;
import app.pattern.EventDispatcher.OnEventDispatchedListener;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.GameDataManager.GameItemType;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.ui.popups.LightPopupView;
import com.qualavik.mylittlepet.ui.popups.LightPopupViewController;

public class GameItemUsePopupView extends LightPopupView implements OnEventDispatchedListener {

	GameItemType itemType;

	public GameItemUsePopupView(Context context, LightPopupViewController presentor, GameItemType itemType, UICommandIntf listener) {
		super(context, presentor);
		this.itemType = itemType;
		this.listener = listener;
	}

	@Override
	protected View getContentView() {
		contentView = safeInflate(R.layout.popup_game_use_item);
		
		contentView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		contentView.findViewById(R.id.btn_use_item).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fireUICommand(35, itemType);
			}
		});
		
		Context context = getContext();

		GameItemCountView itemIcon = (GameItemCountView)contentView.findViewById(R.id.iv_item_icon);
		// The badge is always on here, so the owned count is shown.
		itemIcon.setItemType(itemType, true);

		String itemDesc = null;
		// Only MagicPortion and Pig have a message; other types leave itemDesc null.
		switch(itemType) {
		case MagicPortion:
			itemDesc = context.getString(R.string.game_ui_item_use_magic_portion);
			break;
		case Pig:
			itemDesc = context.getString(R.string.game_ui_item_use_pig);
			break;
		default:
			break;
		}
		
		TextView msgTextView = (TextView)contentView.findViewById(R.id.text_message);
		// Newlines become <BR/> because Html.fromHtml does not keep raw line breaks.
		msgTextView.setText(Html.fromHtml(itemDesc.replace("\n", "<BR/>")));
		return contentView;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The popup listens only while attached, and detaching unregisters it, so a closed popup
		// gets no events.
		EventDispatcher.getInstance().registerObserver(87, this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		EventDispatcher.getInstance().unregisterObserver(87, this);
		
	}

	// 이벤트를 받으면 팝업을 닫는다.
	@Override
	public void onEventDispatched(int eventType, Object param) {
		// Any event 87 closes the popup, whatever its parameter.
		dismiss();
	}

}
