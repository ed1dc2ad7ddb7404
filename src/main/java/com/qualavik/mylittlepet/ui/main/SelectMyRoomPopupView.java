/*
 * Shows a popup with one slot for each of 14 room colors, so the user can pick one of their rooms
 * to go to, make it the default, rename it, call pets, or buy a room in a color they don't own
 * yet. getContentView builds the slots and wires the buttons, then selectColor stores the choice
 * in selectedColor and calls refreshViews, which redraws every panel and slot from MyProfile's
 * room list. Each server action follows the same order: a confirm dialog, then a request method
 * that shows progress, blocks cancelling and sends a JSONCommand tagged with one of the tag
 * constants. onCommandCompleted then routes the result by that tag to a handle*Result method,
 * which updates MyProfile and redraws. Between show and dismiss the popup also listens for event
 * 59 and redraws whenever it arrives.
 */
package com.qualavik.mylittlepet.ui.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.DisplayUtil;
import app.util.JSONUtil;
import app.util.SimpleTextWatcher;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.UserRoomInfo;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity;
import com.qualavik.mylittlepet.ui.popups.LightPopupView;
import com.qualavik.mylittlepet.ui.popups.LightPopupViewController;

import org.json.JSONObject;

@SuppressWarnings("RedundantCast")
public class SelectMyRoomPopupView extends LightPopupView implements View.OnClickListener,
        Command.OnCommandCompletedListener, EventDispatcher.OnEventDispatchedListener {

    /**
     * Add-room button, stored so updateAddButtonState can enable it only while the trimmed room
     * name is non-empty; it is assigned in getContentView before the first state update.
     */
    View addRoomButton;

    /**
     * Command tags read back in onCommandCompleted; they must stay distinct compile-time constants
     * because they are used as switch case labels.
     */
    final int tagBuyRoom = 1;
    final int tagSetDefault = 2;
    final int tagRenameRoom = 3;

    /**
     * Color of the room the caller is showing now. refreshViews compares it with selectedColor to
     * choose between the call-pet/set-default buttons and the move buttons, and a move sets it to
     * the new selection.
     */
    int initialColor = 1;
    /**
     * Color of the highlighted slot, 1 to 14, matching the slot tags set in addRoomSlot.
     */
    int selectedColor = 1;

    /**
     * Only stores values; the views are built later in getContentView, which copies initialColor
     * into selectedColor.
     */
    public SelectMyRoomPopupView(Context context, LightPopupViewController controller, UICommandIntf listener, int curColor) {
        super(context, controller);

        this.listener = listener;
        this.initialColor = curColor;
    }

    @Override
    protected View getContentView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        contentView = ControlUtil.safeInflate(inflater, R.layout.popup_select_my_room, null);

        contentView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Both call-pet buttons send the same command; refreshViews shows only the one that
        // matches whether the selected room is the default.
        contentView.findViewById(R.id.btn_call_pet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireUICommand(23);
            }
        });

        contentView.findViewById(R.id.btn_call_pet_default).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireUICommand(23);
            }
        });


        contentView.findViewById(R.id.btn_select_default).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSetDefault();
            }
        });

        addRoomButton = contentView.findViewById(R.id.btn_add_room);
        addRoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmBuyRoom();
            }
        });

        // initialColor is updated before the redraw so the panel treats the chosen room as
        // current. The room lookup cannot return null here, because refreshViews shows move
        // buttons only for rooms the user owns.
        contentView.findViewById(R.id.btn_move_room).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initialColor = selectedColor;
                refreshViews();

                int roomNo = MyProfile.getRooms().findMyRoomByColor(selectedColor).getRoomNo();
                fireUICommand(22, roomNo);
                dismiss();
            }
        });

        contentView.findViewById(R.id.btn_move_room_default).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initialColor = selectedColor;
                refreshViews();


                int roomNo = MyProfile.getRooms().findMyRoomByColor(selectedColor).getRoomNo();
                fireUICommand(22, roomNo);
                dismiss();
            }
        });

        contentView.findViewById(R.id.btn_edit_room_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });

        // Runs once so the add button starts disabled while the name field is empty; the watcher
        // keeps it in sync after that, including when refreshViews clears the field.
        updateAddButtonState();
        ((EditText) contentView.findViewById(R.id.et_room_name)).addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateAddButtonState();
            }
        });

        // Must be set before selectColor below; selectColor has to run after all slots exist,
        // because refreshViews reads exactly 14 children of the container.
        selectedColor = this.initialColor;


        LinearLayout layerContainer = (LinearLayout) contentView.findViewById(R.id.layer_container);
        // Slots get tags 1 to 14 in order, each 36dp wide; refreshViews and scheduleScroll both
        // depend on this count and width.
        for(int i=0; i<14; i++) {
            addRoomSlot(inflater, layerContainer, i+1);
        }

        selectColor(selectedColor);

        // Colors above 8 lie past the first visible stretch, so the strip is scrolled to its right
        // end with up to 50 tries 10 ms apart.
        if(selectedColor > 8) {
            scheduleScroll(10, 50);
        }
        return contentView;
    }

    /**
     * The number of tries left travels in the command's tag and drops by one per round. Rounds
     * stop at zero, once the popup is detached, or once getScrollX reaches the target. The target
     * is the strip's right end, 14 × 36dp minus the viewport width; for example, if 36dp is 108px
     * and the viewport is 1000px, the target is 1512 − 1000 = 512. A scrollTo that has not taken
     * effect yet, such as before layout gives the view its width, is repeated in the next round.
     */
    void scheduleScroll(long delay, int count) {
        if(count == 0)
            return;

        DelayedCommand scrollCmd = new DelayedCommand(delay);
        scrollCmd.setTag(count);
        scrollCmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                if(!isAttached)
                    return;

                HorizontalScrollView scrollView = (HorizontalScrollView) contentView.findViewById(R.id.scroll_view);
                float curPos = scrollView.getScrollX();
                float targetPos = DisplayUtil.PixelFromDP(36) * 14 - scrollView.getWidth();

                if(curPos >= targetPos)
                    return;

                scrollView.scrollTo((int) targetPos, 0);
                scheduleScroll(10, command.getTag() - 1);
            }
        });
        scrollCmd.execute();
    }

    /**
     * Returns early while the content view or name field does not exist yet. A blank or
     * whitespace-only name disables the button and dims it to half opacity.
     */
    void updateAddButtonState() {
        if(contentView == null)
            return;

        EditText editText = (EditText) contentView.findViewById(R.id.et_room_name);
        if(editText == null)
            return;

        String str = editText.getText().toString().trim();
        boolean state = (str.length() == 0) ? true : false;

        addRoomButton.setEnabled(!state);
        addRoomButton.setAlpha(state ? 0.5f : 1.0f);
    }

    /**
     * The tag holds the color index that onClick and refreshViews read back. Owned colors are
     * fully opaque with no plus icon; unowned ones are faint at 0.15 and show the plus icon.
     */
    void addRoomSlot(LayoutInflater inflater, LinearLayout layerContainer, int colorIdx) {
        View roomView = ControlUtil.safeInflate(inflater, R.layout.view_friend_room, null);
        roomView.setTag(colorIdx);

        ((ImageView)roomView.findViewById(R.id.iv_room)).setImageResource(Constants.getRoomImageRes(colorIdx));
        layerContainer.addView(roomView, new LinearLayout.LayoutParams(DisplayUtil.PixelFromDP(36), LinearLayout.LayoutParams.MATCH_PARENT));

        roomView.setOnClickListener(this);

        boolean isMyRoom = (MyProfile.getRooms().findMyRoomByColor(colorIdx) != null) ? true : false;
        roomView.setAlpha(isMyRoom ? 1.0f : 0.15f);
        roomView.findViewById(R.id.iv_plus).setVisibility(isMyRoom ? View.GONE : View.VISIBLE);
    }

    /**
     * An unowned selected color shows the naming panel and clears the name field. An owned color
     * shows the control panel, and the button rules work out to this: when the selection is the
     * current room, show call-pet (the default variant if it is the default) plus set-default
     * (only if it is not the default); otherwise show move (the default variant if it is the
     * default). For example, with rooms 3 (default) and 5, initialColor 5 and selection 5, the
     * other-room panel, call-pet and set-default are shown.
     */
    void refreshViews() {
        boolean isInitialColor = (selectedColor == initialColor);

        boolean isNewRoom = (MyProfile.getRooms().findMyRoomByColor(selectedColor) == null);
        int defaultColor = MyProfile.getRooms().getDefaultRoomInfo().getColor();

        if(isNewRoom) {
            contentView.findViewById(R.id.layer_naming_panel).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.layer_control_panel).setVisibility(View.GONE);

            contentView.findViewById(R.id.layer_other_room_select).setVisibility(View.GONE);
            contentView.findViewById(R.id.layer_default_room_select).setVisibility(View.GONE);

            ((EditText) contentView.findViewById(R.id.et_room_name)).setText("");
        }
        else {
            contentView.findViewById(R.id.layer_naming_panel).setVisibility(View.GONE);
            contentView.findViewById(R.id.layer_control_panel).setVisibility(View.VISIBLE);

            // With fewer than two rooms both selection panels stay hidden, whichever room is
            // selected.
            boolean onlyDefaultRoom = (MyProfile.getRooms().getMyRoomCount() < 2) ? true : false;
            boolean isDefaultSelected = (defaultColor == selectedColor);

            contentView.findViewById(R.id.layer_other_room_select).setVisibility((onlyDefaultRoom || isDefaultSelected) ? View.GONE : View.VISIBLE);
            contentView.findViewById(R.id.layer_default_room_select).setVisibility((onlyDefaultRoom || !isDefaultSelected) ? View.GONE : View.VISIBLE);

            UserRoomInfo roomInfo = MyProfile.getRooms().findMyRoomByColor(selectedColor);
            ((TextView) contentView.findViewById(R.id.tv_room_name)).setText(roomInfo.getRoomName());
            ((TextView) contentView.findViewById(R.id.tv_room_pet_count)).setText("" + MyProfile.getPets().getRoomPetInfos(roomInfo.getRoomNo()).length);

            contentView.findViewById(R.id.btn_call_pet).setVisibility((isDefaultSelected || !isInitialColor) ? View.GONE : View.VISIBLE);
            contentView.findViewById(R.id.btn_call_pet_default).setVisibility((!isDefaultSelected || !isInitialColor) ? View.GONE : View.VISIBLE);
            contentView.findViewById(R.id.btn_select_default).setVisibility((isDefaultSelected || !isInitialColor) ? View.GONE : View.VISIBLE);
            contentView.findViewById(R.id.btn_move_room).setVisibility((isDefaultSelected || isInitialColor) ? View.GONE : View.VISIBLE);
            contentView.findViewById(R.id.btn_move_room_default).setVisibility((!isDefaultSelected || isInitialColor) ? View.GONE : View.VISIBLE);

            // A non-zero getAlterName enables renaming; zero means no rename is allowed, which
            // matches the already-renamed message in showRenameDialog.
            boolean needRename = (roomInfo.getAlterName() == 0) ? false : true;
            contentView.findViewById(R.id.btn_edit_room_name).setEnabled(needRename);
            contentView.findViewById(R.id.btn_edit_room_name).setAlpha(needRename ? 1.0f : 0.5f);
        }

        ViewGroup container = (ViewGroup) contentView.findViewById(R.id.layer_container);
        for(int i=0; i<14; i++) {
            View roomView = (View) container.getChildAt(i);
            int colorIdx = (Integer) roomView.getTag();

            boolean isMyRoom = (MyProfile.getRooms().findMyRoomByColor(colorIdx) != null) ? true : false;
            boolean isSelected = (selectedColor == colorIdx) ? true : false;

            // Only owned slots get the selected state; an unowned selected slot is marked instead
            // with 0.5 opacity, between owned (1.0) and unowned (0.15).
            roomView.findViewById(R.id.iv_room).setSelected(isMyRoom && isSelected);
            roomView.findViewById(R.id.tv_default).setVisibility((defaultColor == colorIdx) ? View.VISIBLE : View.INVISIBLE);

            roomView.setAlpha(isMyRoom ? 1.0f : isSelected ? 0.5f : 0.15f);
            roomView.findViewById(R.id.iv_plus).setVisibility(isMyRoom ? View.GONE : View.VISIBLE);
        }
    }

    void selectColor(int colorIdx) {
        selectedColor = colorIdx;
        refreshViews();
    }

    @Override
    public void onClick(View v) {
        // Only room slots use this listener, so the tag is always the Integer color; clicking the
        // slot that is already selected does nothing.
        int colorIdx = (Integer) v.getTag();
        if(colorIdx == selectedColor)
            return;

        selectColor(colorIdx);
    }

    void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


    // 방만들기 확인창을 띄운다.
    void confirmBuyRoom() {
        // Hides the keyboard first so the dialogs below are not covered by it.
        hideKeyboard((EditText) contentView.findViewById(R.id.et_room_name));

        BaseActivity activity = (BaseActivity) controller.getActivity();

        int curCookie = MyProfile.getProfile().getCookieCount();
        // The room price is 100 cookies, and the same value appears in the confirm text and the
        // tracking call. If the user is short, for example 30 cookies, the alert names the missing
        // 70 and offers the cookie store instead of buying.
        if(curCookie < 100) {
            String msg = String.format(activity.getString(R.string.myroom_alert_multiroom_more_cookie), TextUtil.getCommaNumber(100 - curCookie));
            AlertUtil.showAlertConfirm(activity, true, msg,
                    activity.getString(R.string.menu_ui_cookie_store),
                    activity.getString(R.string.common_button_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openCookieStore();
                        }
                    }, null);
            return;
        }

        String roomName = ((EditText) contentView.findViewById(R.id.et_room_name)).getText().toString().trim();

        AlertUtil.showAlertConfirm(activity, String.format(activity.getString(R.string.myroom_alert_multiroom_buy_confirm), roomName, TextUtil.getCommaNumber(100)),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestBuyRoom();
                    }
                }, null);
    }

    // 방 만들기
    void requestBuyRoom() {
        // The name is read again here rather than passed in, so it is whatever the field holds
        // when the user confirms.
        BaseActivity activity = (BaseActivity) controller.getActivity();
        String roomName = ((EditText) contentView.findViewById(R.id.et_room_name)).getText().toString().trim();

        AlertUtil.showProgress(activity);
        // Cancelling stays blocked until onCommandCompleted turns it back on, so the popup cannot
        // be closed while the request is running.
        setCancellable(false);

        JSONCommand cmd = new JSONCommand(activity, Constants.getAPIUrl("BuyRoom"));
        MyProfile.getInstance().addUserDataSerial(cmd, MyProfile.FLAG_USER_EXCEPT_NOTICE_LIST, false);
        // The new room is identified by the selected color and the typed name.
        cmd.addPostBodyVariable("color", "" + selectedColor);
        cmd.addPostBodyVariable("roomName", roomName);
        cmd.setTag(tagBuyRoom);
        cmd.setOnCommandResult(this);
        cmd.execute();
    }

    void openCookieStore() {

        Intent intent = new Intent(getContext(), MyCookieActivity.class);
        getContext().startActivity(intent);
    }

    @Override
    public void onCommandCompleted(Command cmd) {
        // Results that arrive after dismissal are dropped before any UI work.
        if(dismissed)
            return;

        setCancellable(true);

        AlertUtil.hideProgress((BaseActivity) controller.getActivity());

        // Tags not listed here are ignored once progress has been hidden.
        switch(cmd.getTag()) {
            case tagBuyRoom:        handleBuyResult((JSONCommand) cmd);         break;
            case tagSetDefault:     handleSetDefaultResult((JSONCommand) cmd);  break;
            case tagRenameRoom:     handleRenameResult((JSONCommand) cmd);      break;
        }
    }

    // 기정롬설정 결과처리.
    void handleSetDefaultResult(JSONCommand cmd) {
        if(cmd.getErrorCode() != 0) {
            AlertUtil.showAlertOK((BaseActivity) controller.getActivity(), cmd.getErrorMsg());
            return;
        }

        // 로그인 정보가 내려오면 전체를 갱신한다.
        JSONObject obj = cmd.getBody();
        // If the body holds a "rooms" object, the whole profile is replaced from it; otherwise the
        // default flag is moved locally and the room list is saved.
        if(obj!=null && JSONUtil.getJsonObject(obj, "rooms") != null)
            MyProfile.getInstance().setLoginData(obj, false);
        else {
            // The old default is fetched before any flag changes, because getDefaultRoomInfo would
            // otherwise find the new room.
            UserRoomInfo oldDef = MyProfile.getRooms().getDefaultRoomInfo();
            UserRoomInfo newDef = MyProfile.getRooms().findMyRoomByColor(selectedColor);
            oldDef.setIsDefault(false);
            newDef.setIsDefault(true);

            MyProfile.getRooms().saveToFile(getContext(), true);
        }

        refreshViews();
    }

    // 방만들기 결과처리
    void handleBuyResult(JSONCommand cmd) {
        // Stops when the popup's activity is gone, since every step below needs it for dialogs and
        // strings.
        BaseActivity activity = (BaseActivity) controller.getActivity();
        if(activity == null)
            return;

        if(cmd.getErrorCode() != 0) {
            AlertUtil.showAlertOK(activity, cmd.getErrorMsg());
            return;
        }

        // 로그인 정보가 내려오면 전체를 갱신한다.
        MyProfile.getInstance().setLoginData(cmd.getBody(), false);

        // After the profile reload the selected color is owned, so this redraw switches the panel
        // from naming to room controls. The room is then looked up to show the name stored in the
        // profile, not the typed text.
        refreshViews();

        UserRoomInfo newDef = MyProfile.getRooms().findMyRoomByColor(selectedColor);
        String roomName = newDef.getRoomName();

        AlertUtil.showAlertOK(activity, String.format(activity.getString(R.string.myroom_alert_multiroom_buy_complete),
                roomName, TextUtil.getBottomLetterIGA(roomName)));

        EventDispatcher.getInstance().dispatchEvent(60, null);

        AppInfo.getInstance().trackCookieEvent("room", 100);
    }

    /**
     * Only reachable from the set-default button, which refreshViews shows only for an owned room,
     * so the lookup finds the room.
     */
    void confirmSetDefault() {
        BaseActivity activity = (BaseActivity) controller.getActivity();

        UserRoomInfo roomInfo = MyProfile.getRooms().findMyRoomByColor(selectedColor);
        String roomName = roomInfo.getRoomName();

        AlertUtil.showAlertConfirm(activity, true, String.format(activity.getString(R.string.myroom_alert_confirm_default),
                roomName, TextUtil.getBottomLetterEulRul(roomName)),
                R.string.myroom_button_default,
                R.string.common_button_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestSetDefault();
                    }
                }, null);
    }

    // 기정롬설정
    void requestSetDefault() {
        BaseActivity activity = (BaseActivity) controller.getActivity();

        AlertUtil.showProgress(activity);
        setCancellable(false);

        JSONCommand cmd = new JSONCommand(activity, Constants.getAPIUrl("SetRoomDefault"));
        cmd.addPostBodyVariable("roomNo", "" + MyProfile.getRooms().findMyRoomByColor(selectedColor).getRoomNo());
        cmd.setTag(tagSetDefault);
        cmd.setOnCommandResult(this);
        cmd.execute();
    }

    void showRenameDialog() {
        BaseActivity activity = (BaseActivity) controller.getActivity();

        UserRoomInfo roomInfo = MyProfile.getRooms().findMyRoomByColor(selectedColor);
        // Checked again here as well as by disabling the button, and reported to the user rather
        // than sent to the server.
        if(roomInfo.getAlterName() == 0) {
            AlertUtil.showAlertOK(activity, activity.getString(R.string.myroom_already_renamed));
            return;
        }

        // Cancelling the edit dialog does nothing; a confirmed result goes straight to
        // requestRename.
        AlertUtil.showAlertEdit(activity, String.format(activity.getString(R.string.myroom_alert_edit_room_name), roomInfo.getRoomName()),
                null, "", activity.getString(R.string.myroom_ui_hint_name_room),
                new AlertUtil.OnAlertEditResult() {
                    @Override
                    public void onAlertEditResult(int tag, Object data, String result) {
                        requestRename(result);
                    }

                    @Override
                    public void onAlertEditCancelled(int tag, Object data) {

                    }
                });

    }

    /**
     * The new name is also attached as the command's data, so handleRenameResult can apply it
     * locally when the server sends no room list.
     */
    void requestRename(String newName) {
        BaseActivity activity = (BaseActivity) controller.getActivity();

        AlertUtil.showProgress(activity);
        setCancellable(false);

        JSONCommand cmd = new JSONCommand(activity, Constants.getAPIUrl("SetRoomName"));
        MyProfile.getInstance().addUserDataSerial(cmd, MyProfile.FLAG_USER_DATA_ROOMS, false);
        cmd.addPostBodyVariable("roomNo", "" + MyProfile.getRooms().findMyRoomByColor(selectedColor).getRoomNo());
        cmd.addPostBodyVariable("roomName", newName);
        cmd.setTag(tagRenameRoom);
        cmd.setData(newName);
        cmd.setOnCommandResult(this);
        cmd.execute();
    }

    // "방이름바꾸기" 결과처리
    void handleRenameResult(JSONCommand cmd) {
        BaseActivity activity = (BaseActivity) controller.getActivity();
        if(cmd.getErrorCode() != 0) {
            AlertUtil.showAlertOK(activity, cmd.getErrorMsg());
            return;
        }

        // 로그인 정보가 내려오면 전체를 갱신한다.
        JSONObject obj = cmd.getBody();
        // Same rule as for setting the default: a returned "rooms" object replaces the whole
        // profile, otherwise only the selected room's name is changed and saved.
        if(obj!=null && JSONUtil.getJsonObject(obj, "rooms") != null)
            MyProfile.getInstance().setLoginData(cmd.getBody(), false);
        else {
            String newName = (String) cmd.getData();
            UserRoomInfo newDef = MyProfile.getRooms().findMyRoomByColor(selectedColor);
            newDef.setRoomName(newName);

            MyProfile.getRooms().saveToFile(getContext(), true);
        }


        refreshViews();

        // Sent after the redraw, so the caller is notified only once the local room data holds the
        // new name.
        fireUICommand(27);
    }

    /**
     * Registering here and unregistering in dismiss limits event-59 redraws to the time the popup
     * is shown.
     */
    @Override
    public void show() {
        super.show();

        EventDispatcher.getInstance().registerObserver(59, this);
    }

    @Override
    public void dismiss() {
        super.dismiss();

        EventDispatcher.getInstance().unregisterObserver(59, this);
    }

    /**
     * Ignores the event type and data and simply redraws from the current profile.
     */
    @Override
    public void onEventDispatched(int eventType, Object data) {
        refreshViews();
    }
}
