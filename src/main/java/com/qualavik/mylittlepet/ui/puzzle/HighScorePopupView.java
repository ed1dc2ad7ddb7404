/*
 * Shows a high-score result popup: the constructor stores the JSON result and command listener,
 * and getContentView builds the view by inflating the layout, playing sounds, animating the score
 * and heart-count fields, starting the heart image's frame animation and wiring the OK button to
 * dismiss.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import app.util.JSONUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.ui.popups.LightPopupView;
import com.qualavik.mylittlepet.ui.popups.LightPopupViewController;

import org.json.JSONObject;

public class HighScorePopupView extends LightPopupView
{
	/**
	 * Result data read only in getContentView; it holds an integer "score" and a slash-separated
	 * "heart" string.
	 */
	JSONObject scoreData;

	public HighScorePopupView(Context theContext, LightPopupViewController theController, JSONObject theData, UICommandIntf theListener)
	{
		super(theContext, theController);
		scoreData = theData;
		setUiCommandListener(theListener);
	}
	@Override
	protected View getContentView()
	{
		contentView = safeInflate(R.layout.popup_high_score);
		GameSoundPool.getInstance().playSound("pg_fanfare", 0, 0);

		int score = JSONUtil.getJsonInt(scoreData, "score", 0);
		BMFontTextView scoreText = (BMFontTextView) contentView.findViewById(R.id.tv_score);
		scoreText.setFontInfo(GameResManager.getInstance().getBMFontInfo(GameResManager.BMFONT_RESULT_HEART));
		scoreText.setAnimatedScore(score, 0, 500, null);
		GameSoundPool.getInstance().playSound("pg_score_up", 0, 400L);

		// The heart string is split on "/" and only its third part is shown, so "3/5/12" displays
		// 12; with fewer than three parts the heart count is left untouched.
		String heartData = JSONUtil.getJsonString(scoreData, "heart");
		if ( heartData != null ) {
			String vals[] = heartData.split("/");
			if ( vals.length > 2 ) {
				BMFontTextView heartCountText = (BMFontTextView) contentView.findViewById(R.id.tv_heart_count);
				heartCountText.setFontInfo(GameResManager.getInstance().getBMFontInfo(GameResManager.BMFONT_RESULT_HEART));
				heartCountText.setAnimatedScore(Integer.valueOf(vals[2]), 0, 500, null);
			}
		}


		// Any failure here, such as the image not holding an AnimationDrawable, is swallowed so
		// the popup still builds without the animation.
		try {
			ImageView iv = (ImageView) contentView.findViewById(R.id.iv_heart);
			AnimationDrawable ad = (AnimationDrawable) iv.getDrawable();
			ad.start();
		}
		catch (Throwable th) {

		}

		View v = contentView.findViewById(R.id.btn_ok);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return contentView;
	}
}
