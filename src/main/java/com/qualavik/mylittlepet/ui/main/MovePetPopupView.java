/*
 * Builds a popup that lists the user's pets from every room except the one numbered currentRoomNo,
 * grouped into one section per room with its name, colour, image and pet count. getContentView
 * inflates the layout and calls loadRooms, which walks room colours and adds a section for each
 * room that has pets. Tapping a pet stores its view in selectedView and fires UI command 24 with
 * that pet. While the popup is shown it listens for event 59, and on it hideMovedPet dims and
 * disables the stored item and lowers its room's displayed count by one.
 */
package com.qualavik.mylittlepet.ui.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pattern.EventDispatcher;
import app.util.DisplayUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.data.UserRoomInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.ui.popups.LightPopupView;
import com.qualavik.mylittlepet.ui.popups.LightPopupViewController;

import java.util.ArrayList;

public class MovePetPopupView extends LightPopupView implements View.OnClickListener, EventDispatcher.OnEventDispatchedListener {
    final int maxPetsPerRoom = 5;

    LinearLayout petContainer;
    /**
     * Number of the room the popup serves; loadRooms leaves this room out of the list and the
     * message text names it.
     */
    int currentRoomNo;
    /**
     * Last tapped pet item; hideMovedPet reads it when event 59 arrives, so it must be set by
     * onClick before that event.
     */
    View selectedView;

    public MovePetPopupView(Context context, LightPopupViewController controller, UICommandIntf listener, int roomNo) {
        super(context, controller);
        this.listener = listener;
        currentRoomNo = roomNo;
    }

    @Override
    protected View getContentView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // contentView must be assigned before loadRooms runs, since loadRooms looks up tv_empty
        // through it.
        contentView = ControlUtil.safeInflate(inflater, R.layout.popup_move_my_pet, null);
        contentView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        petContainer = (LinearLayout)contentView.findViewById(R.id.pet_container);
        loadRooms();

        // The message is hidden when no room section was added, which leaves only the tv_empty
        // text that loadRooms made visible.
        boolean isEmpty = petContainer.getChildCount() == 0;
        UserRoomInfo roomInfo = MyProfile.getRooms().findMyRoomByNo(currentRoomNo);
        String msg = String.format(getContext().getString(R.string.myroom_ui_call_pet_desc), roomInfo.getRoomName());
        TextView tv = (TextView)contentView.findViewById(R.id.tv_message);
        tv.setText(msg);
        tv.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        return contentView;
    }

    @Override
    public void show() {
        super.show();
        // Registration is tied to show and removed in dismiss, so event 59 only reaches the popup
        // while it is on screen.
        EventDispatcher.getInstance().registerObserver(59, this);
    }

    @Override
    public void dismiss() {
        // Guards against a second dismiss unregistering the observer again and re-running the
        // parent's dismissal.
        if(dismissed)
            return;
        EventDispatcher.getInstance().unregisterObserver(59, this);
        super.dismiss();
    }

    @Override
    public void onEventDispatched(int eventId, Object data) {
        if(eventId == 59) {
            hideMovedPet();
        }
    }

    /**
     * The chain of null checks walks four parents up from the tapped item and stops quietly if any
     * level is detached. The ancestor four levels up is the view searched for tv_pet_count. The
     * item is faded to alpha 0.15 and disabled so the same pet cannot be picked again.
     */
    void hideMovedPet() {
        if (!isAttached)
            return;

        if (selectedView == null)
            return;
        if (selectedView.getParent() == null)
            return;
        if (selectedView.getParent().getParent() == null)
            return;
        if (selectedView.getParent().getParent().getParent() == null)
            return;
        if (selectedView.getParent().getParent().getParent().getParent() == null)
            return;

        selectedView.setAlpha(0.15f);
        selectedView.setEnabled(false);
        View parent = (View) selectedView.getParent().getParent().getParent().getParent();
        TextView tvCount = (TextView) parent.findViewById(R.id.tv_pet_count);
        if (tvCount == null)
            return;
        // Parses the shown count and subtracts one, e.g. "3" becomes 2; if no tv_pet_count is
        // found the item is still dimmed but the count stays.
        int petCount = Integer.valueOf(tvCount.getText().toString()) - 1;
        tvCount.setText("" + petCount);
    }

    /**
     * Tries room colours 1 to 14 in order, so sections appear in colour order. It skips colours
     * with no room, the current room, and rooms holding no pets.
     */
    void loadRooms() {
        petContainer.removeAllViews();
        for(int i = 0;i < 14;i++) {
            int roomColor = i + 1;
            UserRoomInfo roomInfo = MyProfile.getRooms().findMyRoomByColor(roomColor);
            if(roomInfo == null)
                continue;
            int roomNo = roomInfo.getRoomNo();
            if(currentRoomNo == roomNo)
                continue;
            // getPetsInRoom scans the whole pet list once for each room that gets this far.
            ArrayList<UserPetInfo> petInfos = getPetsInRoom(roomNo);
            if(petInfos.size() == 0)
                continue;
            addRoomSection(roomInfo, petInfos);
        }

        boolean isEmpty = petContainer.getChildCount() == 0;
        View tvEmpty = contentView.findViewById(R.id.tv_empty);
        tvEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    /**
     * The section is attached to petContainer before it is filled. Its pet items go into the inner
     * room_pet_container, not into petContainer.
     */
    void addRoomSection(UserRoomInfo roomInfo, ArrayList<UserPetInfo> petInfos) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout roomSection = (LinearLayout) ControlUtil.safeInflate(inflater, R.layout.row_room_pets, null);
        LinearLayout petsContainer = (LinearLayout)roomSection.findViewById(R.id.room_pet_container);
        petContainer.addView(roomSection, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView tv = (TextView)roomSection.findViewById(R.id.tv_room_name);
        tv.setText(roomInfo.getRoomName());
        tv.setTextColor(Constants.getRoomColor(roomInfo.getColor()));

        int petCount = petInfos.size();
        tv = (TextView) roomSection.findViewById(R.id.tv_pet_count);
        // The count is shown with TextUtil.getCommaNumber; hideMovedPet later reads this text back
        // as an integer.
        tv.setText(TextUtil.getCommaNumber(petCount));

        ImageView roomImage = (ImageView)roomSection.findViewById(R.id.iv_room);
        roomImage.setImageResource(Constants.getRoomImageRes(roomInfo.getColor()));

        boolean isMainRoom = roomInfo.isDefault();
        View defaultTag = roomSection.findViewById(R.id.tv_default);
        // INVISIBLE rather than GONE keeps the tag's space, so room rows line up whether or not
        // the room is the default one.
        defaultTag.setVisibility(isMainRoom ? View.VISIBLE : View.INVISIBLE);

        for(int i = 0;i < petCount;i++) {
            addPetItem(inflater, petsContainer, petInfos.get(i));
        }
    }

    void addPetItem(LayoutInflater inflater, LinearLayout container, UserPetInfo pet) {
        View item = ControlUtil.safeInflate(inflater, R.layout.row_room_pet, null);
        TextView tvName = (TextView)item.findViewById(R.id.tv_pet_item);
        tvName.setText(pet.getName());

        ImageView faceView = (ImageView)item.findViewById(R.id.iv_pet_face);
        String petId = pet.getPetId();
        faceView.setImageBitmap(ObjResManager.getInstance().loadPetIconBitmap(petId, "pet_large_" + petId + ".png", R.drawable.pet_large_default));

        // The pet is stored as the tag so onClick can send it with the command without a separate
        // lookup.
        item.setTag(pet);
        item.setOnClickListener(this);
        // Each pet item gets a fixed width of 65dp and takes the full height of the room row.
        container.addView(item, new LinearLayout.LayoutParams(DisplayUtil.PixelFromDP(65.0f), LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Returns a new list in the order of getMyPetInfos, holding only pets whose room number
     * matches; an empty list makes loadRooms skip the room.
     */
    ArrayList<UserPetInfo> getPetsInRoom(int roomNo) {
        ArrayList<UserPetInfo> ret = new ArrayList<>();
        for(UserPetInfo pet : MyProfile.getPets().getMyPetInfos()) {
            if(roomNo == pet.getRoomNo())
                ret.add(pet);
        }
        return ret;
    }

    @Override
    public void onClick(View view) {
        // Kept before firing so that a following event 59 can find the item to dim.
        selectedView = view;
        fireUICommand(24, (UserPetInfo) view.getTag());
    }

}
