/*
 * Runs a gift screen that asks the server for a reward and shows it as a popup. It first picks a
 * pet icon, then requests the reward and shows a loading box for at least two seconds. It then
 * plays a box-opening animation and replaces the layout with a popup chosen by the reward's type.
 * The fields selectedId, loading, rewardData and destroyed carry state across these steps:
 * selectedId picks the box drawables and loading blocks the back button. Because rewardData is
 * saved with the instance state, a recreated activity goes straight to the popup. The normal order
 * is requestReward, showLoading, hideLoading, playOpenAnimation, showReward.
 */
package com.qualavik.mylittlepet.ui.noti;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.DisplayUtil;
import app.util.JSONUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.SoundManager;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ItemInfo;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.pet.PetInfo;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.home.PetService;
import com.qualavik.mylittlepet.ui.main.MainActivity;

import org.json.JSONObject;

public class ReceiveGiftActivity extends BaseActivity {
	/**
	 * View id of the chosen gift button, compared against the three gift button ids to pick
	 * drawables; the default 0 matches none, so the layout's own image is kept.
	 */
	int selectedId = 0;
	/**
	 * True from showLoading until hideLoading; while set, back presses are ignored.
	 */
	boolean loading;
	/**
	 * Set in onDestroy so that a delayed callback reaching showReward after the activity is gone
	 * does nothing.
	 */
	boolean destroyed;
	/**
	 * The "reward" object of the server reply; non-null means the popup can be shown, and only
	 * then is it saved with the instance state.
	 */
	JSONObject rewardData;
	long requestStartTime;		// 요청 시작 시각, 로딩을 최소 2초간 보여주기 위해 저장한다
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receive_gift);
		// A restored reward is shown again directly; otherwise initControls selects gift 2 and
		// starts a new request.
		if ( savedInstanceState != null )
		{
			selectedId = savedInstanceState.getInt("selectedId", 0);
			String strReward = savedInstanceState.getString("rewardData");
			rewardData = JSONUtil.parseJSONString(strReward);
		}
		// If the restored string is missing or does not parse to an object, rewardData stays null
		// and a fresh request is made.
		if ( rewardData != null ) showReward();
		else initControls();
		PetService.startService(this, "pet.action.try.hide");
		SoundManager.getInstance().playSound(null, "[gift_show.ogg]", 0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A save taken while the request is still loading keeps only selectedId, so the restored
		// activity issues a new request.
		if ( rewardData != null ) outState.putString("rewardData", rewardData.toString());
		outState.putInt("selectedId", selectedId);
	}

	protected void initControls() {
		// With no pet in the intent, this falls back to the first home pet and then to the first
		// owned pet. With no pets at all, petId stays null and the default large icon resource is
		// passed as the fallback.
		UserPetInfo petInfo = (UserPetInfo)getIntent().getParcelableExtra("petInfo");
		if ( petInfo == null ) {
			UserPetInfo[] pets = MyProfile.getPets().getMyPetInfos();
			if ( pets != null && pets.length > 0 ) {
				petInfo = MyProfile.getPets().getMyFirstHomePet();
				if ( petInfo == null ) petInfo = pets[0];
			}
		}
		String petId = petInfo != null ? petInfo.getPetId() : null;
		Bitmap bm = ObjResManager.getInstance().loadPetIconBitmap(petId, "pet_large_" + petId + ".png", R.drawable.pet_large_default);
		ImageView iv = (ImageView)findViewById(R.id.iv_gift_balloon_pet);
		iv.setImageBitmap(bm);
		// Gift 2 is selected automatically, so the request starts as soon as the screen opens.
		selectGift(findViewById(R.id.btn_gift_2));
	}
	
	@Override
	public void onBackPressed() {
		// Swallowing back while loading keeps the request and its delayed animation from running
		// against a closed screen.
		if ( loading ) return;
		super.onBackPressed();
	}

	void selectGift(View giftView) {
		selectedId = giftView.getId();
		// 선물 선택하는 Layer를 안보이게 하고..
		findViewById(R.id.layer_step_select).setVisibility(View.GONE);
		requestReward();
	}
	
	void playOpenAnimation() {
		ImageView iv = (ImageView)findViewById(R.id.iv_box_open);
		if ( iv == null ) return;
		iv.setVisibility(View.VISIBLE);
		// An unmatched selectedId leaves whatever drawable the layout already set.
		switch ( selectedId ) {
		case R.id.btn_gift_1:
			iv.setImageResource(R.drawable.box_1_anim);
			break;
		case R.id.btn_gift_2:
			iv.setImageResource(R.drawable.box_2_anim);
			break;
		case R.id.btn_gift_3:
			iv.setImageResource(R.drawable.box_3_anim);
			break;
		}
		
		// The box drawables must be AnimationDrawable, or this cast throws.
		AnimationDrawable bgAnim = (AnimationDrawable)iv.getDrawable();
		if ( bgAnim != null ) bgAnim.start();
		
		// The popup appears 600 ms after the open animation starts; the fade-out is given 200 and
		// animLen - 400 = 200 as its timing arguments.
		long animLen = 600;
		DelayedCommand cmd = new DelayedCommand(animLen);
		cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
			
			@Override
			public void onCommandCompleted(Command command) {
				showReward();
			}
		});
		cmd.execute();
		
		ControlUtil.fadeOutView(findViewById(R.id.iv_box_open), 200, animLen - 400, new ControlUtil.OnViewAnimationEnd() {
			@Override
			public void onViewAnimationEnd() {
				// Once the fade ends, the box view is cleared of its animation and hidden.
				View boxView = findViewById(R.id.iv_box_open);
				boxView.clearAnimation();
				boxView.setVisibility(View.GONE);
			}
		});
	}
	
	void requestReward() {
		// Start time of this attempt; a retry resets it, so each attempt keeps the loading box up
		// for its own two seconds.
		requestStartTime = SystemClock.elapsedRealtime();
		showLoading();
		JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("GetHeartReward"));
		MyProfile.getInstance().addUserDataSerial(cmd, MyProfile.FLAG_USER_EXCEPT_NOTICE_LIST, false);
		cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
			
			@Override
			public void onCommandCompleted(Command command) {
				// A zero error code with a null body is treated as a format error. Both failure
				// paths hide the loading box and offer retry, which calls requestReward again, or
				// cancel, which finishes the activity.
				if ( command.getErrorCode() == 0 ) {
					JSONObject jsonObj = ((JSONCommand)command).getBody();
					if ( jsonObj == null ) {
						hideLoading();
						AlertUtil.showAlertConfirm(ReceiveGiftActivity.this, true, getString(R.string.json_err_invalid_format), R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestReward();
							}
						}, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
					} else {
						rewardData = JSONUtil.getJsonObject(jsonObj, "reward");
						// The whole reply updates MyProfile before the popup runs, so the cookie
						// popup reads the current count afterwards.
						MyProfile.getInstance().setLoginData(jsonObj, false);
						// Pads the wait up to 2000 ms from the request start. A reply after 700 ms
						// waits 1300 ms more; a reply after 2500 ms gives -500, which is clamped
						// to 1 ms.
						long waitTime = 2000 - (SystemClock.elapsedRealtime() - requestStartTime);
						if ( waitTime < 0 ) waitTime = 1;
						DelayedCommand cmd = new DelayedCommand(waitTime);
						cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
							
							@Override
							public void onCommandCompleted(Command command) {
								hideLoading();
								playOpenAnimation();
							}
						});
						cmd.execute();
					}
				} else {
					hideLoading();
					AlertUtil.showAlertConfirm(ReceiveGiftActivity.this, true, ((JSONCommand)command).getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestReward();
						}
					}, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
				}
			}
		});
		cmd.execute();
		// The opening sound plays when the request is sent, not when it returns.
		SoundManager.getInstance().playSound(null, "[gift_open.ogg]", 0);
	}

	void showLoading() {
		// The guard keeps a second call from restarting the loading animation until hideLoading
		// clears the flag.
		if ( loading ) return;
		loading = true;
		ImageView iv = (ImageView)findViewById(R.id.iv_loading);
		iv.setVisibility(View.VISIBLE);
		switch ( selectedId ) {
		case R.id.btn_gift_1:
			iv.setImageResource(R.drawable.box_1_loading_anim);
			break;
		case R.id.btn_gift_2:
			iv.setImageResource(R.drawable.box_2_loading_anim);
			break;
		case R.id.btn_gift_3:
			iv.setImageResource(R.drawable.box_3_loading_anim);
			break;
		}
		
		AnimationDrawable bgAnim = (AnimationDrawable)iv.getDrawable();
		if ( bgAnim != null ) bgAnim.start();

		// Grows the box from 20% to full size around its own center over 400 ms.
		ScaleAnimation anim = new ScaleAnimation(0.2f, 1, 0.2f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(400);
		
		iv.startAnimation(anim);
	}
	
	void hideLoading() {
		if ( !loading ) return;
		// The flag is cleared even when the view is missing, so showLoading can run again.
		loading = false;
		ImageView iv = (ImageView)findViewById(R.id.iv_loading);
		if ( iv == null ) return;
		iv.setVisibility(View.GONE);
	}
	
	void showReward() {
		// The destroyed check stops a late delayed callback from replacing the content of a
		// finished activity.
		if ( rewardData == null || destroyed ) return;
		// A missing type defaults to "1", the action reward. "2" shows a cookie count (default 0),
		// "4" or "5" a single chance, "6" a double chance, "I" or "T" an item and "P" a pet; any
		// other value falls through to the purchase popup.
		String type = JSONUtil.getJsonString(rewardData, "type", "1");
		if ( "1".equals(type) ) {
			showActionReward();		
		} else if ( "2".equals(type) ) {
			int cookieCount = JSONUtil.getJsonInt(rewardData, "cookie", 0);
			showCookieReward(cookieCount);
		} else if ( "4".equals(type) || "5".equals(type) ) {
			showCookieChance(false);
		} else if ( "6".equals(type) ) {
			showCookieChance(true);
		} else if ( "I".equals(type) || "T".equals(type) ) {
			showItemReward();
		} else if ( "P".equals(type) ) {
			showPetReward();
		} else {
			showPurchaseReward();
		}
		
		SoundManager.getInstance().playSound(null, "[gift_popup.ogg]", 0);
	}
	
	void showItemReward() {
		// 아이템 리워드 설정
		setContentView(R.layout.activity_receive_gift_item);
		findViewById(R.id.popup_bg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});		
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});			
		findViewById(R.id.btn_myroom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goMyRoom();
			}
		});
		
		String itemId = JSONUtil.getJsonString(rewardData, "itemId", null);
		
		// If the item resource cannot be loaded, the name stays "..." and the preview control is
		// left unconfigured.
		String itemName = "...";
		ObjResource res = ObjResManager.getInstance().loadObjResource(this, "item", itemId);
		if ( res != null ) {
			ItemControl item = (ItemControl)findViewById(R.id.item_control);
			item.setTouchable(false);
			item.setCanMove(false);
			item.setFixedPosition(true);
			item.setIgnoreFrameScale(true);
			item.setIsPreview(true);
			item.setResetEvent("preview");
			item.setResInfo("item", itemId);
			itemName = ((ItemInfo)res.getObjInfo()).getName();
		}
		((TextView)findViewById(R.id.tv_gift_name)).setText(String.format(getString(R.string.noti_ui_gift_item), itemName));
		
		animateRewardContainer(findViewById(R.id.layer_reward_container_item));		
	}

	void showPetReward() {
		// 펫 리워드 설정
		setContentView(R.layout.activity_receive_gift_pet);
		findViewById(R.id.popup_bg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});		
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});			
		findViewById(R.id.btn_myroom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goMyRoom();
			}
		});
		
		String petId = JSONUtil.getJsonString(rewardData, "petId", null);
		
		String petName = "...";
		// A null petId from a reply without "petId" is passed on as is; the name then depends on
		// whether a resource loads.
		ObjResource petRes = ObjResManager.getInstance().loadObjResource(this, "pet", petId);
		if ( petRes != null ) {
			PetControl pet = (PetControl)findViewById(R.id.pet_control);
			pet.setTouchable(false);
			pet.setCanMove(false);
			pet.setFixedPosition(true);
			pet.setIgnoreFrameScale(true);
			pet.setResInfo("pet", petId);
			petName = ((PetInfo)petRes.getObjInfo()).getName();
		}
		((TextView)findViewById(R.id.tv_gift_name)).setText(String.format(getString(R.string.noti_ui_gift_item), petName));
		
		animateRewardContainer(findViewById(R.id.layer_reward_container_pet));
	}
	
	void goMyRoom() {
		MainActivity.startMainMenu(this, "myroom");
	}
	
	void showActionReward() {
		// 펫의 액션 리워드 설정
		setContentView(R.layout.activity_receive_gift_action);
		findViewById(R.id.popup_bg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});		
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});			
		findViewById(R.id.btn_pet_park).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goPetPark();
			}
		});
		int petActionId = JSONUtil.getJsonInt(rewardData, "actionId", 0);
		
		String petId = JSONUtil.getJsonString(rewardData, "petId", null);
		
		String petName = "...";
		// actionIndex is the 1-based position of the matching action among General actions. For
		// example, a match at array index 2 shows 3; with no match it stays 0 and the name stays
		// "...".
		int actionIndex = 0;
		String actionName = "...";
		ObjResource petRes = ObjResManager.getInstance().loadObjResource(this, "pet", petId);
		if ( petRes != null ) {
			PetControl pet = (PetControl)findViewById(R.id.pet_control);
			pet.setTouchable(false);
			pet.setCanMove(false);
			pet.setFixedPosition(true);
			// Pins the preview pet to the rewarded action, so it plays that action rather than
			// another.
			pet.setFixedActionId(petActionId);
			pet.setIgnoreFrameScale(true);
			pet.setResInfo("pet", petId);
			petName = ((PetInfo)petRes.getObjInfo()).getName();
			ObjAction[] actions = petRes.getActionsByType(ObjAction.ActionType.General);
			for ( int i = 0; i < actions.length; i++ ) {
				ObjAction action = actions[i];
				if ( action.getActionId() == petActionId ) {
					actionIndex = i + 1;
					actionName = action.getName();
					break;
				}
			}
		}

		((TextView)findViewById(R.id.tv_pet_action_no)).setText(String.format(getString(R.string.noti_ui_gift_action_no), petName, actionIndex, actionName));
		
		animateRewardContainer(findViewById(R.id.layer_reward_container_action));
	}
	
	void showCookieReward(int cookieCount) {
		setContentView(R.layout.activity_receive_gift_cookie);
		
		// The first line shows the rewarded amount; cookieCount is then reused to hold the
		// profile's current total for the second line.
		ControlUtil.setTextView(this, R.id.tv_cookie_reward_count, String.format(getString(R.string.notice_ui_gift_cookie), TextUtil.getCommaNumber(cookieCount)));
		
		cookieCount = MyProfile.getProfile().getCookieCount();
		
		ControlUtil.setTextView(this, R.id.tv_cookie_current_count, String.format(getString(R.string.noti_ui_current_cookie), TextUtil.getCommaNumber(cookieCount)));
		
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});			
		findViewById(R.id.popup_bg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});			
		// The store button is looked up inside popup_bg rather than across the whole layout.
		findViewById(R.id.popup_bg)
			.findViewById(R.id.btn_cookie_store).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOfferwall();
			}
		});

		animateRewardContainer(findViewById(R.id.layer_reward_container_cookie));
	}
	
	void openOfferwall() {
		MainActivity.startMainMenu(this, "offerwall");
	}	
	
	void showCookieChance(boolean bDouble) {
		setContentView(R.layout.activity_receive_gift_cookie_chance);
		
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});			
		findViewById(R.id.popup_bg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});			
		findViewById(R.id.popup_bg)
			.findViewById(R.id.btn_show_offerwall).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOfferwall();
			}
		});
		
		TextView tvHelp = (TextView)findViewById(R.id.tv_cookie_chance);
		// bDouble is true only for type "6", which uses the double artwork and texts; types "4"
		// and "5" use the plus variant.
		if ( bDouble ) {
			tvHelp.setBackgroundResource(R.drawable.img_cookie_chance_double);
			tvHelp.setText(getString(R.string.noti_ui_cookie_chance_double));
			ControlUtil.setTextView(this, R.id.tv_reward_cookie_chance_desc, getString(R.string.noti_ui_cookie_chance_double_desc));
		} else {
			tvHelp.setBackgroundResource(R.drawable.img_cookie_chance);
			tvHelp.setText(getString(R.string.noti_ui_cookie_chance_plus));
			ControlUtil.setTextView(this, R.id.tv_reward_cookie_chance_desc, getString(R.string.noti_ui_chance_reward_desc));
			
		}
		animateRewardContainer(findViewById(R.id.layer_reward_container_ad));
	}
	
	
	void showPurchaseReward() {
		setContentView(R.layout.activity_receive_gift_purchase);
		
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});			
		findViewById(R.id.popup_bg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});			
		// In the purchase layout the button with id btn_pet_park opens the cookie store, not the
		// pet park.
		findViewById(R.id.popup_bg)
			.findViewById(R.id.btn_pet_park).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goCookieStore();
			}
		});

		animateRewardContainer(findViewById(R.id.layer_reward_container_purchase));
	}

	void goPetPark() {
		MainActivity.startMainMenu(this, "petpark");
	}

	void goCookieStore() {
		MainActivity.startMainMenu(this, "cookie");
	}
	
	void animateRewardContainer(View view) {
		// The measured view height sets the vertical pivot of the scale.
		Point point = DisplayUtil.getViewSize(view);
		
		AnimationSet set = new AnimationSet(true);
		set.setDuration(500);
		DecelerateInterpolator interpolater = new DecelerateInterpolator(3.0f);
		set.setInterpolator(interpolater);
		// The scale pivot is absolute pixels: half the display width horizontally and half the
		// view height vertically. Scale and alpha both rise from 0.2 to 1 over 500 ms with a
		// strong deceleration.
		Animation s = new ScaleAnimation(0.2f, 1, 0.2f, 1, DisplayUtil.getDisplayWidth(false)/2, point.y/2);
		set.addAnimation(s);
		
		AlphaAnimation alpha = new AlphaAnimation(0.2f, 1);
		set.addAnimation(alpha);
		
		view.startAnimation(set);
	}

	@Override
	protected String getScreenName() {
		// Fixed screen name returned for this activity.
		return "\uc120\ubb3c\ubc1b\uae30";
	}
}
