/*
 * Shows a profile popup either for the signed-in user or for another user, chosen by whether a
 * friend uid was passed in the launching intent. For the own profile it reads local profile, pet,
 * room and reward data and lets the user edit the nickname or photo. For another user it fetches
 * their data from the server and offers friend, best-friend and room-visit actions. Every server
 * call shares one completion callback that routes results by an integer tag (1 user info, 2 friend
 * request, 3 or 4 best-friend add or delete, 5 profile update). Successful friend changes set a
 * close flag, reload all user data, and finish the screen once the reload reports back.
 */
package com.qualavik.mylittlepet.ui.friend;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.DisplayUtil;
import app.util.JSONUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.FriendPet;
import com.qualavik.mylittlepet.data.HeartReward;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.data.UserRoomInfo;
import com.qualavik.mylittlepet.data.profile.MPProfile;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.global.WordManager;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.common.PetMasterBadgeView;
import com.qualavik.mylittlepet.ui.main.NewMyRoomActivity;
import com.qualavik.mylittlepet.ui.photo.LoadPhotoCommand;
import com.qualavik.mylittlepet.ui.photo.PhotoLibraryLoader;
import com.qualavik.mylittlepet.ui.photo.PhotoStateData;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfileActivity extends BaseActivity implements Command.OnCommandCompletedListener, PhotoLibraryLoader.OnPhotoLoaded {

    /**
     * Target user's uid from the intent; null or equal to the signed-in uid means the own profile
     * is shown.
     */
    String friendUid;
    /**
     * Server response for another user's profile; stays null until the user-info request succeeds,
     * and the other-user view shows placeholders while it is null.
     */
    JSONObject userInfo;
    boolean hideVisit;
    /**
     * Set just before a post-success reload so that handleOnUserDataReady closes the screen once
     * fresh data arrives, instead of only redrawing it.
     */
    boolean closeOnReload;
    /**
     * Created when the user starts picking a photo, or rebuilt in onCreate when a pick was in
     * progress across recreation; the permission and activity-result callbacks go to it first.
     */
    PhotoLibraryLoader photoLoader;

    @Override
    protected String getScreenName() {
        return "프로필";
    }

    /**
     * Restores the photo loader before the views are built, so a pick that was still running when
     * the activity was recreated can still deliver its result. The layout depends on isMyProfile,
     * so friendUid has to be read before setContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PhotoLibraryLoader.isCapturing(savedInstanceState)) {
            photoLoader = new PhotoLibraryLoader();
            photoLoader.handleOnCreate(savedInstanceState, this);
        }
        friendUid = getIntent().getStringExtra("friendUid");
        hideVisit = getIntent().getBooleanExtra("hideVisit", false);

        setContentView(isMyProfile() ? R.layout.activity_my_profile : R.layout.activity_user_profile);
        setupViews();
        requestUserData();
    }

    /**
     * Runs after a requestAllUserData reload completes. It redraws whichever profile is shown,
     * then closes the screen if a friend or best-friend action asked to close on reload.
     */
    @Override
    protected void handleOnUserDataReady(boolean success) {
        super.handleOnUserDataReady(success);
        if (isMyProfile()) showMyProfile();
        else showUserProfile();
        if (closeOnReload) finish();
    }

    /**
     * The own profile reloads through the base activity, whose result comes back in
     * handleOnUserDataReady. Another user's profile is fetched with GetUserInfo under tag 1, and
     * that result comes back in onCommandCompleted.
     */
    void requestUserData() {
        if (isMyProfile()) {
            requestAllUserData(true, MyProfile.FLAG_USER_EXCEPT_NOTICE_LIST);
        } else {
            AlertUtil.showProgress(this);
            JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("GetUserInfo"));
            cmd.addPostBodyVariable("targetUid", friendUid);
            cmd.setOnCommandResult(this);
            cmd.setTag(1);
            cmd.execute();
        }
    }

    boolean isMyProfile() {
        return friendUid == null || friendUid.equals(MyProfile.getInstance().getMemberUid());
    }

    /**
     * Hides the progress indicator for every tag before dispatching. Tags 3 and 4 share one
     * handler, which tells an add from a delete by the tag.
     */
    @Override
    public void onCommandCompleted(Command cmd) {
        AlertUtil.hideProgress(this);
        switch (cmd.getTag()) {
            case 1: onUserInfoResult((JSONCommand)cmd); break;
            case 2: onFriendRequestResult((JSONCommand) cmd); break;
            case 3:
            case 4: onCoupleResult((JSONCommand)cmd); break;
            case 5: onSetProfileResult((JSONCommand) cmd); break;
        }
    }

    /**
     * On error it shows the message and reloads without setting closeOnReload, so the screen stays
     * open with refreshed data. A successful delete clears the local best-friend uid and redraws
     * at once, before the alert. Event 70 is dispatched right away and does not wait for the OK
     * button.
     */
    void onCoupleResult(JSONCommand cmd) {
        if (cmd.getErrorCode() != 0) {
            AlertUtil.showAlertOK(this, cmd.getErrorMsg(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestAllUserData(true, MyProfile.FLAG_USER_EXCEPT_NOTICE_LIST);
                }
            });
            return;
        }
        boolean request = (cmd.getTag() == 3); // 3: 신청, 4: 삭제
        if (!request) {
            MyProfile.getProfile().clearBestFriendUid();
            showUserProfile();
        }
        String msg = request ? getString(R.string.friend_alert_couple_req_sent) : getString(R.string.friend_alert_couple_deleted);
        AlertUtil.showAlertOK(this, msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Setting the flag before the reload makes handleOnUserDataReady finish the
                // activity after the refreshed data is drawn.
                closeOnReload = true;
                requestAllUserData(true, MyProfile.FLAG_USER_EXCEPT_NOTICE_LIST);
            }
        });
        EventDispatcher.getInstance().dispatchEvent(70, null);
    }

    /**
     * On error the user can retry, which sends the same request again, or cancel, which closes the
     * screen. On success it stores the body and rebuilds the views so the placeholders are
     * replaced.
     */
    void onUserInfoResult(JSONCommand cmd) {
        if (cmd.getErrorCode() != 0) {
            AlertUtil.showAlertConfirm(this, true, cmd.getErrorMsg(), getString(R.string.common_button_retry), getString(R.string.common_button_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestUserData();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            return;
        }
        userInfo = cmd.getBody();
        setupViews();
    }

    /**
     * Can run more than once, from onCreate and again after user info arrives. Each run reattaches
     * the same click listeners and redraws the profile.
     */
    void setupViews() {
        findViewById(R.id.popup_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });
        findViewById(R.id.tv_petbook_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { openPetBook();}
        });
        if (isMyProfile()) {
            showMyProfile();
        } else {
            showUserProfile();
        }
    }

    /**
     * Opens the pet book for the other user by passing their uid. When no uid is passed, the pet
     * book is opened for the own profile.
     */
    void openPetBook() {
        Intent intent = new Intent(this, PetBookActivity.class);
        if (!isMyProfile()) {
            intent.putExtra("friendUid", friendUid);
        }
        startActivity(intent);
    }

    /**
     * Types 1 and 2 show the required heart count and a question-mark image, while type 0 shows
     * the rewarded mark, the description and the actual reward. Only type 1 is drawn at full
     * opacity; achieved and after-next rewards are dimmed to 0.3. With a null reward the layer is
     * just cleared.
     */
    void showHeartReward(FrameLayout layer, HeartReward reward, int type) {// type: 0 - 달성, 1 - 현재 목표, 2 - 다음 목표
        layer.removeAllViews();
        if (reward == null) return;
        View v = safeInflate(R.layout.view_profile_reward);
        layer.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        long goal = reward.getGoal();
        if (type == 0) {
            v.findViewById(R.id.iv_rewarded).setVisibility(View.VISIBLE);
            ((TextView)v.findViewById(R.id.tv_need_heart)).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.iv_rewarded).setVisibility(View.GONE);
            TextView tvNeed = (TextView)v.findViewById(R.id.tv_need_heart);
            tvNeed.setVisibility(View.VISIBLE);
            // Shows the goal with thousands separators, for example 1500 becomes "1,500".
            tvNeed.setText(TextUtil.getCommaNumber(goal));
        }
        TextView tvRewardName = ((TextView)v.findViewById(R.id.tv_reward_name));
        tvRewardName.setText((type == 0) ? reward.getRewardDesc() : "");
        tvRewardName.setAlpha((type == 1) ? 1.0f : 0.3f);

        FrameLayout container = (FrameLayout)v.findViewById(R.id.container);
        if (type != 0) {
            showRewardImage(container, R.drawable.img_reward_question);
        } else {
            switch (reward.getRewardType()) {
                case Cookie: showRewardImage(container, R.drawable.img_cookie); break;
                case Item: showRewardItem(container, "item", reward.getReward()); break;
                case Pet: showRewardItem(container, "pet", reward.getReward()); break;
                case Action: showRewardImage(container, R.drawable.img_gift_action);
            }
        }
        container.setAlpha((type == 1) ? 1.0f : 0.3f);
    }

    /**
     * Builds a non-movable, non-touchable item preview at 0.7 scale, offset 27dp on both axes.
     * Only "item" rewards get the "preview" reset event; pets do not. The control is added to the
     * container before its resource is set.
     */
    void showRewardItem(FrameLayout container, String type, String reward) {
        ItemControl itemControl = new ItemControl(this, false);
        itemControl.setCanMove(false);
        itemControl.setIgnorePositionOffset(true);
        itemControl.setTouchable(false);
        itemControl.setNeedCache(false);
        itemControl.setViewScale(0.7f);
        if (type.equals("item")) itemControl.setResetEvent("preview");
        int offset = DisplayUtil.PixelFromDP(27);
        itemControl.moveObjPosition(new Point(offset, offset), false);
        container.addView(itemControl);
        itemControl.setResInfo(type, reward);
    }

    /**
     * Centers a plain image of the given drawable in the reward container at its own size.
     */
    void showRewardImage(FrameLayout container, int redId) {
        ImageView iv = new ImageView(this);
        iv.setImageResource(redId);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        container.addView(iv, lp);
    }

    /**
     * Redraws everything from local profile data; it is called again after a nickname or photo
     * change. It also rebuilds the room strip, so earlier room views are removed first.
     */
    void showMyProfile() {
        MPProfile profile = MyProfile.getProfile();
        ControlUtil.setPhotoImageView((SimpleDraweeView)findViewById(R.id.iv_profile), profile.getProfileImage());
        ((TextView)findViewById(R.id.tv_nickname)).setText(profile.getNickname(false));
        ImageView ivMasterGrade = (ImageView)findViewById(R.id.iv_master_grade);
        ControlUtil.setMasterGrade(ivMasterGrade, profile.getMasterGrade());
        ((TextView)findViewById(R.id.tv_heart_count)).setText(profile.getHeartCountString());
        ((TextView)findViewById(R.id.tv_game_level)).setText(getLevelText(profile.getGameLevel()));
        ControlUtil.setTextView(this, R.id.tv_friend_count, TextUtil.getCommaNumber(profile.getFriendCount()));
        UserPetInfo myPetInfos[] = MyProfile.getPets().getMyPetInfos();
        // Only pets whose status is 1 are counted.
        int petCount = 0;
        for (UserPetInfo pet : myPetInfos) {
            if (pet.getStatus() == 1) petCount ++;
        }
        ControlUtil.setTextView(this, R.id.tv_pet_count, TextUtil.getCommaNumber(petCount));

        // 하트 리워드 표시
        long myGoal = profile.getHeart();
        // Walks the reward table in its stored order. The last reward whose goal is at or below
        // the heart count is the achieved one, the first one above it is the next, and the second
        // one above it is the one after that, where the loop stops. Example: goals 100, 300, 600,
        // 1000 and 350 hearts give achieved 300, next 600, after-next 1000.
        HeartReward achieved = null;
        HeartReward nextReward = null;
        HeartReward afterNextReward = null;
        HeartReward reward[] = RawData.getInstance().getHeartRewards();
        for (HeartReward hr : reward) {
            if (myGoal >= hr.getGoal()) achieved = hr;
            else {
                if (nextReward != null) {
                    afterNextReward = hr;
                    break;
                }
                nextReward = hr;
            }
        }
        showHeartReward((FrameLayout) findViewById(R.id.layer_reward_1), achieved, 0);
        showHeartReward((FrameLayout) findViewById(R.id.layer_reward_2), nextReward, 1);
        showHeartReward((FrameLayout) findViewById(R.id.layer_reward_3), afterNextReward, 2); // 다음 리워드

        // 다음 보상이 있으면 "하트 xxx개 메시지 표시"
        String messageFormat;
        // If no reward lies above the current heart count, the no-next-reward text is shown in
        // place of a count.
        if (nextReward == null) messageFormat = getString(R.string.toystore_alert_no_next_reward);
        else {
            // Hearts still missing; in the example above this is 600 - 350 = 250, which is
            // inserted with comma formatting.
            long need = nextReward.getGoal() - myGoal;
            messageFormat = String.format(getString(R.string.toystore_alert_reward_balloon), TextUtil.getCommaNumber(need));
        }
        ((TextView)findViewById(R.id.tv_next_heart_reward)).setText(Html.fromHtml(messageFormat.replace("\n", "<BR/>")));

        // 이벤트 설정
        findViewById(R.id.btn_edit_profile_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { pickProfileImage();}
        });
        findViewById(R.id.layer_nickname).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { editNickname();}
        });

        PetMasterBadgeView badgeView = (PetMasterBadgeView)findViewById(R.id.view_badge);
        // The badge view shows the pet of the last earned badge together with how many badges the
        // user holds for that pet.
        UserPetInfo lastBadge = MyProfile.getPets().getLastBadgeInfo();
        badgeView.setBadgeInfo(lastBadge.getPetId(), MyProfile.getPets().getMyBadgeCount(lastBadge.getPetId()));
        badgeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPetBook();
            }
        });

        // 방 영역 초기화
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout container = (LinearLayout)findViewById(R.id.layer_room_container);
        int roomSize = DisplayUtil.PixelFromDP((float)36.5);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(roomSize, roomSize);
        container.removeAllViews();
        UserRoomInfo[] info = MyProfile.getRooms().getMyRoomInfos();
        // One slot for each room color from 1 to 14. A slot is fully opaque when the user owns a
        // room of that color and faded to 0.15 otherwise. The default label uses INVISIBLE rather
        // than GONE, so every slot keeps the same size.
        for (int i = 1; i <= 14; i++) {
            View vRoom = ControlUtil.safeInflate(inflater, R.layout.view_friend_room, null);
            ImageView ivRoom = (ImageView)vRoom.findViewById(R.id.iv_room);
            ivRoom.setImageResource(Constants.getRoomImageRes(i));
            ivRoom.setAlpha(hasRoom(info, i) ? 1.0f : 0.15f);
            vRoom.findViewById(R.id.tv_default).setVisibility(isRoomDefault(info, i) ? View.VISIBLE : View.INVISIBLE);
            container.addView(vRoom, lp);
        }
    }

    /**
     * Saves the photo loader's state only while a pick is in progress, which lets onCreate rebuild
     * the loader after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoLoader != null) photoLoader.handleOnSaveInstanceState(outState);
    }

    void pickProfileImage() {
        photoLoader = new PhotoLibraryLoader();
        // The photo loader calls back into onPhotoLoaded with the chosen file paths.
        photoLoader.takeSinglePhotoFromAlbum(this, 3, this);
    }

    /**
     * The result goes to the super class only when there is no loader or the loader did not take
     * the request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (photoLoader == null || !photoLoader.handleOnActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Same delegation as onActivityResult: the permission result reaches the super class only if
     * the photo loader did not handle it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (photoLoader == null || !photoLoader.handleOnRequestPermissionsResult(this, requestCode, permissions, grantResults))
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    void editNickname() {
        AlertUtil.showAlertEdit(this, getString(R.string.setting_alert_edit_nickname), getString(R.string.setting_alert_edit_nickname_desc), "", "", new AlertUtil.OnAlertEditResult() {
            @Override
            public void onAlertEditResult(int nID, Object objData, String str) {
                // Surrounding whitespace is removed before the nickname is validated and sent.
                // Cancelling the dialog does nothing.
                requestSetProfile(str.trim(), null, null);
            }

            @Override
            public void onAlertEditCancelled(int nID, Object objData) {

            }
        });
    }

    /**
     * Nicknames longer than 8 characters are cut to the first 8. A non-null bad-word check result
     * is shown as an alert and nothing is sent. Otherwise SetProfile is sent under tag 5, with the
     * image and thumbnail attached only when an image is given.
     */
    void requestSetProfile(String nickname, Bitmap image, Bitmap thumb) {
        if (nickname != null && nickname.length() > 8) nickname = nickname.substring(0, 8);
        String msg = WordManager.getInstance().checkBadWords(nickname);
        if (msg != null) {
            AlertUtil.showAlertOK(this, msg);
        } else {
            AlertUtil.showProgress(this);
            JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("SetProfile"));
            MyProfile.getInstance().addUserDataSerial(cmd, 0, false);
            cmd.setTag(5);
            // Kept with the command so that onSetProfileResult can apply the name locally when the
            // server returns no body.
            cmd.setData(nickname);  // 새로 등록한 nickname
            cmd.setOnCommandResult(this);
            cmd.addPostBodyVariable("nickname", nickname);
            if (image != null) {
                cmd.addJPGBitmapVariable("image", image);
                cmd.addJPGBitmapVariable("thumb", thumb);
            }
            cmd.execute();
        }
    }

    void onSetProfileResult(JSONCommand cmd) {
        if (cmd.getErrorCode() != 0) {
            AlertUtil.showAlertOK(this, cmd.getErrorMsg());
            return;
        }
        if (cmd.getBody() == null) {
            // body가 없으면 로컬 닉네임만 수정
            MyProfile.getProfile().changeNickname((String)cmd.getData());
        } else {
            // A body means the server sent back full login data, which replaces the local profile
            // before the redraw.
            MyProfile.getInstance().setLoginData(cmd.getBody(), false);
        }
        showMyProfile();
    }

    /**
     * Fills the view for another user, showing "-" placeholders and treating the user as a
     * non-friend until userInfo arrives. The rooms and badge are built only once data exists.
     */
    void showUserProfile() {
        boolean isFriend;
        if (userInfo == null) {
            ControlUtil.setPhotoImageView((SimpleDraweeView)findViewById(R.id.iv_profile), null);
            ControlUtil.setTextView(this, R.id.tv_nickname, "-");
            ImageView ivMasterGrade = (ImageView)findViewById(R.id.iv_master_grade);
            ControlUtil.setMasterGrade(ivMasterGrade, 0);
            ControlUtil.setTextView(this, R.id.tv_heart_count, "-");
            ControlUtil.setTextView(this, R.id.tv_friend_count, "-");
            ControlUtil.setTextView(this, R.id.tv_pet_count, "-");
            ControlUtil.setTextView(this, R.id.tv_game_level, "-");
            isFriend = false;
        } else {
            ControlUtil.setPhotoImageView((SimpleDraweeView) findViewById(R.id.iv_profile), JSONUtil.getJsonString(userInfo, "profileImage"));
            ((TextView) findViewById(R.id.tv_nickname)).setText(JSONUtil.getJsonString(userInfo, "nickname"));
            int masterGrade = JSONUtil.getJsonInt(userInfo, "masterGrade", 0);
            ImageView ivMasterGrade = (ImageView)findViewById(R.id.iv_master_grade);
            ControlUtil.setMasterGrade(ivMasterGrade, masterGrade);
            ((TextView) findViewById(R.id.tv_heart_count)).setText(Constants.getHeartCountString(JSONUtil.getJsonInt(userInfo, "heart", 0)));
            ((TextView) findViewById(R.id.tv_game_level)).setText(getLevelText(JSONUtil.getJsonInt(userInfo, "level", 0)));
            // Friendship is true only when the server sends "Y"; a missing value defaults to "N".
            isFriend = "Y".equals(JSONUtil.getJsonString(userInfo, "isFriend", "N"));
            ControlUtil.setTextView(this, R.id.tv_friend_count, TextUtil.getCommaNumber(JSONUtil.getJsonInt(userInfo, "friendCnt", 0)));
            // The pet count is the length of the "pets" array, so every listed pet is counted,
            // unlike the status filter used for the own profile.
            ControlUtil.setTextView(this, R.id.tv_pet_count, TextUtil.getCommaNumber(JSONUtil.getJsonArray(userInfo, "pets").length()));
        }

        // The best-friend state comes from the local profile, not from the server response, so
        // clearing it locally after a delete takes effect at once.
        boolean isBestFriend = friendUid.equals(MyProfile.getProfile().getBestFriendUid());
        // Friends see either the set or the reset best-friend button, depending on the current
        // state. Non-friends see only the friend-request button.
        if (isFriend) {
            findViewById(R.id.btn_request_friend).setVisibility(View.GONE);
            View v = findViewById(R.id.btn_best_friend_on);
            v.setVisibility(isBestFriend ? View.GONE : View.VISIBLE);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmBestFriend();
                }
            });
            v = findViewById(R.id.btn_best_friend_off);
            v.setVisibility(isBestFriend ? View.VISIBLE : View.GONE);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {confirmResetBestFriend();
                }
            });
        } else {
            View v = findViewById(R.id.btn_request_friend);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmFriendRequest();
                }
            });
            v.setVisibility(View.VISIBLE);
            findViewById(R.id.btn_best_friend_on).setVisibility(View.GONE);
            findViewById(R.id.btn_best_friend_off).setVisibility(View.GONE);
        }

        findViewById(R.id.iv_best_friend).setVisibility(isBestFriend ? View.VISIBLE : View.GONE);
        // When hideVisit is set, only the visit button is hidden. The room captions are left as
        // they are.
        if (hideVisit) {
            findViewById(R.id.btn_visit_room).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btn_visit_room).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    visitRoom();
                }
            });
            findViewById(R.id.tv_friend_room).setVisibility(isBestFriend ? View.GONE : View.VISIBLE);
            findViewById(R.id.tv_best_friend_room).setVisibility(isBestFriend ? View.VISIBLE : View.GONE);
        }

        if (userInfo != null) {
            // 방 info 추출
            JSONArray profileRoom = JSONUtil.getJsonArray(userInfo, "rooms");
            int roomCount = profileRoom.length();
            UserRoomInfo profileRoomInfo[] = new UserRoomInfo[roomCount];
            for (int i = 0; i < roomCount; i++) profileRoomInfo[i] = new UserRoomInfo(JSONUtil.getJsonObject(profileRoom, i));

            // 방 영역 초기화
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout container = (LinearLayout) findViewById(R.id.layer_room_container);
            int roomSize = DisplayUtil.PixelFromDP((float) 36.5);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(roomSize, roomSize);
            container.removeAllViews();
            for (int i = 1; i <= 14; i++) {
                View vRoom = ControlUtil.safeInflate(inflater, R.layout.view_friend_room, null);
                ImageView ivRoom = (ImageView) vRoom.findViewById(R.id.iv_room);
                ivRoom.setImageResource(Constants.getRoomImageRes(i));
                ivRoom.setAlpha(hasRoom(profileRoomInfo, i) ? 1.0f : 0.15f);
                vRoom.findViewById(R.id.tv_default).setVisibility(isRoomDefault(profileRoomInfo, i) ? View.VISIBLE : View.INVISIBLE);
                container.addView(vRoom, lp);
            }

            // 뱃지 정보
            PetMasterBadgeView badgeView = (PetMasterBadgeView)findViewById(R.id.view_badge);
            // Badge data is read from the same user-info JSON through a HelloPetFriend wrapper.
            HelloPetFriend hpFriend = new HelloPetFriend(userInfo);
            FriendPet lastBadge = hpFriend.getLastBadgeInfo();
            badgeView.setBadgeInfo(lastBadge.getPetId(), hpFriend.getBadgeCountWithPetId(lastBadge.getPetId()));
            badgeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPetBook();
                }
            });
        }
    }

    /**
     * Level 0 shows the no-level text. Other levels are inserted comma-formatted, for example 1234
     * becomes "1,234".
     */
    String getLevelText(int level) {
        if (level == 0) return getString(R.string.game_ui_no_level);
        return String.format(getString(R.string.game_ui_profile_level), TextUtil.getCommaNumber(level));
    }

    /**
     * Returns the default flag of the first room with the given color, or false when no room has
     * that color.
     */
    boolean isRoomDefault(UserRoomInfo arInfo[], int color) {
        for (UserRoomInfo info : arInfo) {
            if (color == info.getColor()) return info.isDefault();
        }
        return false;
    }

    /**
     * True when any room has the given color. An empty array gives false.
     */
    boolean hasRoom(UserRoomInfo arInfo[], int color) {
        for (UserRoomInfo info : arInfo) {
            if (color == info.getColor()) return true;
        }
        return false;
    }

    /**
     * Blocked when the user is banned, which shows its own message, or when a best friend is
     * already set, since only one best-friend uid is kept.
     */
    void confirmBestFriend() {
        if (MyProfile.getProfile().showBannedMessage(this)) return;
        if (!TextUtil.isEmpty(MyProfile.getProfile().getBestFriendUid())) {
            AlertUtil.showAlertOK(this, getString(R.string.friend_alert_already_couple));
            return;
        }
        String nickname = JSONUtil.getJsonString(userInfo, "nickname");
        // Collapses any doubled 님 that comes from joining the nickname with the format text.
        String msg = String.format(getString(R.string.friend_alert_set_best_friend), nickname).replace("님님", "님");
        AlertUtil.showAlertConfirm(this, msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestBestFriend(false);
            }
        }, null);
    }

    void confirmResetBestFriend() {
        String nickname = JSONUtil.getJsonString(userInfo, "nickname");
        String msg = String.format(getString(R.string.friend_alert_reset_best_friend), nickname).replace("님님", "님");
        AlertUtil.showAlertConfirm(this, msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestBestFriend(true);
            }
        }, null);
    }

    /**
     * Checks the ban first, then whether the profile allows friend requests, before asking for
     * confirmation.
     */
    void confirmFriendRequest() {
        if (MyProfile.getProfile().showBannedMessage(this)) return;
        if (!MyProfile.getProfile().isAllowPetcafe()) {
            AlertUtil.showAlertOK(this, getString(R.string.request_friend_constraints));
            return;
        }
        String nickname = JSONUtil.getJsonString(userInfo, "nickname");
        AlertUtil.showAlertConfirm(this, String.format(getString(R.string.friend_alert_confirm_friend_request), nickname),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendFriendRequest();
                    }
                }, null);
    }

    void sendFriendRequest() {
        String msg = String.format(Constants.getResString(R.string.popup_alert_invite_friend), MyProfile.getProfile().getNickname(false));
        // Checks once more whether the user is already a friend, so no request is sent for an
        // existing friend. The message sent with the request is built from the sender's own
        // nickname.
        if (friendUid != null && userInfo != null && "Y".equals(JSONUtil.getJsonString(userInfo, "isFriend", "N"))) {
            // 친구일경우엔 친구 등록 요청 실패
            AlertUtil.showAlertOK(this, getString(R.string.friend_alert_already_friend));
        } else {
            // 친구신청
            AlertUtil.showProgress(this);
            JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("RequestFriend"));
            cmd.addPostBodyVariable("friendUid", friendUid);
            cmd.addPostBodyVariable("friendMessage", msg);
            cmd.setTag(2);
            cmd.setOnCommandResult(this);
            cmd.execute();
        }
    }

    /**
     * On success the OK button triggers a closing reload, the same way as in onCoupleResult. Event
     * 70 is dispatched right away.
     */
    void onFriendRequestResult(JSONCommand cmd) {
        if (cmd.getErrorCode() != 0) {
            AlertUtil.showAlertOK(this, cmd.getErrorMsg());
            return;
        }
        AlertUtil.showAlertOK(this, getString(R.string.friend_alert_sent_friend_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeOnReload = true;
                requestAllUserData(true, MyProfile.FLAG_USER_EXCEPT_NOTICE_LIST);
            }
        });
        EventDispatcher.getInstance().dispatchEvent(70, null);
    }

    /**
     * Opens the room screen for the shown user, identified by their uid.
     */
    void visitRoom() {
        Intent intent = new Intent(this, NewMyRoomActivity.class);
        intent.putExtra("friendUid", friendUid);
        startActivity(intent);
    }

    /**
     * Both add and delete send isBF=Y. Add uses RequestFriend with a message under tag 3, and
     * delete uses DeleteFriend under tag 4. Both results reach onCoupleResult.
     */
    void requestBestFriend(boolean bDelete) {
        AlertUtil.showProgress(this);
        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl(bDelete ? "DeleteFriend" : "RequestFriend"));
        cmd.setOnCommandResult(this);
        cmd.addPostBodyVariable("friendUid", friendUid);
        if (!bDelete) cmd.addPostBodyVariable("friendMessage", getString(R.string.friend_ui_friend_message));
        cmd.addPostBodyVariable("isBF", "Y");
        cmd.setTag(bDelete ? 4 : 3);
        cmd.execute();
    }

    @Override
    public void onPhotoLoaded(String[] arPath) {
        // Only the first selected path is used, and an empty selection is ignored.
        if (arPath == null || arPath.length == 0) return;
        PhotoStateData photoList[] = { new PhotoStateData(arPath[0]) };
        AlertUtil.showProgress(this);
        LoadPhotoCommand loadCmd = new LoadPhotoCommand(photoList, 1024, 160, 160, false);
        loadCmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                AlertUtil.hideProgress(UserProfileActivity.this);
                PhotoStateData img[] = ((LoadPhotoCommand)cmd).getPhotoList();
                // A missing list, an empty list or a null bitmap counts as failure and shows the
                // low-memory alert.
                PhotoStateData result = (img != null && img.length > 0 && img[0].getBitmap() != null) ? img[0] : null;
                if (result == null) {
                    AlertUtil.showAlertOK(UserProfileActivity.this, getString(R.string.photo_alert_low_memory));
                } else {
                    // The photo change resends the current nickname, so requestSetProfile runs the
                    // same length and bad-word checks on it.
                    requestSetProfile(MyProfile.getProfile().getNickname(true), result.getBitmap(), result.getThumbnail());
                }
            }
        });
        loadCmd.execute();
    }
}
