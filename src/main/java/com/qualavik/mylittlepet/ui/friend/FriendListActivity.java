/*
 * Shows the user's friend list screen, loads it page by page through FriendListView, and runs the
 * friend request, response, delete and invite actions on it. The activity is the list's event
 * listener: it builds the GetFriendList command for each page, turns the first page's pending
 * waits into a single waitingFriend, and after each successful load either handles the launch
 * intent or shows the pending popup. Request, delete and response calls are JSONCommands tagged 1,
 * 2 or 3, and their results come back through onCommandCompleted. On success each call ends by
 * setting needReload and forcing a user-data refresh, which reaches handleOnUserDataReady and
 * reloads the list; for a request this happens only after its alert is acknowledged. Popups report
 * their button presses back as numbered UI commands through onUICommand.
 */
package com.qualavik.mylittlepet.ui.friend;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.DisplayUtil;
import app.util.JSONUtil;
import app.util.Logger;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.data.WaitingFriend;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.common.JSONListViewBase;
import com.qualavik.mylittlepet.ui.common.SlideMenuView;
import com.qualavik.mylittlepet.ui.main.NewMyRoomActivity;
import com.qualavik.mylittlepet.ui.popups.AddFriendPopupView;
import com.qualavik.mylittlepet.ui.popups.WaitingFriendPopupView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.kakao.AppActionBuilder;
import com.kakao.AppActionInfoBuilder;
import com.kakao.KakaoLink;
import com.kakao.KakaoParameterException;
import com.kakao.KakaoTalkLinkMessageBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity itself is the click listener for the header buttons and for each row's profile
 * image and delete button, the result listener for its commands, the observer for event 70, the
 * target of popup UI commands and the list's event listener.
 */
public class FriendListActivity extends BaseActivity implements View.OnClickListener, Command.OnCommandCompletedListener,
        EventDispatcher.OnEventDispatchedListener, UICommandIntf, JSONListViewBase.JSONListViewEvent {
    /**
     * Holds the open add-friend popup so a successful request can dismiss it; onPopupDismissed
     * clears it when the popup closes.
     */
    AddFriendPopupView addFriendPopup;
    /**
     * The count last shown in the header; onResume compares it with the profile's count to catch
     * changes made while this screen was in the background.
     */
    int friendCount;
    /**
     * True while rows show delete buttons; row holders read it when binding and when a row is
     * slid.
     */
    boolean deleteMode;
    /**
     * Set once the launch intent has been acted on, and kept across recreation so the same intent
     * is not replayed.
     */
    boolean intentChecked;
    /**
     * The one pending friend request offered in a popup, taken either from intent extras or from
     * the first page's waits, and cleared when a response completes.
     */
    WaitingFriend waitingFriend;
    FriendListView listView;

    /**
     * These tags tell onCommandCompleted which of the three commands has finished.
     */
    final int requestTag = 1;
    final int deleteTag = 2;
    final int responseTag = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {
            intentChecked = savedInstanceState.getBoolean("intentChecked");
        }

        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "FriendListActivity - onCreate");

        setContentView(R.layout.activity_friend_list);
        initViews();
        // onEventDispatched only sets needReload for this event, so the list reloads on the next
        // onResume; onDestroy unregisters with the same number.
        EventDispatcher.getInstance().registerObserver(70, this);
    }

    @Override
    protected void requestAllUserData(boolean forceRequest, int typeFlags) {
        // listView is assigned only in initViews, so a call made before that skips the
        // swipe-refresh spinner.
        if(listView != null) listView.showLoadingProgress(true);
        super.requestAllUserData(forceRequest, typeFlags);
    }

    @Override
    protected boolean needShowUserDataProgress() { return false; }

    @Override
    protected void onResume() {
        super.onResume();

        // needReload starts true, so the first onResume always loads; later it also reloads when
        // event 70 or a finished action set the flag, or when the profile's friend count no longer
        // matches the header.
        if(friendCount != MyProfile.getProfile().getFriendCount()) needReload = true;
        if(needReload) requestAllUserData(true, 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // NOTE: 푸시 등으로 Activity가 새로 실행되는 경우 처음 받은 intent만 체크 하도록 함
        outState.putBoolean("intentChecked", intentChecked);
    }

    @Override
    protected void handleOnUserDataReady(boolean isUpdate) {
        super.handleOnUserDataReady(isUpdate);

        // 친구 / 펫 정보가 업데이트 되었을 수 있으므로 다시 보여준다.
        updateFriendCount();
        // When the data arrives as an update the flag clears; otherwise it stays set and the next
        // onResume requests again.
        needReload = !isUpdate;

        // The list listener is attached here, just before reloadList, so the list is first driven
        // only once user data is ready.
        listView.setJSONListEventListener(this);
        listView.reloadList();
    }

    void clearFriendTags() { if(listView != null) listView.clearFriendTags(); }

    /**
     * Runs after each successful list load and after any popup other than add-friend closes. Only
     * the first call reads the intent; later calls just offer the pending request. Example: a URI
     * with host "kakaolink" and query "cmd=invite&memberUid=123" resolves to "invite" and opens
     * the add-friend popup for 123. Without a URI, a type extra of "FQ" or "BQ" builds
     * waitingFriend from the intent, with "BQ" passed as isBF.
     */
    void handleIntent() {
        if(intentChecked) showPendingPopup();
        else {
            intentChecked = true;
            Uri data = getIntent().getData();
            if(data != null) {
                // The variable holds the URI host, then the cmd parameter when the host is
                // "kakaolink".
                String scheme = data.getHost();
                if("kakaolink".equals(scheme)) {
                    scheme = data.getQueryParameter("cmd");
                }
                if("invite".equals(scheme)) {
                    String friendUid = data.getQueryParameter("memberUid");
                    showAddFriendPopup(friendUid);
                }
            } else {
                String type = getIntent().getStringExtra("type");
                if("FQ".equals(type) || "BQ".equals(type)) {
                    boolean isBF = "BQ".equals(type);
                    waitingFriend = new WaitingFriend(getIntent(), isBF);
                    showWaitingFriendPopup(waitingFriend, isBF);
                } else {
                    showPendingPopup();
                }
            }
        }
    }

    @Override
    protected String getScreenName() {
        return "친구 리스트";
    }

    @Override
    public boolean needPauseAPICommand(JSONCommand apiCommand) { return false; }

    void showPendingPopup() {
        // Only one popup is shown at a time; a waiting request held back here is offered again
        // when a popup dismissal calls handleIntent.
        if(popupController.hasPopupView()) return;

        if(waitingFriend != null) showWaitingFriendPopup(waitingFriend, waitingFriend.isBestFriend());
    }

    void showWaitingFriendPopup(WaitingFriend waitingFriend, boolean isBF) {
        WaitingFriendPopupView view = new WaitingFriendPopupView(this, popupController, this, waitingFriend, isBF);
        view.show();
    }

    void updateFriendCount() {
        friendCount = MyProfile.getProfile().getFriendCount();
        // Shown with grouping commas, e.g. 1234 becomes "1,234".
        ControlUtil.setTextView(this, R.id.tv_friend_count, TextUtil.getCommaNumber(friendCount));
        boolean empty = (friendCount == 0);

        // With no friends, the delete button is disabled and drawn at half opacity.
        findViewById(R.id.btn_delete_friend).setEnabled(!empty);
        findViewById(R.id.btn_delete_friend).setAlpha(empty ? 0.5f:1.0f);

        // Outside delete mode the finish button is disabled and fully transparent as well as GONE.
        findViewById(R.id.btn_finish_delete).setEnabled(deleteMode);
        findViewById(R.id.btn_finish_delete).setAlpha(deleteMode ? 1.0f:0.0f);

        findViewById(R.id.btn_delete_friend).setVisibility(deleteMode ? View.GONE:View.VISIBLE);
        findViewById(R.id.btn_finish_delete).setVisibility(deleteMode ? View.VISIBLE:View.GONE);
    }

    void initViews() {
        findViewById(R.id.layer_body).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_add_friend).setOnClickListener(this);
        findViewById(R.id.btn_delete_friend).setOnClickListener(this);
        findViewById(R.id.btn_finish_delete).setOnClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(this);

        listView = (FriendListView)findViewById(R.id.list_view);
        // The list switches to this container when it has no rows.
        listView.setEmptyView(findViewById(R.id.layer_empty_container));
        updateFriendCount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventDispatcher.getInstance().unregisterObserver(70, this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_close:
                finish();
                break;
            case R.id.btn_add_friend:
                showAddFriendPopup((String)null);
                break;
            case R.id.btn_delete_friend:
            case R.id.btn_finish_delete:
                toggleDeleteMode();
                break;
            // Row delete buttons and profile images share this listener; their tag, set in
            // setItemData, holds the row's friend.
            case R.id.btn_delete:
                confirmDeleteFriend((HelloPetFriend) view.getTag());
                break;
            case R.id.image_user_profile:
                openUserProfile(view);
                break;
        }
    }

    /**
     * Swaps the header between normal and delete layouts. Entering delete mode clears every row's
     * slide tag, so no row stays half open. The adapter is then notified so each row rebinds and
     * calls setFixedMode with the new mode.
     */
    void toggleDeleteMode() {
        deleteMode = (!deleteMode);
        findViewById(R.id.btn_delete_friend).setVisibility(deleteMode ? View.GONE:View.VISIBLE);
        findViewById(R.id.btn_finish_delete).setVisibility(deleteMode ? View.VISIBLE:View.GONE);
        findViewById(R.id.btn_finish_delete).setEnabled(deleteMode);
        findViewById(R.id.btn_finish_delete).setAlpha(deleteMode ? 1.0f:0.0f);
        findViewById(R.id.btn_close).setVisibility(deleteMode ? View.GONE:View.VISIBLE);
        findViewById(R.id.btn_add_friend).setVisibility(deleteMode ? View.GONE:View.VISIBLE);
        findViewById(R.id.layer_friend_title).setVisibility(deleteMode ? View.GONE:View.VISIBLE);
        findViewById(R.id.tv_title_delete_friend).setVisibility(deleteMode ? View.VISIBLE:View.GONE);

        if(deleteMode) clearFriendTags();
        listView.updateChanged();
    }

    void openUserProfile(View view) {
        HelloPetFriend friend = (HelloPetFriend) view.getTag();
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("friendUid", friend.getMemberUid());
        startActivity(intent);
    }

    void showAddFriendPopup(String friendUid) {
        addFriendPopup = new AddFriendPopupView(this, popupController, this, friendUid);
        addFriendPopup.show();
    }

    @Override
    public void onCommandCompleted(Command command) {
        // The progress shown by the send methods is hidden first, so it is gone even when
        // checkNeedUpdate ends the handling early.
        AlertUtil.hideProgress(this);
        JSONCommand jsonCommand = (JSONCommand) command;

        if (checkNeedUpdate(jsonCommand)) {
            return;
        }

        switch (command.getTag()) {
            case requestTag:
                onRequestFriendCompleted(jsonCommand);
                break;
            case deleteTag:
                onDeleteFriendCompleted(jsonCommand);
                break;
            case responseTag:
                onResponseFriendCompleted(jsonCommand);
                break;
        }
    }

    void onResponseFriendCompleted(JSONCommand command) {
        // Cleared on failure too, so showPendingPopup does not offer the same request again; a
        // later first-page load can set it anew.
        waitingFriend = null;
        if(command.getErrorCode() != 0) {
            AlertUtil.showAlertOK(this, command.getErrorMsg());
        } else {
            needReload = true;
            requestAllUserData(true, 0);
        }
    }

    void openMyRoom(HelloPetFriend friend) {
        Intent intent = new Intent(this, NewMyRoomActivity.class);
        intent.putExtra("friendUid", friend.getMemberUid());
        startActivity(intent);
    }

    /**
     * Popup codes as handled here: 4 carries a list of member JSONObjects to invite, 8 a Pair of
     * member ids and message, 10 or 15 accept the waiting request, 11 or 16 decline it, 7 reports
     * a dismissed popup view with its button type, and 9 carries a KakaoTalk invite message.
     */
    @Override
    public void onUICommand(int command, Object data, int data1, int data2) {
        switch (command) {
            case 4:
                inviteFriends((ArrayList<JSONObject>)data);
                break;
            case 8:
                Pair<String, String> pair = (Pair<String, String>) data;
                sendFriendRequest(pair.first, pair.second);
                break;
            case 10:
            case 15:
                sendFriendResponse(true);
                break;
            case 11:
            case 16:
                sendFriendResponse(false);
                break;
            case 7:
                onPopupDismissed((View)data, data1);
                break;
            case 9:
                sendKakaoInvite((String)data);
                break;
        }
    }

    void onPopupDismissed(View popupView, int btnType) {
        // Closing the add-friend popup only drops its reference. Closing any other popup calls
        // handleIntent, which by then only offers a pending waiting request.
        if(popupView.getClass().equals(AddFriendPopupView.class)) {
            addFriendPopup = null;
        } else {
            handleIntent();
        }
    }

    /**
     * Joins the members' uids into one comma list, e.g. members 12 and 34 give "12,34". A single
     * request is then sent for all of them, with the invite text formatted around the user's
     * nickname.
     */
    void inviteFriends(ArrayList<JSONObject> memberList) {
        StringBuffer sb = new StringBuffer();

        for(JSONObject member : memberList) {
            if(sb.length() > 0) sb.append(',');
            sb.append(JSONUtil.getJsonString(member, "memberUid"));
        }

        String myNickname = MyProfile.getProfile().getNickname(false);
        String format = Constants.getResString(R.string.popup_alert_invite_friend);
        String message = String.format(format, myNickname);
        sendFriendRequest(sb.toString(), message);
    }

    /**
     * Needs waitingFriend to be set, as it is whenever a waiting-friend popup was shown.
     */
    void sendFriendResponse(boolean accept) {
        AlertUtil.showProgress(this);
        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("ResponseFriend"));
        command.addPostBodyVariable("friendUid", waitingFriend.getMemberUid());
        command.addPostBodyVariable("accept", accept ? "Y":"N");
        // isBF is posted only for a best-friend request.
        if(waitingFriend.isBestFriend()) command.addPostBodyVariable("isBF", waitingFriend.isBestFriend() ? "Y":"N");
        command.setTag(responseTag);
        command.setOnCommandResult(this);
        command.execute();
    }

    /**
     * Adds the user's own comma-formatted account number to the message and builds a KakaoTalk
     * link with that text, an app button and a 500x500 image. The button's execute parameter,
     * cmd=invite&memberUid=<own uid>, is what handleIntent reads on the receiving side. A
     * KakaoParameterException is only printed: nothing is sent and no alert is shown.
     */
    void sendKakaoInvite(String message) {
        KakaoLink kakaoLink = null;
        try {
            String myFriendID = TextUtil.getCommaNumber(MyProfile.getInstance().getMemberUid());
            String friendIDString = String.format(getString(R.string.friend_ui_account_no), myFriendID);
            message += friendIDString;

            kakaoLink = KakaoLink.getKakaoLink(this);
            KakaoTalkLinkMessageBuilder kakaoBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();
            kakaoBuilder.addText(message);

            // execParam
            String execParam = "cmd=invite" + "&memberUid=" + MyProfile.getInstance().getMemberUid();

            // button
            String buttonTitle = getString(R.string.friend_button_friend_request);
            kakaoBuilder.addAppButton(buttonTitle,
                    new AppActionBuilder()
                            .addActionInfo(
                                    AppActionInfoBuilder.createAndroidActionInfoBuilder()
                                            .setExecuteParam(execParam)
                                            .setMarketParam("referrer=kakaotalklink")
                                            .build())
                            .build());

            kakaoBuilder.addImage(getString(R.string.friend_link_logo), 500, 500);

            kakaoLink.sendMessage(kakaoBuilder.build(), this);

        } catch (KakaoParameterException e) {
            e.printStackTrace();
        }
    }

    void sendFriendRequest(String memberIDs, String message) {
        AlertUtil.showProgress(this);
        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("RequestFriend"));
        // memberIDs may be one uid or a comma list built by inviteFriends.
        command.addPostBodyVariable("friendUid", memberIDs);
        command.addPostBodyVariable("friendMessage", message);
        command.setTag(requestTag);
        command.setOnCommandResult(this);
        command.execute();
    }

    void onRequestFriendCompleted(JSONCommand command) {
        if(command.getErrorCode() != 0) {
            AlertUtil.showAlertOK(this, command.getErrorMsg());
        } else {
            // 팝업을 닫아주고, 완료 메시지 표시
            if(addFriendPopup != null) {
                addFriendPopup.dismiss();
                addFriendPopup = null;
            }

            // The list is reloaded only after the user taps OK on this alert.
            AlertUtil.showAlertOK(this, getString(R.string.friend_alert_sent_invitation), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    needReload = true;
                    requestAllUserData(true, 0);
                }
            });
        }
    }

    void confirmDeleteFriend(final HelloPetFriend friend) {
        String bestFriendUid = MyProfile.getProfile().getBestFriendUid();
        // The best-friend wording is used when the friend's uid equals the profile's best-friend
        // uid; with no best friend set, only a friend with a null uid would match.
        boolean isBestFriend = bestFriendUid == null ? friend.getMemberUid() == null : bestFriendUid.equals(friend.getMemberUid());
        String message = String.format(getString(isBestFriend ? R.string.friend_ui_alert_delete_best_friend : R.string.friend_alert_delete_friend), friend.getName());

        // The delete call is sent only from the confirm button; cancel has no listener and just
        // closes the dialog.
        AlertUtil.showAlertConfirm(this, true, message,
                getString(R.string.common_button_delete),
                getString(R.string.common_button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertUtil.showProgress(FriendListActivity.this);
                        JSONCommand command = new JSONCommand(FriendListActivity.this, Constants.getAPIUrl("DeleteFriend"));
                        command.addPostBodyVariable("friendUid", friend.getMemberUid());
                        command.setTag(deleteTag);
                        command.setOnCommandResult(FriendListActivity.this);
                        command.execute();
                    }
                }, null);
    }

    void onDeleteFriendCompleted(JSONCommand command) {
        if(command.getErrorCode() != 0) {
            AlertUtil.showAlertOK(this, command.getErrorMsg());
        } else {
            needReload = true;
            requestAllUserData(true, 0);
        }
    }

    /**
     * Starts true so the first onResume always loads.
     */
    boolean needReload = true;

    @Override
    public void onJSONListViewStateChange(JSONListViewBase listView, boolean bFailed, int totalCount) {
        if(!bFailed) {
            if(this.listView.isFirstPage()) clearFriendTags();

            handleIntent();

            if(totalCount > MyProfile.getProfile().getFriendCount()) {
                MyProfile.getProfile().setFriendCount(totalCount);
                updateFriendCount();
            }
        }
    }

    @Override
    public JSONCommand getAPICommand(JSONListViewBase listView, int pageNo) {
        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("GetFriendList"));
        // The list counts pages from 0 and the API from 1, so pageNo 0 is sent as "1".
        command.addPostBodyVariable("page", "" + (pageNo + 1));
        return command;
    }

    @Override
    public int getItemViewType(JSONListViewBase listView, int pos, Object item) { return 0; }

    @Override
    public int getPrevUid(JSONListViewBase listView, JSONObject jsonRoot) {
        // Returns -1 unless the response's hasMore is exactly "Y"; otherwise it returns the
        // current prevUid plus one, e.g. 0 becomes 1.
        if(!"Y".equals(JSONUtil.getJsonString(jsonRoot, "hasMore"))) return -1;
        return this.listView.getPrevUid() + 1;
    }

    @Override
    public JSONArray parseItems(JSONListViewBase listView, JSONObject jsonRoot, int pageNo) {
        // Only the first page resets waitingFriend: the first entry of "waits" is used, and if
        // there is none, the first entry of "bfWaits", flagged as best friend. Later pages leave
        // it as it is.
        if(this.listView.isFirstPage()) {
            waitingFriend = null;
            JSONArray jsonList = JSONUtil.getJsonArray(jsonRoot, "waits");
            if (jsonList != null && jsonList.length() > 0) {
                waitingFriend = new WaitingFriend(JSONUtil.getJsonObject(jsonList, 0), false);
            }

            if (waitingFriend == null) {
                jsonList = JSONUtil.getJsonArray(jsonRoot, "bfWaits");
                if (jsonList != null && jsonList.length() > 0) {
                    waitingFriend = new WaitingFriend(JSONUtil.getJsonObject(jsonList, 0), true);
                }
            }
        }

        return JSONUtil.getJsonArray(jsonRoot, "friends");
    }

    @Override
    public boolean onJSONError(JSONCommand command) {
        // An error on the first page shows the message and closes the screen when OK is tapped;
        // errors on later pages show nothing here.
        if(listView.isFirstPage()) {
            AlertUtil.showAlertOK(this, command.getErrorMsg(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { finish(); }
            });
        }
        return false;
    }

    @Override
    public boolean checkOnRefresh() {
        // Forces a user-data refresh, which reaches handleOnUserDataReady and reloads the list
        // from the first page.
        requestAllUserData(true, 0);
        return true;
    }

    @Override
    public JSONListViewBase.BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row is a SlideMenuView built from row_friend_item, with layout_menu_container as
        // its slide-out menu.
        return new FriendRowHolder(new SlideMenuView(getApplicationContext(), R.layout.row_friend_item, R.id.layout_menu_container));
    }

    @Override
    public void onBindViewHolder(JSONListViewBase.BaseViewHolder holder, int pos, Object item) {
        holder.setItemData(pos, item);
    }

    @Override
    public void onEventDispatched(int event, Object param) {
        if(event == 70) needReload = true;
    }

    /**
     * Binds one friend to a reusable row. The listeners are set once in the constructor and read
     * the friend field, so they always act on the friend most recently bound.
     */
    class FriendRowHolder extends JSONListViewBase.BaseViewHolder {
        HelloPetFriend friend;

        SimpleDraweeView profileImage;
        View coupleIcon;
        TextView titleText;
        ImageView gradeImage;
        TextView descText;
        LinearLayout roomContainer;
        View deleteButton;

        public FriendRowHolder(View view) {
            super(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { openMyRoom(friend); }
            });
            profileImage = (SimpleDraweeView) view.findViewById(R.id.image_user_profile);
            profileImage.setOnClickListener(FriendListActivity.this);

            coupleIcon = view.findViewById(R.id.iv_couple);
            titleText = (TextView) view.findViewById(R.id.tv_row_title);
            gradeImage = (ImageView) view.findViewById(R.id.iv_master_grade);
            descText = (TextView) view.findViewById(R.id.tv_row_desc);
            roomContainer = (LinearLayout) view.findViewById(R.id.layer_room_container);
            deleteButton = view.findViewById(R.id.btn_delete);
            deleteButton.setOnClickListener(FriendListActivity.this);

            SlideMenuView menuView = (SlideMenuView) view;
            menuView.setOnClickCell(new SlideMenuView.OnClickCell() {
                @Override
                public void onClickCell(SlideMenuView slideMenuView) { openMyRoom(friend); }
            });

            menuView.setOnSlideCell(new SlideMenuView.OnSlideCell() {
                @Override
                public void onSlideCell(SlideMenuView view, boolean openStatus) {
                    // Tag 1 records an open slide menu and 0 a closed one, so setItemData can
                    // restore the state after a rebind; in delete mode the tag is left unchanged.
                    if(!deleteMode) friend.setTag(openStatus ? 1:0);
                }
            });
        }

        @Override
        public void setItemData(int pos, Object item) {
            friend = (HelloPetFriend)item;
            ControlUtil.setPhotoImageView(profileImage, friend.getImageUrl());
            profileImage.setTag(friend);

            // getMemberUid must not be null here; the couple icon shows only for the profile's
            // best friend.
            boolean isCouple = friend.getMemberUid().equals(MyProfile.getProfile().getBestFriendUid());
            coupleIcon.setVisibility(isCouple ? View.VISIBLE:View.GONE);

            titleText.setText(friend.getName());

            ControlUtil.setMasterGrade(gradeImage, friend.getMasterGrade());

            descText.setText(friend.getPetNames());
            deleteButton.setTag(friend);

            ((SlideMenuView)itemView).setFixedMode(deleteMode, friend.getTag() == 1);

            // Rebuilds the 14 room slots, each 23dp square, on every bind. Room i+1 (1 to 14) is
            // fully opaque when the friend hasRoomColor and at 15% otherwise. Its default label is
            // INVISIBLE rather than GONE, so every slot keeps the same layout.
            int boxSize = DisplayUtil.PixelFromDP(23);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(boxSize, boxSize);
            roomContainer.removeAllViews();
            for (int i = 0; i < 14; i++) {
                View layer = safeInflate(R.layout.view_friend_room);
                ImageView ivRoom = (ImageView)layer.findViewById(R.id.iv_room);
                ivRoom.setImageResource(Constants.getRoomImageRes(i+1));
                ivRoom.setAlpha(friend.hasRoomColor(i+1) ? 1.0f:0.15f);
                layer.findViewById(R.id.tv_default).setVisibility(friend.isRoomDefault(i+1) ? View.VISIBLE:View.INVISIBLE);
                roomContainer.addView(layer, params);
            }
        }
    }
}
