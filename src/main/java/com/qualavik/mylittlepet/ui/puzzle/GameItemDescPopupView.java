/*
 * Popup that describes one item type. Its recharge button fires UI command 30 with the item type;
 * for items with levels the button reads as level-up. The OK button dismisses. updateView fills
 * the icon, the button state and the HTML description from GameDataManager. It runs when the
 * content is built and again on every event 85 while the popup is attached. For Pig and
 * MagicPortion, once the player owns at least one, the popup closes itself and dispatches event 88
 * with the item type.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.pattern.EventDispatcher;
import app.pattern.EventDispatcher.OnEventDispatchedListener;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.GameItemInfo;
import com.qualavik.mylittlepet.global.GameDataManager;
import com.qualavik.mylittlepet.global.GameDataManager.GameItemType;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.ui.popups.LightPopupView;
import com.qualavik.mylittlepet.ui.popups.LightPopupViewController;

public class GameItemDescPopupView extends LightPopupView implements OnEventDispatchedListener {

	GameItemType itemType;
	
	public GameItemDescPopupView(Context context, LightPopupViewController presentor, GameItemType itemType, UICommandIntf listener) {
		super(context, presentor);
		this.itemType = itemType;
		this.listener = listener;
	}

	@Override
	protected View getContentView() {
		contentView = safeInflate(R.layout.popup_game_item_desc);

		boolean expItem = GameDataManager.getInstance().hasItemLevel(itemType);
		Button itemBtn = (Button)contentView.findViewById(R.id.btn_recharge);
		if(expItem) {
			itemBtn.setText(R.string.game_ui_level_up);
		}
		itemBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fireUICommand(30, itemType);
			}
		});
		
		Button okButton = (Button)contentView.findViewById(R.id.btn_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// updateView finds every view through contentView, so contentView must be assigned before
		// this call.
		updateView();
		return contentView;
	}
	
	void updateView() {
		boolean expItem = GameDataManager.getInstance().hasItemLevel(itemType);
		Button itemBtn = (Button)contentView.findViewById(R.id.btn_recharge);
		if(expItem) {
			itemBtn.setText(R.string.game_ui_level_up);
			boolean maxLevel = GameDataManager.getInstance().isMyItemMaxLevel(itemType);
			// At max level the button is disabled and drawn at half opacity; below max it is
			// enabled again at full opacity.
			itemBtn.setEnabled(!maxLevel);
			itemBtn.setAlpha(maxLevel ? 0.5f : 1f);
		}
		// The click listener is set again on every refresh; it always fires the same command with
		// this popup's itemType.
		itemBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fireUICommand(30, itemType);
			}
		});
		
		String itemDesc = null;
		Context context = getContext();
		GameItemInfo itemInfo = GameDataManager.getInstance().getItemInfo(itemType);
		
		GameItemCountView itemIcon = (GameItemCountView)contentView.findViewById(R.id.iv_item_icon);
		// The level badge is shown for every type except Master.
		itemIcon.setItemType(itemType, itemType != GameItemType.Master);
		
		// lv is the next level, so the shown cost is for the upgrade. For example, at level 2 the
		// text gives getCost(3).
		int lv = GameDataManager.getInstance().getMyItemLevel(itemType) + 1;
		TextView msgTextView = (TextView)contentView.findViewById(R.id.text_message);
		switch(itemType) {
		case Master:
			// Master has nothing to buy, so the recharge button is removed and OK gets the plain
			// OK label.
			contentView.findViewById(R.id.btn_recharge).setVisibility(View.GONE);
			Button okBtn = (Button)contentView.findViewById(R.id.btn_ok);
			okBtn.setText(R.string.common_button_ok);
			itemDesc = String.format(context.getString(R.string.game_ui_item_desc_master));
			break;
		case Timer:
			itemDesc = GameDataManager.getInstance().isMyItemMaxLevel(itemType)
					? context.getString(R.string.game_ui_item_desc_timer) + " " + context.getString(R.string.game_ui_item_desc_max_level)
					: context.getString(R.string.game_ui_item_desc_timer) + " " + String.format(context.getString(R.string.game_ui_item_desc_cost), TextUtil.getCommaNumber(itemInfo.getCost(lv)));
			break;
		case Cross:
			itemDesc = GameDataManager.getInstance().isMyItemMaxLevel(itemType)
					? context.getString(R.string.game_ui_item_desc_cross) + " " + context.getString(R.string.game_ui_item_desc_max_level)
					: context.getString(R.string.game_ui_item_desc_cross) + " " + String.format(context.getString(R.string.game_ui_item_desc_cost), TextUtil.getCommaNumber(itemInfo.getCost(lv)));
			break;
		case Combo:
			itemDesc = GameDataManager.getInstance().isMyItemMaxLevel(itemType)
					? context.getString(R.string.game_ui_item_desc_combo) + " " + context.getString(R.string.game_ui_item_desc_max_level)
					: context.getString(R.string.game_ui_item_desc_combo) + " " + String.format(context.getString(R.string.game_ui_item_desc_cost), TextUtil.getCommaNumber(itemInfo.getCost(lv)));
			break;
		case MagicPortion:
			// The format string takes two arguments: the effect at level 1, cut to an int, and the
			// cost at level 0, both with comma grouping.
			itemDesc = String.format(context.getString(R.string.game_ui_item_desc_magic_portion)
					, TextUtil.getCommaNumber((int)itemInfo.getEffect(1))
					, TextUtil.getCommaNumber(itemInfo.getCost(0)));
			break;
		case Pig:
			itemDesc = String.format(context.getString(R.string.game_ui_item_desc_pig)
					, TextUtil.getCommaNumber((int)itemInfo.getEffect(1))
					, TextUtil.getCommaNumber(itemInfo.getCost(0)));
			break;
		default:
			break;
		}
		// Html.fromHtml does not keep plain newlines, so they are turned into <BR/> tags first.
		msgTextView.setText(Html.fromHtml(itemDesc.replace("\n", "<BR/>")));
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		EventDispatcher.getInstance().registerObserver(85, this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		EventDispatcher.getInstance().unregisterObserver(85, this);
	}

	@Override
	public void onEventDispatched(int eventType, Object param) {
		// The view is refreshed first, so the level, cost and button state match the data that
		// changed.
		updateView();
		if(itemType == GameItemType.Pig || itemType == GameItemType.MagicPortion) {
			if(GameDataManager.getInstance().getMyItemCount(itemType) > 0) {
				//	etc 아이템을 보유하게 되면 바로 팝업을 닫고 이벤트를 전달한다.
				closeResult = -1;
				// closeResult is set before dismiss, so the value is already there when the popup
				// closes.
				dismiss();
				// Event 88 is dispatched only after dismiss, with the item type as its parameter.
				EventDispatcher.getInstance().dispatchEvent(88, itemType);
			}
		}
	}

}
