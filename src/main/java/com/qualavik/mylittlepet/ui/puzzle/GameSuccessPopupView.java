/*
 * Shows the puzzle-clear result popup and plays its reward sequence one step at a time. The
 * constructor keeps the level and the result JSON. getContentView fills the widgets with zeros,
 * starts fireworks and the heart animation, and calls advanceEffect after 400 ms. advanceEffect
 * moves state to the next EffectState and runs that step. Each step calls advanceEffect again when
 * its popup closes or its count-up ends, or at once when it has nothing to show. Pressing
 * challenge before the chain ends jumps to the final totals; pressing it after that goes on to the
 * base class.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.util.AlertUtil;
import app.util.DisplayUtil;
import app.util.ImageUtil;
import app.util.JSONUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.GameDataManager;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.StreetPetManager;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.popups.LightPopupViewController;

import org.json.JSONObject;

public class GameSuccessPopupView extends BaseGameStartPopupView {
	/**
	 * Steps in the order advanceEffect walks them; the declaration order is the sequence, because
	 * advanceEffect moves by ordinal plus one.
	 */
	enum EffectState {
		Ready,
		Game7Check,			// 전체 클리어 체크
		Highscore,			// 하이스코어 팝업 보여주기
		BasicHeart,			// 기본 하트 보상
		MammaHeart,			// mamma 하트 보상
		HighScoreHeart,		// highscore 하트 보상
		EffectDone,			// 모든 이펙트 끝남
	}

	static final long longDuration = 500;
	static final long mediumDuration = 250;
	static final long shortDuration = 100;

	/**
	 * Checked before each launch; launchFirework returns only when fireworkCount exceeds it, so
	 * counts 0, 1 and 2 each launch, giving three fireworks.
	 */
	final int maxFireworks = 2;
	FrameLayout fireworkLayer;
	int fireworkCount;

	int level;
	JSONObject resultData;
	boolean isMammaSuccess;

	BMFontTextView goalScoreText;
	BMFontTextView needPuzzlesText;
	BMFontTextView bonusHeartText;

	/**
	 * Heart rewards from the result's "heart" field in the order basic, mamma, highscore; the
	 * bonus text shows running sums of them, and slots not parsed stay 0.
	 */
	int[] heartScores = new int[] {0, 0, 0, 0};
	/**
	 * Current step; only advanceEffect and skipToHighScoreHeart change it.
	 */
	EffectState state = EffectState.Ready;


	public GameSuccessPopupView(Context context, LightPopupViewController controller, int level, JSONObject jsonResult, UICommandIntf listener) {
		super(context, controller, listener);
		this.level = level;
		this.resultData = jsonResult;
		// Picks the start scenario and whether the full image shows; showMammaHeart reads the same
		// key again from resultData.
		isMammaSuccess = "Y".equals(JSONUtil.getJsonString(jsonResult, "mammaSusccess"));
		// The popup cannot be cancelled until checkGame7 runs.
		isCancellable = false;
	}

	@Override
	protected String getStartPetScenario() {
		return isMammaSuccess ? "puzzle_feed" : "puzzle_clear";
	}

	@Override
	protected int getCurrentLevel() {
		return level;
	}

	@Override
	protected View getContentView() {
		contentView = super.getContentView();

		GameSoundPool.getInstance().playSound("pg_success_popup", 0, 400);

		// For example "10/5/3" fills heartScores with 10, 5, 3, 0; parts past the fourth are
		// ignored, a missing field leaves all zeros, and a non-numeric part makes Integer.valueOf
		// throw.
		String s = JSONUtil.getJsonString(resultData, "heart");
		if ( s != null ) {
			String[] result = s.split("/");

			int count = result.length;
			if ( count > heartScores.length )
				count = heartScores.length;

			for ( int i = 0 ; i < count ; i++ ) {
				heartScores[i] = Integer.valueOf(result[i]);
			}
		}

		GameDataManager manager = GameDataManager.getInstance();
		BMFontInfo numberFont = GameResManager.getInstance().getBMFontInfo(GameResManager.BMFONT_NORMAL_SCORE);

		// True when a mission exists for the next level; only when none exists is the challenge
		// image switched to pg_txt_current.
		boolean bAllClear = manager.getGameMission(level + 1) != null;
		// 모두클리어시 현재 레벨 표시
		if ( bAllClear == false ) {
			((ImageView)contentView.findViewById(R.id.tv_challenge)).setImageResource(R.drawable.pg_txt_current);
		}

		goalScoreText = (BMFontTextView)contentView.findViewById(R.id.tv_goal_score);
		goalScoreText.setFontInfo(numberFont);
		goalScoreText.setText("0");

		needPuzzlesText = (BMFontTextView)contentView.findViewById(R.id.tv_need_puzzles);
		needPuzzlesText.setFontInfo(numberFont);
		needPuzzlesText.setText("0");

		ImageView imageView = (ImageView)contentView.findViewById(R.id.iv_need_puzzle);
		imageView.setImageBitmap(ImageUtil.loadBitmapFromResource(getContext(), manager.getPuzzleImageList()[0]));

		bonusHeartText = (BMFontTextView)contentView.findViewById(R.id.tv_bonus_heart);
		bonusHeartText.setFontInfo(GameResManager.getInstance().getBMFontInfo(GameResManager.BMFONT_RESULT_HEART));
		bonusHeartText.setText("0");

		contentView.findViewById(R.id.iv_highscore).setVisibility(View.GONE);

		// 랭크업
		TextView view = (TextView)contentView.findViewById(R.id.tv_rank_up);
		// The rank-up label shows only when the result has "rankup", with "0" as the fallback
		// text.
		view.setVisibility(resultData.has("rankup") ? View.VISIBLE : View.GONE);
		view.setText(JSONUtil.getJsonString(resultData, "rankup", "0"));

		((ImageView)contentView.findViewById(R.id.iv_txt_congraturation)).setImageResource(getCongraturationResId());

		ImageView fullView = (ImageView)contentView.findViewById(R.id.iv_txt_full);
		if ( isMammaSuccess ) {
			fullView.setImageResource(getFullResId());
		}
		else
			fullView.setVisibility(View.GONE);

		// 게임 시작하기를 첨엔 disable 헀다가 끝나면 enable 한다
		contentView.findViewById(R.id.btn_challenge).setEnabled(false);

		fireworkLayer = (FrameLayout)contentView.findViewById(R.id.layer_firework);
		// Starts the self-rescheduling firework chain and the heart frame animation before any
		// reward step runs.
		launchFirework();
		setHeartAnimation(true);


		// 0.4초 후에 퀘스트 및 이펙트 진행 시작
		DelayedCommand delayedCommand = new DelayedCommand(400);
		delayedCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				advanceEffect();
			}
		});
		// When it fires, state moves from Ready to Game7Check, the first real step.
		delayedCommand.execute();

		return contentView;
	}

	/**
	 * Starts or stops the iv_heart frame animation; any Throwable, such as a drawable that is not
	 * an AnimationDrawable, is swallowed so the popup still shows.
	 */
	void setHeartAnimation(boolean bStart) {
		try {
			ImageView imageView = (ImageView) findViewById(R.id.iv_heart);
			AnimationDrawable animation = (AnimationDrawable) imageView.getDrawable();
			if (bStart)
				animation.start();
			else
				animation.stop();
		} catch (Throwable t) {
		}
	}

	void launchFirework() {
		// Stops the chain once the popup is dismissed or the cap is passed.
		if ( dismissed || fireworkCount > maxFireworks )
			return;

		fireworkCount++;

		int x = DisplayUtil.getDisplayWidth(false) / 2;
		// Launch point is centred horizontally and 40 dp below the bottom of the screen.
		int y = DisplayUtil.getDisplayHeight(false) + DisplayUtil.PixelFromDP(40);

		Context context = getContext();
		ParticleView view = new ParticleView(context);
		view.load(context, GameResManager.getInstance().getParticleInfo(GameResManager.PARTICLE_FIREWORK));
		// Each firework gets its own full-size ParticleView stacked in fireworkLayer.
		fireworkLayer.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		view.start(x, y);

		// 0.2초 후에 다시 시작
		DelayedCommand delayedCommand = new DelayedCommand(200);
		delayedCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				launchFirework();
			}
		});
		// Reschedules itself, so the three launches are 200 ms apart.
		delayedCommand.execute();
	}


	int getCongraturationResId() {
		// Values 0 to 5 map to the first six images and anything else falls to the seventh.
		int n = Constants.getRandomInt(7);
		switch ( n ) {
			case 0 :
				return R.drawable.pg_txt_congraturation_1;
			case 1 :
				return R.drawable.pg_txt_congraturation_2;
			case 2 :
				return R.drawable.pg_txt_congraturation_3;
			case 3 :
				return R.drawable.pg_txt_congraturation_4;
			case 4 :
				return R.drawable.pg_txt_congraturation_5;
			case 5 :
				return R.drawable.pg_txt_congraturation_6;
			default:
				return R.drawable.pg_txt_congraturation_7;
		}
	}

	int getFullResId() {
		int n = Constants.getRandomInt(2);
		if ( n != 0 )
			return R.drawable.pg_txt_full_2;
		return R.drawable.pg_txt_full_1;
	}

	boolean isAllClear() {
		// Compares the clear count with the total clear count from GameDataManager.
		return GameDataManager.getInstance().getClear() == GameDataManager.getInstance().getTotalClear();
	}

	/**
	 * Shows an OK alert with the clear count, the pet's name and the player's nickname, and
	 * continues the chain when it is tapped; tryVisitPet runs right after the alert is shown, not
	 * after it closes.
	 */
	void showTodayClearPopup() {
		int count = GameDataManager.getInstance().getClear();

		String petName = ObjResManager.getInstance().loadObjResource(getContext(), "pet", getPetId()).getObjInfo().getName();

		String message = String.format(getContext().getString(R.string.game_ui_today_clear_popup), ""+count, petName,
			MyProfile.getProfile().getNickname(false));

		AlertUtil.showAlertOK((BaseActivity)controller.getActivity(), message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				advanceEffect();
			}
		});

		StreetPetManager.getInstance().tryVisitPet(true, getPetId());
	}

	boolean hasHighScore() {
		return resultData.has("highscore");
	}

	void showHighScorePopup() {
		HighScorePopupView popupView = new HighScorePopupView(controller.getActivity(), controller, resultData, new UICommandIntf() {
			@Override
			public void onUICommand(int command, Object param, int arg1, int arg2) {
				// Only command 7 from the high-score popup continues the chain; other commands are
				// ignored.
				if ( command == 7 ) {
					advanceEffect();
				}
			}
		});
		popupView.show();
	}

	/**
	 * Every step and callback moves the sequence through this method. It does nothing once the
	 * popup is dismissed or its view is not built, and nothing after EffectDone, so late dialog or
	 * animation callbacks have no effect.
	 */
	void advanceEffect() {
		if ( dismissed || contentView == null ) {
			return;
		}

		if ( state == EffectState.EffectDone )
			return;

		// For example Highscore becomes BasicHeart; reaching EffectDone matches no case, which
		// ends the chain.
		state = EffectState.values()[state.ordinal() + 1];

		switch ( state ) {
			case Game7Check :
				checkGame7();
				break;
			case Highscore:
				handleHighScore();
				break;
			case BasicHeart:
				showBasicHeart();
				break;
			case MammaHeart:
				showMammaHeart();
				break;
			case HighScoreHeart :
				showHighScoreHeart();
				break;
		}
	}

	void checkGame7() {
		// First step: makes the popup cancellable and enables the challenge button that
		// getContentView disabled.
		isCancellable = true;
		contentView.findViewById(R.id.btn_challenge).setEnabled(true);

		if ( isAllClear() ) {
			showTodayClearPopup();
		}
		else
			advanceEffect();
	}

	void handleHighScore() {
		if ( hasHighScore() ) {
			showHighScorePopup();
		}
		else
			advanceEffect();
	}

	/**
	 * Counts the score and the basic heart reward up from zero; only the heart count-up's end
	 * continues the chain, while the score count-up runs alongside.
	 */
	void showBasicHeart() {
		// score
		int score = Integer.valueOf(JSONUtil.getJsonString(resultData, "score"));
		goalScoreText.setAnimatedScore(score, 400, longDuration, null);

		// 기본 하트
		bonusHeartText.setAnimatedScore(heartScores[0], 400, longDuration, new ControlUtil.OnViewAnimationEnd() {
			@Override
			public void onViewAnimationEnd() {
				advanceEffect();
			}
		});

		GameSoundPool.getInstance().playSound("pg_score_up", 0, 400);
	}

	/**
	 * Shows the pulsing completed badge when mamma succeeded, then adds the mamma hearts to the
	 * total; with hearts 10/5 the bonus counts from 10 to 15.
	 */
	void showMammaHeart() {
		if ( contentView == null )
			return;

		// 성공 이미지
		if ( "Y".equals(JSONUtil.getJsonString(resultData, "mammaSusccess")) ) {
			View view = contentView.findViewById(R.id.iv_completed);
			view.setVisibility(View.VISIBLE);

			ValueAnimator animator = new ValueAnimator();
			animator.setTarget(view);
			// Scale pulses between 0.8 and 1.2 twice over one second.
			animator.setFloatValues(0.8f, 1.0f, 1.2f, 1.0f, 0.8f, 1.0f, 1.2f, 1.0f);
			animator.setDuration(1000);
			animator.addUpdateListener(new ControlUtil.SimpleValueAnimationUpdateListener(view) {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float factor = (float)animation.getAnimatedValue();
					View view = (View)data;
					view.setScaleX(factor);
					view.setScaleY(factor);
				}
			});
			animator.start();
		} else {
			contentView.findViewById(R.id.iv_completed).setVisibility(View.GONE);
		}

		// 모은 퍼즐 수 표시
		int count = Integer.valueOf(JSONUtil.getJsonString(resultData, "collected"));

		// 마따 하트가 있으면 표시 애니메이션을 해준다
		if ( heartScores[1] > 0 ) {
			// The collected count animates only when there are mamma hearts; otherwise it is set
			// directly and the chain moves on at once.
			needPuzzlesText.setAnimatedScore(count, mediumDuration, shortDuration, null);
			int score = heartScores[0] + heartScores[1];
			bonusHeartText.setAnimatedScore(score, mediumDuration, shortDuration, new ControlUtil.OnViewAnimationEnd() {
				@Override
				public void onViewAnimationEnd() {
					advanceEffect();
				}
			});
		} else {
			needPuzzlesText.setText(""+count);
			advanceEffect();
		}
	}

	/**
	 * With a high score, pulses the high-score badge and raises the bonus to the sum of the first
	 * three rewards, e.g. 10/5/3 gives 18; without one it moves straight on.
	 */
	void showHighScoreHeart() {
		if ( contentView == null )
			return;

		if ( resultData.has("highscore") ) {
			// 하이스코어 이미지
			View view = contentView.findViewById(R.id.iv_highscore);
			view.setVisibility(View.VISIBLE);

			ValueAnimator animator = new ValueAnimator();
			animator.setTarget(view);
			animator.setFloatValues(0.8f, 1.0f, 1.2f, 1.0f, 0.8f, 1.0f, 1.2f, 1.0f);
			animator.setDuration(1000);
			animator.addUpdateListener(new ControlUtil.SimpleValueAnimationUpdateListener(view) {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float factor = (float)animation.getAnimatedValue();
					View view = (View)data;
					view.setScaleX(factor);
					view.setScaleY(factor);
				}
			});
			animator.start();

			// 하이스코어 하트
			int score = heartScores[0] + heartScores[1] + heartScores[2];
			bonusHeartText.setAnimatedScore(score, mediumDuration, shortDuration, new ControlUtil.OnViewAnimationEnd() {
				@Override
				public void onViewAnimationEnd() {
					advanceEffect();
				}
			});
		}
		else
			advanceEffect();
	}

	/**
	 * Stops all three count-ups and writes their final values, the same bonus total
	 * showHighScoreHeart reaches. Setting HighScoreHeart before advanceEffect lands the state on
	 * EffectDone, so showHighScoreHeart does not run and the high-score badge stays hidden.
	 */
	void skipToHighScoreHeart() {
		int score = Integer.valueOf(JSONUtil.getJsonString(resultData, "score"));
		goalScoreText.stopAnimatedScore();
		goalScoreText.setText(""+score);

		int count = Integer.valueOf(JSONUtil.getJsonString(resultData, "collected"));
		needPuzzlesText.stopAnimatedScore();
		needPuzzlesText.setText(""+count);

		score = heartScores[0] + heartScores[1] + heartScores[2];
		bonusHeartText.stopAnimatedScore();
		bonusHeartText.setText(""+score);

		state = EffectState.HighScoreHeart;
		advanceEffect();
	}

	@Override
	protected void handleChallengeGame() {
		// A press while steps are running finishes the sequence; only a press at EffectDone goes
		// on to the base class.
		if ( state == EffectState.EffectDone )
			super.handleChallengeGame();
		else
			skipToHighScoreHeart();
	}

	@Override
	protected boolean canDirectPlay() {
		return false;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.popup_game_success;
	}

}
