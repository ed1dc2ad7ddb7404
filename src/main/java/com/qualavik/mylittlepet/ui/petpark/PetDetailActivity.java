/*
 * Shows one pet's detail screen: a header with the pet's name, description, sale-limit text and
 * animated figure, a grid of the pet's general actions three to a row with an optional video-ad
 * cell in front, and a floating control panel whose buttons adopt the pet with cookies, social
 * points, hearts or a store purchase, or send it to a friend as a gift. Data comes from the pet's
 * raw sale data, the loaded object resource and the user's profile. Server calls are JSON commands
 * whose tags route replies into onCommandCompleted, while billing and data events reach
 * onEventDispatched through EventDispatcher. Loading runs in stages driven by loadPurchaseState:
 * first the pet's sale info, then the store price, then a user-data refresh and the rotating
 * highlight of unowned actions. A purchase passes through checks, a server check, an optional
 * store purchase, a sync request, consumption of the store item, and finally a gift alert or the
 * naming of the new pet.
 */
package com.qualavik.mylittlepet.ui.petpark;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.DisplayUtil;
import app.util.JSONUtil;
import app.util.Logger;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.billing.InAppManager;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.data.PetGiftInfo;
import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.global.SoundManager;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjControl;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.pet.PetInfo;
import com.qualavik.mylittlepet.ui.common.DialogPopupView;
import com.qualavik.mylittlepet.ui.common.EditDialogPopupView;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.popups.HeartPetCongraturationPopupView;
import com.qualavik.mylittlepet.ui.popups.NewBadgePopupView;
import com.qualavik.mylittlepet.ui.popups.SelectFriendPopupView;
import com.qualavik.mylittlepet.videoad.TapjoyVideoAdAdapter;
import com.qualavik.mylittlepet.videoad.VideoAdAdapter;
import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class PetDetailActivity extends BaseCookieActivity implements View.OnClickListener, AbsListView.OnScrollListener, Command.OnCommandCompletedListener, EventDispatcher.OnEventDispatchedListener, UICommandIntf, VideoAdAdapter.VideoAdAdapterListener
{
    /**
     * Tags set on outgoing JSON commands so that onCommandCompleted can route each reply to its
     * handler; the five values must stay distinct.
     */
    final int tagSyncPurchase = 1;
    final int tagReserve = 2;
    final int tagRename = 3;
    final int tagPetInfo = 4;
    final int tagActionCookie = 5;
    /**
     * Key passed to InAppManager init and close so this screen's billing session can be closed
     * before a new price query or purchase and again in onDestroy; hashing a fixed string gives
     * every instance the same key.
     */
    final int inAppKey = "PetDetailActivity".hashCode();

    ListView listView;
    ArrayAdapter<ObjAction> actionAdapter;

    String petId;
    PetInfo petInfo;
    RawDataPet petData;
    ObjResource objResource;
    /**
     * General-type actions of the pet in grid order, set in initControls and read by the action
     * counts, the adapter and the progress bar.
     */
    ObjAction[] actions;

    ObjControl petView;
    LinearLayout headerLayout;
    /**
     * Header height measured while its control-panel margin is zero; onScroll uses it as the point
     * where the floating control panel stops following the header.
     */
    int headerHeight;
    int totalHeight;
    LinearLayout controlPanel;

    /**
     * Set when the object resource fails to load; loadPurchaseState and onPause then return at
     * once while the alert that finishes the activity is up.
     */
    boolean loadFailed;
    /**
     * Set by beginPurchase; when true, startInAppPurchase starts a store purchase even if
     * canAdoptNow would allow a direct server request.
     */
    boolean inAppMode;
    /**
     * Kept so that a failed rename can be retried with the same text.
     */
    String newPetName;
    UserPetInfo userPetInfo;

    /**
     * Reused on every scroll event so onScroll only changes its top margin instead of allocating
     * new params.
     */
    FrameLayout.LayoutParams controlPanelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Becomes true once GetPetInfo succeeds, moving loadPurchaseState past its first stage; no
     * code here sets it back to false.
     */
    boolean paymentDone;
    /**
     * Server time taken at the first sync attempt and reused as the order id on retries;
     * onPurchaseConsumed resets it to zero.
     */
    long orderTime;
    PetActionPopupView actionPopup;
    /**
     * Non-null only while a gift is in progress: created when a friend is chosen, cleared when a
     * non-gift purchase starts, when the message prompt is cancelled, or after the gift outcome is
     * shown.
     */
    PetGiftInfo giftInfo;

    /**
     * Every action-cell PetControl bound so far, with no duplicates; recycled cells keep their
     * place, and this list is the pool pickRandomIdleControl draws from.
     */
    ArrayList<PetControl> petControls = new ArrayList<>();
    /**
     * Cell control currently showing the touch animation, and its action; bindActionCell compares
     * against activeAction so a rebound row restores the highlight.
     */
    PetControl activeControl;
    ObjAction activeAction;
    /**
     * Guards the heart-adoption congratulation popup so updateControlPanel shows it at most once
     * per activity instance.
     */
    boolean heartPopupShown;

    /**
     * Action chosen in the action popup; buyActionWithCookie sends its id and onBuyActionResult
     * names it in the success alert.
     */
    ObjAction selectedAction;
    /**
     * Error text held until the store purchase is consumed; onPurchaseConsumed shows it instead of
     * running the success flow.
     */
    String pendingMessage;

    /**
     * Count of actions the user lacks, recomputed as a side effect by getOwnedActionCount and
     * updateActionProgress.
     */
    int missingActionCount;
    DelayedCommand actionTimer;

    /**
     * True when the pet grants actions through video ads and the user still lacks an action; it
     * adds one leading cell to the grid and shifts every action index by one.
     */
    boolean showAdRow;
    /**
     * False from showVideoAd until closeVideoAd runs, so the adapter is only closed after a show
     * was started.
     */
    boolean adIdle;
    /**
     * The inflated ad row, kept so later binds reuse it and so updateAdProgress and
     * updateVideoCooldown have a view to write into.
     */
    View firstActionRow;
    VideoAdAdapter  videoAdAdapter;
    /**
     * Self-rescheduling 200 ms timer that redraws the video cooldown text until the cooldown ends.
     */
    DelayedCommand  cooldownTimer;

    /**
     * Registers the observers kept for the screen's whole life, which onEventDispatched routes to
     * the inventory result, refreshAll and a user-data request, then resolves the pet's raw data
     * from the petId extra; later methods read petData without a null check.
     */
    @Override
    protected void handleOnCreate(Bundle savedInstanceState)
    {
        needInitTapjoy = false;
        EventDispatcher.getInstance().registerObserver(5, this);
        EventDispatcher.getInstance().registerObserver(25, this);
        EventDispatcher.getInstance().registerObserver(82, this);

        petId = getIntent().getStringExtra("petId");
        petData = RawData.getInstance().findPetData(petId);

        initVideoAd();
    }

    /**
     * Creates the video ad adapter for this pet; adIdle starts true so closeVideoAd does nothing
     * until an ad has been started.
     */
    void initVideoAd()
    {
        videoAdAdapter = new TapjoyVideoAdAdapter("PetActionVideo");
        videoAdAdapter.init(this, petId);
        adIdle = true;
    }

    /**
     * Undoes handleOnCreate's three registrations, closes this screen's billing session by its
     * key, and closes any video ad that was started.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        EventDispatcher.getInstance().unregisterObserver(5, this);
        EventDispatcher.getInstance().unregisterObserver(25, this);
        EventDispatcher.getInstance().unregisterObserver(82, this);

        InAppManager.getInstance().close(inAppKey);

        closeVideoAd();
    }

	/**
	 * Pets without a sale limit always pass; limited pets pass only while on sale with a remaining
	 * count other than zero. Any other case shows the reservation alert and returns false, which
	 * stops adoption, payment and gift flows at their start.
	 */
	boolean checkLimitAvailable()
	{
        if (!petData.isLimit())
            return true;

        if (petData.isInSale())
        {
            if (petData.getLimitRest() != 0)
                return true;
        }
        // 재고 없음 alert
        showReserveAlert();
        return false;
	}

    void showReserveAlert()
    {
        String petName = petInfo.getName();
        AlertUtil.showAlertOK(this, String.format(getString(R.string.pet_alert_confirm_reserve), petName));
    }

	/**
	 * Decides whether adoption can go straight to the server without a store purchase. Paid pets
	 * never can. Social pets need the profile's social points to reach the pet's requirement, e.g.
	 * 12 points against a need of 10 qualifies; other pets need a cookie shortage of zero.
	 */
	boolean canAdoptNow()
    {
        if (petData.isPaid())
            return false;
        if (petData.getSocialPoint() > 0)
            return getOwnedActionCount(true) >= getRequiredActionCount();
        else
            return getCookieShortage() == 0;
    }

    /**
     * For social pets returns the profile's social points, so callers compare points with points.
     * Otherwise counts owned actions and stores the missing count in missingActionCount, e.g. 8
     * actions with 3 missing returns 5. The boolean argument is not read.
     */
    int getOwnedActionCount(boolean refreshMissingCount)
    {
        if (petData.getSocialPoint() > 0)
            return MyProfile.getProfile().getSocialPoint();

        missingActionCount = 0;
        int total = actions.length;
        for (int i = 0; i < total; i++)
            if (!MyProfile.getActions().hasPetAction(petId, actions[i].getActionId()))
                missingActionCount++;
        return total - missingActionCount;
    }

    /**
     * Compares the profile's stored action count for this pet with the grid size; before
     * initControls has set actions it reports false.
     */
    public boolean hasAllPetActions()
    {
        if (actions == null)
            return false;
        return MyProfile.getActions().getPetActionCount(petId) >= actions.length;
    }

    /**
     * Social pets require their social point value; other pets require owning every general
     * action.
     */
    int getRequiredActionCount()
    {
        int socialPt = petData.getSocialPoint();
        if (socialPt > 0)
            return socialPt;
        return actions.length;
    }

    int getCookieCost()
    {
        return petData.getCookieCost();
    }

    /**
     * Cookie price scaled by the share of required actions still missing, which is the price the
     * user still has to pay. Example: cost 300, 6 actions, 2 owned gives 300 * 4 / 6 = 200.
     * Integer division truncates, so cost 100 with 3 actions and 1 owned gives 66.
     */
    int getCookieDiscount()
    {
        int cost = petData.getCookieCost();
        int totalCount = getRequiredActionCount();
        return cost * (totalCount - getOwnedActionCount(true)) / totalCount;
    }

    /**
     * Cookies waived for owned actions: with the 300/6/2 example this is 300 - 200 = 100.
     */
    int getCookieSaved()
    {
        return getCookieCost() - getCookieDiscount();
    }

    /**
     * Cost minus savings, which equals getCookieDiscount: 300 - 100 = 200 in the same example.
     */
    int getCookieAfterSale()
    {
        return getCookieCost() - getCookieSaved();
    }

    /**
     * Cookies still lacking for the reduced price, never negative: a price of 200 with 150 owned
     * gives 50, and 250 owned gives 0.
     */
    int getCookieShortage()
    {
        int saleCookie = getCookieAfterSale();
        int myCookie = MyProfile.getProfile().getCookieCount();
        if (myCookie >= saleCookie)
            return 0;
        return saleCookie - myCookie;
    }

    /**
     * Builds the screen once the base activity is ready. If the pet's object resource cannot load,
     * it shows an alert that finishes the activity and returns before anything that reads actions
     * or petInfo runs.
     */
    @Override
	protected void initControls()
	{
        objResource = ObjResManager.getInstance().loadObjResource(this, "pet", petId);
        if (objResource == null)
        {
            loadFailed = true;
            AlertUtil.showAlertOK(this, getString(R.string.pet_alert_res_load_failed), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            return;
        }

		actions = objResource.getActionsByType(ObjAction.ActionType.General);
        petInfo = (PetInfo)objResource.getObjInfo();
		// Grid adapter: each list item is a row of three action cells, and row 0 may carry the ad
		// cell in its first slot. The ArrayAdapter's own item list stays empty; getCount and
		// getView read actions directly.
		actionAdapter = new ArrayAdapter<ObjAction>(this, 0)
		{
            // A separate view type for the ad row keeps ListView from recycling the ad layout into
            // a normal row and the reverse.
            @Override
            public int getItemViewType(int position) {
                if (showAdRow && position == 0)
                    return 1;
                return 0;
            }

            @Override
            public int getCount()
            {
                // Ceiling division into rows of three: 7 actions plus an ad cell give (7 + 1 + 2)
                // / 3 = 3 rows; 7 actions alone give 9 / 3 = 3 rows; 6 alone give 8 / 3 = 2.
                int full = (actions.length + (showAdRow ? 1 : 0) + 2);
                return full / 3;
            }

            @Override
            public int getViewTypeCount()
            {
                return 2;
            }

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
            {
                // The ad row is inflated once and cached in firstActionRow, so its click handler,
                // progress text and cooldown timer keep pointing at the same view.
                boolean isAdRow = showAdRow && position == 0;

                View row = convertView;
                if (row == null)
                {
                    if (isAdRow)
                    {
                        // ad row 1개 집어넣기
                        if (firstActionRow != null)
                            row = firstActionRow;
                        else {
                            row = safeInflate(R.layout.row_pet_action_line_first);
                            firstActionRow = row;
                        }
                    }
                    else
                        row = safeInflate(R.layout.row_pet_action_line);
                }
                else
                {
                    // A recycled row 0 while the cached ad row still exists means the ad cell has
                    // just been turned off; the cache is dropped and a plain row is inflated in
                    // its place.
                    if (!showAdRow && firstActionRow != null && position == 0)
                    { // ad row가 없어졌으면 일반 row로 다시 만든다
                        firstActionRow = null;
                        row = safeInflate(R.layout.row_pet_action_line);
                    }
                }

                // Start index of the row's first action. With an ad cell, row 0 starts at -1, the
                // ad cell consumes that slot, and the row shows actions 0 and 1; row 1 then starts
                // at 2. Without one, row r starts at 3r.
                int index = position * 3 - (showAdRow ? 1 : 0);

                View     cell = row.findViewById(R.id.pet_action_1);
                ObjAction action1 = null;
                ObjAction action2 = null;
                ObjAction action3 = null;
                if (isAdRow) {
                    bindActionCell(cell, null, true);
                    index++;
                }
                else {
                    action1 = actions[index++];
                    bindActionCell(cell, action1, false);
                }

                // The second and third slots are bounds-checked; a slot past the end gets a null
                // action, which bindActionCell hides. Example: 7 actions without ad, row 2 starts
                // at 6 and fills only its first cell.
                int total = actions.length;
                if (index < total)
                    action2 = actions[index++];

                cell = row.findViewById(R.id.pet_action_2);
                bindActionCell(cell, action2, false);

                if (index < total)
                    action3 = actions[index];

                cell = row.findViewById(R.id.pet_action_3);
                bindActionCell(cell, action3, false);
				return row;
			}
		};

        // The control panel is filled before measureHeaders so the measured height matches the
        // buttons now shown.
        updateControlPanel();

        headerLayout = (LinearLayout)safeInflate(R.layout.activity_pet_detail_pet_info);
        bindPetInfo(objResource);
        measureHeaders();
        // showAdRow must be set before the adapter is attached, since getCount and getView read it
        // on the first layout.
        showAdRow = petData.getAdCnt() > 0 && !hasAllPetActions();

		listView = (ListView)findViewById(R.id.list_view);
        // Adapter positions exclude this header view, so position 0 in getView is the first action
        // row.
        listView.addHeaderView(headerLayout);
		listView.setAdapter(actionAdapter);
        listView.setOnScrollListener(this);

        // Runs after setAdapter, so the showAdRow recomputation inside it notifies the attached
        // adapter.
        updateActionProgress();
		findViewById(R.id.btn_close).setOnClickListener(this);
		updateCookieCount();

        showItemPrice();
	}

    /**
     * Fetches the store price for this pet. The listener waits while the billing module is still
     * opening, removes itself on the first settled state, and then either queries inventory, whose
     * result arrives through the onCreate observer in onInventoryResult, or hides progress, closes
     * the session and re-runs loadPurchaseState.
     */
    void startPriceQuery()
    { // Billing 데이터 받아 놓기
        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-queryItemPrice");
        AlertUtil.showProgress(this);
        InAppManager.getInstance().close(inAppKey);
        EventDispatcher.getInstance().registerObserver(2, new EventDispatcher.OnEventDispatchedListener()
        {
            @Override
            public void onEventDispatched(int eventType, Object eventData)
            {
                InAppManager.InAppState state = InAppManager.getInstance().getState();
                if (state == InAppManager.InAppState.Opening)
                    return;

                EventDispatcher.getInstance().unregisterObserver(2, this);
                if (state == InAppManager.InAppState.Opened) {
                    ArrayList<String> itemList = new ArrayList<String>();
                    itemList.add(Constants.getProductId(petId));
                    InAppManager.getInstance().queryInventory(itemList);
                }
                else {
                    if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "hide-queryItemPrice");
                    AlertUtil.hideProgress(PetDetailActivity.this);
                    InAppManager.getInstance().close(inAppKey);
                    loadPurchaseState();
                }
            }
        });

        InAppManager.getInstance().init(this, InAppManager.InAppMarket.Google, inAppKey);
    }

    /**
     * Writes the store price of the pet's product to both the paid-adoption and gift labels.
     */
    void showItemPrice()
    {
        String productId = Constants.getProductId(petData.getObjId());
        String priceText = InAppManager.getInstance().getItemPrice(productId);
        ControlUtil.setTextView(PetDetailActivity.this, R.id.tv_paid_price, priceText);
        ControlUtil.setTextView(PetDetailActivity.this, R.id.tv_gift_price, priceText);
    }

	
	/**
	 * Finds the control panel's height and reserves that much blank space inside the header so the
	 * list content starts below the overlaid panel. The margin is set to zero first so
	 * headerHeight excludes the panel.
	 */
	void measureHeaders()
	{ // control panel 크기 구하기
		// headerLayout 구성은 될 것임
		View margin = headerLayout.findViewById(R.id.view_control_panel_margin);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		margin.setLayoutParams(lp);
        // The display width with AT_MOST serves as both width and height spec, so both views
        // measure their natural height within the screen width.
        int spec = View.MeasureSpec.makeMeasureSpec(DisplayUtil.getDisplayWidth(false), View.MeasureSpec.AT_MOST);

		controlPanel = (LinearLayout)findViewById(R.id.layer_control_panel);
		controlPanel.measure(spec, spec);
		int controlHeight = controlPanel.getMeasuredHeight();
		
		headerLayout.measure(spec, spec);
		headerHeight = headerLayout.getMeasuredHeight();		
		totalHeight = headerHeight + controlHeight;

        // After this the header's real height is headerHeight plus the panel height, and onScroll
        // places the panel over that reserved strip.
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, controlHeight);
		margin.setLayoutParams(lp);
	}

	/**
	 * Fills the header: name with a gender icon (none when gender is empty, male icon for M in any
	 * case, female otherwise), description, the animated heart badge for heart pets, the
	 * sale-limit text, the optional link button, and finally the large pet figure.
	 */
	void bindPetInfo(ObjResource object)
	{
		String petName = petInfo.getName();
        String gender = petInfo.getGender();

        TextView tv = (TextView)headerLayout.findViewById(R.id.text_pet_name);
        tv.setText(petName);
        int imageId = TextUtil.isEmpty(gender) ? 0 : "M".equalsIgnoreCase(gender) ? R.drawable.icon_male : R.drawable.icon_female;
        ControlUtil.setTextViewDrawable(this, tv, imageId, false);

        tv = (TextView)headerLayout.findViewById(R.id.tv_pet_name_facebook);
        tv.setText(petInfo.getName());

		tv = (TextView)headerLayout.findViewById(R.id.text_pet_desc);
		tv.setText(petInfo.getDesc());

        boolean hasHeartPet = petData.getHeartCnt() > 0;
        ImageView heartIcon = (ImageView)headerLayout.findViewById(R.id.iv_heart_pet);
        heartIcon.setVisibility(hasHeartPet ? View.VISIBLE : View.GONE);
        if (hasHeartPet)
        {
            // The heart icon's drawable is cast to AnimationDrawable, so the layout must give it
            // an animation list.
            AnimationDrawable anim = (AnimationDrawable)heartIcon.getDrawable();
            anim.start();
        }

        boolean isLimit = petData.isLimit();
        headerLayout.findViewById(R.id.ll_limit_info).setVisibility(isLimit ? View.VISIBLE : View.GONE);

        // A limited pet counts as off sale when the sale is not running or its remaining count is
        // zero.
        boolean isOutSale = petData.isLimit() && (!petData.isInSale() || petData.getLimitRest() == 0);

        if (isLimit)
        {
            String text;
            Time t = new Time();
            t.set(petData.getLimitEndDate());
            // An off-sale pet whose begin date is still ahead of server time shows the coming sale
            // date; otherwise it shows the no-sale text. Time.month is zero-based, hence the +1.
            if (isOutSale) {
                long sdate = petData.getLimitBeginDate();
                if (AppConfig.getCurrentServerTime() < sdate) {
                    Time st = new Time();
                    st.set(sdate);
                    text = String.format(getString(R.string.pet_ui_limit_info_will_sale), petName, TextUtil.getBottomLetterEunNun(petName), st.month + 1, st.monthDay, petData.getLimitRest());
                } else {
                    text = String.format(getString(R.string.pet_ui_limit_info_no_sale), petName, TextUtil.getBottomLetterEunNun(petName));
                }
            }
            else {
                text = String.format(getString(R.string.pet_ui_limit_info_in_sale), petName, TextUtil.getBottomLetterEunNun(petName), t.month + 1, t.monthDay, petData.getLimitRest());
            }
            tv = (TextView)headerLayout.findViewById(R.id.tv_limit_info);
            tv.setText(Html.fromHtml(text));
        }

        boolean hasLink = !TextUtil.isEmpty(petData.getLinkUrl());
        View btn = headerLayout.findViewById(R.id.btn_link_facebook);
        btn.setVisibility(hasLink ? View.VISIBLE : View.GONE);

        // The listener reads the link URL at click time; the button is hidden when the URL is
        // empty.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeUrl(petData.getLinkUrl());
            }
        });

        headerLayout.findViewById(R.id.view_blue_line).setVisibility(hasLink ? View.VISIBLE : View.GONE);
		bindPetControl(object);
	}

	/**
	 * Chooses which adopt buttons and info layers the panel shows. Social pets (social point above
	 * zero) get the recommend button, unpaid non-social pets get the cookie button, and heart pets
	 * (heart count above zero) hide all purchase buttons in favour of the heart layers. Called
	 * again from refreshAll when profile data changes.
	 */
	void updateControlPanel()
	{
        controlPanel = (LinearLayout)findViewById(R.id.layer_control_panel);

        boolean isEvent = petData.isEvent();
        View layer = controlPanel.findViewById(R.id.ll_event_info);
        layer.setVisibility(isEvent ? View.VISIBLE : View.GONE);
        if (isEvent)
        {
            long ldate = petData.getEventEndDate();
            TextView tv = (TextView) controlPanel.findViewById(R.id.tv_event_name);
            Time t = new Time();
            t.set(ldate);
            tv.setText(String.format(getString(R.string.pet_ui_event_end_time), t.month + 1, t.monthDay));
        }

        boolean isSocial = petData.getSocialPoint() > 0;
        // A pet counts as a cookie pet only when it is neither social nor paid; non-cookie,
        // non-heart pets, social ones included, get the paid-adoption button.
        boolean isCoin = !isSocial && !petData.isPaid();
        boolean isHeart = petData.getHeartCnt() > 0;

        View btn = controlPanel.findViewById(R.id.btn_buy_free_recommend);
        if (!isHeart && isSocial)
        {
            btn.setOnClickListener(this);
            btn.setVisibility(View.VISIBLE);
            TextView tv = (TextView) btn.findViewById(R.id.tv_recommend_count);
            // Progress text such as ( 7 / 10 ) meaning points owned over points required.
            tv.setText(String.format("( %d / %d )", getOwnedActionCount(true), getRequiredActionCount()));
        }
        else
            btn.setVisibility(View.GONE);

        btn = controlPanel.findViewById(R.id.btn_buy_free_cookie);
        if (!isHeart && isCoin)
        {
            btn.setOnClickListener(this);
            btn.setVisibility(View.VISIBLE);

            TextView tv;
            // With no owned actions there is no discount, so the crossed-out original price layer
            // is hidden.
            if (getOwnedActionCount(true) == 0)
                btn.findViewById(R.id.layout_cookie_discount).setVisibility(View.GONE);
            else {
                btn.findViewById(R.id.layout_cookie_discount).setVisibility(View.VISIBLE);
                tv = (TextView) btn.findViewById(R.id.tv_cookie_count_before_sale);
                tv.setText(String.format(getString(R.string.store_ui_cookie_count), TextUtil.getCommaNumber(getCookieCost())));
                tv.setVisibility(View.VISIBLE);
                Point size = DisplayUtil.getViewSize(tv);
                // Sizes the discount layout to the measured width of the original-price text plus
                // one pixel.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size.x + 1, LinearLayout.LayoutParams.WRAP_CONTENT);
                controlPanel.findViewById(R.id.layout_cookie_discount).setLayoutParams(lp);
            }

            tv = (TextView) btn.findViewById(R.id.tv_cookie_count_after_sale);
            tv.setText(String.format(getString(R.string.store_ui_cookie_count), TextUtil.getCommaNumber(getCookieAfterSale())));
        }
        else
            btn.setVisibility(View.GONE);

        controlPanel.findViewById(R.id.btn_adopt_paid).setOnClickListener(this);
        controlPanel.findViewById(R.id.btn_adopt_paid).setVisibility(!isCoin && !isHeart ? View.VISIBLE : View.GONE);

        controlPanel.findViewById(R.id.btn_send_gift).setOnClickListener(this);
        controlPanel.findViewById(R.id.btn_send_gift).setVisibility(!isHeart ? View.VISIBLE : View.GONE);

        if (!isHeart)
        {
            controlPanel.findViewById(R.id.layer_adopt_with_heart).setVisibility(View.GONE);
            controlPanel.findViewById(R.id.layer_heart_adopted).setVisibility(View.GONE);
            controlPanel.findViewById(R.id.layer_need_more_heart).setVisibility(View.GONE);

            controlPanel.findViewById(R.id.tv_vat_desc).setVisibility(View.VISIBLE);
            controlPanel.findViewById(R.id.layer_action_count).setVisibility(View.VISIBLE);
            controlPanel.findViewById(R.id.tv_action_free_desc).setVisibility(View.VISIBLE);
        }
        else {
            // Heart pets show one of three layers: already adopted, hearts still lacking, or ready
            // to adopt with a button that sends the heart purchase directly.
            boolean hasAdopted = MyProfile.getPets().hasHeartPet(petId);
            if (hasAdopted) {
                controlPanel.findViewById(R.id.layer_adopt_with_heart).setVisibility(View.GONE);
                controlPanel.findViewById(R.id.layer_heart_adopted).setVisibility(View.VISIBLE);
                controlPanel.findViewById(R.id.layer_need_more_heart).setVisibility(View.GONE);

                TextView tv = (TextView)controlPanel.findViewById(R.id.tv_heart_adopted_desc);
                String needHeart = TextUtil.getCommaNumber(petData.getHeartCnt());
                String petName = petInfo.getName();
                String josa = TextUtil.getBottomLetterEulRul(petName);
                tv.setText(Html.fromHtml(String.format(getString(R.string.pet_ui_heart_adopted_desc), needHeart, petName, josa)));
            }
            else
            {
                // Shortage as hearts needed minus hearts owned: needing 500 with 320 owned shows
                // 180 more; zero or below means the pet can be adopted.
                long heartShortage = petData.getHeartCnt() - MyProfile.getProfile().getHeart();
                if (heartShortage > 0)
                {
                    controlPanel.findViewById(R.id.layer_adopt_with_heart).setVisibility(View.GONE);
                    controlPanel.findViewById(R.id.layer_heart_adopted).setVisibility(View.GONE);
                    controlPanel.findViewById(R.id.layer_need_more_heart).setVisibility(View.VISIBLE);

                    TextView tv;
                    tv = (TextView)controlPanel.findViewById(R.id.tv_more_heart_desc_1);
                    tv.setText(Html.fromHtml(String.format(getString(R.string.pet_ui_more_heart_desc_1), TextUtil.getCommaNumber(petData.getHeartCnt()))));
                    tv = (TextView)controlPanel.findViewById(R.id.tv_more_heart_desc_2);
                    tv.setText(String.format(getString(R.string.pet_ui_more_heart_desc_2), TextUtil.getCommaNumber(heartShortage)));
                }
                else {
                    controlPanel.findViewById(R.id.layer_adopt_with_heart).setVisibility(View.VISIBLE);
                    controlPanel.findViewById(R.id.layer_heart_adopted).setVisibility(View.GONE);
                    controlPanel.findViewById(R.id.layer_need_more_heart).setVisibility(View.GONE);
                    controlPanel.findViewById(R.id.btn_adopt_with_heart).setOnClickListener(this);

                    if (!heartPopupShown)
                    {
                        heartPopupShown = true;
                        new HeartPetCongraturationPopupView(this, this.popupController, petData.getHeartCnt(), petInfo.getName()).show();
                    }
                }
            }

            controlPanel.findViewById(R.id.tv_vat_desc).setVisibility(View.GONE);
            controlPanel.findViewById(R.id.layer_action_count).setVisibility(View.GONE);
            controlPanel.findViewById(R.id.tv_action_free_desc).setVisibility(View.GONE);
        }

        // Runs after both branches, so this final visibility wins: the free-action note shows for
        // every non-cookie pet, heart pets included.
        TextView tv = (TextView)controlPanel.findViewById(R.id.tv_action_free_desc);
        tv.setVisibility(!isCoin ? View.VISIBLE : View.GONE);
	}

    /**
     * Shows the comma-formatted cookie balance and makes it open the cookie shop; called again on
     * refresh so the balance follows profile changes.
     */
    @Override
    protected void updateCookieCount()
    {
        TextView tv = (TextView)findViewById(R.id.tv_cookie_count);
        tv.setText(TextUtil.getCommaNumber(MyProfile.getProfile().getCookieCount()));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCookieShop();
            }
        });
    }

	
	/**
	 * Binds the ad cell: description with the number of ads required, a click that starts a video
	 * ad, and the progress and cooldown text.
	 */
	void bindAdRow(View adRow)
	{
        int totalCount = petData.getAdCnt();
        ControlUtil.setTextView(adRow, R.id.tv_action_video_desc, String.format(getString(R.string.pet_ui_action_video_desc), TextUtil.getCommaNumber(totalCount)));
        adRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showVideoAd();
            }
        });

        updateAdProgress();
	}

    /**
     * Writes watched over required, e.g. 2/5, into the cached ad row, then refreshes the cooldown;
     * does nothing before the ad row exists.
     */
    void updateAdProgress()
    {
        if (firstActionRow == null)
            return;
        int totalCount = petData.getAdCnt();
        int myAdCount = MyProfile.getProfile().getAdProc(petId);
        String text = String.format("%d/%d", myAdCount, totalCount);
        ControlUtil.setTextView(firstActionRow, R.id.tv_action_video_progress, text);

        updateVideoCooldown();
    }

	/**
	 * A null action either becomes the ad cell or is hidden as INVISIBLE, which keeps the
	 * three-column spacing. A real action gets a static, non-touchable pet figure fixed to that
	 * action, a title, the action as tag, and a click handler.
	 */
	void bindActionCell(View cell, ObjAction action, boolean byAd)
	{
        if (action == null)
        {
            if (byAd)
                bindAdRow(cell);
            else
                cell.setVisibility(View.INVISIBLE);
            return;
        }

        cell.setVisibility(View.VISIBLE);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionCellClicked(v);
            }
        });

		PetControl controlView = (PetControl)cell.findViewById(R.id.row_pet_control);
        controlView.clearAll(true);
		controlView.setTouchable(false);
		controlView.setIgnoreFrameScale(true);
		controlView.setFixedPosition(true);
		controlView.setCanMove(false);
        controlView.setIgnorePositionOffset(true);
		controlView.setFixedActionId(action.getActionId());
        controlView.setNeedCache(true);
		controlView.setResInfo("pet", petInfo.getObjId());
        controlView.setTag(action);

        // Cells are recycled, so the same control can be bound many times; the indexOf check keeps
        // each control in petControls once.
        if (petControls.indexOf(controlView) == -1)
            petControls.add(controlView);

        // Unowned actions draw the pet layer at half opacity and mark the cell selected; owned
        // ones are fully opaque and unselected.
        boolean hasAction = MyProfile.getActions().hasPetAction(petId, action.getActionId());
		// 펫 컨트롤 alpha 처리
		View petLayer = ((ViewGroup)cell).getChildAt(0);
		petLayer.setAlpha(hasAction ? 1.0f : 0.5f);
        cell.setSelected(!hasAction);

		ControlUtil.setTextView(cell, R.id.tv_row_title, action.getName());
        cell.setTag(action);

        // Restores the touch animation on rebinding when this cell's action is the one
        // cycleActionAnimation last highlighted.
        ImageView touchAnim = (ImageView)cell.findViewById(R.id.iv_touch_anim);
        if (activeAction == action)
            touchAnim.setVisibility(View.VISIBLE);
        else
            touchAnim.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Sets up the header's large pet figure. Its position is derived from the standing image's
	 * height when that image loads; otherwise the control centres itself. It then plays the pet's
	 * park scenario.
	 */
	void bindPetControl(ObjResource objData)
	{
		petView = (ObjControl)headerLayout.findViewById(R.id.pet_control);
        petView.setTouchable(false);
		// 펫 크기 먼저 구해야 해...
		
		Bitmap image = ObjResManager.getInstance().loadPetImage(this, objData, "stand", true);
		if (image == null)
			petView.setInitialCenter(true);
		else {
            // The vertical offset shrinks by a quarter of the image height converted to pixels, so
            // taller images sit higher; the horizontal offset is half the display width left after
            // a fixed 162 dp.
            int moveY = DisplayUtil.PixelFromDP(155) - DisplayUtil.PixelFromDP(image.getHeight()) / 4;
			int moveX = DisplayUtil.getDisplayWidth(false) - DisplayUtil.PixelFromDP(162);
			petView.moveObjPosition(new Point(moveX / 2, moveY), true);
		}
		petView.setCanMove(false);
		petView.setIgnorePositionOffset(false);
        petView.setNeedCache(true);
		petView.setResInfo("pet", petId);
		petView.playNewScenarioByEvent("petpark", true);
	}

    /**
     * First tries unowned actions whose control is still playing and is not the current highlight.
     * If none qualify, any unowned action is allowed, so with one unowned action left it is picked
     * again. Returns null only when every action is owned.
     */
    PetControl pickRandomIdleControl()
    {
        ArrayList<PetControl> pickList = new ArrayList<>();
        int total = petControls.size();
        for (int i = 0; i < total; i++)
        {
            PetControl view = petControls.get(i);
            ObjAction action = (ObjAction) view.getTag();
            if (!MyProfile.getActions().hasPetAction(petId, action.getActionId()) && !view.isPlayStopped() && view != activeControl)
                pickList.add(view);
        }

        if (pickList.size() == 0)
        { // fill pick list
            for (int i = 0; i < total; i++) {
                PetControl view = petControls.get(i);
                ObjAction action = (ObjAction) view.getTag();
                if (!MyProfile.getActions().hasPetAction(petId, action.getActionId()))
                    pickList.add(view);
            }
        }

        int pickCount = pickList.size();
        if (pickCount == 0)
            return null;
        int idx = Constants.getRandomInt(pickCount);
        return pickList.get(idx);
    }

    void cancelActionTimer()
    {
        if (actionTimer != null)
        {
            actionTimer.cancel();
            actionTimer = null;
        }
    }

    /**
     * Highlights a random unowned action and reschedules itself every 5.4 seconds. When nothing is
     * left to pick, it clears the current highlight and stops. Any pending timer is cancelled
     * first so only one cycle runs.
     */
    void cycleActionAnimation()
    {
        cancelActionTimer();
        PetControl nextControl = pickRandomIdleControl();
        if (nextControl == null)
        {
            if (activeControl != null) {
                ImageView imageView = (ImageView)((View)activeControl.getParent().getParent()).findViewById(R.id.iv_touch_anim);
                imageView.setVisibility(View.INVISIBLE);
                activeControl = null;
                activeAction = null;
            }
            return;
        }

        highlightControl(nextControl);
        actionTimer = new DelayedCommand(5400L);
        actionTimer.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                cycleActionAnimation();
            }
        });
        actionTimer.execute();
    }

    /**
     * Moves the touch animation from the previous cell to this one. The animation image sits two
     * parents above the control, in the cell layout.
     */
    void highlightControl(PetControl cont)
    {
        if (activeControl == cont)
            return;

        if (activeControl != null) {
            ImageView imageView = (ImageView)((View)activeControl.getParent().getParent()).findViewById(R.id.iv_touch_anim);
            imageView.setVisibility(View.INVISIBLE);
        }

        activeControl = cont;
        activeAction = (ObjAction)cont.getTag();

        if (activeControl == null)
            return;

        ImageView imageView = (ImageView)((View)activeControl.getParent().getParent()).findViewById(R.id.iv_touch_anim);
        // A failure while loading the animation resource is ignored; the drawable is then checked
        // for null before starting.
        try {
            imageView.setImageResource(R.drawable.touch_action_anim);
        }
        catch (Throwable e) { }
        AnimationDrawable bgDrawable = (AnimationDrawable)imageView.getDrawable();
        if (bgDrawable != null)
            bgDrawable.start();

        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the cell's touch hint, ignores taps on owned actions, and opens the action popup for
     * unowned ones.
     */
    void onActionCellClicked(View view)
    {
        ObjAction action = (ObjAction)view.getTag();
        ImageView imageView = (ImageView)view.findViewById(R.id.iv_touch_anim);
        if (imageView != null)
            imageView.setVisibility(View.INVISIBLE);
        if (MyProfile.getActions().hasPetAction(petId, action.getActionId()))
            return;
        showActionPopup(petId, action);
    }

	/**
	 * Stores the action so a later buy command, routed back through onUICommand, knows which
	 * action to purchase.
	 */
	void showActionPopup(String petId, ObjAction action)
	{
		selectedAction = action;
		actionPopup = new PetActionPopupView(this, this.popupController, petId, action, this);
		actionPopup.show();
	}

	/**
	 * Commands sent back by the popups: 3 shows data as alert text, 12 opens the free offer wall,
	 * 4 passes the chosen friend into the gift flow, 19 buys the selected action with cookies, and
	 * 18 opens the cookie shop.
	 */
	@Override
	public void onUICommand(int command, Object data, int param1, int param2)
	{
		switch(command)
		{
		case 3:
		    AlertUtil.showAlertOK(this, (String)data);
			break;
        case 12:
            showFreeOfferWall();
            break;
        case 4:
            onFriendSelected((HelloPetFriend)data);
            break;
        case 19:
            buyActionWithCookie();
            break;
        case 18:
            openCookieShop();
            break;
		}
	}

	/**
	 * Asks for a name of up to 8 characters for the profile's unnamed pet; does nothing if there
	 * is none. Cancelling leaves the pet unnamed.
	 */
	void promptPetName()
	{
		userPetInfo = MyProfile.getPets().getUnnamedPetInfo();
		if (userPetInfo == null)
			return;

        EditDialogPopupView.setMaxTextLength(8);
		AlertUtil.showAlertEdit(this,
				getString(R.string.pet_alert_name_new_pet), "", "", getString(R.string.myroom_ui_pet_name),
				new AlertUtil.OnAlertEditResult() {

					@Override
					public void onAlertEditResult(int requestCode, Object userData, String strEdit) {
						sendPetName(strEdit);
					}

					@Override
					public void onAlertEditCancelled(int requestCode, Object userData) {
					}
				}
		);
	}

	/**
	 * Sends SetPetName for the unnamed pet. The name goes both into newPetName for retries and
	 * into the command data, which onRenameResult applies locally when the reply carries no pets
	 * list.
	 */
	void sendPetName(String newName)
	{
		newPetName = newName;
		
        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-sendSetPetNameRequest");
        AlertUtil.showProgress(this);
		JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("SetPetName"));
        MyProfile.getInstance().addUserDataSerial(command, MyProfile.FLAG_USER_DATA_PETS, false);
		command.addPostBodyVariable("petUid", userPetInfo.getObjId());
		command.addPostBodyVariable("name", newName);
		command.setTag(tagRename);
		command.setData(newName);
		command.setOnCommandResult(this);
		command.execute();
	}

	/**
	 * Syncs a purchase with the server. Without store data (cookie, social or heart adoption) a
	 * type is chosen with heart taking priority over social and social over cookies. Store data
	 * keys are copied into the post body verbatim.
	 */
	void sendPurchaseRequest(JSONObject purchaseData)
	{
	    if (orderTime == 0)
	        orderTime = AppConfig.getCurrentServerTime();
		
        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-sendBuyPetRequest");
        AlertUtil.showProgress(this);
        pendingMessage = null;
		JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("SyncPurchaseInfo"));
        MyProfile.getInstance().addUserDataSerial(command, 0, false);
        if (purchaseData == null)
        {
            if (petData.getHeartCnt() > 0)
                command.addPostBodyVariable("type", "H");
            else if (petData.getSocialPoint() > 0)
                command.addPostBodyVariable("type", "S");
            else {
                command.addPostBodyVariable("type", "C");
                // Cookies actually spent, i.e. the reduced price; onSyncPurchaseResult reads this
                // back to track the cookie spend.
                command.setData(petData.getCookieCost() - getCookieSaved());
            }
        }

		command.addPostBodyVariable("petId", petInfo.getObjId());

		// When the store data has no orderId, the order time is sent instead; because orderTime is
		// kept until consumption, a retry sends the same id.
		boolean containOrderId = false;
		if (purchaseData != null)
		{
			Iterator<String> keys = purchaseData.keys();
			while(keys.hasNext())
			{
				String key = keys.next();
				if ("orderId".equals(key))
					containOrderId = true;
				command.addPostBodyVariable(key, JSONUtil.getJsonString(purchaseData, key));
			}
		}
		if (!containOrderId)
			command.addPostBodyVariable("orderId", "" + orderTime);

		command.setTag(tagSyncPurchase);
		command.setOnCommandResult(this);
		command.execute();
	}

	/**
	 * Shared reply handler for this screen's tagged commands: progress is hidden first, an
	 * app-update check can end handling, then the tag picks the handler.
	 */
	@Override
	public void onCommandCompleted(Command command)
	{
        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-commandCompleted");
        AlertUtil.hideProgress(this);
		JSONCommand jsonCmd = (JSONCommand)command;
        if (checkNeedUpdate(jsonCmd))
            return;

		switch(command.getTag())
		{
		case tagSyncPurchase:
		    onSyncPurchaseResult(jsonCmd);
			break;
		case tagReserve:
		    onReserveResult(jsonCmd);
			break;
		case tagRename:
            onRenameResult(jsonCmd);
			break;
		case tagPetInfo:
		    onPetInfoResult(jsonCmd);
			break;
		case tagActionCookie:
			onBuyActionResult(jsonCmd);
			break;
		}	
	}

    /**
     * On error the alert is shown and the action popup stays open. On success the popup closes,
     * the returned login data updates the profile, and the alert names the selected action and its
     * cookie cost.
     */
    void onBuyActionResult(JSONCommand jsonCmd)
    {
        if (jsonCmd.getErrorCode() != 0)
        {
            AlertUtil.showAlertOK(this, jsonCmd.getErrorMsg(), null);
            return;
        }

        dismissActionPopup();
        applyLoginData(jsonCmd.getBody());
        SoundManager.getInstance().playSound(null, "[use_cookie.ogg]", 0);
        // 구매성공 alert
        int cookie = petData.getCostForAction();
        String actionName = selectedAction.getName();
        AlertUtil.showAlertOK(this, String.format(getString(R.string.pet_alert_received_action_by_cookie), cookie, actionName));

        AppInfo.getInstance().trackCookieEvent("action", cookie);
    }

	/**
	 * Dismiss failures are ignored; the reference is cleared either way so later calls are no-ops.
	 */
	void dismissActionPopup()
	{
		if (actionPopup != null)
		{
			try {
				actionPopup.dismiss();
			}
			catch (Throwable e) { }
			actionPopup = null;
		}
	}

    /**
     * A failed pet-info request closes the screen after its alert. Success stores the sale info,
     * sets paymentDone and re-enters loadPurchaseState to reach the next stage.
     */
    void onPetInfoResult(JSONCommand jsonCmd)
    {
        if (jsonCmd.getErrorCode() != 0)
        {
            AlertUtil.showAlertOK(this, jsonCmd.getErrorMsg(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            return;
        }

        paymentDone = true;
        RawData.getInstance().updateSaleInfo(jsonCmd.getBody());
        loadPurchaseState();
    }

	/**
	 * Handles replies tagged for reservation: shows the error, or a confirmation that mentions the
	 * pet's gender when one is set.
	 */
	void onReserveResult(JSONCommand jsonCmd)
	{
        if (jsonCmd.getErrorCode() != 0)
            AlertUtil.showAlertOK(this, jsonCmd.getErrorMsg());
        else
        { // 예약접수완료 alert
            String petName = petInfo.getName();
            String gender = petInfo.getGender();
            String msg;
            if (TextUtil.isEmpty(gender))
                msg = String.format(getString(R.string.pet_alert_reserved_noti), petName);
            else {
                String genderText = getString( "M".equalsIgnoreCase(gender) ? R.string.common_ui_male : R.string.common_ui_female );
                msg = String.format(getString(R.string.pet_alert_reserved_noti_2), petName, genderText);
            }

            AlertUtil.showAlertOK(this, msg );
        }
	}

	void applyLoginData(JSONObject loginData)
	{
		MyProfile.getInstance().setLoginData(loginData, false);
	}

	/**
	 * Marks the named pet as new and home, then shows the badge popup while the profile has at
	 * most 5 badges for that pet kind; above that it offers to open the default room focused on
	 * the new pet.
	 */
	void showAdoptResult()
	{
        setNewAdoptedPet();
        if (MyProfile.getPets().getMyBadgeCount(userPetInfo.getPetId()) <= 5)
			new NewBadgePopupView(this, this.popupController, userPetInfo.getPetId(), userPetInfo.getObjId(), false).show();
		else
		{ // 입양완료
			String roomName = MyProfile.getRooms().getDefaultRoomInfo().getRoomName();
			AlertUtil.showAlertOK(this, true,
					String.format(getString(R.string.pet_alert_adopt_finished), roomName),
					getString(R.string.popup_ui_goto_see),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							goToMyRoom(userPetInfo.getObjId());
						}
					});
		}
	}


    /**
     * Recomputes the ad-cell flag and redraws the grid, then sets the progress bar's two weights
     * to the owned percentage and its complement. Example: 3 of 8 actions owned gives 300 / 8 =
     * 37, so weights 37 and 63, with 3 and 8 shown as text.
     */
    void updateActionProgress()
    {
        if (actionAdapter != null)
        {
            showAdRow = petData.getAdCnt() > 0 && !hasAllPetActions();
            actionAdapter.notifyDataSetChanged();
        }

        missingActionCount = 0;
        int total = actions.length;
        for (int i = 0; i < total; i++)
            if (!MyProfile.getActions().hasPetAction(petId, actions[i].getActionId()))
                missingActionCount++;
        int currCount = total - missingActionCount;
        int percent = total > 0 ? currCount * 100 / total : 0;
        if (percent > 100)
            percent = 100;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
        View view = findViewById(R.id.view_action_progress_left);
        lp.weight = percent;
        view.setLayoutParams(lp);

        view = findViewById(R.id.view_action_progress_right);
        lp = new LinearLayout.LayoutParams(0, 0);
        lp.weight = 100 - percent;
        view.setLayoutParams(lp);

        TextView tvCurr = (TextView)findViewById(R.id.tv_my_action_count);
        tvCurr.setText(""+currCount);

        TextView tvTotal = (TextView)findViewById(R.id.tv_total_action_count);
        tvTotal.setText(""+total);
    }

    /**
     * Error 211 still goes on to consume the store purchase, carrying the server message so it is
     * shown once consumption finishes. Other errors offer a retry that resends the pending store
     * data, or a null payload when there is none. Success updates the profile, consumes, and
     * tracks cookie spend when the command data holds one.
     */
    void onSyncPurchaseResult(JSONCommand jsonCmd)
    {
        if (jsonCmd.getErrorCode() != 0)
        {
            if (jsonCmd.getErrorCode() == 211)
            {
                consumePurchase3(jsonCmd.getErrorMsg());
            } else {
                AlertUtil.showAlertConfirm(this, true, jsonCmd.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendPurchaseRequest(InAppManager.getInstance().getPurchaseData());
                    }
                }, null);
            }
            return;
        }

        applyLoginData(jsonCmd.getBody());
        consumePurchase3((String)null);

        Integer intVal = (Integer)jsonCmd.getData();
        if (intVal != null)
        {
            AppInfo.getInstance().trackCookieEvent("pet", intVal);
        }
    }

	/**
	 * Both free-adoption buttons share startPurchaseFlow; the paid button goes through adoptPet;
	 * the heart button sends the heart purchase straight to the server.
	 */
	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
		case R.id.btn_close:
			finish();
			break;
        case R.id.btn_buy_free_recommend:
        case R.id.btn_buy_free_cookie:
            startPurchaseFlow(false, true);
            break;
		case R.id.btn_adopt_paid:
			adoptPet(true);
			break;
        case R.id.btn_adopt_with_heart:
            sendPurchaseRequest(null);
            break;
        case R.id.btn_send_gift:
            openGiftFlow();
            break;
		}
	}

    /**
     * When the billing module still holds purchase data from an earlier transaction, offers to go
     * to the main menu, which is opened with the complete flag.
     */
    boolean checkPendingPurchase()
    {
        boolean pendingPurchase = InAppManager.getInstance().getPurchaseData() != null;
        if (pendingPurchase)
        {
            AlertUtil.showAlertConfirm(this, true,
                    getString(R.string.park_alert_has_incomplete_transaction),
                    R.string.common_button_complete, R.string.common_button_later,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goToMainMenu();
                        }
                    }, null);
        }
        return true;
    }

    void goToMainMenu()
    {
        Intent intent = MainActivity.getMainMenuIntent(this, "petpark");
        intent.putExtra("complete", true);
        startActivity(intent);
    }

	/**
	 * Paid adoption: checks for a stored purchase, refuses while an unnamed pet exists by offering
	 * the room instead, checks the sale limit, then starts a store purchase.
	 */
	void adoptPet(boolean checkUnnamed)
	{
        if (!checkPendingPurchase())
            return;

		giftInfo = null;
		if (checkUnnamed && MyProfile.getPets().getUnnamedPetInfo() != null)
		{
			AlertUtil.showAlertConfirm(this, true,
                    getString(R.string.pet_alert_has_no_name_pet),
                    R.string.pet_button_check_my_room, R.string.common_button_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goToMyRoom(null);
                        }
                    }, null);
			return;
		}

        if (!checkLimitAvailable())
            return;

        beginPurchase(true);
	}

    void openCookieShop()
    {
        startActivity(new Intent(this, MyCookieActivity.class));
    }

    /**
     * Free adoption: checks the sale limit and unnamed pets, then shows what is missing when
     * adoption is not yet possible. Otherwise it asks for confirmation, with a social-point text
     * for social pets or a cookie-price text, and starts a non-store purchase on confirm.
     */
    void startPurchaseFlow(boolean isPayment, boolean checkUnnamed)
    {
        if (!checkLimitAvailable())
            return;

        giftInfo = null;
        if (checkUnnamed && MyProfile.getPets().getUnnamedPetInfo() != null)
        {
            AlertUtil.showAlertConfirm(this, true,
                    getString(R.string.pet_alert_has_no_name_pet),
                    R.string.pet_button_check_my_room, R.string.common_button_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goToMyRoom(null);
                        }
                    }, null);
            return;
        }

        if (!isPayment && !canAdoptNow())
        {
            if (petData.getSocialPoint() == 0)
                new NoActionDialogPopupView(this, this.popupController, this.objResource, this).show();
            else
                AlertUtil.showAlertOK(this, getString(R.string.pet_alert_need_more_social_point));
            return;
        }

        int socialPoint = petData.getSocialPoint();
        if (socialPoint > 0)
        { // "필요상점" alert
            String gender = petInfo.getGender();
            String msg;
            if (TextUtil.isEmpty(gender))
                msg = String.format(getString(R.string.pet_alert_confirm_social_adopt), petInfo.getName(), TextUtil.getBottomLetterEulRul(petInfo.getName()), socialPoint);
            else {
                String genderText = getString( "M".equalsIgnoreCase(gender) ? R.string.common_ui_male : R.string.common_ui_female );
                msg = String.format(getString(R.string.pet_alert_confirm_social_adopt_2), petInfo.getName(), genderText, TextUtil.getBottomLetterEulRul(genderText), socialPoint);
            }
            AlertUtil.showAlertConfirm(this, msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    beginPurchase(false);
                }
            }, null);
        }
        else
        {
            if (getCookieShortage() > 0)
            {
                new NoActionDialogPopupView(this, this.popupController, this.objResource, this).show();
                return;
            }

            // Message choice: a zero price gets the fully-free text; a pet the user already owns
            // gets its own text; no owned actions gets the plain price; otherwise the text shows
            // actions owned, cookies saved and cookies to pay.
            int count = getOwnedActionCount(true);
            String saveCost = TextUtil.getCommaNumber(getCookieSaved());

            int needCookie = petData.getCookieCost() - getCookieSaved();
            String coin = TextUtil.getCommaNumber(needCookie);

            String msg;
            if (needCookie == 0)
                msg = getString(R.string.pet_alert_confirm_buy_with_cookie_full);
            else {
                if (MyProfile.getPets().hasPetId(petId)) {
                    String name = petInfo.getName();
                    msg = String.format(getString(R.string.pet_alert_confirm_buy_with_cookie_mine),
                            name, TextUtil.getBottomLetterEunNun(name), coin);
                }
                else if (count == 0)
                    msg = String.format(getString(R.string.pet_alert_confirm_buy_with_cookie_empty), coin);
                else
                    msg = String.format(getString(R.string.pet_alert_confirm_buy_with_cookie),
                            count, saveCost, coin);
            }
            AlertUtil.showAlertConfirm(this, true, msg, R.string.common_button_ok, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    beginPurchase(false);
                }
            }, null);
        }
    }

    /**
     * Every purchase path goes through the server check first; the mode is remembered for
     * startInAppPurchase.
     */
    void beginPurchase(boolean inApp)
    {
        this.inAppMode = inApp;
        checkServer();
    }

    void goToMyRoom(String newPetUid)
    {
        Intent intent = MainActivity.getMainMenuIntent(this, "myroom");
        if (newPetUid != null)
            intent.putExtra("newPetUid", newPetUid);
        startActivity(intent);
    }

    /**
     * Pings CheckServer with progress shown; an update requirement or an error ends the flow, and
     * success continues to startInAppPurchase.
     */
    void checkServer()
    {
        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-checkServer");
        AlertUtil.showProgress(this);
        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("CheckServer"));
        command.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-checkServer");
                AlertUtil.hideProgress(PetDetailActivity.this);
                JSONCommand jsonCmd = (JSONCommand)command;
                if (checkNeedUpdate(jsonCmd))
                    return;

                if (command.getErrorCode() != 0) {
                    AlertUtil.showAlertOK(PetDetailActivity.this, jsonCmd.getErrorMsg());
                    return;
                }

                startInAppPurchase();
            }
        });
        command.execute();
    }

    /**
     * Non-store mode with adoption allowed sends the sync request at once; otherwise a store
     * purchase starts. The purchase result is routed to onPurchaseResult; the billing-open
     * listener waits out the opening state, then requests the product with request code 4, or
     * reports the billing module error.
     */
    void startInAppPurchase()
    {
		if (canAdoptNow() && !inAppMode)
		{ // in-app 결제 없이 서버에 바로 요청
			sendPurchaseRequest(null);
			return;
		}
		
        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-callInAppRequest");
        AlertUtil.showProgress(this);

		EventDispatcher.getInstance().registerObserver(3, this);
        InAppManager.getInstance().close(inAppKey);
        EventDispatcher.getInstance().registerObserver(2, new EventDispatcher.OnEventDispatchedListener()
        {
            @Override
            public void onEventDispatched(int eventType, Object eventData)
            {
                InAppManager.InAppState state = InAppManager.getInstance().getState();
                if (state == InAppManager.InAppState.Opening)
                    return;

                EventDispatcher.getInstance().unregisterObserver(2, this);
                if (state == InAppManager.InAppState.Opened) {
                    // For gifts the store payload carries the friend uid and message joined by a
                    // comma, e.g. u1,hello; non-gift purchases send null.
                    String devPayload = giftInfo == null ? null : giftInfo.getFriendUid() + "," + giftInfo.getGiftMessage();
                    InAppManager.getInstance().requestPurchase(PetDetailActivity.this, Constants.getProductId(petId), devPayload, 4);
                }
                else {
                    if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-callInAppRequest");
                    AlertUtil.hideProgress(PetDetailActivity.this);
                    InAppManager.getInstance().close(inAppKey);
                    AlertUtil.showAlertOK(PetDetailActivity.this, getString(R.string.pet_alert_error_billing_module));
                }
            }
        });

        InAppManager.getInstance().init(this, InAppManager.InAppMarket.Google, inAppKey);
	}

	/**
	 * Gift flow: sale-limit check, friend selection popup, then askGiftMessage once the popup
	 * reports the friend through onUICommand.
	 */
	void openGiftFlow()
	{
        if (!checkLimitAvailable())
            return;
		showFriendSelect();
	}

	void showFriendSelect()
	{
		new SelectFriendPopupView(this, this.popupController, this,
                getString(R.string.pet_alert_select_gift_friend)).show();
	}

    void onFriendSelected(HelloPetFriend friend)
    {
        giftInfo = new PetGiftInfo(friend.getMemberUid(), friend.getName());
        askGiftMessage();
    }
	
	/**
	 * Asks for a gift message of up to 20 characters that may be left empty. A blank or
	 * whitespace-only answer becomes the default message, then a store purchase starts; cancelling
	 * drops the gift.
	 */
	void askGiftMessage()
	{
		String title = String.format(getString(R.string.pet_alert_input_gift_message), giftInfo.getFriendName());
        EditDialogPopupView.setMaxTextLength(20);
        String defaultMsg = defaultGiftMessage();
        EditDialogPopupView.setCanEmpty(true);
		AlertUtil.showAlertEdit(this,
				getString(R.string.pet_alert_give_gift), title, "", defaultMsg,
				new AlertUtil.OnAlertEditResult() {

					@Override
					public void onAlertEditResult(int requestCode, Object userData, String strEdit) {
                        String msg = strEdit.trim();
                        if (msg.length() == 0)
                            msg = defaultGiftMessage();

						giftInfo.setGiftMessage(msg);
						beginPurchase(true);
					}

					@Override
					public void onAlertEditCancelled(int requestCode, Object userData) {
						
						giftInfo = null;
					}
				}
		);
	}

    /**
     * Default gift text built from the pet's name and the particle chosen for it.
     */
    String defaultGiftMessage()
    {
        String name = petInfo.getName();
        return String.format(getString(R.string.park_ui_default_gift_message_josa), name, TextUtil.getBottomLetterEulRul(name));
    }

	/**
	 * Routes dispatched events: 3 to the purchase result, 82 to a user-data reload, 25 to
	 * refreshAll, 5 to the inventory result, and 4 to the consume result; the values with
	 * case-local registrations (3 and 4) are unregistered by their handlers.
	 */
	@Override
	public void onEventDispatched(int eventType, Object eventData)
	{
		switch(eventType)
		{
		case 3:
			onPurchaseResult((Boolean)eventData);
			break;
		case 82:
            requestAllUserData(true, MyProfile.FLAG_USER_EXCEPT_NOTICE_LIST);
			break;
		case 25:
			refreshAll();
			break;
		case 5:
            onInventoryResult((Boolean)eventData);
			break;
        case 4:
            onConsumeResult((Boolean)eventData);
            break;
		}
	}

	/**
	 * measureHeaders runs after updateControlPanel so the reserved header space matches the
	 * panel's new content.
	 */
	void refreshAll()
	{
		updateCookieCount();
		updateControlPanel();
		measureHeaders();
		updateActionProgress();
        updateAdProgress();
	}


    /**
     * After an inventory query, shows the price and logs a content-view app event with its price
     * and currency, ignoring any logging failure; whatever the result, the load stages continue.
     */
    void onInventoryResult(boolean result)
    {
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-handleInventoryResult");
        AlertUtil.hideProgress(this);
        if (result)
        {
            showItemPrice();

            try {
                String productId = Constants.getProductId(petData.getObjId());
                Bundle params = new Bundle();
                params.putString("fb_content_type", "product");
                params.putString("fb_content_id", petId);
                params.putString("fb_currency", InAppManager.getInstance().getItemPriceCurrency(productId));

                AppEventsLogger.newLogger(this).logEvent("fb_mobile_content_view",
                        InAppManager.getInstance().getItemPriceDouble(productId),
                        params
                );
            }
            catch (Throwable err) { // 무시
            }
        }

        loadPurchaseState();
    }

    /**
     * A successful store purchase whose data is present attaches its order id to a gift in
     * progress and syncs it with the server; a failed purchase only hides progress.
     */
    void onPurchaseResult(boolean result)
    {
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-handleInAppPurchaseResult");

        AlertUtil.hideProgress(this);
        EventDispatcher.getInstance().unregisterObserver(3, this);
        if (result) {
            JSONObject data = InAppManager.getInstance().getPurchaseData();
            if (data == null)
                return;

            String orderUid = JSONUtil.getJsonString(data, "orderId");
            if (giftInfo != null)
                giftInfo.setOrderId(orderUid);
            sendPurchaseRequest(data);
        }
    }

    /**
     * End of every purchase: clears the order time, then either shows the held error, or shows the
     * gift-sent alert, or asks for the new pet's name when the purchase was an adoption.
     */
    void onPurchaseConsumed()
    {
        orderTime = 0;
        if (pendingMessage != null) {
            AlertUtil.showAlertOK(this, pendingMessage );
            pendingMessage = null;
            if (giftInfo != null)
                giftInfo = null;
        }
        else {
            if (giftInfo != null) { // 선물보내기 성공
                String name = petInfo.getName();
                AlertUtil.showAlertOK(this,
                        String.format(getString(R.string.pet_alert_sent_gift_josa), name, TextUtil.getBottomLetterEulRul(name), giftInfo.getFriendName()));
                giftInfo = null;
            }
            else // 새 펫 입양
                promptPetName();
        }
    }

    /**
     * Consumes the stored store purchase, keeping the message for onPurchaseConsumed. With no
     * store data, as in cookie, social or heart adoptions, it goes straight to onPurchaseConsumed.
     */
    void consumePurchase3(String message)
    {
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_IAB, "consumePurchaseItem Called : " + message);

        this.pendingMessage = message;
        if (InAppManager.getInstance().getPurchaseData() == null) {
            if (Logger.canLog)
                Logger.writeLog(Logger.TAG_IAB, "No consume info");
            onPurchaseConsumed();
            return;
        }
        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-consumePurchaseItem");
        AlertUtil.showProgress(this);

        EventDispatcher.getInstance().registerObserver(4, this);
        InAppManager.getInstance().consumePurchase(this);
    }

    /**
     * Consumption failure offers a retry with the same held message, or closes the screen.
     */
    void onConsumeResult(boolean result)
    {
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_IAB, "handleInAppConsumeResult");

        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-consumePurchaseItem");
        AlertUtil.hideProgress(this);

        EventDispatcher.getInstance().unregisterObserver(4, this);
        if (result)
            onPurchaseConsumed();
        else
        {
            AlertUtil.showAlertConfirm(this, true, getString(R.string.common_alert_error_userinfo),
                    R.string.common_button_retry, R.string.common_button_exit,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            consumePurchase3(pendingMessage);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }
            );
        }
    }

    /**
     * Billing results are handed to InAppManager first and only fall through to the base class
     * when it does not claim them.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (InAppManager.getInstance().handleActivityResult(resultCode, requestCode, data))
			return;
		
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Marks the new pet, and when three or more pets are already at home sends the first one away
     * before placing the new pet at home.
     */
    void setNewAdoptedPet()
    {
        if (userPetInfo == null)
            return;

        userPetInfo.setNewAdopted(true);
        if (MyProfile.getPets().getHomePetCount() >= 3)
        {
            UserPetInfo firstPet = MyProfile.getPets().getFirstHomePetInfo(true);
            if (firstPet != null) {
                MyProfile.getPets().setIsPetAtHome(firstPet.getObjId(), false);
            }
        }
        MyProfile.getPets().setIsPetAtHome(userPetInfo.getObjId(), true);
    }

    /**
     * A failed rename offers a retry with the same name. On success, a reply that includes pets
     * replaces profile data and re-reads the pet by uid; otherwise the name is applied locally and
     * the pet list saved. The adoption result follows either way.
     */
    void onRenameResult(JSONCommand jsonCmd)
    {
        if (jsonCmd.getErrorCode() != 0)
        {
            AlertUtil.showAlertConfirm(this, true, jsonCmd.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendPetName(newPetName);
                }
            }, null);
            return;
        }

        JSONObject body = jsonCmd.getBody();
        if (body != null && JSONUtil.getJsonObject(body, "pets") != null)
        {
            applyLoginData(jsonCmd.getBody());
            userPetInfo = MyProfile.getPets().findMyPetInfoFromPetUid(userPetInfo.getObjId());
        }
        else
        {
            userPetInfo.renamePet((String) jsonCmd.getData());
            MyProfile.getPets().saveToFile(this, true);
        }
        showAdoptResult();
    }

	/**
	 * Resumes the ad adapter and re-enters the load stages, which also restarts the action
	 * highlight cycle stopped in onPause.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
        if (videoAdAdapter != null)
            videoAdAdapter.onResume();
        loadPurchaseState();
	}

	/**
	 * Staged loader: it skips while resources failed or an alert is up; fetches pet sale info
	 * until that succeeds; queries the store price while it is unknown; and once both are present
	 * reloads user data and starts cycleActionAnimation.
	 */
	void loadPurchaseState()
	{
		if (loadFailed || AlertUtil.isShowing(this))
			return;

		if (!paymentDone)
			requestPetInfo();
		else {
            if (!InAppManager.getInstance().hasItemPrice(Constants.getProductId(petId)))
                startPriceQuery();
            else {
                requestAllUserData(true, MyProfile.FLAG_USER_EXCEPT_NOTICE_LIST);
                cycleActionAnimation();
            }
        }
	}

    /**
     * Fresh user data can change owned actions, so the ad-cell flag, grid and progress bar are
     * rebuilt; skipped before initControls created the adapter.
     */
    @Override
    protected void handleOnUserDataReady(boolean refreshRequested)
    {
        super.handleOnUserDataReady(refreshRequested);
        if (actionAdapter != null) {
            showAdRow = petData.getAdCnt() > 0 && !hasAllPetActions();
            actionAdapter.notifyDataSetChanged();
            updateActionProgress();
        }
    }

    /**
     * Stops the highlight timer so no cell animations run while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (loadFailed)
            return;
        cancelActionTimer();

        if (videoAdAdapter != null)
            videoAdAdapter.onPause();
    }

    /**
     * Asks GetPetInfo for sale data, sending the date of the locally held pet data.
     */
    void requestPetInfo()
    {
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-requestPetInfo");
        AlertUtil.showProgress(this);

        JSONCommand jsonCmd = new JSONCommand(this, Constants.getAPIUrl("GetPetInfo"));
        jsonCmd.addPostBodyVariable("updateDate", "" + RawData.getInstance().getRawDataPetsDate());
        jsonCmd.setTag(tagPetInfo);
        jsonCmd.setOnCommandResult(this);
        jsonCmd.execute();
    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	/**
	 * Keeps the control panel floating just below the header until the header scrolls away, then
	 * pins it at the top. Example: headerHeight 600 scrolled by 200 gives a top margin of 400;
	 * once the offset reaches 600 the margin stays 0. Past the header, each list position adds the
	 * list's full height to the offset.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if (headerLayout == null)
			return;
		
		View firstView = listView.getChildAt(0);
		int yOffset;
		if (firstView == null)
			yOffset = 0;
		else
			yOffset = -firstView.getTop() + listView.getFirstVisiblePosition() * view.getHeight();

		int topMargin = 0;
		if (yOffset < headerHeight)
			topMargin = headerHeight - yOffset;

		controlPanelParams.setMargins(0, topMargin, 0, 0);
		controlPanel.setLayoutParams(controlPanelParams);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_pet_detail;
	}

	@Override
	protected String getScreenName() {
		return "펫 상세";
	}

	/**
	 * Buys the selected action with cookies. A shortage offers the cookie shop instead, with its
	 * dialog centred. The cost is read from the pet's raw data and the current server time serves
	 * as order id.
	 */
	void buyActionWithCookie()
	{
        int myCookie = MyProfile.getProfile().getCookieCount();
        int cost = RawData.getInstance().findPetData(petId).getCostForAction();
        if (cost > myCookie)
        {
            DialogPopupView.temporaryCenterAlignment = true;
            AlertUtil.showAlertConfirm(this, getString(R.string.pet_alert_need_more_cookie), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openCookieShop();
                }
            }, null);
            return;
        }

        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-SyncPurchaseInfo");
        AlertUtil.showProgress(this);

        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("SyncPurchaseInfo"));
        command.addPostBodyVariable("petId", petId);
        command.addPostBodyVariable("actionId", "" + selectedAction.getActionId());
        command.addPostBodyVariable("orderId", "" + AppConfig.getCurrentServerTime());
        MyProfile.getInstance().addUserDataSerial(command, 0, false);
        command.setTag(tagActionCookie);
        command.setOnCommandResult(this);
        command.execute();
    }

    /**
     * Any earlier ad is closed first; progress stays up until onVideoAdResult.
     */
    void showVideoAd()
    {
        closeVideoAd();

        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-showVideoAd");
        AlertUtil.showProgress(this);

        adIdle = false;
        videoAdAdapter.start(this, this, petId);
    }

    /**
     * Closes the adapter only after a show was started, then marks it idle again.
     */
    void closeVideoAd()
    {
        if (!adIdle) {
            videoAdAdapter.close();
            adIdle = true;
        }
    }

    /**
     * A zero cooldown enables the ad cell with its play text. Otherwise the cell is disabled, the
     * remaining time is shown, and a 200 ms timer repeats the check until the cooldown reaches
     * zero or the screen is destroyed.
     */
    void updateVideoCooldown()
    {
        if (isActivityDestroyed || firstActionRow == null)
            return;

        long currTime = System.currentTimeMillis();
        long ltime = MyProfile.getUserActionData().getVideoAdCoolTime(currTime);
        if (ltime == 0)
        {
            ControlUtil.setTextView(firstActionRow, R.id.tv_action_play_video, getString(R.string.spin_ui_play_video));
            firstActionRow.findViewById(R.id.pet_action_1).setEnabled(true);
        }
        else
        { // 쿨타임이다
            // Remaining milliseconds to whole seconds split into minutes and seconds: 125000 ms
            // gives 2 minutes 5 seconds; under a minute, e.g. 45000 ms, uses the seconds-only
            // text.
            int remain = (int)((ltime - currTime) / 1000);
            int mm = remain / 60; // 분
            int ss = remain - mm * 60; // 초
            String remainText;
            if (mm == 0)
                remainText = String.format(getString(R.string.mycookie_ui_petspin_video_cooltime_2), ss);
            else
                remainText = String.format(getString(R.string.mycookie_ui_petspin_video_cooltime), mm, ss);
            TextView tv = (TextView)firstActionRow.findViewById(R.id.tv_action_play_video);
            tv.setText(remainText);
            firstActionRow.findViewById(R.id.pet_action_1).setEnabled(false);

            scheduleCooldownUpdate();
        }
    }

    /**
     * Only one cooldown timer exists at a time; the old one is cancelled before the new one
     * starts.
     */
    void scheduleCooldownUpdate()
    {
        cancelCooldownTimer();
        cooldownTimer = new DelayedCommand(200);
        cooldownTimer.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                updateVideoCooldown();
            }
        });
        cooldownTimer.execute();
    }

    void cancelCooldownTimer()
    {
        if (cooldownTimer != null) {
            cooldownTimer.cancel();
            cooldownTimer = null;
        }
    }

    /**
     * Ignored after destruction. Otherwise hides the progress from showVideoAd, and when no ad was
     * shown picks the no-ad text or a server-error text.
     */
    @Override
    public void onVideoAdResult(boolean showed, boolean noAd)
    {
        if (isActivityDestroyed)
            return;

        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-showVideoAd");
        AlertUtil.hideProgress(this);

        if (!showed)
            AlertUtil.showAlertOK(this, getString(noAd ? R.string.mycookie_alert_no_video_ad : R.string.json_err_server_error));
    }
}
