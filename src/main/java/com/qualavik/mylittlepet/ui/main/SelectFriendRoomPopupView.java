/*
 * Shows a popup strip of a friend's fourteen room slots and lets the user pick one to visit.
 * getContentView builds the strip and an info panel, then selects the room currently viewed. A tap
 * goes through onClick to selectRoom, which either alerts for a slot missing from the room list or
 * updates selectedRoom and redraws through refreshPanel. The move button copies selectedRoom into
 * currentRoom, fires UI command 22 with that room's number and closes the popup. Slots are
 * identified by color values 1 to 14, while getRoomNo supplies the number used for commands and
 * pet counts.
 */
package com.qualavik.mylittlepet.ui.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.util.AlertUtil;
import app.util.DisplayUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.data.UserRoomInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.popups.LightPopupView;
import com.qualavik.mylittlepet.ui.popups.LightPopupViewController;

public class SelectFriendRoomPopupView extends LightPopupView implements View.OnClickListener {
    UserRoomInfo rooms[];
    UserPetInfo[] pets;
    String    friendName;

    /**
     * currentRoom is the color of the room being viewed, taken from the constructor's room.
     * selectedRoom is the highlighted slot and matches currentRoom until the user taps another
     * open room.
     */
    int        currentRoom = 1;
    int        selectedRoom = 1;

    public SelectFriendRoomPopupView(Context context, LightPopupViewController controller, UICommandIntf listener, UserRoomInfo[] roomList, UserRoomInfo room, UserPetInfo[] petList, String friendName) {
        super(context, controller);
        this.listener = listener;
        rooms = roomList;
        pets = petList;
        this.friendName = friendName;
        currentRoom = room.getColor();
    }

    /**
     * Linear search by color. A null result means the slot is absent from the room list, which
     * selectRoom and addRoomItem treat as not yet opened.
     */
    UserRoomInfo getRoomInfo(int roomColor) {
        for (UserRoomInfo roomInfo : rooms) {
            if ( roomColor == roomInfo.getColor() ) {
                return roomInfo;
            }
        }
        return null;
    }

    /**
     * Counts pets whose status is 1 and whose room number equals the argument. refreshPanel passes
     * a room number here, not a color.
     */
    int countPetsInRoom(int roomColor) {
        int count = 0;
        for (UserPetInfo userPetInfo : pets) {
            if ( userPetInfo.getStatus() == 1 && userPetInfo.getRoomNo() == roomColor ) {
                count++;
            }
        }
        return count;
    }

    /**
     * Falls back to the first room when none is flagged as default, so the room array must hold at
     * least one entry.
     */
    UserRoomInfo getDefaultRoomInfo() {
        for (UserRoomInfo roomInfo : rooms) {
            if ( roomInfo.isDefault() ) {
                return roomInfo;
            }
        }
        return rooms[0];
    }

    @Override
    protected View getContentView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        contentView = ControlUtil.safeInflate(inflater, R.layout.popup_select_friend_room, null);

        contentView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        String message = String.format(getContext().getString(R.string.myroom_ui_watch_other_rooms), friendName);
        TextView tvMessage = (TextView) contentView.findViewById(R.id.tv_message);
        tvMessage.setText(message);

        contentView.findViewById(R.id.btn_move_room).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentRoom = selectedRoom;
                refreshPanel();
                // Turns the selected color into the room number that travels with command 22.
                int roomNo = getRoomInfo(selectedRoom).getRoomNo();
                fireUICommand(22, roomNo);

                dismiss();
            }
        });

        // build rooms
        selectedRoom = currentRoom;
        LinearLayout ll = (LinearLayout) contentView.findViewById(R.id.layer_container);
        // Child index i holds color i+1 because the slots are added in order, and refreshPanel
        // walks the same fourteen children.
        for ( int i=0; i<14; i++) {
            addRoomItem(inflater, ll, i+1);
        }
        // Going through selectRoom means a starting room missing from the list shows the alert,
        // and the panel is not filled in.
        selectRoom(selectedRoom);

        if ( selectedRoom > 8 ) {
            // scroll to the end so the later rooms are visible
            scrollToRoomDelayed(10, 50);
        }

        return contentView;
    }

    /**
     * The remaining retries ride in the command's tag. Each pass waits delayMillis, scrolls to the
     * end and reschedules with one less retry while scrollX is still short of the end, so the call
     * here tries for up to about 50 × 10 ms. For example, at a density of 2 the end is 72 × 14 −
     * 600 = 408 px for a 600 px wide view.
     */
    void scrollToRoomDelayed(long delayMillis, int retry) {
        if ( retry == 0 ) return;

        DelayedCommand cmd = new DelayedCommand(delayMillis);
        cmd.setTag(retry);
        cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                // The delay may fire after the popup has been dismissed, so no view work is done
                // then.
                if ( !isAttached) return;
                HorizontalScrollView scrollView = (HorizontalScrollView) contentView.findViewById(R.id.scroll_view);
                float scrollEndX = DisplayUtil.PixelFromDP(36) * 14 - scrollView.getWidth();
                float scrollStartX = scrollView.getScrollX();
                if ( scrollStartX < scrollEndX ) {
                    // keep retrying until the scroll view has laid out and reached the end
                    scrollView.scrollTo((int) scrollEndX, 0);
                    scrollToRoomDelayed(10, command.getTag()-1);
                }
            }
        });
        cmd.execute();
    }

    void addRoomItem(LayoutInflater inflater, LinearLayout ll, int roomColor) {
        View itemView = ControlUtil.safeInflate(inflater, R.layout.view_friend_room, null);
        // The tag stores the slot's color, which onClick and refreshPanel read back.
        itemView.setTag(Integer.valueOf(roomColor));
        ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_room);
        imageView.setImageResource(Constants.getRoomImageRes(roomColor));

        ll.addView(itemView, new LinearLayout.LayoutParams(DisplayUtil.PixelFromDP(36), LinearLayout.LayoutParams.MATCH_PARENT));
        itemView.setOnClickListener(this);

        // Unopened slots stay clickable but are drawn at 15% opacity.
        itemView.setAlpha(getRoomInfo(roomColor) != null ? 1 : 0.15f);
    }

    void refreshPanel() {
        boolean isCurrentRoom = selectedRoom == currentRoom;
        int defaultRoomColor = getDefaultRoomInfo().getColor();

        contentView.findViewById(R.id.layer_control_panel).setVisibility(View.VISIBLE);
        UserRoomInfo roomInfo = getRoomInfo(selectedRoom);
        ((TextView)contentView.findViewById(R.id.tv_room_name)).setText(roomInfo.getRoomName());
        ((TextView)contentView.findViewById(R.id.tv_room_pet_count)).setText(""+countPetsInRoom(roomInfo.getRoomNo()));
        // The move button is hidden when the selection is the room already being viewed.
        contentView.findViewById(R.id.btn_move_room).setVisibility( isCurrentRoom ? View.GONE : View.VISIBLE );

        ViewGroup ll = (ViewGroup) contentView.findViewById(R.id.layer_container);
        for ( int i=0; i<14; i++ ) {
            View itemView = ll.getChildAt(i);
            int roomNo = ((Integer) itemView.getTag()).intValue();

            boolean isSelectedRoom = selectedRoom == roomNo;
            itemView.findViewById(R.id.iv_room).setSelected(isSelectedRoom);
            boolean isDefaultRoom = defaultRoomColor == roomNo;
            // INVISIBLE keeps the label's space, so the items do not shift when the default marker
            // moves.
            itemView.findViewById(R.id.tv_default).setVisibility(isDefaultRoom ? View.VISIBLE : View.INVISIBLE);
        }
    }

    void selectRoom(int roomColor) {
        boolean isNotOpened = getRoomInfo(roomColor) == null;
        if ( isNotOpened ) {
            AlertUtil.showAlertOK((BaseActivity) controller.getActivity(), getContext().getString(R.string.myroom_ui_room_not_yet));
            return;
        }

        selectedRoom = roomColor;
        refreshPanel();
    }

    @Override
    public void onClick(View v) {
        int roomColor = ((Integer) v.getTag()).intValue();
        // Tapping the slot that is already selected does nothing, which avoids a redundant
        // refresh.
        if ( roomColor == selectedRoom ) return;
        selectRoom(roomColor);
    }
}
