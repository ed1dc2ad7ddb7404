/*
 * Lets the user pick one of a pet's General actions from a grid, add a message, and send it.
 * getContentView loads the pet's resource and fills an ArrayAdapter. Its getView draws each action
 * with a non-interactive PetControl and highlights the row at selectedIndex. onItemClick moves the
 * selection, redraws the grid and puts the action's name into the message hint. The send button
 * fires UI command 5 with the message and the action id. The adapter is dropped when the popup
 * detaches.
 */
package com.qualavik.mylittlepet.ui.popups;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import app.util.DisplayUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.PetControl;

public class SendMyPetActionPopupView extends LightPopupView implements AdapterView.OnItemClickListener {
	UserPetInfo petInfo;
	ArrayAdapter<ObjAction> actionAdapter;
	/**
	 * Starts at 0 and must stay a valid adapter index, so the pet needs at least one General
	 * action for getContentView to select it.
	 */
	int selectedIndex = 0;
	GridView actionGrid;
	EditText messageEdit;
	Button sendButton;

	public SendMyPetActionPopupView(Context context, LightPopupViewController controller, UICommandIntf cmdIntf, UserPetInfo petInfo) {
		super(context, controller);

		setCancellable(true);
		this.listener = cmdIntf;
		this.petInfo = petInfo;
	}

	protected View getContentView() {
		AppInfo.getInstance().trackScreenView("보낼 동작 선택");
		contentView = safeInflate(R.layout.popup_send_pet_action);

		actionGrid = (GridView) contentView.findViewById(R.id.grid_view);

		// The resource id is 0 because getView is overridden and inflates each row itself.
		actionAdapter = new ArrayAdapter<ObjAction>(getContext(), 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if ( convertView == null ) {
					convertView = safeInflate(R.layout.row_pet_action2, parent);
				}

				ObjAction act = actionAdapter.getItem(position);
				boolean selected = (selectedIndex == position);
				PetControl ctrl = (PetControl) convertView.findViewById(R.id.row_pet_control);
				// A recycled row still holds the previous action, so the control is cleared before
				// it is set up again.
				ctrl.clearAll(true);
				ctrl.setTouchable(false);
				ctrl.setIgnoreFrameScale(true);
				// The x offset is (display width minus 56dp) divided by 6, and y is 61dp. For
				// example, at 1080px wide and 3x density: (1080 - 168) / 6 = 152px, and y = 183px.
				ctrl.moveObjPosition(new Point((DisplayUtil.getDisplayWidth(false) - DisplayUtil.PixelFromDP(56f))/6, DisplayUtil.PixelFromDP(61f)), true);
				ctrl.setCanMove(false);
				ctrl.setIgnorePositionOffset(true);
				ctrl.setFixedActionId(act.getActionId());
				ctrl.setNeedCache(false);
				ctrl.setResInfo("pet", petInfo.getPetId());

				((ViewGroup)convertView).getChildAt(0).setAlpha(selected ? 1f : 0.5f);
				convertView.setBackgroundResource(selected ? R.drawable.bg_round_white_box : R.drawable.bg_round_gray_box);
				// Only the selected row plays its animation; the other rows are stopped and shown
				// at half alpha on a gray box.
				if ( ! selected ) ctrl.stopPlay(); else ctrl.startPlay();

				ControlUtil.setTextView(convertView, R.id.tv_row_title, act.getName());

				convertView.setTag(act);
				return convertView;
			}
		};

		ObjResource res = ObjResManager.getInstance().loadObjResource(getContext(), "pet", petInfo.getPetId());
		actionAdapter.addAll(res.getActionsByType(ObjAction.ActionType.General));
		actionGrid.setAdapter(actionAdapter);
		actionGrid.setOnItemClickListener(this);

		sendButton = (Button) contentView.findViewById(R.id.btn_send_action);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String message = messageEdit.getText().toString();
				// An empty message falls back to the hint, which onItemClick sets to the selected
				// action's name.
				if ( TextUtil.isEmpty(message) ) message = messageEdit.getHint().toString();

				ObjAction act = actionAdapter.getItem(selectedIndex);

				closeResult = 1;
				fireUICommand(5, message, act.getActionId());
				dismiss();
			}
		});

		messageEdit = (EditText) contentView.findViewById(R.id.et_message);
		messageEdit.requestFocus();
		// Calling the handler directly with a null view preselects the first action and sets the
		// hint. It runs after the adapter and contentView exist.
		onItemClick(actionGrid, null, selectedIndex, 0);

		return contentView;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Clears the adapter from the grid and the field, so the rows and their PetControls are no
		// longer held after the popup leaves the window.
		actionGrid.setAdapter(null);
		actionAdapter = null;
		super.onDetachedFromWindow();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int selIndex, long l) {
		selectedIndex = selIndex;
		// Redraws the rows, so the old selection dims and stops while the new one lights up and
		// plays.
		actionAdapter.notifyDataSetChanged();

		ObjAction act = actionAdapter.getItem(selIndex);
		EditText messageEdit = (EditText) contentView.findViewById(R.id.et_message);
		messageEdit.setHint(act.getName());
	}
}
