/*
 * Shows a game item as an icon, with an optional effect label drawn in a bitmap font and an
 * optional count or level badge. setItemType rebuilds the child views, then calls updateCount.
 * updateCount reads the count and effect from GameDataManager and refreshes the children. While
 * attached, the view observes event 85 and refreshes on each dispatch. Measuring sizes everything
 * to the icon. Layout places the effect label at a height set per item type and the badge in the
 * bottom-right corner. Until setItemType is called, updateCount does nothing.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import app.pattern.EventDispatcher;
import app.pattern.EventDispatcher.OnEventDispatchedListener;
import app.util.DisplayUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.GameDataManager;
import com.qualavik.mylittlepet.global.GameDataManager.GameItemType;

public class GameItemCountView extends ViewGroup implements OnEventDispatchedListener {

	GameItemType itemType;
	int textOffsetX;
	
	ImageView iconView;
	BMFontTextView fontTextView;
	TextView levelText;
	
	int itemCount;
	
	public GameItemCountView(@NonNull Context context) {
		super(context);
	}

	public GameItemCountView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setItemType(GameItemType itemType, boolean levelShow) {
		// Fields and children are reset first, so calling this again replaces the old views
		// instead of stacking new ones on top.
		itemCount = 0;
		iconView = null;
		levelText = null;
		fontTextView = null;
		removeAllViews();
		
		final Context context = getContext();
		
		this.itemType = itemType;
		// For Combo and Cross, the effect label is shifted 2dp to the left.
		this.textOffsetX = (itemType == GameItemType.Combo || itemType == GameItemType.Cross) ? -DisplayUtil.PixelFromDP(2) : 0;
		
	    iconView = new ImageView(context);
	    iconView.setScaleType(ScaleType.FIT_CENTER);
	    iconView.setImageResource(getImageResId());
	    addView(iconView);
	    
	    int fontResId = getFontResId();
	    // Only Timer, Cross and Combo have a font id, so other items show no effect label.
	    if(fontResId != -1) {
		    fontTextView = new BMFontTextView(context);
		    fontTextView.setFontInfo(GameResManager.getInstance().getBMFontInfo(fontResId));
		    addView(fontTextView);
	    }
	    
	    if(levelShow) {
		    levelText = new TextView(getContext());
		    levelText.setTextColor(0xff33562a);
		    levelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
		    levelText.setGravity(Gravity.CENTER);
		    levelText.setBackgroundResource(R.drawable.pg_item_count_bg);
		    levelText.setText("0");
		    addView(levelText);
	    }
	    
	    // force is true so the views are filled even when the stored count already matches the
	    // reset value 0.
	    updateCount(true);
	}
	
	int getImageResId() {
		switch(itemType) {
		case Master:
			return R.drawable.pg_item_master_selector;
		case Timer:
			return R.drawable.pg_item_timer_selector;
		case Cross:
			return R.drawable.pg_item_cross_selector;
		case Combo:
			return R.drawable.pg_item_combo_selector;
		case MagicPortion:
			return R.drawable.pg_item_magic_portion_selector;
		case Pig:
			return R.drawable.pg_item_pig_selector;
		default:
			break;
		}
		
		return -1;
	}
	
	int getFontResId() {
		switch(itemType) {
		case Timer:
			return 7;
		case Cross:
			return 8;
		case Combo:
			return 9;
		default:
			break;
		}
		
		return -1;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The observer is registered only while the view is in a window; onDetachedFromWindow
		// removes it.
		EventDispatcher.getInstance().registerObserver(85, this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		EventDispatcher.getInstance().unregisterObserver(85, this);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 100 is the fallback size when there is no icon yet.
		int widthSize = 100;
		int heightSize = 100;
		if(iconView != null) {
			iconView.measure(widthMeasureSpec, heightMeasureSpec);
			widthSize = iconView.getMeasuredWidth();
			heightSize = iconView.getMeasuredHeight();
		}
		// AT_MOST keeps the label and the badge no larger than the icon.
		int textWSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST);
		int textHSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
		if(fontTextView != null) {
			fontTextView.measure(textWSpec, textHSpec);
		}
		if(levelText != null) {
			levelText.measure(textWSpec, textHSpec);
		}
		
		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int wSize = r - l;
		int hSize = b - t;
		if(iconView != null) {
			iconView.layout(0, 0, wSize, hSize);
		}
		if(fontTextView != null) {
			int tWidth = fontTextView.getMeasuredWidth();
			int tHeight = fontTextView.getMeasuredHeight();
			// The label is centered, then shifted. With width 100 and label width 40, tLeft is 30,
			// minus 2dp for Combo or Cross.
			int tLeft = (wSize - tWidth) / 2 + this.textOffsetX;
			int tTop = computeTextY(hSize);
			fontTextView.layout(tLeft, tTop, tLeft + tWidth, tTop + tHeight);
		}
		if(levelText != null) {
			int lWidth = levelText.getMeasuredWidth();
			int lHeight = levelText.getMeasuredHeight();
			// The badge's right and bottom edges meet the view's edges.
			int lLeft = wSize - lWidth;
			int lTop = hSize - lHeight;
			levelText.layout(lLeft, lTop, wSize, hSize);
		}
	}
	
	void updateCount(boolean force) {
		if(itemType == null) return;
		
		boolean levelShow = GameDataManager.getInstance().hasItemLevel(itemType);
		int iCount = GameDataManager.getInstance().getMyItemCount(itemType);
		// Unless forced, views are refreshed only when the count actually changed.
		if(force || iCount != itemCount) {
			itemCount = iCount;
		    // The icon's selected state, which its selector drawable uses, shows whether any of
		    // the item is owned.
		    iconView.setSelected(itemCount > 0);
			if(fontTextView != null) fontTextView.setText(getEffectText());
			// When the item has levels, "Lv." is put in front; either way the number shown is the
			// item count.
			if(levelText != null) levelText.setText((levelShow ? "Lv." : "") + String.valueOf(itemCount));
			requestLayout();
		}
	}

	@Override
	public void onEventDispatched(int eventType, Object param) {
		// The event type and parameter are ignored; any dispatch re-reads the data without
		// forcing.
		updateCount(false);
	}
	
	String getEffectText() {
		float effectValue = GameDataManager.getInstance().getMyItemEffect(itemType);
		// An effect of zero shows no label at all.
		if(effectValue == 0f) return "";
		switch(itemType) {
		case Timer:
			// Timer drops the fraction, so 5.7 shows "+5". Cross and Combo keep one decimal, so
			// 1.5 shows "x1.5".
			return String.format("+%d", (int)effectValue);
		case Cross:
		case Combo:
			return String.format("x%.1f", effectValue);
		default:
			break;
		}
		return "";
	}
	
	int computeTextY(int height) {
		int y = 0;
		// This is only called when fontTextView exists, which is only for Timer, Cross and Combo.
		int tHeight = fontTextView.getMeasuredHeight();
		// Example for Timer: with height 110 and label height 20, y = 60 - 10 = 50. Types not
		// listed stay at y = 0.
		switch(itemType) {
		case Timer:
			// 110pt의 아이템 이미지에 60pt 의 중심을 중심으로 위치.
			y = (int)(height * 60 / 110f - tHeight / 2f);
			break;
		case Cross:
			// 114pt의 아이템 이미지에 45pt 의 중심을 중심으로 위치.
			y = (int)(height * 45 / 114f - tHeight / 2f);
			break;
		case Combo:
			// 101pt의 아이템 이미지에 40pt 의 중심을 중심으로 위치.
			y = (int)(height * 40 / 101f - tHeight / 2f);
			break;
		default:
			break;
		}
		return y;
	}
}
