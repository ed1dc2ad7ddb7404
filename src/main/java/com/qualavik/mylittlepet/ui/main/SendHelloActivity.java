/*
 * Lets the user pick one of a pet's General actions from a grid, type an optional message and send
 * it to a friend as a "VisitFriend" POST request. The pet and, optionally, the friend arrive as
 * intent extras. Without a friend, a selection popup is shown, and the chosen friend comes back
 * through onUICommand, which then sends. selectedIndex is shared by the grid's cell drawing, the
 * message hint and the send step. A successful reply shows an alert whose OK button closes the
 * screen and dispatches event 49 with the pet info.
 */
package com.qualavik.mylittlepet.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;

import app.pattern.Command;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.DisplayUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.popups.SelectFriendPopupView;

public class SendHelloActivity extends BaseActivity implements AdapterView.OnItemClickListener, Command.OnCommandCompletedListener, UICommandIntf {
	GridView actionGrid;
	ArrayAdapter<ObjAction> actionAdapter;
	UserPetInfo petInfo;
	FrameLayout previewLayer;
	HelloPetFriend friendInfo;
	/**
	 * Matched in onCommandCompleted's switch; being a final int with a constant initializer lets
	 * it serve as a case label.
	 */
	final int visitCommandTag = 1;
	/**
	 * Starts at 0 and initViews calls selectAction(0), so the pet must have at least one General
	 * action for getItem(0) to succeed.
	 */
	int selectedIndex=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_send_hello);

		Intent intent = getIntent();
		// Required: initViews and sendHelloMessage dereference it without a check.
		petInfo = intent.getParcelableExtra("petInfo");
		// May be absent; onSendClicked uses null here to decide whether to ask for a target first.
		friendInfo = intent.getParcelableExtra("friendInfo");
		
		initViews();
	}
	
	void initViews() {
		actionGrid = (GridView)findViewById(R.id.grid_view);
		
		actionAdapter = new ArrayAdapter<ObjAction>(this, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled cells keep the previous position's state, so every property below is
				// reset on each call.
				if (convertView == null) {
					convertView = safeInflate(R.layout.row_pet_action2, parent);
				}
	            
				ObjAction action = actionAdapter.getItem(position);
				
				boolean bSelected = (selectedIndex == position);
				
				PetControl petControl = ((PetControl)convertView.findViewById(R.id.row_pet_control));
				// Clears whatever action the recycled control showed before it is reconfigured.
				petControl.clearAll(true);
				petControl.setTouchable(false);

	             petControl.setIgnoreFrameScale(true);				
		         // The width is the display width minus 56 dp, split six ways; e.g. 1080 px minus
		         // 168 px gives 912 / 6 = 152.
		         int layerWidth = (DisplayUtil.getDisplayWidth(false)-DisplayUtil.PixelFromDP(56))/6;
	             int layerHeight = DisplayUtil.PixelFromDP(61);
	             petControl.moveObjPosition(new Point(layerWidth,layerHeight),true);
				
				// petControl setting
				petControl.setCanMove(false);
				petControl.setIgnorePositionOffset(true);
				petControl.setFixedActionId(action.getActionId());
				petControl.setNeedCache(false);
				petControl.setResInfo("pet", petInfo.getPetId());
				
				((ViewGroup)convertView).getChildAt(0).setAlpha((bSelected) ? 1.0f : 0.5f);
				convertView.setBackgroundResource((bSelected) ? R.drawable.bg_round_white_box : R.drawable.bg_round_gray_box);
				// Only the selected cell animates, so at most one preview plays at a time.
				if (!bSelected) petControl.stopPlay();
				else petControl.startPlay();
				
				ControlUtil.setTextView(convertView, R.id.tv_row_title, action.getName());
				
				convertView.setTag(action);
				return convertView;
			}
		};
		// The same pet id drives both the grid's actions and each cell's resource.
		ObjResource resource = ObjResManager.getInstance().loadObjResource(this, "pet", this.petInfo.getPetId());
		actionAdapter.addAll(resource.getActionsByType(ObjAction.ActionType.General));
		actionGrid.setAdapter(actionAdapter);
		actionGrid.setOnItemClickListener(this);
		
		findViewById(R.id.btn_send_action).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSendClicked();
			}
		});
		
		// 배경영역 클릭시 팝업 닫음. 
		findViewById(R.id.root_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
				
		previewLayer = (FrameLayout) findViewById(R.id.layer_preview_action);
		previewLayer.setVisibility(View.INVISIBLE);
		
		selectAction(0);
	}
	
	void onSendClicked() {
		// The popup reports the chosen friend back via onUICommand with command 4.
		if (friendInfo == null) {
			new SelectFriendPopupView(this, popupController, this, getString(R.string.hello_ui_select_message_target)).show();
		} else {
			sendHelloMessage();
		} 
	}
	
	void sendHelloMessage() {
		ObjAction action = actionAdapter.getItem(selectedIndex);
		EditText editView = (EditText)findViewById(R.id.et_message);
		String memo = editView.getText().toString().trim();
		// An empty or whitespace-only message falls back to the hint, which selectAction set to
		// the selected action's name.
		if (memo.length()==0) memo = editView.getHint().toString();
		
		// Hidden again in onCommandCompleted whatever the outcome.
		AlertUtil.showProgress(this);
		JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("VisitFriend"));
		command.addPostBodyVariable("petUid", this.petInfo.getObjId());
		command.addPostBodyVariable("friendUid", friendInfo.getMemberUid());
		command.addPostBodyVariable("actionId", ""+action.getActionId());
		command.addPostBodyVariable("petMessage", memo);
		// The tag plus this listener route the reply to handleVisitResult.
		command.setTag(visitCommandTag);
		command.setOnCommandResult(this);
		command.execute();
		
		AppInfo.getInstance().trackScreenView("헬로 전송");
	}
	
	@Override
	public void onBackPressed() {
		// 미리보기 레이어가 켜져 있으면 일단 레이어만 닫이도록
		if (previewLayer.getVisibility() == View.VISIBLE) {
			hidePreview();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectAction(position);
	}
	
	void selectAction(int index) {
		selectedIndex = index;
		// Re-runs getView for the visible cells so their alpha, background and playback follow the
		// new selection.
		actionAdapter.notifyDataSetChanged();
		
		ObjAction action = actionAdapter.getItem(index);
		EditText editView = (EditText)findViewById(R.id.et_message);
		editView.setHint(action.getName());
	}

	void hidePreview() {
		previewLayer.removeAllViews();
		previewLayer.setVisibility(View.INVISIBLE);
	}

	
	@Override
	public void onCommandCompleted(Command command) {
		AlertUtil.hideProgress(this);
		// Progress is hidden before dispatch, so replies with an unknown tag still clear it.
		switch(command.getTag()) {
		case visitCommandTag:
			handleVisitResult((JSONCommand)command);
			break;
		}
	}
	
	void handleVisitResult(JSONCommand command) {
		// On any non-zero code, the screen stays open with the same selection, so the user can
		// send again.
		if (command.getErrorCode() != 0) {
			AlertUtil.showAlertOK(this, command.getErrorMsg());
			return;
		}
		
		String friendName = friendInfo.getName();
		
		AlertUtil.showAlertOK(this, String.format(getString(R.string.hello_alert_message_sent), friendName), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The event is dispatched after finish() is requested, handing listeners the same
				// pet info this screen received.
				finish();
				EventDispatcher.getInstance().dispatchEvent(49, petInfo);
			}
		});		
	}
	
	@Override
	public void onUICommand(int command, Object param, int extra1, int extra2) {
		switch(command) {
		// Command 4 carries the chosen HelloPetFriend. It is stored before sending because
		// handleVisitResult reads its name for the confirmation.
		case 4:
			this.friendInfo = (HelloPetFriend)param;
			sendHelloMessage();
			break;
		}
	}
	
	@Override
    protected String getScreenName() {
        return "헬로";
    }	
}
