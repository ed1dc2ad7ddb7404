/*
 * Shows a paged list of pet-cafe articles in one of several modes, picked in onCreate from the
 * launch intent: the main feed, one member's articles, the notice or hot board, a personal "@" tag
 * list with three tabs, or a plain hashtag feed. The JSONListViewBase callbacks work together:
 * getAPICommand builds each GetArticleList request, getPrevUid reads the paging cursor, and
 * parseItems handles each page, with extra first-page setup. getItemViewType and
 * onCreateViewHolder then turn each item into one of eleven card kinds. On the main feed's first
 * page one promotional card is spliced in, and when ads are enabled native ads are inserted into
 * the loaded list, keyed by negative serial ids in nativeAdItems. Dispatcher events keep edited,
 * deleted and blocked content and bookmarked tags in step with other screens.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.AppUtil;
import app.util.DisplayUtil;
import app.util.JSONUtil;
import app.util.Logger;
import app.util.PrefUtil;
import app.util.TextUtil;
import app.util.TimeUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.global.AdPoolManager;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.ExclamationMngr;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.NewsCountMngr;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.nativead.AdmobNativeAdItem;
import com.qualavik.mylittlepet.nativead.BaseNativeAdItem;
import com.qualavik.mylittlepet.nativead.DableNativeAdItem;
import com.qualavik.mylittlepet.nativead.FBNativeAdItem;
import com.qualavik.mylittlepet.offerwall.OfferwallActivity;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.PetInfo;
import com.qualavik.mylittlepet.ui.common.JSONListViewBase;
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity;
import com.qualavik.mylittlepet.ui.petpark.PetDetailActivity;
import com.qualavik.mylittlepet.ui.petpark.PetParkActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleListActivity extends ArticleBaseActivity implements Command.OnCommandCompletedListener,
        EventDispatcher.OnEventDispatchedListener, UICommandIntf,
        JSONListViewBase.JSONListViewEvent {

    /**
     * Created in setupViews and null before it, which is why onResume and onEventDispatched check
     * it before use.
     */
    ArticleListView listView;
    /**
     * Comes from the "hashTag" extra, or else from the "tag" query parameter of the launch URI;
     * null means the main feed or a member's list.
     */
    String hashTag;
    String targetUid;
    String targetName;
    /**
     * Bookmarked tags in display order, with new bookmarks added at the front. Null until a first
     * page carries "myHashtags" or event 72 delivers a list; isBookmarked treats null as "nothing
     * bookmarked".
     */
    ArrayList<String> myHashtags;
    /**
     * Set when event 64 arrives with no article attached. The next onResume consumes it and
     * reloads the whole list.
     */
    boolean needsReload;
    /**
     * The mode flags below are fixed once in onCreate and decide the request target, the visible
     * headers, buttons and menus, and the empty-list text.
     */
    boolean isMainList;
    boolean isTagList;

    boolean isNotice;
    boolean isHot;
    /**
     * Decided once in onCreate. When false, insertNativeAd returns at once and onResume neither
     * listens for event 84 nor warms the ad pool.
     */
    boolean showAd;
    /**
     * Index of the last inserted ad. parseItems seeds it before any ad exists, so the first insert
     * lands where the ad sequence asks.
     */
    int adPosition;
    int adInterval;
    /**
     * While true, insertNativeAd returns without inserting.
     */
    boolean adBusy;

    /**
     * Cancelled and cleared in onPause through cancelPendingCommand.
     */
    DelayedCommand pendingCommand;

    final int typeCode = 1;

    /**
     * Used only in "@" tag-list mode. It picks the request target, the empty-list art and whether
     * the new-article button is shown.
     */
    enum ListTab { MyArticles, MyLikes, MyFriends }
    ListTab listTab = ListTab.MyArticles;

    /**
     * Used only on the hot board. It picks between the "HOT" and "ISSUE" request targets.
     */
    enum HotType { RecentHot, IssueHot }
    HotType hotType = HotType.RecentHot;

    /**
     * Counts down from -100, so the first ad gets the uid "-101", the next "-102", and so on. Each
     * inserted ad therefore gets its own key.
     */
    int adSerial = -100;

    /**
     * Maps an ad's serial uid to the loaded ad object. getItemViewType and NativeAdViewHolder both
     * read it, and it is cleared whenever a first page is parsed.
     */
    HashMap<String, BaseNativeAdItem> nativeAdItems = new HashMap<String, BaseNativeAdItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class must be set up first. The mode flags below must then be worked out before
        // setContentView and setupViews, because both read them.
        super.onCreate(savedInstanceState);
        hashTag = getIntent().getStringExtra("hashTag");
        if ( hashTag==null ) {
            Uri uri = getIntent().getData();
            if (uri != null) {
                hashTag = uri.getQueryParameter("tag");
            }
        }
        targetUid = getIntent().getStringExtra("targetUid");
        targetName = getIntent().getStringExtra("targetName");
        // Notice and hot are detected by matching the tag text with the localized labels. These
        // are the same labels addTagButtons shows, so tapping those chips reopens this screen in
        // the matching mode.
        isNotice = (hashTag!=null && hashTag.equals(getString(R.string.petcafe_ui_notice)));
        isHot = (hashTag!=null && hashTag.equals(getString(R.string.petcafe_ui_hot)));
        isTagList = (!isNotice && !isHot && hashTag!=null && hashTag.startsWith("@"));
        // The main feed is the case with neither a target member nor any tag.
        isMainList = (targetUid==null && hashTag==null );
        // Each mode has its own ad switch, indexed 0 to 3 in RawData. A plain hashtag feed (index
        // 3) covers any tag not starting with "@", notice and hot included. At this point hotType
        // still holds its initial RecentHot value.
        showAd = (isMainList && RawData.getInstance().canPetCafeAd(0)) ||
                 (isHot && hotType==HotType.RecentHot && RawData.getInstance().canPetCafeAd(1)) ||
                 (isHot && hotType==HotType.IssueHot && RawData.getInstance().canPetCafeAd(2)) ||
                 (hashTag!=null && !hashTag.startsWith("@") && RawData.getInstance().canPetCafeAd(3) );

        setContentView(R.layout.activity_article_list);
        setupViews();
        // These four listeners stay for the activity's whole life and are removed in onDestroy.
        // The ad event 84 is only listened to while resumed.
        EventDispatcher.getInstance().registerObserver(64, this);
        EventDispatcher.getInstance().registerObserver(68, this);
        EventDispatcher.getInstance().registerObserver(71, this);
        EventDispatcher.getInstance().registerObserver(72, this);
        // Opening the list clears the pet-cafe notification flag and the pet-cafe exclamation
        // badge.
        MyProfile.getUserActionData().setHasPetCafeNoti(false);
        ExclamationMngr.getInstance().resetExclamation(ExclamationData.ExclamationType.PetCafe);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads here, not inside the event handler, so that an update event arriving while the
        // screen is in the background costs only one reload on return.
        if ( listView!=null && needsReload ) {
            needsReload = false;
            listView.reloadList();
        }
        if ( showAd ) {
            // Starts listening for ad events and asks the pool to prepare an ad. onPause undoes
            // the listener, so ads are only inserted while the screen is visible.
            EventDispatcher.getInstance().registerObserver(84, this);
            AdPoolManager.getInstance().prepare(1, true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any delayed command before the screen loses focus, and drops ad events until the
        // next onResume.
        cancelPendingCommand();
        EventDispatcher.getInstance().unregisterObserver(84, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the four registrations in onCreate.
        EventDispatcher.getInstance().unregisterObserver(64, this);
        EventDispatcher.getInstance().unregisterObserver(68, this);
        EventDispatcher.getInstance().unregisterObserver(71, this);
        EventDispatcher.getInstance().unregisterObserver(72, this);
    }

    /**
     * Wires every control once. Visibility follows the mode flags, so this must run after onCreate
     * has set them.
     */
    void setupViews() {
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        // A tag title is shown as is. A member list instead puts the bold member name into a
        // localized format string, and the main feed keeps the layout's title.
        if ( hashTag!=null ) titleView.setText(hashTag);
        else if ( targetName!=null ) {
            String boldText = String.format("<B>%s</B>", targetName);
            titleView.setText(Html.fromHtml(String.format(getString(R.string.petcafe_ui_detail_title), boldText)));
        }

        findViewById(R.id.layer_main_list_header).setVisibility(isMainList ? View.VISIBLE : View.GONE);
        findViewById(R.id.layer_sub_list_header).setVisibility(!isMainList ? View.VISIBLE : View.GONE);

        listView = (ArticleListView) findViewById(R.id.list_view);
        View emptyView = findViewById(R.id.layer_my_empty_view);
        listView.setEmptyView(emptyView);
        listView.setJSONListEventListener(this);

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.btn_menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.btn_bookmark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleBookmark();
            }
        });

        // Bookmarking only applies to a plain hashtag feed, so it is hidden for "@" lists, the
        // notice and hot boards, and the main feed.
        findViewById(R.id.btn_bookmark).setVisibility(isTagList ||  isNotice || isHot || hashTag==null ? View.GONE : View.VISIBLE);
        updateBookmarkButton();

        View pbtn = findViewById(R.id.btn_photo_list);
        pbtn.setVisibility(isMainList ? View.VISIBLE : View.GONE);
        pbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPhotoList();
            }
        });

        View pwbtn = findViewById(R.id.btn_plus_article);
        // The new-article button starts visible on the main feed and on "@" lists. The tab
        // handlers below then hide it for the Likes and Friends tabs.
        pwbtn.setVisibility(isMainList || isTagList ? View.VISIBLE : View.GONE);
        pwbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNewArticleAcitvity();
            }
        });

        findViewById(R.id.layer_my_action_menu).setVisibility(isTagList ? View.VISIBLE : View.GONE);
        findViewById(R.id.tag_scroll_view).setVisibility(isMainList ? View.VISIBLE : View.GONE);

        // Each tab handler sets the tab, re-bolds the menu and reloads from the first page.
        // getAPICommand reads listTab to send the new target.
        findViewById(R.id.tv_my_articles).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listTab = ListTab.MyArticles;
                updateTabMenu();
                listView.reloadList();
                findViewById(R.id.btn_plus_article).setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.tv_my_likes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listTab = ListTab.MyLikes;
                updateTabMenu();
                listView.reloadList();
                findViewById(R.id.btn_plus_article).setVisibility(View.GONE);
            }
        });

        findViewById(R.id.tv_my_friends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listTab = ListTab.MyFriends;
                updateTabMenu();
                listView.reloadList();
                findViewById(R.id.btn_plus_article).setVisibility(View.GONE);
            }
        });

        findViewById(R.id.layer_hot_menu).setVisibility(isHot ? View.VISIBLE : View.GONE);

        // Switching the hot sub-board works the same way, and getAPICommand sends "HOT" or "ISSUE"
        // for it.
        findViewById(R.id.tv_recent_hot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hotType = HotType.RecentHot;
                updateHotMenu();
                listView.reloadList();
            }
        });

        findViewById(R.id.tv_issue_hot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hotType = HotType.IssueHot;
                updateHotMenu();
                listView.reloadList();
            }
        });

        // Applies the initial bold state to both menus and fills the "@" list's bookmarked tags,
        // if any are known yet.
        updateTabMenu();
        updateHotMenu();

        updateMyTags();
    }

    void openPhotoList() {
        startActivity(new Intent(this, PhotoGridActivity.class));
    }

    /**
     * Safe to call when nothing is pending; the field is nulled so a second call does nothing.
     */
    void cancelPendingCommand() {
        if ( pendingCommand!=null ) {
            pendingCommand.cancel();
            pendingCommand = null;
        }
    }

    /**
     * Bolds the selected hot sub-board label and resets the other one to plain text.
     */
    void updateHotMenu() {
        if ( hotType==HotType.RecentHot ) {
            ((TextView)findViewById(R.id.tv_recent_hot)).setText(Html.fromHtml("<B>" + getString(R.string.petcafe_ui_recent_hot) + "</B>"));
            ((TextView)findViewById(R.id.tv_issue_hot)).setText(Html.fromHtml(getString(R.string.petcafe_ui_issue_hot)));
        } else if ( hotType==HotType.IssueHot ) {
            ((TextView)findViewById(R.id.tv_issue_hot)).setText(Html.fromHtml("<B>" + getString(R.string.petcafe_ui_issue_hot) + "</B>"));
            ((TextView)findViewById(R.id.tv_recent_hot)).setText(Html.fromHtml(getString(R.string.petcafe_ui_recent_hot)));
        }
    }

    @Override
    protected void handleUpdateArticleData() {
        // Called from the base class with currentArticle, and refreshes that article's card in
        // place.
        listView.updateArticle(currentArticle);
    }

    @Override
    protected void handleDeleteArticleData() {
        listView.removeItem(currentArticle);
    }

    @Override
    public JSONCommand getAPICommand(JSONListViewBase listView, int prevUid) {
        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("GetArticleList"));
        if ( prevUid>0 ) command.addPostBodyVariable("prevUid", ""+prevUid);
        if ( targetUid!=null ) command.addPostBodyVariable("target", targetUid);
        else if ( isNotice ) command.addPostBodyVariable("target", "NOTICE");
        else if ( isHot ) {
            switch (hotType) {
                case RecentHot:
                    command.addPostBodyVariable("target", "HOT");
                    break;
                case IssueHot:
                    command.addPostBodyVariable("target", "ISSUE");
                    break;
            }
        }
        else if ( isTagList ) {
            // On an "@" list, My Articles asks for the user's own member uid, while Likes and
            // Friends use the fixed targets "LIKE" and "FRIEND".
            switch (listTab) {
                case MyArticles:
                    command.addPostBodyVariable("target", MyProfile.getInstance().getMemberUid());
                    break;
                case MyLikes:
                    command.addPostBodyVariable("target", "LIKE");
                    break;
                case MyFriends:
                    command.addPostBodyVariable("target", "FRIEND");
                    break;
            }
        }
        else if ( hashTag!=null) command.addPostBodyVariable("tag", hashTag.replace("#", ""));
        return command;
    }

    @Override
    public int getPrevUid(JSONListViewBase listView, JSONObject resultJson) {
        String hasMore = JSONUtil.getJsonString(resultJson, "hasMore");
        if ( !"Y".equals(hasMore) ) return -1;

        int prevUid = JSONUtil.getJsonInt(resultJson, "prevUid", -1);
        return prevUid;
    }

    @Override
    public JSONArray parseItems(JSONListViewBase listView, JSONObject resultJson, int prevUid) {
        // The chip row is filled from the response's "hashtags" only outside "@" lists.
        // addTagButtons ignores every call after the first.
        if ( !isTagList ) {
            String hashtags = JSONUtil.getJsonString(resultJson, "hashtags");
            addTagButtons(hashtags);
        }
        JSONArray articleList = JSONUtil.getJsonArray(resultJson, "articleList");

        // The first article's uid is saved as the latest one seen. This happens on every page, not
        // only the first.
        if (articleList != null && articleList.length() > 0) {
            JSONObject jobj = JSONUtil.getJsonObject(articleList, 0);
            long lastUid = JSONUtil.getJsonLong(jobj, "articleUid", 0);
            MyProfile.getUserActionData().updateLastArticleUid(lastUid, true);
        }

        // prevUid 0 marks a first page or reload, so all per-list state is reset here: ad spacing,
        // ban info, bookmarked tags, the promo card and the ad map.
        if ( prevUid==0 ) {
            if ( showAd ) {
                // The ad sequence reads "first/interval". For "3/5", adInterval is 5 and
                // adPosition is 3-1-5 = -3, so insertNativeAd's first insert lands at -3+5 = 2,
                // the third row (zero-based index 2).
                String[] adSeq = RawData.getInstance().getPetCafeAdSeq().split("/");
                adInterval = Integer.valueOf(adSeq[1]);
                adPosition = Integer.valueOf(adSeq[0])-1-adInterval;
            }

            JSONObject banInfo = JSONUtil.getJsonObject(resultJson, "banInfo");
            MyProfile.getProfile().updateBanInfo(banInfo);

            myHashtags = null;
            String myHashtagsStr = JSONUtil.getJsonString(resultJson, "myHashtags");
            // "myHashtags" is a space-separated list. When it is absent the field stays null, and
            // the bookmark button shows as not selected.
            if ( myHashtagsStr!=null ) {
                myHashtags = new ArrayList<String>();
                String[] tagArray = myHashtagsStr.split(" ");
                for (String tag : tagArray) {
                    myHashtags.add(tag);
                }
            }

            updateBookmarkButton();
            updateMyTags();

            // The promo card goes into the raw JSON array before it is returned, so it is parsed
            // like any other item.
            insertPromoCards(articleList);
            // Old ads are dropped along with their list rows. adSerial keeps counting down, so new
            // uids never reuse old ones.
            nativeAdItems.clear();
        }

        return articleList;
    }

    @Override
    public int getItemViewType(JSONListViewBase listView, int index, Object item) {
        BaseArticleData articleData = (BaseArticleData) item;
        switch (articleData.getArticleType()) {
            case Event:
            case Info:
            case Ad:
                return 4;
            case PetInfo:
                return 1;
            case PetRecommend:
                return 2;
            case CookieChance:
                return 3;
            case PetChance2:
                return 5;
            case Package:
                return 6;
            case NativeAd:
                BaseNativeAdItem adItem = nativeAdItems.get(articleData.getArticleUid());
                if (adItem instanceof FBNativeAdItem) return 7;
                if (adItem instanceof DableNativeAdItem) return 8;
                if (adItem instanceof AdmobNativeAdItem) return ((AdmobNativeAdItem) adItem).isExtraLayout() ? 9 : 10;
        }
        return 0;
    }

    @Override
    public JSONListViewBase.BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type from getItemViewType gets its holder and layout. Type 0 builds an
        // ArticleCardView in code instead of inflating a layout.
        switch (viewType) {
            case 0: return new ArticleViewHolder(new ArticleCardView(this));
            case 1: return new PetInfoViewHolder(safeInflate(R.layout.view_pet_info_article, parent));
            case 2: return new PetRecommendViewHolder(safeInflate(R.layout.view_pet_recommend_article, parent));
            case 3: return new CookieChanceViewHolder(safeInflate(R.layout.view_cookie_chance_article, parent));
            case 4: return new CommonInfoViewHolder(safeInflate(R.layout.view_common_info_article, parent));
            case 5: return new PetChance2ViewHolder(safeInflate(R.layout.view_pet_chance_2_article, parent));
            case 6: return new PkgChanceViewHolder(safeInflate(R.layout.view_package_article, parent));
            case 7: return new NativeAdViewHolder(safeInflate(R.layout.view_fb_native_ad, parent));
            case 8: return new NativeAdViewHolder(safeInflate(R.layout.view_dable_native_ad, parent));
            case 9: return new NativeAdViewHolder(safeInflate(R.layout.view_admob_content_native_ad, parent));
            case 10: return new NativeAdViewHolder(safeInflate(R.layout.view_admob_app_install_native_ad, parent));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(JSONListViewBase.BaseViewHolder viewHolder, int position, Object item) {
        viewHolder.setItemData(position, item);
    }

    /**
     * Inserts at most one pooled native ad, and only once enough rows have loaded. prefetch asks
     * the pool to prepare more ads when none is ready.
     */
    void insertNativeAd(boolean prefetch) {
        if (!showAd)
            return;
        if ( adBusy )
            return;
        if (!AdPoolManager.getInstance().hasAvailableAd()) {
            if (prefetch) AdPoolManager.getInstance().prepare(1, true);
            return;
        }
        int adapterCount = listView.getAdapter().getItemCount();
        // Waits until the list has enough items to reach the next slot at adPosition + adInterval.
        if (adPosition + adInterval > adapterCount)
            return;

        // Ads go only past the last visible row, so they never appear under the user. The insert
        // is skipped while the previous ad is at or past the row just before that point.
        int firstPos = listView.getLastVisiblePosition() + 1;
        if (adPosition >= firstPos - 1)
            return;
        // The planned slot is adPosition + adInterval, moved forward to firstPos if it would fall
        // inside the visible area. For example, with adPosition 2, interval 5 and last visible row
        // 9, the slot is 7 and moves to 10.
        int insertPos = adPosition + adInterval;
        if ( insertPos < firstPos )
            insertPos = firstPos;

        BaseNativeAdItem adItem = AdPoolManager.getInstance().popAvailableAd();
        if (adItem == null)
            return;

        // The next ad's spacing is counted from this ad's actual position.
        adPosition = insertPos;
        // The uid ties the list item to its ad object: getItemViewType and NativeAdViewHolder look
        // it up in nativeAdItems.
        String uid = "" + (--adSerial);
        nativeAdItems.put(uid, adItem);

        JSONObject nativeAdJson = makeNativeAdJson(uid);
        NativeAdArticleData adData = new NativeAdArticleData(nativeAdJson, BaseArticleData.ArticleType.NativeAd);

        // An exception thrown by the insert is swallowed, so the screen carries on. The ad stays
        // in nativeAdItems and adPosition has already moved.
        try {
            listView.insertItem(adData, insertPos);
            if (Logger.canLog) Logger.writeLog(Logger.TAG_AD, "Ad Inserted At : " + adPosition);
        }
        catch (Throwable e) {}
        // Asks the pool to prepare a replacement ad after each attempt that popped one.
        AdPoolManager.getInstance().prepare(1, true);
    }

    /**
     * Adds at most one promotional card to a non-empty main-feed page, at index 1, just after the
     * first article. The first maker that returns a card wins, so the order below sets the
     * priority. Each maker that runs may use up one of its daily showings even when a later check
     * drops the card.
     */
    void insertPromoCards(JSONArray jlist) {
        if (!isMainList)
            return;
        if (jlist == null || jlist.length() < 1)
            return;
        JSONObject jcard = makePetChance2Card();
        if ( jcard==null ) jcard = makePkgChanceCard();
        if ( jcard==null ) jcard = makeCookieChanceCard();
        if ( jcard==null ) jcard = makeInfoCard("event");
        if ( jcard==null ) jcard = makeInfoCard("info");
        if ( jcard==null ) jcard = makeInfoCard("ad");
        if ( jcard==null ) jcard = makePetRecommendCard();
        if ( jcard==null ) jcard = makePetInfoCard();
        if ( jcard!=null ) JSONUtil.insertJSONObjectToArray(jlist, jcard, 1);
    }

    /**
     * The "nativeAd" type with a "serial" tells the list's parser to build NativeAdArticleData,
     * whose uid is that serial.
     */
    JSONObject makeNativeAdJson(String uid) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "nativeAd");
            json.put("serial", uid);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    JSONObject makePkgChanceCard() {
        // The shown-today check and the counter update happen before the message is built. A new
        // day resets the count to 1. On the same day, a count of 3 or more stops the card.
        if ( !MyProfile.getProfile().isShowPackage() ) return null;
        long currentTime = System.currentTimeMillis();
        // 하루에 3번까지만 노출
        long prevDate = PrefUtil.getLongValue(this, "PKGCardExecDate", 0);
        if ( TimeUtil.isSameDay(currentTime, prevDate) ) {
            int execCount = PrefUtil.getIntValue(this, "PKGCardExecCount", 0);
            if ( execCount>=3 ) return null;
            PrefUtil.setIntValue(this, "PKGCardExecCount", execCount+1);
        } else {
            PrefUtil.setLongValue(this, "PKGCardExecDate", currentTime);
            PrefUtil.setIntValue(this, "PKGCardExecCount", 1);;
        }

        // One message is picked at random from the string array.
        String[] textArray = getResources().getStringArray(R.array.package_cards);
        JSONObject json = new JSONObject();
        try {
            String msg = textArray[Constants.getRandomInt(textArray.length)];
            json.put("type", "pkgChance");
            json.put("text", msg);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    JSONObject makePetChance2Card() {
        // Needs both the profile flag and the pc2 info string from RawData.
        if ( !MyProfile.getProfile().isPetChance2Avail() ) return null;
        String pc2Info = RawData.getInstance().getPc2Info();
        if ( pc2Info==null )  return null;
        long currentTime = System.currentTimeMillis();
        // 하루에 3번까지만 노출
        long prevDate = PrefUtil.getLongValue(this, "PC2CardExecDate", 0);
        if ( TimeUtil.isSameDay(currentTime, prevDate) ) {
            int execCount = PrefUtil.getIntValue(this, "PC2CardExecCount", 0);
            if ( execCount>=3 ) return null;
            PrefUtil.setIntValue(this, "PC2CardExecCount", execCount+1);
        } else {
            PrefUtil.setLongValue(this, "PC2CardExecDate", currentTime);
            PrefUtil.setIntValue(this, "PC2CardExecCount", 1);
        }

        String[] textArray = getResources().getStringArray(R.array.pet_chance_2_cards);
        JSONObject json = new JSONObject();
        try {
            // When the chosen message has the [PET_NAME] placeholder, the pet id is the fifth
            // "/"-separated field of the pc2 info. The placeholder becomes the pet's name followed
            // by TextUtil.getBottomLetterIGA of that name. Less than five fields drops the card,
            // although the day's count has already gone up.
            String msg = textArray[Constants.getRandomInt(textArray.length)];
            if ( msg.contains("[PET_NAME]") ) {
                String[] pinfo = pc2Info.split("/");
                if ( pinfo.length<5 ) return null;
                String petId = pinfo[4];
                String petName = ObjResManager.getInstance().getPetName(petId);
                msg = msg.replace("[PET_NAME]", petName + TextUtil.getBottomLetterIGA(petName));
            }
            json.put("type", "petChance2");
            json.put("text", msg);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    JSONObject makeCookieChanceCard() {
        // The day-count check runs before the daily cap, so the cap counter is untouched on other
        // days. For example, days 4, 9 and 14 after registration pass.
        long regDate = MyProfile.getProfile().getRegDate();
        long currentTime = System.currentTimeMillis();
        // 5일 주기로 출현
        if ( TimeUtil.getDiffDay(currentTime, regDate)%5!=4 ) return null;
        // 하루에 3번까지만 노출
        long prevDate = PrefUtil.getLongValue(this, "CCCardExecDate", 0);
        if ( TimeUtil.isSameDay(currentTime, prevDate) ) {
            int execCount = PrefUtil.getIntValue(this, "CCCardExecCount", 0);
            if ( execCount>=3 ) return null;
            PrefUtil.setIntValue(this, "CCCardExecCount", execCount+1);
        } else {
            PrefUtil.setLongValue(this, "CCCardExecDate", currentTime);
            PrefUtil.setIntValue(this, "CCCardExecCount", 1);
        }

        String[] textArray = getResources().getStringArray(R.array.cookie_chance_cards);
        JSONObject json = new JSONObject();
        try {
            String msg = textArray[Constants.getRandomInt(textArray.length)];
            json.put("type", "cookieChance");
            json.put("text", msg);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * type is "event", "info" or "ad", and the pet-info key is that type plus "0", such as
     * "event0". The entry is "text|link" and needs both parts. The whole string is kept under
     * "org" for CommonInfoViewHolder's blockNewsExpression call.
     */
    JSONObject makeInfoCard(String type) {
        String petInfo = MyProfile.getPets().getRandomAvailablePetInfo(type+"0");
        if ( petInfo==null ) return null;
        String[] pinfo = petInfo.split("\\|");
        if ( pinfo.length<2 ) return null;
        String msg = pinfo[0];
        String link = pinfo[1];
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("text", msg);
            json.put("link", link);
            json.put("org", petInfo);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    JSONObject makePetInfoCard() {
        // An entry without "|" is text only and has no pet id. Otherwise the entry is
        // "petId|text". A null petId leaves the "petId" key out of the JSON, and the holder then
        // binds the plain text.
        String petInfo = MyProfile.getPets().getRandomPetInfo("pet0");
        if ( petInfo==null ) return null;
        String[] pinfo = petInfo.split("\\|");
        String petId, msg;
        petId = (pinfo.length==1) ? null : pinfo[0];
        msg = (pinfo.length==1) ? pinfo[0] : pinfo[1];
        JSONObject json = new JSONObject();
        try {
            json.put("type", "petInfo");
            json.put("text", msg);
            json.put("petId", petId);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Scans all pets once, starting at a random index and wrapping around. Chicks and pets the
     * user already owns are skipped. The first intro pet found wins; with no intro pet, the last
     * eligible pet visited is used.
     */
    JSONObject makePetRecommendCard() {
        RawDataPet[] protoPets = RawData.getInstance().getPetRawData();
        int count = protoPets.length;
        int startIndex = Constants.getRandomInt(count);
        RawDataPet introPet = null;
        for (int i = 0; i < count; i++) {
            RawDataPet protoPet = protoPets[(startIndex+i)%count];
            if ( PetInfo.isChick(protoPet.getObjId()) ) continue;
            if ( MyProfile.getPets().hasPetId(protoPet.getObjId()) ) continue;
            if ( protoPet.isIntro() ) {
                introPet = protoPet;
                break;
            } else introPet = protoPet;
        }

        if ( introPet==null ) return null;

        // Even with a candidate, the card is dropped whenever the 0-99 draw is above 50, so
        // insertPromoCards can fall through to makePetInfoCard.
        int rnd = Constants.getRandomInt(100);
        if ( rnd>50 ) return null;

        String petId = introPet.getObjId();
        JSONObject json = new JSONObject();
        try {
            json.put("type", "petRecommend");
            json.put("petId", petId);
            // The text is empty because PetRecommendViewHolder fills the description once the
            // pet's resource has loaded.
            json.put("text", "");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    void addTagButtons(String hashtags) {
        LinearLayout layer = (LinearLayout)findViewById(R.id.layer_tag_container);
        // Builds the chip row only once per activity. Later pages and reloads return here, so
        // chips are not duplicated.
        if ( layer.getChildCount()>0 ) return;

        // Three fixed chips come first: mine, notice and hot. The server's space-separated tags
        // follow.
        addTagView(layer, getString(R.string.petcafe_ui_tag_mine));
        addTagView(layer, getString(R.string.petcafe_ui_notice));
        addTagView(layer, getString(R.string.petcafe_ui_hot));

        if ( hashtags!=null ) {
            String[] tagArray = hashtags.split(" ");
            for (String tag : tagArray) {
                addTagView(layer, tag);
            }
        }
    }

    /**
     * Shared by the main chip row and the "@" list's bookmark row. The tap handler reads the
     * chip's own text, so it stays right even if the view is reused.
     */
    void addTagView(LinearLayout layer, String tag) {
        int pad = DisplayUtil.PixelFromDP(6);
        TextView tv = new TextView(this);
        tv.setText(tag);
        tv.setTextSize(13);
        tv.setTextColor(0xFFFFFFFF);
        tv.setPadding(pad, 0, pad, 0);
        tv.setGravity(Gravity.CENTER);
        layer.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = ((TextView)view).getText().toString();
                openHashtagList(tag);
            }
        });
    }

    void openHashtagList(String tag) {
        // Each tag opens a new instance of this activity, so tag lists stack on the back stack.
        Intent intent = new Intent(this, ArticleListActivity.class);
        intent.putExtra("hashTag", tag);
        startActivity(intent);
    }

    void openPetDetail(String petId) {
        // Chick ids are swapped for the fixed id "2010" before the detail screen opens.
        if ( PetInfo.isChick(petId))
            petId = "2010";
        Intent intent = new Intent(this, PetDetailActivity.class);
        intent.putExtra("petId", petId);
        startActivity(intent);
    }

    /**
     * Fills a pet recommendation card with the pet's description and a localized "adopt now" line
     * that carries its name.
     */
    void bindPetResource(View row, ObjResource objRes) {
        PetInfo petInfo = (PetInfo) objRes.getObjInfo();
        ControlUtil.setTextView(row, R.id.tv_text, petInfo.getDesc());
        String petName = petInfo.getName();
        ControlUtil.setTextView(row, R.id.tv_adopt_now, String.format(getString(R.string.petcafe_ui_adopt_now_pet), petName));
    }

    /**
     * Without a resource only the raw text is shown. With one, the text gets a bold "<name>"
     * prefix, with the brackets written as HTML entities so Html.fromHtml shows them as text.
     */
    void bindPetInfoArticle(View row, PetInfoArticleData article, ObjResource objResource) {
        if ( article==null ) return;
        if ( objResource==null ) {
            ControlUtil.setTextView(row, R.id.tv_text, article.getText());
        } else {
            String name = objResource.getObjInfo().getName();
            String htmlText = "<B>&lt;" + name + "&gt;</B> " + article.getText();
            TextView tv = (TextView) row.findViewById(R.id.tv_text);
            tv.setText(Html.fromHtml(htmlText));
        }
    }

    void openPetPark() {
        startActivity(new Intent(this, PetParkActivity.class));
    }

    /**
     * Holder for the package promo card: an animated gift box and its message.
     */
    class PkgChanceViewHolder extends JSONListViewBase.BaseViewHolder {
        PkgChanceArticleData article;
        ImageView giftBoxView;
        TextView textView;
        public PkgChanceViewHolder(View view) {
            super(view);
            giftBoxView = (ImageView) view.findViewById(R.id.iv_gift_box);
            textView = (TextView) view.findViewById(R.id.tv_text);
        }

        @Override
        public void setItemData(int pos, Object data) {
            article = (PkgChanceArticleData) data;
            // The layout's drawable must be an AnimationDrawable, or this cast fails.
            AnimationDrawable box = (AnimationDrawable) giftBoxView.getDrawable();
            box.start();
            textView.setText(article.getText());

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppInfo.getInstance().trackScreenView("패키지카드");
                    // A tap sets the day's count to 3, which hides the card for the rest of the
                    // day. It also removes the card from the list and opens the cookie screen.
                    PrefUtil.setIntValue(getApplicationContext(), "PKGCardExecCount", 3);
                    listView.removeItem(article);
                    openMyCookie();
                }
            });
        }
    }

    /**
     * Holder for the pet-chance card. A tap uses the same cap-and-remove steps as the package
     * card, but opens the offerwall.
     */
    class PetChance2ViewHolder extends JSONListViewBase.BaseViewHolder {
        PetChance2ArticleData article;
        ImageView imageView;
        TextView textView;

        public PetChance2ViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.iv_pet_chance_2);
            textView = (TextView) view.findViewById(R.id.tv_text);
        }

        @Override
        public void setItemData(int pos, Object data) {
            article = (PetChance2ArticleData) data;
            AnimationDrawable petImg = (AnimationDrawable) imageView.getDrawable();
            petImg.start();
            textView.setText(article.getText());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppInfo.getInstance().trackScreenView("펫찬스2카드");
                    PrefUtil.setIntValue(getApplicationContext(), "PC2CardExecCount", 3);
                    listView.removeItem(article);
                    openOfferwall();
                }
            });
        }
    }

    /**
     * Holder for the event, info and ad cards, which share view type 4. The image depends on the
     * card type.
     */
    class CommonInfoViewHolder extends JSONListViewBase.BaseViewHolder {
        CommonInfoArticleData article;
        TextView textView;
        ImageView imageView;

        public CommonInfoViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.tv_text);
            imageView = (ImageView) view.findViewById(R.id.iv_article_image);
        }

        @Override
        public void setItemData(int pos, Object data) {
            article = (CommonInfoArticleData) data;
            // Each bind of an Ad card logs an "AdView" event with its link, so a card scrolled
            // back into view is counted again.
            if (article.articleType == BaseArticleData.ArticleType.Ad)
                AppInfo.getInstance().trackEvent("AdView", article.getLink());
            textView.setText(article.getText());
            switch (article.getArticleType()) {
                case Event: imageView.setImageResource(R.drawable.img_special_event); break;
                case Info: imageView.setImageResource(R.drawable.img_special_info); break;
                case Ad: imageView.setImageResource(R.drawable.img_special_ad); break;
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Logs a screen view per card type, with Event as the default. An Ad card also
                    // logs "AdClick".
                    switch (article.articleType) {
                        case Info:
                            AppInfo.getInstance().trackScreenView("정보 카드"); break;
                        case Ad:
                            AppInfo.getInstance().trackScreenView("광고 카드");
                            AppInfo.getInstance().trackEvent("AdClick", article.getLink()); break;
                        default:
                            AppInfo.getInstance().trackScreenView("이벤트 카드");
                    }
                    // Passes the card's org text to blockNewsExpression before the link is opened
                    // through AppUtil.
                    NewsCountMngr.getInstance().blockNewsExpression(article.getOrgText());
                    final String link = article.getLink();
                    AppUtil.executeUrl(ArticleListActivity.this, link, true);
                }
            });
        }
    }

    /**
     * Holder for the cookie-chance card. A tap maxes out its daily count, removes it and opens the
     * offerwall.
     */
    class CookieChanceViewHolder extends JSONListViewBase.BaseViewHolder {
        CookieChanceArticleData article;
        TextView textView;

        public CookieChanceViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.tv_text);
        }

        @Override
        public void setItemData(int pos, Object data) {
            article = (CookieChanceArticleData) data;
            textView.setText(article.getText());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppInfo.getInstance().trackScreenView("쿠키찬스카드");
                    PrefUtil.setIntValue(getApplicationContext(), "CCCardExecCount", 3);
                    listView.removeItem(article);
                    openOfferwall();
                }
            });
        }
    }

    /**
     * Holder for the pet recommendation card. The image is set at once from a local bitmap with a
     * default, and the text fills in when the pet resource arrives.
     */
    class PetRecommendViewHolder extends JSONListViewBase.BaseViewHolder {
        PetRecommendArticleData article;
        TextView textView;
        ImageView petFaceView;
        TextView adoptNowView;

        public PetRecommendViewHolder(View view) {
            super(view);
            petFaceView = (ImageView) view.findViewById(R.id.iv_pet_face);
            textView = (TextView) view.findViewById(R.id.tv_text);
            adoptNowView = (TextView) view.findViewById(R.id.tv_adopt_now);
        }

        @Override
        public void setItemData(int pos, Object data) {
            article = (PetRecommendArticleData) data;
            final String petId = article.getPetId();

            String fileName = "pet_large_" + petId + ".png";
            Bitmap icon = ObjResManager.getInstance().loadPetIconBitmap(petId, fileName, R.drawable.pet_large_default);
            petFaceView.setImageBitmap(icon);

            final View row = itemView;
            // The resource loads in the background. The callback is dropped if the activity is
            // gone or the load failed, and otherwise writes into the row captured here.
            ObjResManager.getInstance().requestObjResource(ArticleListActivity.this, "pet", petId, new ObjResManager.ObjResRequestListener() {
                @Override
                public void onObjResourceResult(ObjResource objRes) {
                    if ( isActivityDestroyed || objRes==null ) return;
                    bindPetResource(row, objRes);
                }
            });
            // Clears the text left by a recycled row until bindPetResource fills it in.
            textView.setText("");
            adoptNowView.setText("");

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppInfo.getInstance().trackScreenView("펫추천카드");
                    openPetDetail(article.getPetId());
                }
            });
        }
    }

    /**
     * Holder for a pet-info card. The text is bound directly when there is no pet id, and after
     * the pet resource loads when there is one.
     */
    class PetInfoViewHolder extends JSONListViewBase.BaseViewHolder {
        PetInfoArticleData article;
        TextView textView;
        public PetInfoViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.tv_text);
        }

        @Override
        public void setItemData(int pos, Object data) {
            article = (PetInfoArticleData) data;
            textView.setText("");

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppInfo.getInstance().trackScreenView("펫정보카드");
                    final String petId = article.getPetId();
                    // A card without a pet id opens the pet park instead of a pet's detail page.
                    if ( TextUtil.isEmpty(petId) ) openPetPark();
                    else openPetDetail(petId);
                }
            });

            final String petId = article.getPetId();
            if ( petId!=null ) {
                final View row = itemView;
                // Uses the application context for the request. The callback still checks
                // isActivityDestroyed before touching the row, and a null resource falls back to
                // the plain text.
                ObjResManager.getInstance().requestObjResource(getApplicationContext(), "pet", petId, new ObjResManager.ObjResRequestListener() {
                    @Override
                    public void onObjResourceResult(ObjResource objRes) {
                        if ( isActivityDestroyed ) return;
                        bindPetInfoArticle(row, article, objRes);
                    }
                });
            } else {
                bindPetInfoArticle(itemView, article, null);
            }
        }
    }

    /**
     * Holder for a normal article. The card reports back to this activity as its listener.
     */
    class ArticleViewHolder extends JSONListViewBase.BaseViewHolder {
        public ArticleViewHolder(View view) {
            super(view);
        }

        @Override
        public void setItemData(int pos, Object data) {
            ArticleCardView cardView = (ArticleCardView) itemView;
            cardView.setArticleData((ArticleData)data, ArticleCardView.ArticleViewType.List);
            cardView.setListener(ArticleListActivity.this);
        }
    }

    /**
     * Holder for all four native ad layouts. The ad object fills the inflated layout itself.
     */
    class NativeAdViewHolder extends JSONListViewBase.BaseViewHolder {

        public NativeAdViewHolder(View view) {
            super(view);
        }

        @Override
        public void setItemData(int pos, Object data) {
            NativeAdArticleData adItem = (NativeAdArticleData) data;
            // Looks up the ad stored under this item's serial uid in insertNativeAd.
            BaseNativeAdItem item = nativeAdItems.get(adItem.getArticleUid());
            ViewGroup layout = (ViewGroup) itemView;
            item.setContentView(layout);
        }
    }

    @Override
    public void onJSONListViewStateChange(JSONListViewBase listView, boolean isEmpty, int totalCount) {
        if ( isEmpty ) {
            View emptyView = findViewById(R.id.layer_my_empty_view);
            ImageView imageView = (ImageView) emptyView.findViewById(R.id.iv_empty);
            TextView emptyTextView = (TextView) emptyView.findViewById(R.id.tv_empty_list);
            // On "@" lists, Likes and Friends share one empty message, and My Articles uses a
            // message that includes the user's nickname.
            if ( isTagList ) {
                if (listTab == ListTab.MyLikes || listTab == ListTab.MyFriends) {
                    imageView.setImageResource(R.drawable.img_like_article_empty);
                    emptyTextView.setText(getString(R.string.petcafe_ui_like_empty_text));
                } else {
                    imageView.setImageResource(R.drawable.img_my_article_empty);
                    String msg = String.format(getString(R.string.petcafe_ui_my_empty_text), MyProfile.getProfile().getNickname(false));
                    emptyTextView.setText(msg);
                }
            }
            else {
                // Outside "@" lists the empty image is hidden and a generic message is shown.
                imageView.setVisibility(View.GONE);
                emptyTextView.setText(getString(R.string.petcafe_ui_user_empty_text));
            }
        } else {
            insertNativeAd(true);
        }
    }

    @Override
    public boolean onJSONError(JSONCommand command) {
        ControlUtil.setTextView(this, R.id.tv_empty_list, command.getErrorMsg());
        return false;
    }

    @Override
    public void onEventDispatched(int eventId, Object param) {
        switch (eventId) {
            case 64:
                if ( listView!=null ) {
                    if (param == null) needsReload = true;
                    else
                        listView.updateArticle((ArticleData) param);
                }
                break;
            case 68:
                if ( listView!=null ) {
                    listView.removeArticle((ArticleData) param);
                }
                break;
            case 71:
                if ( listView!=null ) {
                    listView.blockMemberUid((String)param);
                }
                break;
            case 72:
                updateMyHashtags((ArrayList<String>)param);
                break;
            case 84:
                insertNativeAd(false);
                break;
        }
    }

    void updateMyHashtags(ArrayList<String> hashTags) {
        // The list is copied only when it is a different object. When this screen sent event 72
        // itself, it gets back the same list, which it keeps as is.
        if ( hashTags!=myHashtags ) myHashtags = new ArrayList<String>(hashTags);

        // Both the bookmark button and the "@" list's tag row are refreshed from the new list.
        updateBookmarkButton();
        updateMyTags();
    }

    /**
     * Blocks writing when the profile does not allow the pet cafe, or when it has a ban message.
     * Each case shows an alert instead.
     */
    protected void showNewArticleAcitvity() {
        if ( !MyProfile.getProfile().isAllowPetcafe() ) {
            AlertUtil.showAlertOK(this, getString(R.string.petcafe_constraints));
            return;
        }
        String msg = MyProfile.getProfile().getBannedMessage();
        if ( msg!=null ) {
            AlertUtil.showAlertOK(this, msg);
            return;
        }
        startActivity(new Intent(this, WriteArticleActivity.class));
    }

    /**
     * Bolds the selected tab label and resets the other two to plain text.
     */
    void updateTabMenu() {
        if ( listTab==ListTab.MyArticles ) {
            ((TextView)findViewById(R.id.tv_my_articles)).setText(Html.fromHtml("<B>" + getString(R.string.petcafe_ui_my_articles) + "</B>"));
            ((TextView)findViewById(R.id.tv_my_likes)).setText(Html.fromHtml(getString(R.string.petcafe_ui_my_likes)));
            ((TextView)findViewById(R.id.tv_my_friends)).setText(Html.fromHtml(getString(R.string.petcafe_ui_my_friends)));
        } else if ( listTab==ListTab.MyLikes ) {
            ((TextView)findViewById(R.id.tv_my_likes)).setText(Html.fromHtml("<B>" + getString(R.string.petcafe_ui_my_likes) + "</B>"));
            ((TextView)findViewById(R.id.tv_my_articles)).setText(Html.fromHtml(getString(R.string.petcafe_ui_my_articles)));
            ((TextView)findViewById(R.id.tv_my_friends)).setText(Html.fromHtml(getString(R.string.petcafe_ui_my_friends)));
        } else if ( listTab==ListTab.MyFriends ) {
            ((TextView)findViewById(R.id.tv_my_friends)).setText(Html.fromHtml("<B>" + getString(R.string.petcafe_ui_my_friends) + "</B>"));
            ((TextView)findViewById(R.id.tv_my_articles)).setText(Html.fromHtml(getString(R.string.petcafe_ui_my_articles)));
            ((TextView)findViewById(R.id.tv_my_likes)).setText(Html.fromHtml(getString(R.string.petcafe_ui_my_likes)));
        }
    }

    void toggleBookmark() {
        // Needs at least two characters because the first one is dropped before sending. For
        // example, "#cats" is sent as "cats".
        if ( hashTag==null || hashTag.length()<2 ) return;
        boolean isBookmark = isBookmarked();
        AlertUtil.showProgress(this);

        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("SetBookmark"));
        command.addPostBodyVariable("tag", hashTag.substring(1));
        // The request asks for the opposite of the current state: "N" removes an existing bookmark
        // and "Y" adds one. Tag 1 routes the result to onBookmarkResult.
        command.addPostBodyVariable("isBookmark", isBookmark?"N":"Y");
        command.setTag(1);
        command.setOnCommandResult(this);
        command.execute();
    }

    boolean isBookmarked() {
        // Matches the full tag text, including its leading character, against the stored list.
        if ( myHashtags==null || hashTag==null ) return false;
        return (myHashtags.indexOf(hashTag)!=-1);
    }

    @Override
    public void onCommandCompleted(Command command) {
        // Hides the progress shown by toggleBookmark, whatever the result.
        AlertUtil.hideProgress(this);
        if ( command.getTag()==1 ) onBookmarkResult((JSONCommand)command);
    }

    void onBookmarkResult(JSONCommand command) {
        // On error the alert shows and local state stays unchanged.
        if ( command.getErrorCode()!=0 ) {
            AlertUtil.showAlertOK(this, command.getErrorMsg());
            return;
        }

        // Flips local state to match the request sent. A removal only needs the list to exist,
        // because isBookmarked is false when it is null.
        boolean isBookmarked = isBookmarked();
        if ( isBookmarked ) {
            myHashtags.remove(hashTag);
        }
        else {
            if ( myHashtags==null ) myHashtags = new ArrayList<String>();
            myHashtags.add(0, hashTag);
        }
        // Broadcasts the updated list. This screen also receives the event and refreshes through
        // updateMyHashtags, along with any other open list screens.
        EventDispatcher.getInstance().dispatchEvent(72, myHashtags);
    }

    void updateBookmarkButton() {
        findViewById(R.id.btn_bookmark).setSelected(isBookmarked());
    }

    void updateMyTags() {
        // Only "@" lists show the bookmarked tag row. It is rebuilt from scratch so that removed
        // tags disappear.
        if ( !isTagList ) return;
        LinearLayout myTagLayer = (LinearLayout)findViewById(R.id.layer_my_tags);
        myTagLayer.removeAllViews();
        if ( myHashtags==null ) return;
        for (String tag : myHashtags) {
            addTagView(myTagLayer, tag);
        }
    }

    @Override
    public void onUICommand(int cmd, Object sender, int param1, int param2) {
        switch ( cmd ) {
            case 12:
                openOfferwall();
                break;
        }
    }

    void openOfferwall() {
        startActivity(new Intent(this, OfferwallActivity.class));
    }

    void openMyCookie() {
        startActivity(new Intent(this, MyCookieActivity.class));
    }

    @Override
    public boolean checkOnRefresh() {
        return false;
    }

    @Override
    protected String getScreenName() {
        return "펫카페 글 목록";
    }

    @Override
    public boolean needPauseAPICommand(JSONCommand command) {
        return false;
    }
}
