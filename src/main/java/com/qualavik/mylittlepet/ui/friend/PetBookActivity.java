/*
 * Shows a pet book with a badge grid, a master-grade badge and five stars, for the current user
 * when no friendUid extra is given and for that friend otherwise. The user's data comes through
 * requestAllUserData and handleOnUserDataReady, a friend's through a GetUserInfo request; both
 * paths end in a bind method that fills the same views. For the current user each bind is followed
 * by checkGradeUpdate, which may refresh pet info first and then show a popup once when the stored
 * master grade or max grade differs from the profile's.
 */
package com.qualavik.mylittlepet.ui.friend;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import app.pattern.Command;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.DisplayUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.common.PetMasterBadgeView;
import com.qualavik.mylittlepet.ui.petpark.PetDetailActivity;
import com.qualavik.mylittlepet.ui.popups.NewGradePopupView;

public class PetBookActivity extends BaseActivity {

    /**
     * One grid cell: a pet id and the badge count for that pet.
     */
    class PetItem {
        public int       petCount;
        public String    petId;
    }

    GridView              badgeGrid;
    HelloPetFriend        friend;
    /**
     * True until pet info has been fetched here once, so a grade change triggers one pet-info
     * refresh before any popup.
     */
    boolean               needsPetInfo = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_book);

        // The body is scaled by the smaller of the two ratios so it fits both ways; for ratios 1.2
        // and 1.0 the scale is 1.0.
        Point screen = DisplayUtil.getDisplaySize(false);
        float scale1 = (float)screen.x/DisplayUtil.PixelFromDP(360);
        float scale2 = (float)screen.y/DisplayUtil.PixelFromDP(640);
        float scale = (scale1 < scale2) ? scale1 : scale2;

        View layer = findViewById(R.id.layer_body);
        layer.setScaleX(scale);
        layer.setScaleY(scale);

        String friendUid = getIntent().getStringExtra("friendUid");
        if ( friendUid == null ) {
            requestAllUserData(true, MyProfile.FLAG_USER_EXCEPT_NOTICE_LIST);
        } else {
            fetchUserInfo(friendUid);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // badgeGrid is set only after a bind and friend only in friend mode, so only the user's
        // own, already loaded book is rebound, with fresh counts, on return.
        if ( this.badgeGrid != null && friend == null ) {  // my petbook
            bindMyProfile();
            checkGradeUpdate();
        }
    }

    @Override
    protected void handleOnUserDataReady(boolean ok) {
        super.handleOnUserDataReady(ok);
        if ( !ok ) {
            AlertUtil.showAlertConfirm(this, true, lastErrorCommand.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestAllUserData(true, MyProfile.FLAG_USER_EXCEPT_NOTICE_LIST);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }
            );
            return;
        }
        bindMyProfile();
        checkGradeUpdate();
    }

    /**
     * A stored value of -1 means no earlier grade, so no popup, and a current grade of 0 blocks it
     * too. Trace: stored 2, current 3, needsPetInfo true: pet info is fetched, its handler clears
     * needsPetInfo and calls back here, the popup branch stores 3 and shows; the next call finds 3
     * equal to 3 and does nothing.
     */
    void checkGradeUpdate() {
        int oldMasterGrade = MyProfile.getUserActionData().getLastMasterGrade();
        int curMasterGrade = MyProfile.getProfile().getMasterGrade();
        boolean gradeChanged = (oldMasterGrade != curMasterGrade);

        boolean showGradeUpdate = (oldMasterGrade != -1 && (oldMasterGrade != curMasterGrade) && curMasterGrade != 0);

        int oldMaxGrade = MyProfile.getUserActionData().getLastMasterMaxGrade();
        int curMaxGrade = MyProfile.getProfile().getMasterMaxGrade();
        boolean maxGradeChanged = (oldMaxGrade != -1 && (oldMaxGrade != curMaxGrade) && curMaxGrade != 0);

        if ( gradeChanged && needsPetInfo ) {
            // 펫정보 새로고침 후 다시 팝업 띄울것
            fetchPetInfo();
        } else if ( showGradeUpdate || maxGradeChanged ) {
            // Stored before the popup shows, so the next resume does not show it again.
            MyProfile.getUserActionData().setLastMasterGrade(curMasterGrade);
            MyProfile.getUserActionData().setLastMasterMaxGrade(curMaxGrade);

            NewGradePopupView popupView = new NewGradePopupView(this, popupController, maxGradeChanged);
            popupView.show();
        }
    }

    void fetchPetInfo() {
        AlertUtil.showProgress(this);
        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("GetPetInfo"));
        // Posts the date of the locally held pet data; a successful response goes to
        // updateSaleInfo.
        command.addPostBodyVariable("updateDate", ""+RawData.getInstance().getRawDataPetsDate());
        command.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                if ( isActivityDestroyed ) return;
                AlertUtil.hideProgress(PetBookActivity.this);
                onPetInfoLoaded((JSONCommand)cmd);
            }
        });
        command.execute();
    }

    void onPetInfoLoaded(JSONCommand command) {
        if ( command.getErrorCode() != 0 ) {
            AlertUtil.showAlertConfirm(this, true, command.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fetchPetInfo();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }
            );
        } else {
            RawData.getInstance().updateSaleInfo(command.getBody());
            // Cleared before the recheck so the popup branch runs rather than another fetch.
            needsPetInfo = false;
            checkGradeUpdate();
        }
    }

    void fetchUserInfo(String friendUid) {
        AlertUtil.showProgress(this);
        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("GetUserInfo"));
        command.addPostBodyVariable("targetUid", friendUid);
        command.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                if ( isActivityDestroyed ) return;
                AlertUtil.hideProgress(PetBookActivity.this);
                onUserInfoLoaded((JSONCommand)cmd);
            }
        });
        command.execute();
    }

    void onUserInfoLoaded(JSONCommand command) {
        if ( command.getErrorCode() != 0 ) {
            AlertUtil.showAlertConfirm(this, true, command.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reads the friend id from the intent again, as no field keeps
                            // it.
                            fetchUserInfo(getIntent().getStringExtra("friendUid"));
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }
            );
        } else {
            // Setting friend makes createPetAdapter use the friend's counts and stops onResume
            // from rebinding this screen.
            friend = new HelloPetFriend(command.getBody());
            bindFriendProfile();
        }
    }

    /**
     * Fills the header and grid from the user's profile; it runs again on every resume, rebuilding
     * the adapter.
     */
    void bindMyProfile() {
        ControlUtil.setTextView(this, R.id.tv_petbook_title, MyProfile.getProfile().getNickname(false));
        int curMastergrade = MyProfile.getProfile().getMasterGrade();
        ControlUtil.setMasterGrade((ImageView)findViewById(R.id.iv_master_badge), curMastergrade);
        // All five stars stay visible and the grade sets how many are selected; grade 2 selects
        // stars 1 and 2.
        findViewById(R.id.iv_profile_star_1).setSelected(curMastergrade>=1);
        findViewById(R.id.iv_profile_star_2).setSelected(curMastergrade>=2);
        findViewById(R.id.iv_profile_star_3).setSelected(curMastergrade>=3);
        findViewById(R.id.iv_profile_star_4).setSelected(curMastergrade>=4);
        findViewById(R.id.iv_profile_star_5).setSelected(curMastergrade>=5);

        findViewById(R.id.btn_hall_of_fame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHallOfFame();
            }
        });

        badgeGrid = (GridView)findViewById(R.id.grid_view);
        badgeGrid.setAdapter(createPetAdapter());
        findViewById(R.id.popup_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Same binding as bindMyProfile, with name and grade from the friend; the grid uses the
     * friend's counts because friend is now set.
     */
    void bindFriendProfile() {
        ControlUtil.setTextView(this, R.id.tv_petbook_title, friend.getName());
        int masterGrade = friend.getMasterGrade();
        ControlUtil.setMasterGrade((ImageView)findViewById(R.id.iv_master_badge), masterGrade);
        findViewById(R.id.iv_profile_star_1).setSelected(masterGrade>=1);
        findViewById(R.id.iv_profile_star_2).setSelected(masterGrade>=2);
        findViewById(R.id.iv_profile_star_3).setSelected(masterGrade>=3);
        findViewById(R.id.iv_profile_star_4).setSelected(masterGrade>=4);
        findViewById(R.id.iv_profile_star_5).setSelected(masterGrade>=5);

        findViewById(R.id.btn_hall_of_fame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHallOfFame();
            }
        });

        badgeGrid = (GridView)findViewById(R.id.grid_view);
        badgeGrid.setAdapter(createPetAdapter());
        findViewById(R.id.popup_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    void openHallOfFame() {
        startActivity(new Intent(this, HallOfFameActivity.class));
    }

    /**
     * Makes one cell for each raw pet whose id appears in the pet sequence string, in raw data
     * order, counting from the friend if one is loaded and from the user's pets otherwise. A null
     * sequence leaves the grid empty.
     */
    ArrayAdapter<PetItem> createPetAdapter() {
        ArrayAdapter<PetItem> adapter;
        adapter = new ArrayAdapter<PetItem>(this, 0) {
            @Override
            public @NonNull View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                if ( convertView == null ) {
                    convertView = safeInflate(R.layout.view_pet_book_item);
                }
                PetItem item = getItem(position);
                bindPetItem(convertView, item);

                // Only the last cell gets 10dp of bottom padding; the others are reset to 0
                // because recycled views may still carry it.
                convertView.setPadding(0, 0, 0, position == getCount()-1 ? DisplayUtil.PixelFromDP(10) : 0);
                return convertView;
            }
        };

        String petSequence = RawData.getInstance().getPetSequence();
        if ( petSequence == null ) return adapter;

        RawDataPet[] rawPets = RawData.getInstance().getPetRawData();
        for ( RawDataPet rawPet : rawPets ) {
            String petId = rawPet.getObjId();
            if ( !TextUtil.containsString(petSequence, petId, 0) ) continue;
            PetItem item = new PetItem();
            item.petId = petId;
            if ( friend != null ) {
                item.petCount = friend.getBadgeCountWithPetId(petId);
            } else {
                item.petCount = MyProfile.getPets().getMyBadgeCount(petId);
            }
            adapter.add(item);
        }
        return adapter;
    }

    void bindPetItem(View itemView, final PetItem item) {
        PetMasterBadgeView badgeView = (PetMasterBadgeView)itemView.findViewById(R.id.view_badge);
        // Cells are reused, so the click reads the pet id from the item set by the latest bind.
        badgeView.setTag(item);
        badgeView.setBadgeInfo(item.petId, item.petCount);
        badgeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PetItem petItem = (PetItem)view.getTag();
                openPetDetail(petItem.petId);
            }
        });
    }

    void openPetDetail(String petId) {
        Intent intent = new Intent(this, PetDetailActivity.class);
        intent.putExtra("petId", petId);
        startActivity(intent);
    }

    @Override
    protected String getScreenName() {
        return "펫북";
    }
}
