package com.qualavik.mylittlepet.ui.noti;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.AppUtil;
import app.util.JSONUtil;
import app.util.PrefUtil;
import app.util.TextUtil;
import app.util.TimeUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.PetInfo;
import com.qualavik.mylittlepet.pet.VisitingPetInfo;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.common.JSONListView;
import com.qualavik.mylittlepet.ui.common.JSONListViewBase;
import com.qualavik.mylittlepet.ui.friend.FriendListActivity;
import com.qualavik.mylittlepet.ui.friend.PetBookActivity;
import com.qualavik.mylittlepet.ui.friend.UserLogActivity;
import com.qualavik.mylittlepet.ui.friend.UserProfileActivity;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.main.NewMyRoomActivity;
import com.qualavik.mylittlepet.ui.main.PlayHelloActivity;
import com.qualavik.mylittlepet.ui.main.SendHelloActivity;
import com.qualavik.mylittlepet.ui.petcafe.ArticleDetailActivity;
import com.qualavik.mylittlepet.ui.petpark.PetDetailActivity;
import com.qualavik.mylittlepet.ui.petpark.PetParkActivity;
import com.qualavik.mylittlepet.ui.popups.HeartRewardPopupView;
import com.qualavik.mylittlepet.ui.popups.PetMessagePopupView;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 알림 목록 Activity
 */
public class NotiListActivity extends BaseActivity implements View.OnClickListener, JSONListViewBase.JSONListViewEvent {
    int tabIndex;
    JSONListView listView;
    TextView myNewsTab, noticeTab;

    long lastReadDate;					// 마지막 열람 시간
    boolean firstPage;
    /**
     * Starts true so only the first load shows the progress dialog. Once a load finishes, it stays
     * false, and tab switches and paging load without it.
     */
    boolean progressShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_noti_list);

        String strFilter = getIntent().getStringExtra("filter");
        // Tab 0 is the notice tab, sent as filter "N", and tab 1 is my news, sent as "P". Only an
        // extra of exactly "P" opens tab 1, and a missing extra opens tab 0.
        tabIndex = "P".equals(strFilter) ? 1 : 0;

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    void initViews() {
        noticeTab = (TextView)findViewById(R.id.tv_notice_tab);
        noticeTab.setSelected(tabIndex == 0);
        noticeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0);
            }
        });

        myNewsTab = (TextView)findViewById(R.id.tv_my_news_tab);
        myNewsTab.setSelected(tabIndex == 1);
        myNewsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
            }
        });

        listView = (JSONListView)findViewById(R.id.list_view);
        View emptyView = findViewById(R.id.tv_empty_list);
        listView.setEmptyView(emptyView);
        listView.setJSONListEventListener(this);
        listView.reloadList();

        findViewById(R.id.btn_close).setOnClickListener(this);
    }

    void selectTab(int nIndex) {
        // Selecting the tab already shown does not reload the list.
        if(tabIndex == nIndex) return;

        tabIndex = nIndex;
        noticeTab.setSelected(tabIndex == 0);
        myNewsTab.setSelected(tabIndex == 1);

        listView.reloadList();
    }

    @Override
    public void onJSONListViewStateChange(JSONListViewBase listView, boolean isLoading, int nRows) {
        if(!isLoading) {
            if(progressShown) {
                progressShown = false;
                AlertUtil.hideProgress(this);
            }
        }
        else {
            // Each new load restores the no-item text, replacing an error message left by
            // onJSONError.
            ControlUtil.setTextView(this, R.id.tv_empty_list, getString(R.string.notice_alert_no_item));
            if(progressShown) {
                AlertUtil.showProgress(this);
            }
        }
    }

    @Override
    public int getPrevUid(JSONListViewBase listView, JSONObject jsonObj) {
        // -1 tells the list there is no further page. That happens when hasMore is not "Y" or when
        // prevUid is missing.
        String strHasMore = JSONUtil.getJsonString(jsonObj, "hasMore");
        if (!"Y".equals(strHasMore)) {
            return -1;
        }
        return JSONUtil.getJsonInt(jsonObj,"prevUid", -1);
    }

    @Override
    public JSONCommand getAPICommand(JSONListViewBase listView, int nPrevUid) {
        JSONCommand cmdFeed = new JSONCommand(this, Constants.getAPIUrl("GetFeedList"));
        cmdFeed.addPostBodyVariable("filter", (tabIndex == 0 ? "N" : "P"));
        // A positive prevUid requests the next page. Zero or a negative value starts over as the
        // first page, which is when lastReadDate is taken. It is read here, before parseItems
        // passes the newest regDate to resetRecentFeedDate or resetRecentMyNewsDate, so the unread
        // marks compare against the value held when the first page was requested.
        if(nPrevUid > 0) {
            cmdFeed.addPostBodyVariable("prevUid", ""+nPrevUid);
            firstPage = false;
        }
        else {
            firstPage = true;

            if(tabIndex == 0) {
                lastReadDate = MyProfile.getUserActionData().getLastReadFeedDate();
            }
            else {
                lastReadDate = MyProfile.getUserActionData().getLastReadMyNewsDate();
            }
        }
        return cmdFeed;
    }


    @Override
    public JSONArray parseItems(JSONListViewBase listView, JSONObject jsonResult, int nPrevUid) {
        JSONArray jsonList = JSONUtil.getJsonArray(jsonResult, "feedList");
        // A missing feedList is returned as null and resets nothing.
        if(jsonList != null) {
            int i, nCount = jsonList.length();
            long recentLastDate = 0;
            // Every item is scanned for the largest regDate, so the order of the server list does
            // not matter. An empty list leaves recentLastDate at 0, and that 0 is still passed on
            // for a first page.
            for(i = nCount-1; i >= 0; i--) {
                JSONObject jsonFeed = JSONUtil.getJsonObject(jsonList, i);
                // regDate is in seconds and is scaled to milliseconds, e.g. 1500 becomes
                // 1,500,000. A missing regDate gives 0.
                long time = JSONUtil.getJsonLong(jsonFeed, "regDate", 0) * 1000l;
                if(time > recentLastDate) {
                    recentLastDate = time;
                }
            }
            // Only the first page moves the recent date. firstPage is cleared so later pages of
            // the same load cannot move it again.
            if(firstPage) {
                if(tabIndex == 0) {
                    MyProfile.getUserActionData().resetRecentFeedDate(recentLastDate);
                }
                else {
                    MyProfile.getUserActionData().resetRecentMyNewsDate(recentLastDate);
                }
                firstPage = false;
            }
        }
        return jsonList;
    }

    @Override
    public JSONListViewBase.BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // These numbers must match what getItemViewType returns: 0 notice, 1 gift, 2 friend line,
        // 3 pet image. Any other value yields no holder.
        switch(viewType) {
            case 0:
                return new NotiItemViewHolder(safeInflate(R.layout.row_noti_item_noti), viewType);
            case 1:
                return new NotiItemViewHolder(safeInflate(R.layout.row_noti_item_gift), viewType);
            case 2:
                return new NotiItemViewHolder(safeInflate(R.layout.row_noti_item_friend), viewType);
            case 3:
                return new NotiItemViewHolder(safeInflate(R.layout.row_noti_item_pet), viewType);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(JSONListViewBase.BaseViewHolder viewHolder, int position, Object jsonObj) {
        viewHolder.setItemData(position, jsonObj);
    }

    class NotiItemViewHolder extends JSONListViewBase.BaseViewHolder {
        public NotiItemViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;

            rootView = itemView.findViewById(R.id.item_root_view);
            newDot = itemView.findViewById(R.id.view_new_dot);
            profileImage = (SimpleDraweeView) itemView.findViewById(R.id.image_user_profile);
            // These views are looked up under item_root_view, so every row layout must nest them
            // inside it.
            petImage = (ImageView) rootView.findViewById(R.id.image_pet);

            titleText = (TextView) rootView.findViewById(R.id.tv_row_title);
            dateText = (TextView) rootView.findViewById(R.id.tv_row_regdate);
            statusText = (TextView) rootView.findViewById(R.id.tv_row_status);
        }
        int viewType;
        View rootView;
        View newDot;
        SimpleDraweeView profileImage;
        ImageView petImage;
        TextView titleText, dateText, statusText;

        @Override
        public void setItemData(int position, Object jsonObj) {
            JSONObject jsonItem = (JSONObject) jsonObj;

            // This is the same seconds-to-milliseconds scaling as in parseItems. An item whose
            // time equals lastReadDate counts as read.
            long time = TextUtil.parseLong(JSONUtil.getJsonString(jsonItem, "regDate")) * 1000l;
            boolean isRead = time <= lastReadDate;

            HelloPetFriend friendInfo = new HelloPetFriend(jsonItem);
            String dateStr = TimeUtil.getRecentTimeString(time);
            String strMsg = JSONUtil.getJsonString(jsonItem, "message");
            String strImageURL = JSONUtil.getJsonString(jsonItem, "imageUrl");

            // The enabled state shows whether a target exists, but the row always takes clicks.
            // handleItemClick resolves the target again and ignores a null result. The listener
            // reads the item from the tag, so a recycled holder always acts on the item it shows
            // now.
            boolean clickable = isItemClickable(listView, position, jsonItem);
            rootView.setEnabled(clickable);
            rootView.setClickable(true);
            rootView.setTag(jsonItem);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleItemClick((JSONObject) v.getTag());
                }
            });

            String feedType = JSONUtil.getJsonString(jsonItem, "type");
            String strPetId = JSONUtil.getJsonString(jsonItem, "petId");
            if(strMsg != null) {
                String petName = JSONUtil.getJsonString(jsonItem, "petName");
                String friendName = AppConfig.getFriendName(jsonItem);
                String memberName = MyProfile.getProfile().getNickname(false);
                // Despite its name, petId holds the display word for the pet. It starts as the
                // generic pet string and becomes the localized resource name only when petId is
                // present and its resource loads.
                String petId = getString(R.string.common_ui_pet);
                if(strPetId != null) {
                    // {펫종류} 의 번역된 정보로 대치한다.
                    ObjResource resource = ObjResManager.getInstance().loadObjResource(getApplicationContext(), "pet", strPetId);
                    if(resource != null) {
                        petId = resource.getObjInfo().getName();
                    }
                }
                // Each placeholder is swapped for a highlighted name. When the name is null, the
                // token is left in the text as it is.
                if(friendName != null) {
                    strMsg = strMsg.replace("[[FRIEND_UID]]", "<font color='#ffce55'>" + friendName + "</font>");
                }
                if(memberName != null) {
                    strMsg = strMsg.replace("[[MEMBER_UID]]", "<font color='#ffce55'>" + memberName + "</font>");
                }
                if(petId != null) {
                    strMsg = strMsg.replace("[[PET_ID]]", "<font color='#ffce55'>" + petId + "</font>");
                }
                if(petName != null) {
                    strMsg = strMsg.replace("[[PET_NAME]]", "<font color='#ffce55'>" + petName + "</font>");
                }
            }

            // Extra lines are joined with <br/> because the title is rendered through
            // Html.fromHtml.
            if("SC".equals(feedType) || "FC".equals(feedType)) {
                // 수신된 펫 메시지를 표시한다.
                String petMessage = JSONUtil.getJsonString(jsonItem, "petMessage");
                if(petMessage != null) {
                    strMsg += "<br/>" + getString(R.string.noti_ui_received_message) + " : " + petMessage;
                }
            }
            else if("FG".equals(feedType)) {
                // 선물 메시지를 표시한다.
                String giftMessage = JSONUtil.getJsonString(jsonItem, "giftMessage");
                if(giftMessage != null) {
                    strMsg += "<br/>" + getString(R.string.noti_ui_gift_message) + " : " + giftMessage;
                }
            }


            if(viewType == 2) {
                // friend photo
                ControlUtil.setPhotoImageView(profileImage, strImageURL, friendInfo);
            }
            else if(viewType == 3) {
                // pet image
                ObjResource resource = ObjResManager.getInstance().loadObjResource(NotiListActivity.this, "pet", strPetId);
                if(resource != null) {
                    ObjAction action;
                    // Chick pets take action id 9 and all other pets take id 1. The action's
                    // default frame supplies the thumbnail.
                    if(PetInfo.isChick(strPetId)) {
                        action = resource.getObjActionById(9);
                    }
                    else {
                        action = resource.getObjActionById(1);
                    }
                    Bitmap bm = resource.getBitmapForFrame(action.getFrames()[action.getDefaultFrameIndex()], true);
                    if(bm != null)
                        petImage.setImageBitmap(bm.copy(Bitmap.Config.ARGB_8888, false));
                }
                else {
                    // Clears the image so a recycled row does not keep the previous pet.
                    petImage.setImageBitmap(null);
                }
            }
            // Not every row layout has a profile image. The tag carries the item to
            // openUserProfile through onClick.
            if(profileImage != null) {
                profileImage.setOnClickListener(NotiListActivity.this);
                profileImage.setTag(jsonItem);
            }
            titleText.setText(Html.fromHtml(strMsg));
            dateText.setVisibility(TextUtil.isEmpty(dateStr) ? View.GONE : View.VISIBLE);
            dateText.setText(dateStr);

            // Received wins over expired when both apply. An expiredDate of 0 never expires, and a
            // missing status defaults to "2", meaning not received.
            if("FG".equals(feedType) || "DG".equals(feedType) || "SG".equals(feedType)) {
                long lExpiredDate = JSONUtil.getJsonLong(jsonItem, "expiredDate", 0) * 1000;
                boolean bExpired = lExpiredDate != 0 && AppConfig.getCurrentServerTime() > lExpiredDate;
                boolean bReceived = "1".equals(JSONUtil.getJsonString(jsonItem, "status", "2"));
                // A special gift not marked received by status counts as received when its feedUid
                // equals the stored LastSpecialGiftUid preference.
                if(!bReceived && "SG".equals(feedType)) {
                    // 스페셜 선물은 마지막으로 받은 선물의 feedUid 와 비교하여 받음 여부를 확인한다.
                    String lastUid = PrefUtil.getStrValue(getApplicationContext(), "LastSpecialGiftUid", null);
                    bReceived = JSONUtil.getJsonString(jsonItem, "feedUid").equals(lastUid);
                }
                statusText.setText(bReceived ? getString(R.string.noti_ui_given) : bExpired ? getString(R.string.noti_ui_expired) : "");
            }
            else {
                statusText.setText("");
            }

            // An unread row is shown selected and with the new dot. A read row hides the dot.
            itemView.setSelected(!isRead);
            newDot.setVisibility(isRead ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getItemViewType(JSONListViewBase listView, int position, Object jsonObj) {
        JSONObject jsonItem = (JSONObject) jsonObj;
        JSONObject jsonFeed = jsonItem;

        String feedType = JSONUtil.getJsonString(jsonFeed, "type");
        // DG and SG use the gift layout, while FG falls into the friend line layout below. Types
        // in none of these lists get layout 0.
        if("DG".equals(feedType) || "SG".equals(feedType)) {
            // gift message
            return 1;
        }
        if("FQ".equals(feedType)
                || "FW".equals(feedType)
                || "FA".equals(feedType)
                || "FR".equals(feedType)
                || "FB".equals(feedType)
                || "SC".equals(feedType)
                || "FC".equals(feedType)
                || "FN".equals(feedType)
                || "GS".equals(feedType)
                || "GR".equals(feedType)
                || "FJ".equals(feedType)
                || "FG".equals(feedType)
                || "BQ".equals(feedType)
                || "BW".equals(feedType)
                || "BA".equals(feedType)
                || "HQ".equals(feedType)
                || "GC".equals(feedType)
                || "FD".equals(feedType)
                || "FL".equals(feedType)
                || "CW".equals(feedType)
                || "CR".equals(feedType)
                || "CL".equals(feedType)
                || "CM".equals(feedType)) {
            // line (friend profile + message)
            return 2;
        }
        if("PG".equals(feedType) || "PB".equals(feedType) || "PR".equals(feedType)) {
            // pet image + message
            return 3;
        }
        return 0;
    }

    @Override
    public boolean onJSONError(JSONCommand cmdFeed) {
        // When checkNeedUpdate handles the error, nothing else is shown. Otherwise the error text
        // goes into the empty view until the next load.
        if(checkNeedUpdate(cmdFeed)) return true;

        ControlUtil.setTextView(this, R.id.tv_empty_list, cmdFeed.getErrorMsg());
        return false;
    }

    /**
     * cell 이 클릭 가능한지 확인
     * @param listView
     * @param position cell index
     * @param jsonObj 대응하는 Json 객체
     * @return 클릭 가능여부
     */
    boolean isItemClickable(JSONListViewBase listView, int position, Object jsonObj) {
        JSONObject jsonItem = (JSONObject)jsonObj;
        String feedType = JSONUtil.getJsonString(jsonItem, "type");
        String clickType = resolveTargetType(feedType, jsonItem);
        return clickType != null;
    }

    /**
     * Order matters here. A non-empty url wins over every type, and GC, the cafe types and HR
     * return before the expiry check. The types in the next test skip that check. Every other type
     * becomes unclickable once it is expired or has status "1".
     */
    String resolveTargetType(String feedType, JSONObject jsonItem) {
        // url 항목이 비여있지 않은경우 웹브라우저를 띄운다.
        String webUrl = JSONUtil.getJsonString(jsonItem, "url");
        if(!TextUtil.isEmpty(webUrl)) {
            return "web";
        }

        if("GC".equals(feedType)) {
            return "comment";
        }

        if("CR".equals(feedType) || "CW".equals(feedType) || "CL".equals(feedType) || "CM".equals(feedType)) {
            return "petcafe";
        }

        if("HR".equals(feedType)) {
            return "heartReward";
        }

        // 아래 타입은 만료/수령 여부와 상관없이 클릭가능
        // 나머지는 만료되었거나 이미 받은 경우 클릭 불가
        if("FC".equals(feedType) || "SC".equals(feedType) || "FQ".equals(feedType) || "BQ".equals(feedType) || "HQ".equals(feedType) || "HR".equals(feedType) || "MR".equals(feedType)) {
        }
        else {
            // expiredDate is in seconds, and 0 means it never expires. A missing status defaults
            // to "2", which counts as not received.
            long lExpiredDate = JSONUtil.getJsonLong(jsonItem, "expiredDate", 0) * 1000;
            boolean bExpired = lExpiredDate != 0 && AppConfig.getCurrentServerTime() > lExpiredDate;
            boolean bReceived = "1".equals(JSONUtil.getJsonString(jsonItem, "status", "2"));
            if(bExpired || bReceived) {
                return null;
            }
        }

        if("AP".equals(feedType) || "SG".equals(feedType)) {
            // go to petpark
            return "petPark";
        }
        if("HA".equals(feedType)) {
            // go to petpark detail
            return "petParkDetail";
        }
        if("FN".equals(feedType) || "GR".equals(feedType) || "FJ".equals(feedType) || "FQ".equals(feedType) || "FW".equals(feedType) || "FA".equals(feedType)
                || "BQ".equals(feedType) || "BW".equals(feedType) || "BA".equals(feedType) || "HQ".equals(feedType) || "FD".equals(feedType)) {
            // go to friend room
            return "friendRoom";
        }
        if("FG".equals(feedType)) {
            // received a friend gift : if received and has msg, show msg, else go to myroom
            boolean bReceived = "1".equals(JSONUtil.getJsonString(jsonItem, "status", "2"));
            String giftMessage = JSONUtil.getJsonString(jsonItem, "giftMessage");
            return (bReceived && !TextUtil.isEmpty(giftMessage)) ? "giftMessage" : "myRoom";
        }
        if("FL".equals(feedType) || "PC".equals(feedType)) {
            // go to myroom
            return "myRoom";
        }
        if("MR".equals(feedType)) {
            return "masterroad";
        }
        // SC and FC are clickable only when the item carries a petMessage.
        if("SC".equals(feedType) || "FC".equals(feedType)) {
            String petMessage = JSONUtil.getJsonString(jsonItem, "petMessage");
            return petMessage != null ? "petMessage" : null;
        }
        if("FM".equals(feedType) || "PM".equals(feedType)) {
            // go to petbook
            return "petbook";
        }
        // 나머지는 클릭되지 않음
        return null;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_close:
                finish();
                break;
            case R.id.image_user_profile:
                openUserProfile((JSONObject) v.getTag());
                break;
        }
    }

    void openUserProfile(JSONObject jsonItem) {
        String friendUid = JSONUtil.getJsonString(jsonItem, "friendUid");
        // An item without friendUid opens no profile.
        if(TextUtil.isEmpty(friendUid)) {
            return;
        }

        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("friendUid", friendUid);
        startActivity(intent);
    }

    void handleItemClick(JSONObject jsonItem) {
        String feedType = JSONUtil.getJsonString(jsonItem, "type");
        String clickType = resolveTargetType(feedType, jsonItem);
        if(clickType == null) {
            return;
        }
        if("petPark".equals(clickType)) {
            openPetPark(jsonItem);
        }
        else if("petParkDetail".equals(clickType)) {
            openPetDetail(jsonItem);
        }
        else if("myRoom".equals(clickType)) {
            openMyRoom();
        }
        else if("friendRoom".equals(clickType)) {
            openFriendRoom(jsonItem);
        }
        else if("petMessage".equals(clickType)) {
            showPetMessagePopup(jsonItem);
        }
        else if("giftMessage".equals(clickType)) {
            showGiftMessagePopup(jsonItem);
        }
        else if("web".equals(clickType)) {
            String strUrl = JSONUtil.getJsonString(jsonItem, "url");
            AppUtil.executeUrl(this, strUrl);
        }
        else if("heartReward".equals(clickType)) {
            showHeartRewardPopup(jsonItem);
        }
        else if("comment".equals(clickType)) {
            openUserLog();
        }
        else if("petcafe".equals(clickType)) {
            openArticleDetail(jsonItem);
        }
        else if("petbook".equals(clickType)) {
            openPetBook(jsonItem);
        }
        else if("masterroad".equals(clickType)) {
            openMasterRoad(jsonItem);
        }
    }


    /**
     * 항목을 눌렀을때 마스터로드 메뉴로 넘어간다.
     * @param jsonItem
     */
    void openMasterRoad(JSONObject jsonItem) {
        MainActivity.startMainMenu(this, "masterroad");
    }

    /**
     * 항목을 눌렀을때 펫백과사전 화면으로 넘어간다.
     * @param jsonItem
     */
    void openPetBook(JSONObject jsonItem) {
        Intent intent = new Intent(this, PetBookActivity.class);
        intent.putExtra("friendUid", JSONUtil.getJsonString(jsonItem, "friendUid"));
        startActivity(intent);
    }

    /**
     * 항목을 눌렀을때 펫카페 게시물 상세화면으로 넘어간다.
     * @param jsonItem
     */
    void openArticleDetail(JSONObject jsonItem) {
        // The do/while(false) lets break leave early when the banned message is shown, and then
        // nothing opens.
        do {
            if(MyProfile.getProfile().showBannedMessage(this)) {
                break;
            }

            String articleUid = JSONUtil.getJsonString(jsonItem, "param");
            Intent intent = new Intent(this, ArticleDetailActivity.class);
            intent.putExtra("articleUid", articleUid);
            startActivity(intent);

        } while (false);
    }

    /**
     * 항목을 눌렀을때 사용자 로그 화면으로 넘어간다.
     */
    void openUserLog() {
        // A banned user sees the message and the log screen does not open.
        if(MyProfile.getProfile().showBannedMessage(this)) {
            return;
        }

        Intent intent = new Intent(this, UserLogActivity.class);
        startActivity(intent);
    }

    /**
     * 항목을 눌렀을때 하트 보상창을 현시한다.
     */
    void showHeartRewardPopup(JSONObject jsonObj) {
        HeartRewardPopupView view = new HeartRewardPopupView(this, popupController, jsonObj);
        view.show();
    }

    /**
     * 항목을 눌렀을때 방문 펫 정보로 PlayHello 화면으로 넘어간다.
     */
    void showPetMessagePopup(JSONObject jsonItem) {
        VisitingPetInfo petInfo = new VisitingPetInfo(jsonItem);

        Intent intent = new Intent(this, PlayHelloActivity.class);
        intent.putExtra("petInfo", petInfo);
        startActivity(intent);
    }

    /**
     * 항목을 눌렀을때 선물메시지를 현시한다.
     * @param jsonItem
     */
    void showGiftMessagePopup(JSONObject jsonItem) {
        PetMessagePopupView view = new PetMessagePopupView(this, popupController, jsonItem);
        view.show();
    }

    /**
     * 항목을 눌렀을때 펫동산화면으로 넘어간다.
     */
    void openPetPark(JSONObject jsonItem) {
        startActivity(new Intent(this, PetParkActivity.class));
    }

    /**
     * 항목을 눌렀을때 펫 상세화면으로 넘어간다.
     */
    void openPetDetail(JSONObject jsonItem) {
        String petId = JSONUtil.getJsonString(jsonItem, "petId");
        Intent intent = new Intent(this, PetDetailActivity.class);
        intent.putExtra("petId", petId);
        startActivity(intent);
    }

    /**
     * 항목을 눌렀을때 내방창을 현시한다.
     */
    void openMyRoom() {
        MainActivity.startMainMenu(this, "myroom");
    }

    /**
     * 항목을 눌렀을때 해당 사용자 room 화면으로 넘어간다.
     * @param jsonItem
     */
    void openFriendRoom(JSONObject jsonItem) {
        // HQ opens the hello screen instead of a room. FQ and BQ open the friend list with the pet
        // fields, and the remaining types go straight to the friend's room.
        String types = JSONUtil.getJsonString(jsonItem, "type");
        if("HQ".equals(types)) {
            openSendHello(jsonItem);
            return;
        }

        String friendUid = JSONUtil.getJsonString(jsonItem, "friendUid");
        if("FQ".equals(types) || "BQ".equals(types)) {
            // 친구 목록으로 이동
            Intent intent = new Intent(this, FriendListActivity.class);
            String petId = JSONUtil.getJsonString(jsonItem, "petId");
            String petName = JSONUtil.getJsonString(jsonItem, "petName");
            String petMessage = JSONUtil.getJsonString(jsonItem, "petMessage");
            intent.putExtra("type", types);
            intent.putExtra("petId", petId);
            intent.putExtra("petName", petName);
            intent.putExtra("petMessage", petMessage);
            intent.putExtra("friendUid", friendUid);
            intent.putExtra("nickname", AppConfig.getFriendName(jsonItem));
            intent.putExtra("profileImage", JSONUtil.getJsonString(jsonItem, "imageUrl"));
            startActivity(intent);
        }
        else {
            // friend room 으로 곧바로 이동
            int roomNo = JSONUtil.getJsonInt(jsonItem, "roomNo", 0);
            Intent intent = new Intent(this, NewMyRoomActivity.class);
            intent.putExtra("friendUid", friendUid);
            // roomNo is passed only when non-zero, so a missing value leaves the extra out.
            if(roomNo != 0) {
                intent.putExtra("roomNo", roomNo);
            }
            startActivity(intent);
        }
    }

    void openSendHello(JSONObject jsonFeed) {
        HelloPetFriend friendInfo = new HelloPetFriend(jsonFeed);
        String petUid = JSONUtil.getJsonString(jsonFeed, "petUid");
        UserPetInfo petInfo = MyProfile.getPets().findMyPetInfoFromPetUid(petUid);

        Intent intent = new Intent(this, SendHelloActivity.class);
        intent.putExtra("friendInfo", friendInfo);
        intent.putExtra("petInfo", petInfo);
        startActivity(intent);
    }

    @Override
    public boolean checkOnRefresh() {
        return false;
    }

    @Override
    public boolean needPauseAPICommand(JSONCommand cmdFeed) {
        return false;
    }

    @Override
    protected String getScreenName() {
        return "알림목록";
    }
}
