package com.qualavik.mylittlepet.ui.main;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.DisplayUtil;
import app.util.PrefUtil;
import app.util.TextUtil;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.MyItemInfo;
import com.qualavik.mylittlepet.data.RawDataItem;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.EditRoomManager;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.global.SpeechSessionMngr;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ItemInfo;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.common.HorizontalListView;
import com.qualavik.mylittlepet.ui.common.HorizontalScrollViewEx;
import com.qualavik.mylittlepet.ui.photo.PhotoLibraryLoader;
import java.util.ArrayList;

public class NewMyRoomActivity extends BaseUserRoomActivity implements View.OnClickListener, Command.OnCommandCompletedListener, HorizontalScrollViewEx.OnViewSizeChangedListener, PhotoLibraryLoader.OnPhotoLoaded {
	static final int CMD_USE_ITEM = 8;

	enum ChanceType { None, MainPetChance, MainPetChance2, MainCookieChance };
	enum RoomRelation { Unknown, Me, BestFriend, Friend };
	enum UIMode { Init, Play, PetMenu, Edit, Empty };

	String friendUid;
	boolean initDone;

	HorizontalListView itemListView;
	protected FrameLayout mainMenuPanel;
	protected FrameLayout modePanel;
	protected boolean menuVisible;

	boolean loading;
	boolean isUsingItem;	// 아이템 사용 중..
	protected boolean isCapturing; //캡쳐 중일때 클릭 유발 방지
	
	UserPetInfo helloPetInfo;
	ImageView micImage;
	TextView recognizedTextView;
	
	RoomRelation userRelation;
	ArrayList<Command> pendingCommands;
	boolean pendingRefresh;
	String lastMessage;

	protected void initPlayControls() {
		// top menu 설정
		mainMenuPanel.findViewById(R.id.btn_main_cookie).setVisibility(userRelation == RoomRelation.Friend? View.GONE : View.VISIBLE);
		mainMenuPanel.findViewById(R.id.tv_edit_heart).setVisibility(View.GONE);
		
		mainMenuPanel.findViewById(R.id.layer_profile_panel).setVisibility(View.VISIBLE);
		// The decorate, pet park, mound, pet cafe and branch buttons appear only in the user's own
		// room. The cookie button is hidden only for a plain friend.
		mainMenuPanel.findViewById(R.id.btn_deco).setVisibility(userRelation != RoomRelation.Me? View.GONE : View.VISIBLE); 
		mainMenuPanel.findViewById(R.id.layer_my_room_button).setVisibility(View.VISIBLE);

		mainMenuPanel.findViewById(R.id.btn_pet_park).setVisibility(userRelation != RoomRelation.Me? View.GONE : View.VISIBLE);
		mainMenuPanel.findViewById(R.id.btn_mound).setVisibility(userRelation != RoomRelation.Me? View.GONE : View.VISIBLE);
		mainMenuPanel.findViewById(R.id.btn_pet_cafe).setVisibility(userRelation != RoomRelation.Me? View.GONE : View.VISIBLE);
		mainMenuPanel.findViewById(R.id.btn_branch).setVisibility(userRelation != RoomRelation.Me ? View.GONE : View.VISIBLE);
		// The road button is shown only in the user's own room, and only while the road feature is
		// activated.
		setPanelVisibility((userRelation == RoomRelation.Me && MyProfile.getProfile().getRoadProc().isActivated()) ? View.VISIBLE : View.GONE);
		
		// 장난감 가게 버튼
		int availWidth = DisplayUtil.getDisplayWidth(false) - DisplayUtil.PixelFromDP(50);
		View view = modePanel.findViewById(R.id.btn_toy_store);
		view.setOnClickListener(this);
		availWidth -= DisplayUtil.getViewSize(view).x;
		
		// 모두 챙겨주기 버튼
		view = modePanel.findViewById(R.id.btn_feed_all);
		view.setOnClickListener(this);
		availWidth -= DisplayUtil.getViewSize(view).x;
		
		// 장난감 리스트 처리(최대 3개까지만 표시한다)
		LinearLayout layerToyList = (LinearLayout)modePanel.findViewById(R.id.layer_toy_list);
		RawDataItem[] toys = RawData.getInstance().getItemInfos(ItemInfo.ItemCategory.Toy, null);
		// Caps the row at three toys. Five toys show three, and two toys show two.
		RawDataItem[] showToys = new RawDataItem[toys.length < 3? toys.length : 3];	// 3개까지만 표시한다.  
		for(int i = 0; i < showToys.length; i++) showToys[i] = toys[i];
		
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Width 0 with equal weights makes the slots share the row evenly, whatever each item's
		// content width.
		lp.weight = 1.0f;		// 3개를 하나의 패널에 동일하게 보이도록 한다.
		int count = showToys.length; 
		int centerPosY = DisplayUtil.PixelFromDP(16);
		// Each toy gets an equal slot of the remaining width. The guard avoids dividing by zero
		// when there are no toys. With 600 px available and 3 toys, each slot is 200 px and the
		// item is centred at x = 100.
		int centerPosX = count > 0? availWidth / count : 0;
		
		for(RawDataItem info : showToys) {
			View itemView = ControlUtil.safeInflate(inflater, R.layout.view_toy_item, null);
			
			ItemControl item = (ItemControl)itemView.findViewById(R.id.item_control);
			item.setViewScale(0.5f);
			item.setTouchable(false);
			item.moveObjPosition(new Point(centerPosX / 2, centerPosY), false);
			item.setEditingMode(true);
			item.setResetEvent("preview");
			item.setResInfo("item", info.getObjId());
			item.setObjResourceEvent(this);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					RawDataItem rawInfo = (RawDataItem)view.getTag();
					useToy(rawInfo);
				}
			});
			// The click handler reads the RawDataItem back from this tag, so each view must keep
			// its own item here.
			itemView.setTag(info);
			updateToyCount(item);

			layerToyList.addView(itemView, lp);
		}		
	}
	
	private void setPanelVisibility(int visibility) {
		if(mainMenuPanel != null) {
			mainMenuPanel.findViewById(R.id.btn_road).setVisibility(visibility);
			// The new-road badge is hidden together with the button. Showing the button leaves the
			// badge as it was.
			if(visibility == View.GONE) mainMenuPanel.findViewById(R.id.iv_new_road).setVisibility(View.GONE);
		}
	}
	
	void useToy(final RawDataItem rawInfo) {
		if(this.isUsingItem) return;
		
		final String itemId = rawInfo.getObjId();
		MyItemInfo[] myToys = MyProfile.getToys().findMyToyInfos(itemId);
		
		// 소진되어 제일 먼저 사라져버릴 장난감 찾기..
		// expired 값이 0 이하이면 기간 제한이 없는 것으로 본다.
		MyItemInfo selectedItem = null;
		int cnt = 0;
		for(MyItemInfo toy : myToys) {
			int itemCnt = toy.getCnt();
			if(itemCnt != 0) {
				cnt += itemCnt;
				if(selectedItem == null) {
					selectedItem = toy;
					continue;
				}
				
				long expired = toy.getExpiredDate();
				if((expired > 0) && (expired < selectedItem.getExpiredDate())) selectedItem = toy;
			}
		}

		// cnt is nonzero only if some toy had a nonzero count, so selectedItem is always set when
		// this check is passed.
		if(cnt == 0) {		// 개수가 0이면-> 장난감이 하나도 없다는 얘기. 장난감 가게로 보내준다. 
			String name = ObjResManager.getInstance().loadObjResource(this, "item", itemId).getObjInfo().getName(); 
			String msg = getString(R.string.myroom_alert_no_toys);
			String josa = TextUtil.getBottomLetterIGA(name);
			msg = String.format(msg, name, josa);
			
			AlertUtil.showAlertConfirm(this, msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showToyStore();					
				}
			}, null);
			return;
		}

		// Set only after the no-stock case has returned, so a shortage never leaves this flag
		// raised. While it is true, useToy ignores every tap.
		this.isUsingItem = true;
		JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("UseItem"));
		MyProfile.getInstance().addUserDataSerial(cmd, 16, false);
		// Registered before execute so isInRequestingItemUse, and through it updateToyCount, sees
		// the request as pending at once.
		pendingCommands.add(cmd);
		cmd.setTag(CMD_USE_ITEM);
		// isInRequestingItemUse casts this data back to MyItemInfo, so every CMD_USE_ITEM command
		// must carry one.
		cmd.setData(selectedItem);
		cmd.setOnCommandResult(this);
		cmd.addPostBodyVariable("itemId", itemId);
		cmd.addPostBodyVariable("itemUid", selectedItem.getObjId());
		cmd.execute();
		
		loadRoomData();
	}
	
	protected boolean isInRequestingItemUse(String itemId) {
		for(Command cmd : pendingCommands) {
			// Only CMD_USE_ITEM commands are known to carry MyItemInfo data, so the cast below is
			// valid only after this filter.
			if(cmd.getTag() != CMD_USE_ITEM) continue;

			MyItemInfo itemInfo = (MyItemInfo)cmd.getData();
			// Matches by item id, not by the individual stack. Every toy slot of that kind is
			// dimmed while any use of it is pending.
			if(itemInfo.getItemId().equals(itemId)) return true;
		}
		return false;
	}
	
	protected void updateToyCount(ItemControl item) {
		String itemId = item.getObjId();
		// Assumes the ItemControl sits exactly two levels below the view_toy_item root. Changing
		// that layout's nesting breaks the count lookup.
		View parent = (View)item.getParent().getParent(); 
		TextView toyCount = (TextView)parent.findViewById(R.id.tv_remain_toy_count);
		
		MyItemInfo[] myToys = MyProfile.getToys().findMyToyInfos(itemId);
		int cnt = 0;
		// The shown count is the sum over all stacks of this toy, whatever their expiry.
		for(MyItemInfo toy : myToys) cnt += toy.getCnt();
		String strCount = "x " + TextUtil.getCommaNumber(cnt);
		toyCount.setText(strCount);

		// A toy with a pending use request is shown at half opacity and cannot be tapped.
		boolean disabled = isInRequestingItemUse(itemId);
		parent.setAlpha(disabled? 0.5f : 1.0f);
		parent.setEnabled(!disabled);
	}

    protected void initPetMenuControls() {
        mainMenuPanel.findViewById(R.id.btn_main_cookie).setVisibility(userRelation == RoomRelation.Friend? View.GONE : View.VISIBLE);
        mainMenuPanel.findViewById(R.id.tv_edit_heart).setVisibility(View.GONE);

        mainMenuPanel.findViewById(R.id.btn_deco).setVisibility(userRelation != RoomRelation.Me? View.GONE : View.VISIBLE);
		mainMenuPanel.findViewById(R.id.layer_my_room_button).setVisibility(View.VISIBLE);
		mainMenuPanel.findViewById(R.id.layer_profile_panel).setVisibility(View.VISIBLE);
		mainMenuPanel.findViewById(R.id.btn_pet_park).setVisibility(userRelation != RoomRelation.Me? View.GONE : View.VISIBLE);
		mainMenuPanel.findViewById(R.id.btn_mound).setVisibility(userRelation != RoomRelation.Me? View.GONE : View.VISIBLE);
		mainMenuPanel.findViewById(R.id.btn_pet_cafe).setVisibility(userRelation != RoomRelation.Me ? View.GONE : View.VISIBLE);
		mainMenuPanel.findViewById(R.id.btn_branch).setVisibility(userRelation != RoomRelation.Me ? View.GONE : View.VISIBLE);
		setPanelVisibility((userRelation == RoomRelation.Me && MyProfile.getProfile().getRoadProc().isActivated()) ? View.VISIBLE : View.GONE);
        
        LinearLayout layerButtonPanel = (LinearLayout)modePanel.findViewById(R.id.layer_button_panel);
        layerButtonPanel.findViewById(R.id.btn_pet_menu_close).setOnClickListener(this);
        
        View layerBottomMenu = layerButtonPanel.findViewById(R.id.layer_bottom_menu);
        layerBottomMenu.setVisibility(View.VISIBLE);
        View btnHomeToggle = layerBottomMenu.findViewById(R.id.btn_home_toggle);
        btnHomeToggle.setOnClickListener(this);
        View btnFeeding = layerBottomMenu.findViewById(R.id.btn_feeding);
        btnFeeding.setOnClickListener(this);
        View btnVoice = layerBottomMenu.findViewById(R.id.btn_voice);
        btnVoice.setOnClickListener(this);
        View btnHello = layerBottomMenu.findViewById(R.id.btn_hello);
        btnHello.setOnClickListener(this);
        View btnKakao = layerBottomMenu.findViewById(R.id.btn_kakao);
        btnKakao.setOnClickListener(this);
        
        // A friend's room disables all five pet buttons. A best friend's room disables only hello.
        if (userRelation == RoomRelation.Friend) {
        	btnHomeToggle.setEnabled(false);
        	btnHomeToggle.setAlpha(0.5f);
        	btnFeeding.setEnabled(false);
        	btnFeeding.setAlpha(0.5f);
        	btnVoice.setEnabled(false);
        	btnVoice.setAlpha(0.5f);
        	btnKakao.setEnabled(false);
        	btnKakao.setAlpha(0.5f);
            btnHello.setEnabled(false);
            btnHello.setAlpha(0.5f);
        } else if (userRelation == RoomRelation.BestFriend) {
            btnHello.setEnabled(false);
        	btnHello.setAlpha(0.5f);
        }
        
        View layerVoicePanel = modePanel.findViewById(R.id.layer_voice_panel);
        layerVoicePanel.setVisibility(View.INVISIBLE);
        recognizedTextView = (TextView)layerVoicePanel.findViewById(R.id.tv_recognized_text);
        layerVoicePanel.findViewById(R.id.btn_voice_guide).setOnClickListener(this);
        micImage = (ImageView)layerVoicePanel.findViewById(R.id.btn_voice_mic);
        micImage.setOnClickListener(this);
        layerVoicePanel.findViewById(R.id.btn_voice_pet_menu_close).setOnClickListener(this);
    }

    protected void initEditControls() {
        mainMenuPanel.findViewById(R.id.layer_chance).setVisibility(View.GONE);
        mainMenuPanel.findViewById(R.id.btn_deco).setVisibility(View.GONE);
		mainMenuPanel.findViewById(R.id.layer_my_room_button).setVisibility(View.GONE);
		mainMenuPanel.findViewById(R.id.layer_profile_panel).setVisibility(View.GONE);
		mainMenuPanel.findViewById(R.id.btn_pet_park).setVisibility(View.GONE);
		mainMenuPanel.findViewById(R.id.btn_mound).setVisibility(View.GONE);
		mainMenuPanel.findViewById(R.id.btn_pet_cafe).setVisibility(View.GONE);
		mainMenuPanel.findViewById(R.id.btn_branch).setVisibility(View.GONE);
		setPanelVisibility(View.GONE);
        
        FrameLayout layerEditPanel = (FrameLayout)findViewById(R.id.layer_edit_panel);
        layerEditPanel.findViewById(R.id.btn_edit_save).setOnClickListener(this);
        layerEditPanel.findViewById(R.id.btn_category_wallpaper).setOnClickListener(this);
        layerEditPanel.findViewById(R.id.btn_category_floor).setOnClickListener(this);
        layerEditPanel.findViewById(R.id.btn_category_wall_deco).setOnClickListener(this);
        layerEditPanel.findViewById(R.id.btn_category_floor_deco).setOnClickListener(this);
        layerEditPanel.findViewById(R.id.btn_category_pet_item).setOnClickListener(this);
        layerEditPanel.findViewById(R.id.btn_edit_close).setOnClickListener(this);
        layerEditPanel.findViewById(R.id.btn_change_theme).setOnClickListener(this);

        layerEditPanel.findViewById(R.id.btn_to_cookie_mode).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		EditRoomManager.getInstance().setCostMode(EditRoomManager.CostMode.Cookie);
        	}
        });

        layerEditPanel.findViewById(R.id.btn_to_heart_mode).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		EditRoomManager.getInstance().setCostMode(EditRoomManager.CostMode.Heart);
        	}
        });
        // Brings the panels in line with the cost mode that is current on entry.
        updateCostModeViews();
        
        itemListView = (HorizontalListView)layerEditPanel.findViewById(R.id.item_list_view);
        
        // Shows the toggle balloon on the first three times edit controls are set up. The counter
        // is stored already decremented, so it never goes below zero.
        int counter = PrefUtil.getIntValue(this, "ToggleBalloonCounter", 3);
        if(counter > 0) {
        	PrefUtil.setIntValue(this, "ToggleBalloonCounter", --counter);
            View v = layerEditPanel.findViewById(R.id.tv_toggle_balloon);
            v.setVisibility(View.VISIBLE);
            ControlUtil.fadeOutAndHideView(v, 1000L, 3000L);
        }
    }
    
    void updateCostModeViews() {
    	// Heart mode shows the heart counter and hides the cookie button. Cookie mode does the
    	// opposite.
    	final boolean isHeartMode = (EditRoomManager.getInstance().getCostMode() == EditRoomManager.CostMode.Heart);
        FrameLayout layerEditPanel = (FrameLayout)findViewById(R.id.layer_edit_panel);
        layerEditPanel.findViewById(R.id.layer_heart_mode).setVisibility(isHeartMode? View.VISIBLE : View.GONE);
        layerEditPanel.findViewById(R.id.layer_cookie_mode).setVisibility(isHeartMode? View.GONE : View.VISIBLE);
        mainMenuPanel.findViewById(R.id.tv_edit_heart).setVisibility(isHeartMode? View.VISIBLE : View.GONE);
        mainMenuPanel.findViewById(R.id.btn_main_cookie).setVisibility(isHeartMode? View.GONE : View.VISIBLE);
        updateNeedCookieCount();
    }

    protected void initEmptyControls() {
        mainMenuPanel.findViewById(R.id.btn_main_cookie).setVisibility(View.GONE);
        mainMenuPanel.findViewById(R.id.btn_deco).setVisibility(View.GONE);
		mainMenuPanel.findViewById(R.id.layer_my_room_button).setVisibility(View.VISIBLE);
		mainMenuPanel.findViewById(R.id.layer_profile_panel).setVisibility(View.VISIBLE);
        boolean mngrMode = MyProfile.getUserActionData().isMngrMode();
        View logButton = mainMenuPanel.findViewById(R.id.btn_log); 
        // The log button appears in manager mode, or once initDone is set.
        logButton.setVisibility((mngrMode || initDone) ? View.VISIBLE : View.GONE);
		mainMenuPanel.findViewById(R.id.btn_pet_park).setVisibility(View.GONE);
		mainMenuPanel.findViewById(R.id.btn_mound).setVisibility(View.GONE);
		mainMenuPanel.findViewById(R.id.btn_pet_cafe).setVisibility(View.GONE);
		mainMenuPanel.findViewById(R.id.btn_branch).setVisibility(View.GONE);
		setPanelVisibility(View.GONE);
    }

	protected void showPetMenu(PetControl selectedPet) {
		// No pet menu while a capture is in progress, so a capture cannot trigger clicks.
		if(this.isCapturing) return;
		
		// Only a toast. The menu still opens, with its buttons disabled by the room relation.
		if (userRelation == RoomRelation.Friend) {
			showToast(getString(R.string.myroom_ui_cant_play));
		}

		// 펫메뉴로 들어왔을 때 원래부터 Loading이 걸려 있었던 상태였는지 저장한다.
		boolean isLoading = loading;

		// Opens the menu only if it is hidden, since toggling an open menu would close it.
		if(!menuVisible) this.toggleMenu();
        setUIMode(UIMode.PetMenu, false);

		// Ends the previous pet's speech session before the selection moves to the new pet.
		if(this.selectedPetControl!=null) {
			SpeechSessionMngr.getInstance().stopSession(this.selectedPetControl, false);
		}
		this.selectedPetControl = selectedPet;
		
		LinearLayout layerButtonPanel = (LinearLayout)modePanel.findViewById(R.id.layer_button_panel);
		View layerVoicePanel = modePanel.findViewById(R.id.layer_voice_panel);

		UserPetInfo petInfo = selectedPetControl.getUserPetInfo(); 
		long regDate = petInfo.getRegDate();
		Time tmStart = new Time();
		tmStart.set(regDate);
		Time tmNow = new Time();
		tmNow.setToNow();
		// Clears the time of day so the difference is measured to today's local midnight, not to
		// the current moment.
		tmNow.set(0, 0, 0, tmNow.monthDay, tmNow.month, tmNow.year);
		// Counts whole days from the registration time to the start of today, plus one. Integer
		// division truncates toward zero. A regDate 33 hours before today's midnight gives 33 / 24
		// = 1, so days = 2.
		int days = (int)((tmNow.toMillis(false) - regDate) / (DateUtils.DAY_IN_MILLIS) + 1);
    	
		String petDetails = getString(R.string.myroom_ui_pet_detail);
		// The year is shown as its last two digits. Time.month is zero-based, hence the +1.
		petDetails = String.format(petDetails, tmStart.year % 100, tmStart.month + 1, tmStart.monthDay, TextUtil.getCommaNumber(days));
		
		boolean readOnly = userRelation != RoomRelation.Me;
		// An alterName of 0 means the name is not registered. The name icon is greyed only in the
		// user's own room, and it is hidden elsewhere.
		boolean notRegisted = (petInfo.getAlterName() == 0); 
		boolean grayPetName = !readOnly && notRegisted;
		
		ControlUtil.setTextView(layerButtonPanel, R.id.tv_pet_name, petInfo.getName());
		ControlUtil.setTextView(layerButtonPanel, R.id.tv_pet_detail, petDetails);
		layerButtonPanel.findViewById(R.id.iv_pet_name).setAlpha(grayPetName? 0.5f : 1.0f);
		layerButtonPanel.findViewById(R.id.iv_pet_name).setVisibility(readOnly? View.GONE : View.VISIBLE);

		ControlUtil.setTextView(layerVoicePanel, R.id.tv_voice_pet_name, petInfo.getName());
		ControlUtil.setTextView(layerVoicePanel, R.id.tv_voice_pet_detail, petDetails);
        layerVoicePanel.findViewById(R.id.iv_voice_pet_name).setAlpha(grayPetName? 0.5f : 1.0f);
		layerVoicePanel.findViewById(R.id.iv_voice_pet_name).setVisibility(readOnly? View.GONE : View.VISIBLE);
		
		layerButtonPanel.findViewById(R.id.layer_pet_name).setOnClickListener(this);
		layerVoicePanel.findViewById(R.id.layer_voice_pet_name).setOnClickListener(this);
		
		String petId = selectedPetControl == null?  null : selectedPetControl.getObjId();
        Bitmap orgBitmap = ObjResManager.getInstance().loadPetIconBitmap(petId, "pet_small_" + petId + ".png", R.drawable.pet_small_default);

        ImageView iv = (ImageView)layerButtonPanel.findViewById(R.id.iv_pet_face); 
        iv.setImageBitmap(orgBitmap);
        iv = (ImageView)layerVoicePanel.findViewById(R.id.iv_voice_pet_face); 
        iv.setImageBitmap(orgBitmap);

		updateHomePetButton();
		updateFeedButton();
		
		// 이전 상태가 Loading 상태였다면 음성 인식을 다시 시작한다.
		if (isLoading) startVoice();
	}
}
