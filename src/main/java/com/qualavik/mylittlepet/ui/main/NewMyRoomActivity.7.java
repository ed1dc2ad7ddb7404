package com.qualavik.mylittlepet.ui.main;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.JSONUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.commands.PetActionGifCommand;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.data.MyItemInfo;
import com.qualavik.mylittlepet.data.ThemeData;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.data.UserRoomInfo;
import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.EditRoomManager;
import com.qualavik.mylittlepet.global.HeartManager;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.global.SoundManager;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ItemInfo;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.common.EditDialogPopupView;
import com.qualavik.mylittlepet.ui.common.HorizontalListView;
import com.qualavik.mylittlepet.ui.common.HorizontalScrollViewEx;
import com.qualavik.mylittlepet.ui.photo.PhotoLibraryLoader;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewMyRoomActivity extends BaseUserRoomActivity implements View.OnClickListener, Command.OnCommandCompletedListener, HorizontalScrollViewEx.OnViewSizeChangedListener, PhotoLibraryLoader.OnPhotoLoaded {
	UIMode uiMode;			// UI 모드 
	boolean initDone;
	ItemInfo.ItemCategory selectedCategory;
	String friendUid;
	UserPetInfo actionPet;
	UserPetInfo pendingPetInfo;
	String pendingMessage;
	boolean decoReloadFlag;
	long lastActionTime;
	protected boolean needReloadObjs;
	HorizontalListView itemListView;
	ItemControl selectedItemControl;
	final int firstFixedValue;
	final int secondFixedValue;
	ArrayList<Command> pendingCommands;
	enum UIMode {
		Init,
		Play,
		PetMenu,
		Edit,
		Empty,
	}
	protected boolean menuVisible;			// 메뉴 열려있는지 여부 
	protected FrameLayout mainMenuPanel;
	protected FrameLayout modePanel;
	boolean isUsingItem;			// 아이템 사용 요청 중
    boolean recoveryAlertShown;			// 회원복구 여부 alert.
	void handleToyCommand(JSONCommand cmd) {
		isUsingItem = false;
		// Clear the in-progress state before either branch so a failed request does not block the
		// next use.
		pendingCommands.remove(cmd);
		if(cmd.getErrorCode() != 0) {
			loadRoomData();
			AlertUtil.showAlertOK(this, cmd.getErrorMsg());
		} else {
			MyItemInfo itemInfo = (MyItemInfo) cmd.getData();
			
			// 서버가 toys 정보를 보내주면 그대로 반영, 아니면 로컬에서 사용 처리
			JSONObject body = cmd.getBody();
			// If the server returns toys, its data replaces the local state. Otherwise the item is
			// marked used here and saved locally.
			if(body != null && JSONUtil.getJsonObject(body, "toys") != null) {
				MyProfile.getInstance().setLoginData(body, false);
			} else {
				itemInfo.setUsed();
				MyProfile.getToys().saveToFile(this, true);
			}

			// Reload after the profile update so the room reflects the used item before the new
			// toy is added.
			loadRoomData();
			// 베프 방이면 베프 uid로 토이를 추가
			if(userRelation == RoomRelation.BestFriend) {
				addNewToy(RawData.getInstance().findItemData(itemInfo.getItemId()), MyProfile.getProfile().getBestFriendUid());
			} else {
				addNewToy(RawData.getInstance().findItemData(itemInfo.getItemId()), null);
			}
		}
	}
	protected void handleFeedCommand(JSONCommand cmd) {
		// Remove the command first so updateFeedButton at the end no longer sees this feed as
		// pending and can enable the button again.
		pendingCommands.remove(cmd);
		int errCode = cmd.getErrorCode();
		int picCount = 1;
		PetControl targetPet = (PetControl) cmd.getData();
		if(errCode == 0) {
			MyProfile.getInstance().setLoginData(cmd.getBody(), false);
			if(targetPet != null) {
				targetPet.playNewScenarioByEvent("feed", true);
				targetPet.getUserPetInfo().updateFeedTime(AppConfig.getCurrentServerTime());
			} else {
				// Reset to 0 so the count equals the number of pets fed. Three pets start at 0,
				// 500 and 1000 ms and show "-3"; with no pets it shows "-0".
				picCount = 0;
				long delay = 0;
				for(PetControl pet : petControls) {
					pet.playNewScenarioByEvent("feed", null, true, delay, null);
					pet.getUserPetInfo().updateFeedTime(AppConfig.getCurrentServerTime());
					delay += 500;					// 0.5 초 간격으로 플레이  
					picCount++;
				}
			}
			updateUserProfile();
			showMinusOneAnimation(picCount);
			AppInfo.getInstance().trackCookieEvent("feed", picCount);
		} else {
			AlertUtil.showAlertOK(this, cmd.getErrorMsg());
		}
		updateFeedButton();
	}
	protected void showMinusOneAnimation(int count) {
		TextView tv = (TextView) findViewById(R.id.tv_minus_n);
		tv.setText("-" + count);
		tv.setVisibility(View.VISIBLE);
		AnimationSet as = new AnimationSet(true);
		as.setDuration(1000);
		as.setInterpolator(new DecelerateInterpolator());
		AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.2f);
		alpha.setDuration(1000);
		as.addAnimation(alpha);
		// Runs at the same 1000 ms as the set and hides the label. INVISIBLE keeps its layout
		// space.
		alpha.setAnimationListener(new ControlUtil.SimpleAnimListener(tv) {
			@Override
			public void onAnimationEnd(Animation anim) {
				View v = (View) data;
				v.clearAnimation();
				v.setVisibility(View.INVISIBLE);
			}
		});
		// Moves upward by 1.5 times the view's own height while fading. The set shares its
		// DecelerateInterpolator with both animations.
		TranslateAnimation trans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.5f);
		trans.setDuration(1000);
		as.addAnimation(trans);

		tv.startAnimation(as);
		SoundManager.getInstance().playSound(null, "[use_cookie.ogg]", 0);
	}
	void updateFeedButton() {					// 먹이 주기 버튼 업데이트 
		// Best friend rooms still update the button; only plain friend rooms skip it.
		if(modePanel == null || userRelation == RoomRelation.Friend)		// 친구 방에서는 갱신하지 않음 
			return;
		View b = null;
		if(uiMode == UIMode.Play) {
			b = modePanel.findViewById(R.id.btn_feed_all);
		} else if(uiMode == UIMode.PetMenu) {
			b = modePanel.findViewById(R.id.btn_feeding);
		}
		
		if(b != null) {
			// Enabled only when the room has at least one pet and no matching feed request is
			// still pending.
			boolean enabled = !petControls.isEmpty() && !isInFeeding(selectedPetControl);
			b.setEnabled(enabled);
			b.setAlpha(enabled ? 1.0f : 0.5f);
		}
	}
	protected boolean isInFeeding(PetControl pc) {			// 먹이 주는 중이면 true 
		// A null pet becomes an empty id so the comparison below never dereferences null.
		String petId = (pc == null) ? "" : pc.getUserPetInfo().getObjId();
		for(Command cmd : pendingCommands) {
			// Tag 3 marks feed commands in pendingCommands.
			if(cmd.getTag() != 3) 			// 먹이 주기 명령만 확인 
				continue;
			PetControl targetPet = (PetControl) cmd.getData();
			if(targetPet == null)			// 전체 먹이 주기 중이면 true  
				return true;
			return petId.equals(targetPet.getUserPetInfo().getObjId());
		}
		return false;
	}
	JSONObject friendBody;
	protected void handleGetUserInfoCommand(JSONCommand cmd) {
		if(cmd.getErrorCode() != 0) {
			AlertUtil.showAlertConfirm(this, true, cmd.getErrorMsg(), getString(R.string.common_button_retry), getString(R.string.common_button_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {				// 다시 시도.
					requestFriendInfo();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {			// 그만한다 
					finish();
				}
			});
		} else {
			// 친구 정보를 받았다. 
			if(friendUid.equals(MyProfile.getProfile().getBestFriendUid()))
				userRelation = RoomRelation.BestFriend;
			else
				userRelation = RoomRelation.Friend;
			friendBody = cmd.getBody();
			// Counts only an explicit "Y". A missing field defaults to "N".
			initDone = "Y".equals(JSONUtil.getJsonString(friendBody, "isFriend", "N"));
			
			// 방과 펫 정보 추출 
			JSONArray arr = JSONUtil.getJsonArray(friendBody, "rooms");
			int cnt = arr.length();
			roomInfos = new UserRoomInfo[cnt];
			for(int i = 0; i < cnt; i++) {
				roomInfos[i] = new UserRoomInfo(JSONUtil.getJsonObject(arr, i));
			}
			
			arr = JSONUtil.getJsonArray(friendBody, "pets");
			cnt = arr.length();
			petInfos = new UserPetInfo[cnt];
			for(int i = 0; i < cnt; i++) {
				petInfos[i] = new UserPetInfo(JSONUtil.getJsonObject(arr, i));
				if(friendUid != null)
					petInfos[i].setFriendUid(friendUid);
			}
			if(userRelation == RoomRelation.BestFriend)
				HeartManager.getInstance().updateBestFriendTodayHeartInfo(friendBody, true);				// 베프이면 오늘 받은 하트 횟수를 서버 값으로 변경 

			// The relation and both info arrays are filled before the UI mode is applied, which
			// depends on them.
			setUIMode(getDefaultMode(), true);

			refreshRoomLists();
		}
	}
	protected void handleSetRoomDecoCommand(JSONCommand cmd) {
		if(cmd.getErrorCode() != 0) {
			AlertUtil.showAlertConfirm(this, true, cmd.getErrorMsg(), getString(R.string.common_button_retry), getString(R.string.common_button_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {		// 다시 시도 
					sendSetRoomDecoRequest(decoReloadFlag);
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {			// 그냥 플레이 모드로 ( 편집 시도한 방 정보는 없어짐 )
					// Cancel drops the unsaved edit, returns to Play mode and reloads all user
					// data from the server.
					EditRoomManager.getInstance().clear();
					setUIMode(UIMode.Play, false);
					requestAllUserData(true, -1);
				}
			});
		} else {
		    // Reset only after a successful save.
		    lastActionTime = 0;
			// Capture the room number before setLoginData replaces the room list, so the matching
			// room can be looked up again in the new list below.
			int roomNo = currentRoomInfo.getRoomNo();
			MyProfile.getInstance().setLoginData(cmd.getBody(), false);
			int useCookie = 0;
			EditRoomManager.getInstance().clear();
			roomInfos = MyProfile.getRooms().getMyRoomInfos();
			petInfos = MyProfile.getPets().getMyPetInfos();
			// Re-find the room so currentRoomInfo points at the refreshed object, not the one from
			// before the save.
			currentRoomInfo = findRoomByNo(roomNo);
			setUIMode(UIMode.Play, false);
			// The command data must be a non-null Integer, or unboxing throws. Values above 10
			// pick the "deco2" scenario and the cookie sound; 10 or less picks "deco1".
			if((Integer) cmd.getData() > 10)
				useCookie = 1;
			String scenarioName = (useCookie != 0) ? "deco2" : "deco1";
			for(PetControl pc : petControls) {
				pc.playNewScenarioByEvent(scenarioName, true);
			}
			if(useCookie != 0)
				SoundManager.getInstance().playSound(null, "[use_cookie.ogg]", 0);
			else
				SoundManager.getInstance().playSound(null, "[deco_complete.ogg]", 0);
			AppInfo.getInstance().trackCookieEvent("deco", (Integer) cmd.getData());
		}
	}
	protected void updateUserProfile() {
		// Nothing is updated until the room owner's relation is known.
		if(userRelation == RoomRelation.Unknown)
			return;
		if(userRelation != RoomRelation.Me) {
			updateFriendProfile();
		} else {
			updateMyProfile();
		}
		refreshRoomButton();	
	}
	protected void updateMyProfile() {
		if(mainMenuPanel == null || userRelation != RoomRelation.Me)
			return;

		((TextView) mainMenuPanel.findViewById(R.id.tv_my_nickname)).setText(MyProfile.getProfile().getNickname(false));
        ControlUtil.setMasterGrade((ImageView) mainMenuPanel.findViewById(R.id.iv_master_grade), MyProfile.getProfile().getMasterGrade());
		((TextView) mainMenuPanel.findViewById(R.id.tv_heart_count)).setText(MyProfile.getProfile().getHeartCountString());
		((TextView) mainMenuPanel.findViewById(R.id.tv_edit_heart)).setText(MyProfile.getProfile().getHeartCountString());
		((TextView) mainMenuPanel.findViewById(R.id.btn_main_cookie)).setText(TextUtil.getCommaNumber(MyProfile.getProfile().getCookieCount()));

		SimpleDraweeView profileView = (SimpleDraweeView) mainMenuPanel.findViewById(R.id.iv_my_profile);
		profileView.setOnClickListener(this);
		String profile = MyProfile.getProfile().getProfileImage();
		if(TextUtil.isEmpty(profile)) {
			profileView.setImageURI((Uri) null);
		} else {
			profileView.setImageURI(Uri.parse(profile));
		}

		refreshAfterCommand();
    }
	DelayedCommand heartAnimCommand;
	void playHeartAnimation() {
		ImageView iv = (ImageView) mainMenuPanel.findViewById(R.id.iv_heart_ani);
		iv.setImageResource(R.drawable.heart_add_anim);
		AnimationDrawable ad = (AnimationDrawable) iv.getDrawable();
		if(ad == null)
			return;
		// Without this cancel, an earlier timer could reset the image partway through the new
		// animation.
		if(heartAnimCommand != null)		// 중복 실행 될 수 있으므로,  
			heartAnimCommand.cancel();
		// The delay is the sum of all frame durations. For example, 5 frames of 100 ms give 500
		// ms, after which the image is reset.
		int n = ad.getNumberOfFrames();
		long delay = 0;
		for(int i = 0; i < n; i++) {
			delay += ad.getDuration(i);
		}
		ad.start();

		// 애니메이션 길이만큼 지난 후 기본 하트 이미지로 되돌림 
		heartAnimCommand = new DelayedCommand(delay);
		// Tracked in pendingCommands until it completes. The callback removes it again.
		pendingCommands.add(heartAnimCommand);
		heartAnimCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command command) {
				pendingCommands.remove(command);
				heartAnimCommand = null;
				if(mainMenuPanel != null) {
					ImageView iv = (ImageView) mainMenuPanel.findViewById(R.id.iv_heart_ani);
					if(iv != null)
						iv.setImageResource(R.drawable.heart_add_1);
				}
			}
		});
		heartAnimCommand.execute();
	}
	protected void updateFriendProfile() {
		if(friendBody == null)
			return;

		HelloPetFriend friend = new HelloPetFriend(friendBody);
		TextView tv = (TextView) mainMenuPanel.findViewById(R.id.tv_my_nickname);
		String nickName = friend.getName();
		tv.setText(Html.fromHtml((userRelation == RoomRelation.BestFriend) ? nickName + "<FONT color='#858585'> | " + getString(R.string.friend_btn_couple) + "</FONT>" : nickName));

        ControlUtil.setMasterGrade((ImageView) mainMenuPanel.findViewById(R.id.iv_master_grade), friend.getMasterGrade());
		((TextView) mainMenuPanel.findViewById(R.id.tv_heart_count)).setText(friend.getHeartCountString());
		((TextView) mainMenuPanel.findViewById(R.id.btn_main_cookie)).setText(TextUtil.getCommaNumber(MyProfile.getProfile().getCookieCount()));		// 내 간식량을 보여준다. 
		
		SimpleDraweeView profileView = (SimpleDraweeView) mainMenuPanel.findViewById(R.id.iv_my_profile);
		profileView.setOnClickListener(this);
        String imgUrl = friend.getImageUrl();
        if(TextUtil.isEmpty(imgUrl)) {
			profileView.setImageURI((Uri) null);
        } else {
			profileView.setImageURI(Uri.parse(imgUrl));
        }
    }
	@Override
	public void onUICommand(int id, Object data, int param1, int param2) {
		switch(id) {
		case 5:				// 액션 선택 
			handleSelectedAction(param1, (String) data);
			break;

		case 7:				// 팝업 닫힘 
			if(needReloadObjs) {
				reloadRoomControls();
			}
			refreshRoomButton();
			// Popups are re-checked only after one of the chance popups closes.
			if(data != null && (data instanceof PetChancePopupView || data instanceof PackageChancePopupView))
				checkPopups();
			break;

		case 12:
			showFreeOfferWall();
			break;

		case 18:
			showMainCookie();
			break;

		case 22:			// 방 변경 
			changeRoom(param1);
			break;

		case 23:
			showMovePetPopup();
			break;

		case 24:
			showPetDetail((UserPetInfo) data);
			break;

		case 25:
			// Only flags the reload. The reload itself runs when the popup closes (case 7).
			needReloadObjs = true;
			break;

		case 26:
			selectTheme((ThemeData) data);
			break;

		case 27:
			// Re-fetch the current room from the profile so the room button shows its latest
			// state.
			currentRoomInfo = MyProfile.getRooms().findMyRoomByNo(currentRoomInfo.getRoomNo());
			refreshRoomButton();
			break;

		default:
			super.onUICommand(id, data, param1, param2);
		}
	}

	void showMovePetPopup() {
		MovePetPopupView popup = new MovePetPopupView(this, popupController, this, currentRoomInfo.getRoomNo());
		popup.show();
	}

	// 방 선택 : 편집 모드이면서 방 deco 가 변경되었으면 확인 alert 를 띄움 
	void changeRoom(final int roomNo) {
		if(uiMode == UIMode.Edit) {
			// Unsaved edits need confirmation. Choosing cancel passes a null listener, so the room
			// stays as it is.
			if(EditRoomManager.getInstance().isModified()) {
				AlertUtil.showAlertConfirm(this, getString(R.string.myroom_alert_change_room_deco), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						changeRoomInEditMode(roomNo);
					}
				}, null);
			} else {
				changeRoomInEditMode(roomNo);
			}
		} else {
			currentRoomInfo = findRoomByNo(roomNo);
			closePetMenu();
			reloadRoomControls();
			refreshRoomButton();
			refreshRoomLists();
		}
	}
	void changeRoomInEditMode(int roomNo) {
		currentRoomInfo = findRoomByNo(roomNo);
		// Passing true re-applies Edit mode so editing starts over for the new room.
		setUIMode(UIMode.Edit, true);			// 편집 모드를 새 방으로 다시 설정 
		refreshRoomButton();
	}
	View captureButton;
	protected boolean isCapturing;						// 사용자 캡처 중 
	protected LinearLayout capturePanel;
	@Override
	protected void startCaptureUI() {
		boolean doCapture = true;
		// From API 23 the storage permission must be granted at runtime. Without it the request is
		// made instead of capturing.
		if(Build.VERSION.SDK_INT >= 23) {			// 권한 설정을 확인해야 함
			if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				doCapture = false;
			} 
		}
		if(!doCapture) {
			// Keep the capture button so it can be used once the permission result (request code
			// 28) comes back.
			captureButton = mainMenuPanel.findViewById(R.id.btn_capture);
			requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.etc_permission_storage, 28);
		} else {
			isCapturing = true;
			if(menuVisible)
				toggleMenu();
			ControlUtil.moveAndHideView(true, capturePanel, 0, 0.5f);
		}
	}
	@Override
	protected void finishCaptureUI(boolean doReload) {
		// Makes repeated calls do nothing once capture has ended.
		if( !isCapturing )
			return;
		isCapturing = false;

		ControlUtil.moveAndHideView(false, capturePanel, 0, 0.5f);
		// Reopen the menu that startCaptureUI closed.
		if(!menuVisible)
			toggleMenu();
		if(doReload)
			reloadRoomControls();
	}
	
	// 함께하기 토이 멤버 uid
	@Override
	protected String getToyMemberUid() {
		// Only a best friend's room returns the friend's uid. Other rooms return null.
		String memberUid = null;
		if(userRelation == RoomRelation.BestFriend) {
			memberUid = friendUid;
		}
		return memberUid;
	}
	
	// 메뉴 선택  
	int actionIndex;
	String actionParam;
	protected void handleSelectedAction(int index, String param) {
		actionIndex = index;
		actionParam = param;
		String petId = actionPet.getPetId();
		
		// gif 생성 중 진행 표시 
		AlertUtil.showProgress(this);
		ObjResManager resMgr = ObjResManager.getInstance();
		ObjAction action = resMgr.loadObjResource(this, "pet", petId).getObjActionById(actionIndex);
		PetActionGifCommand cmd = new PetActionGifCommand(petId, action, actionParam);
		cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command command) {
				AlertUtil.hideProgress(NewMyRoomActivity.this);
				// Any error code is reported as insufficient storage.
				if(command.getErrorCode() != 0) {
					AlertUtil.showAlertOK(NewMyRoomActivity.this, getString(R.string.myroom_alert_insufficient_storage));
					return;
				}
				String filename = ((PetActionGifCommand) command).getFilename();
				shareWithPackage(filename, "com.kakao.talk", getString(R.string.home_ui_app_kakao_talk));
			}
		});
		cmd.execute();
	}
	protected void shareWithPackage(String filePath, String packName, String appName) {
		try {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/gif");
			// Below Android N a file URI is used. From N on, a content URI from FileProvider is
			// used, with authority package name + ".provider", which must match the declared
			// provider.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
			} else {
				share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(filePath)));
			}
			// Limits the share to the given app. If it is not installed, startActivity throws and
			// the catch below shows the install message.
			share.setPackage(packName);
			startActivity(share);
		} catch(Throwable t) {		// 앱이 설치되어 있지 않으면 안내
			AlertUtil.showAlertOK(this, String.format(getString(R.string.myroom_alert_need_install_app), appName));
		}
	}

	ChancePopupType chancePopupType;
	enum ChancePopupType {
		None,
		MainPetChance,
		MainPetChance2,
		MainCookieChance,
	}
	EditDialogPopupView editDialogPopup;
	EditDialogPopupView menuPopup;
	enum RoomRelation {
		Unknown,
		Me,
		BestFriend,
		Friend,
	}
	RoomRelation userRelation;
	boolean checkTutorialPopup() {
		// An already open popup counts as handled so no second one is stacked. A gift pet is
		// checked before an unnamed pet.
		if(menuPopup != null || editDialogPopup != null)
			return true;
		UserPetInfo ued = MyProfile.getPets().getFriendGiftPet();
		if(ued != null) {
			showUnnamedPetDialog(ued);
			return true;
		}
		UserPetInfo unnamed = MyProfile.getPets().getUnnamedPetInfo();
		if(unnamed != null) {
			selectPet(unnamed);
			return true;
		}
		return false;
	}
	boolean checkRecoveryAlert() {
		if(!TextUtil.isEmpty(MyProfile.getProfile().getRecoveryUid()) && !recoveryAlertShown) {
			// Set before the dialog, so the alert shows at most once per activity instance.
			recoveryAlertShown = true;
			AlertUtil.showAlertConfirm(this, true, getString(R.string.etc_alert_recovery), R.string.etc_button_recovery, R.string.common_button_later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					recoverMember();
				}
			}, null);
			return true;
		}
		return false;
	}
}
