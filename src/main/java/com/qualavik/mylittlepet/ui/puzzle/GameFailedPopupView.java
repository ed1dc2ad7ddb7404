/*
 * Shows the puzzle-failed popup by extending the shared start popup. It shows a randomly chosen
 * "failed" text image and animates a background image that drops in from above, overshoots and
 * settles. The constructor stores the level, and getCurrentLevel returns it. The popup always
 * allows direct play and uses the "puzzle_fail" pet scenario. When the popup slides out, the
 * background is hidden.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import app.util.DisplayUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.ui.popups.LightPopupViewController;

public class GameFailedPopupView extends BaseGameStartPopupView {

	ImageView failedBgView;
	int slideDistance;
	int level;
	
	public GameFailedPopupView(Context context, LightPopupViewController presentor, int level, UICommandIntf listener) {
		super(context, presentor, listener);
		this.level = level;
	}

	@Override
	protected View getContentView() {
		contentView = super.getContentView();
		ImageView txtImageView = (ImageView)contentView.findViewById(R.id.iv_txt_faield);
		txtImageView.setImageResource(getFaileResId());
		
		//	Animate Failed Background
		slideDistance = DisplayUtil.getDisplayHeight(false) * 200 / 320;
		failedBgView = (ImageView)contentView.findViewById(R.id.iv_failed_bg);
		// The background starts one full slideDistance above its resting spot, so the first
		// animated value of 0 matches this position.
		failedBgView.setY(-slideDistance);
		ValueAnimator animator = new ValueAnimator();
		animator.setDuration(600);
		animator.setStartDelay(400);
		animator.setTarget(failedBgView);
		// Each value v maps to y = -slideDistance + v*slideDistance/10. With slideDistance 200,
		// v=10 gives y=0, the dip to 8.5 gives y=-30, and the last value 9.2 leaves it at y=-16.
		animator.setFloatValues(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 9.5f, 9, 8.5f, 8.6f, 8.7f, 8.8f, 8.9f, 9, 9.2f);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Once the popup is dismissed, further frames stop moving the view.
				if(dismissed) return;
				float value = ((Float)animation.getAnimatedValue()).floatValue();
				float yPos = -slideDistance + value * slideDistance / 10f;
				failedBgView.setY(yPos);
			}
		});
		animator.start();
		return contentView;
	}

	int getFaileResId() {
		// Values 0 to 2 pick the first three images; any other value falls to the fourth.
		int failId = Constants.getRandomInt(4);
		
		switch(failId) {
		case 0:
			return R.drawable.pg_txt_failed_1;
		case 1:
			return R.drawable.pg_txt_failed_2;
		case 2:
			return R.drawable.pg_txt_failed_3;
		default:
			return R.drawable.pg_txt_failed_4;
		}
	}

	@Override
	protected int getCurrentLevel() {
		return level;
	}

	@Override
	protected void slideOut() {
		super.slideOut();
		// The dropped background is not part of the base slide-out, so it is hidden here.
		failedBgView.setVisibility(View.INVISIBLE);
	}

	// fail scenario 인 경우 바로 시작 가능하게 한다.
	@Override
	protected boolean canDirectPlay() {
		return true;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.popup_game_failed;
	}

	@Override
	protected String getStartPetScenario() {
		return "puzzle_fail";
	}

}
