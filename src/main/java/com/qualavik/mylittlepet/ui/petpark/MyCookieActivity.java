/*
 * Runs the cookie store screen: it loads pet sale data from the server, opens the in-app billing
 * module, queries store prices for cookie and package products, and lists them in two layouts. A
 * purchase starts from a row click and moves through billing-state events, then the purchase data
 * goes to the server, the returned login data is applied and the purchase is consumed. The class
 * also drives a video-ad panel, whose buttons give way to a countdown during a cooldown, and a
 * package header whose remaining time ticks while the screen is not paused. Fields carry shared
 * state: pendingItem links a purchase start to its later sync and result alert, purchasing stops
 * onResume from reloading mid-purchase, and petInfoReady chooses between the first pet-info load
 * and a plain user-data refresh. The numbered events registered in onCreate must match those
 * removed in onDestroy.
 */
package com.qualavik.mylittlepet.ui.petpark;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.billing.InAppManager;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.CookieInfo;
import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.data.PackageItemInfo;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.global.AchievementManager;
import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.ExclamationMngr;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.videoad.AdColonyVideoAdAdapter;
import com.qualavik.mylittlepet.videoad.TapjoyVideoAdAdapter;
import com.qualavik.mylittlepet.videoad.VideoAdAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Listens for its own server commands, for global events keyed by number and for video-ad results;
 * each callback is routed by tag or event number to a handler below.
 */
public class MyCookieActivity extends BaseActivity implements Command.OnCommandCompletedListener, EventDispatcher.OnEventDispatchedListener, VideoAdAdapter.VideoAdAdapterListener
{
    /**
     * Tags set on outgoing JSONCommands; onCommandCompleted switches on them, so each must stay
     * distinct and match the setTag calls in requestPetInfos, syncPurchaseInfo and submitPetName.
     */
    final int tagSyncPurchase = 1;
    final int tagSetPetName = 2;
    final int tagGetPetInfo = 3;

    /**
     * String.hashCode is fixed by the Java spec, so this id is the same on every run;
     * InAppManager.init and close receive it so this screen opens and releases its own billing
     * session.
     */
    final int ownerId = "MyCookieActivity".hashCode();

    /**
     * Holds the CookieInfo or PackageItemInfo chosen by the last purchase start; syncPurchaseInfo
     * and onPurchaseCompleted pick the cast by instanceof, and only the two purchase starts assign
     * it.
     */
    Object pendingItem;
    /**
     * Set true just before requestPurchase and false in onPurchaseFinished; while true, onResume
     * returns early so coming back from the purchase flow does not reload the store.
     */
    boolean purchasing;

    /**
     * Pet being named after a purchase; submitPetName reads its object id, and
     * onSetPetNameCompleted may replace it with the refreshed profile entry.
     */
    UserPetInfo unnamedPet;
    String petName;
    /**
     * False until GetPetInfo succeeds; onResume uses it to choose between that first load and a
     * user-data refresh.
     */
    boolean petInfoReady;

    LinearLayout packageListLayout;
    LinearLayout cookieListLayout;

    /**
     * Null until createPackageHeader runs, which keeps updatePackageRemainTime a no-op before
     * then.
     */
    View packageHeaderView;

    /**
     * Pending redraw of the video-ad countdown, kept so that onPause and each reschedule can
     * cancel it.
     */
    DelayedCommand cooltimeCommand;

    /**
     * Keys are the strings used by the two ad buttons and checked against RawData.getVideoAds;
     * startVideoAd looks adapters up here.
     */
    HashMap<String, VideoAdAdapter> videoAdAdapters = new HashMap<String, VideoAdAdapter>();
    /**
     * Adapter of the ad now running, or null; it receives onResume, onPause and onActivityResult
     * until closeVideoAd clears it.
     */
    VideoAdAdapter currentVideoAd;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_cookie);

        // Adapters are added before initVideoAdAdapters so the loop initializes each one, and
        // before initControls because the ad buttons look them up by these keys.
        videoAdAdapters.put("tapjoy", new TapjoyVideoAdAdapter("VideoAd"));
        videoAdAdapters.put("adcolony", new AdColonyVideoAdAdapter("YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID"));
        initVideoAdAdapters();

        initControls();

        // Events 3, 4, 5, 25 and 83 are the cases of onEventDispatched; event 2 is registered
        // separately, only while a billing open is in progress.
        EventDispatcher.getInstance().registerObserver(3, this);
        EventDispatcher.getInstance().registerObserver(4, this);
        EventDispatcher.getInstance().registerObserver(5, this);
        EventDispatcher.getInstance().registerObserver(83, this);
        EventDispatcher.getInstance().registerObserver(25, this);
    }

    void initVideoAdAdapters()
    {
        // Every adapter is initialized with null as its second argument; the ads themselves start
        // later, per click, in startVideoAd.
        for(VideoAdAdapter adapter : this.videoAdAdapters.values())
        {
            adapter.init(this, null);
        }
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Mirrors the registrations in onCreate; leaving one out would keep this destroyed
        // activity listening on the shared dispatcher.
        EventDispatcher.getInstance().unregisterObserver(3, this);
        EventDispatcher.getInstance().unregisterObserver(4, this);
        EventDispatcher.getInstance().unregisterObserver(5, this);
        EventDispatcher.getInstance().unregisterObserver(83, this);
        EventDispatcher.getInstance().unregisterObserver(25, this);

        // Releases the billing session opened under ownerId, then stops any ad in progress.
        InAppManager.getInstance().close(ownerId);
        closeVideoAd();
    }

    void updateCookieChanceButton()
    {
        // The chance is offered only until the "cookie" achievement is set; refreshItemLists uses
        // the same check to decide whether to add the first-purchase note.
        boolean hasCookieChance = !AchievementManager.getInstance().isAchieved("cookie");

        TextView tvGuide = findViewById(R.id.tv_first_chance);
        if (hasCookieChance) tvGuide.setText(getString(R.string.mycookie_ui_first_chance_desc));
        else tvGuide.setText(getString(R.string.mycookie_ui_cookie_desc));

        ImageButton chanceButton = findViewById(R.id.btn_cookie_chance);
        // The button image is cast to AnimationDrawable, so the layout must give it an
        // animation-list drawable; the animation starts even when the button is then hidden.
        AnimationDrawable drawable = (AnimationDrawable)chanceButton.getDrawable();
        drawable.start();

        chanceButton.setVisibility(hasCookieChance ? View.VISIBLE : View.GONE);
        chanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { showCookieChanceAlert(); }
        });

        // Exactly one of the chance button and the dog image is visible at a time.
        findViewById(R.id.iv_dog_with_cookie).setVisibility(hasCookieChance ? View.GONE : View.VISIBLE);
    }
    void showCookieChanceAlert()
    {
        AlertUtil.showAlertOK(this, true, getString(R.string.mycookie_alert_cookie_chance), getString(R.string.common_button_event_detail),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                        // Any button other than the negative one opens the event page.
                        if(i != DialogInterface.BUTTON_NEGATIVE)
                            AppUtil.executeUrl(getApplicationContext(), getString(R.string.etc_url_first_buy));
                    }
                });
    }
    protected void showAgreement()
    {
        AppUtil.executeUrl(this, getString(R.string.etc_url_agreement));
    }
    protected void initControls()
    {
        // The count is set first because updateCookieCount also sets up the chance button.
        updateCookieCount();

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { finish(); }
        });

        findViewById(R.id.btn_cookie_history).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                openCookieHistory();
            }
        });

        findViewById(R.id.btn_show_agreement).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                showAgreement();
            }
        });

        // Both list layouts must be assigned before refreshItemLists, which clears and fills them.
        this.packageListLayout = findViewById(R.id.package_list_view);
        this.cookieListLayout = findViewById(R.id.cookie_list_view);

        refreshItemLists();

        // The same 45dp value is used for both coordinates, so the fixed pet sits at an equal
        // offset across and down.
        int pos = DisplayUtil.PixelFromDP(45f);
        PetControl petControl = findViewById(R.id.ad_pet_control);
        petControl.setCanMove(false);
        petControl.setTouchable(false);
        petControl.moveObjPosition(new Point(pos, pos), true);
        petControl.setResInfo("pet", "2002");

        // The ad panel is drawn here and again on every resume and every user-data update.
        refreshVideoAdView();

        findViewById(R.id.btn_tapjoy_video_ad).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                startVideoAd("tapjoy");
            }
        });
        findViewById(R.id.btn_adcolony_video_ad).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                startVideoAd("adcolony");
            }
        });
    }

    View createPackageHeader()
    {
        // Kept in a field so later ticks of the remaining-time loop can find its text view.
        packageHeaderView = safeInflate(R.layout.view_package_header);
        updatePackageRemainTime();

        return packageHeaderView;
    }
    void updatePackageRemainTime()
    {
        if(packageHeaderView == null) return;

        TextView tv = packageHeaderView.findViewById(R.id.tv_package_remain_time);

        // Time left is the package end date minus the server clock, clamped at zero so an expired
        // package shows all zeros.
        long rem = MyProfile.getProfile().getPackageEndDate() - AppConfig.getCurrentServerTime();
        if(rem < 0) rem = 0;

        // Splits the remainder into units; for rem = 93,784,000 this gives remSec 93784, remMin
        // 1563, remHour 26 and remDay 1.
        long remSec = rem / 1000;
        long remMin = remSec / 60;
        long remHour = remMin / 60;
        long remDay = remHour / 24;

        // Each field is its unit minus what the next larger unit already covers, so the example
        // reads 1 day, 26 - 24 = 2 hours, 1563 - 1560 = 3 minutes and 93784 - 93780 = 4 seconds.
        String s = String.format(getString(R.string.mycookie_ui_package_remain_time), (int)remDay, (int)(remHour - remDay * 24),
                (int)(remMin - remHour * 60), (int)(remSec - remMin * 60));
        // The format result is parsed as HTML, so the resource may carry markup.
        tv.setText(Html.fromHtml(s));

        // Each call queues another call after a delay of 250, which makes a repeating tick; the
        // chain stops on the first tick that finds the activity paused.
        DelayedCommand command = new DelayedCommand(250);
        command.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override public void onCommandCompleted(Command command) {
                // Once paused, the tick stops; onResume calls this method again to restart it.
                if(isActivityPaused) return;
                updatePackageRemainTime();
            }
        });
        command.execute();
    }

    void bindPackageItem(View view, final PackageItemInfo item)
    {
        ControlUtil.setTextView(view, R.id.tv_package_name, String.format(getString(R.string.mycookie_ui_package_title), ObjResManager.getInstance().getPetName(item.getPetId())));
        ControlUtil.setTextView(view, R.id.tv_cookie_count, String.format(getString(R.string.mycookie_ui_package_cookie_count), TextUtil.getCommaNumber(item.getCookie())));
        ControlUtil.setTextView(view, R.id.tv_spin_count, String.format(getString(R.string.mycookie_ui_package_spin_count), TextUtil.getCommaNumber(item.getSpin())));

        PetControl petControl = view.findViewById(R.id.pet_control);
        petControl.setCanMove(false);
        petControl.setTouchable(false);
        petControl.setDraggable(false);
        petControl.setViewScale(0.8f);
        petControl.setBlockPetBalloon(true);

        // Places the pet at half the pixel width of 75dp and half the pixel height of 83.5dp,
        // using integer division.
        petControl.moveObjPosition(new Point(DisplayUtil.PixelFromDP(75f) / 2, DisplayUtil.PixelFromDP(83.5f) / 2), true);
        petControl.setResetEvent("petpark");
        petControl.setResInfo("pet", item.getPetId());

        ControlUtil.setTextView(view, R.id.tv_pet_name, ObjResManager.getInstance().getPetName(item.getPetId()));
        // The original price is a number formatted with commas, while the sale price is the store
        // string filled in by applyItemPrices.
        ControlUtil.setTextView(view, R.id.tv_org_price, TextUtil.getCommaNumber(item.getOrgPrice()));
        ControlUtil.setTextView(view, R.id.tv_cookie_price, item.getPrice());

        // The click handler reads the item back from the tag, so the row buys whatever it was last
        // bound to.
        view.setTag(item);
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                purchasePackage((PackageItemInfo)view.getTag());
            }
        });
    }

    void startVideoAd(String key)
    {
        // Any ad already running is closed first, so only one adapter is active at a time.
        closeVideoAd();

        currentVideoAd = this.videoAdAdapters.get(key);
        // An unknown key leaves currentVideoAd null and starts nothing.
        if(currentVideoAd == null) return;

        // The progress indicator stays up until onVideoAdResult hides it.
        AlertUtil.showProgress(this);
        currentVideoAd.start(this, this);
    }
    void closeVideoAd()
    {
        // Clearing the field stops onResume, onPause and onActivityResult from forwarding to the
        // closed adapter.
        if(currentVideoAd != null)
        {
            currentVideoAd.close();
            currentVideoAd = null;
        }
    }

    protected void updateCookieCount()
    {
        // Formats the profile's count with commas and writes it on the history button, which also
        // serves as the count display.
        String cookieCount = String.format("%s", TextUtil.getCommaNumber(MyProfile.getProfile().getCookieCount()));
        ControlUtil.setTextView(this, R.id.btn_cookie_history, cookieCount);

        // The chance button is refreshed here because event 25 and the purchase flows call this
        // method after the cookie state changes.
        updateCookieChanceButton();
    }
    void openCookieHistory()
    {
        Intent intent = new Intent(this, CookieHistoryActivity.class);
        startActivity(intent);
    }
    @Override protected void onResume()
    {
        super.onResume();

        // The ad is resumed before the purchasing check, so a running ad resumes even during a
        // purchase.
        if(currentVideoAd != null)
            currentVideoAd.onResume();

        // While a purchase is out, nothing is reloaded, and neither the ad panel nor the package
        // timer is refreshed.
        if(this.purchasing) return;

        // After the first successful pet-info load, later resumes call requestAllUserData with
        // true and 28; before that, the pet info and the billing setup run.
        if(petInfoReady) requestAllUserData(true, 28);
        else requestPetInfos();

        refreshVideoAdView();
        updatePackageRemainTime();
    }
    @Override
    protected void onPause() {
        super.onPause();

        if(this.currentVideoAd != null)
            this.currentVideoAd.onPause();

        // The countdown stops while the screen is hidden; refreshVideoAdView in onResume starts it
        // again.
        cancelVideoAdRefresh();
    }
    protected void requestPetInfos()
    {
        AlertUtil.showProgress(this);
        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("GetPetInfo"));
        // Sends the date of the pet data already held, along with the request for sale info.
        command.addPostBodyVariable("updateDate", "" + RawData.getInstance().getRawDataPetsDate());
        command.setTag(this.tagGetPetInfo);
        command.setOnCommandResult(this);
        command.execute();
    }
    @Override public void onCommandCompleted(Command command)
    {
        // The progress indicator is hidden for every tag before dispatch; later steps show it
        // again where they need it.
        AlertUtil.hideProgress(this);

        switch (command.getTag())
        {
            case tagSyncPurchase:
                onSyncPurchaseCompleted((JSONCommand)command);
                break;

            case tagSetPetName:
                onSetPetNameCompleted((JSONCommand)command);
                break;

            case tagGetPetInfo:
                handleGetPetInfoCommnad((JSONCommand)command);
                break;
        }
    }
    protected void handleGetPetInfoCommnad(JSONCommand command)
    {
        // On failure the user may retry, which sends the request again, or cancel, which closes
        // the screen.
        if(command.getErrorCode() != 0)
        {
            AlertUtil.showAlertConfirm(this, true, command.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialogInterface, int which) {
                            requestPetInfos();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
            return;
        }

        this.petInfoReady = true;
        // Sale info is updated from the response body before billing starts, so queryProducts
        // reads the new cookie and package lists.
        RawData.getInstance().updateSaleInfo(command.getBody());
        initBilling();
    }
    @Override protected void handleOnUserDataReady(boolean dirty)
    {
        super.handleOnUserDataReady(dirty);

        refreshVideoAdView();
    }

    // 인앱결제 초기화
    void initBilling()
    {
        // Any session this owner left open is closed first so init starts fresh; both purchase
        // starts follow the same close, register, init order.
        com.qualavik.mylittlepet.billing.InAppManager.getInstance().close(this.ownerId);
        EventDispatcher.getInstance().registerObserver(2,
            new EventDispatcher.OnEventDispatchedListener() {
                @Override public void onEventDispatched(int event, Object o) {
                    com.qualavik.mylittlepet.billing.InAppManager.InAppState state = com.qualavik.mylittlepet.billing.InAppManager.getInstance().getState();
                    // State events keep arriving while the module is opening; the listener stays
                    // registered until it sees a settled state, then removes itself so it acts
                    // once.
                    if(state == com.qualavik.mylittlepet.billing.InAppManager.InAppState.Opening) return;
                    EventDispatcher.getInstance().unregisterObserver(2, this);

                    // Only an opened module moves on to the price query; any other settled state
                    // closes the session and shows a billing error.
                    if(state == com.qualavik.mylittlepet.billing.InAppManager.InAppState.Opened)
                    {
                        queryProducts();
                    }
                    else
                    {
                        AlertUtil.hideProgress(MyCookieActivity.this);
                        com.qualavik.mylittlepet.billing.InAppManager.getInstance().close(ownerId);
                        AlertUtil.showAlertOK(MyCookieActivity.this, getString(R.string.pet_alert_error_billing_module));
                    }
                }
            });

        // The indicator shown here covers opening and the price query; applyItemPrices or an error
        // path hides it.
        AlertUtil.showProgress(this);
        com.qualavik.mylittlepet.billing.InAppManager.getInstance().init(this, com.qualavik.mylittlepet.billing.InAppManager.InAppMarket.Google, ownerId);
    }
    void queryProducts()
    {
        CookieInfo[] cookieInfos = RawData.getInstance().getCookieInfos();

        // With no cookie data there is nothing to price, so the user is told and the alert closes
        // the screen.
        if(cookieInfos == null)
        {
            AlertUtil.hideProgress(this);
            showPriceQueryFailed();
            return;
        }

        ArrayList<String> itemIds = new ArrayList<String>();
        for(CookieInfo info : cookieInfos)
        {
            itemIds.add(info.getItemId());
        }

        // Package ids are appended after the cookie ids; a null package list just adds none.
        PackageItemInfo[] packageInfos = RawData.getInstance().getPackages();
        if(packageInfos != null)
        {
            for(PackageItemInfo info: packageInfos)
            {
                itemIds.add(info.getItemId());
            }
        }

        AlertUtil.showProgress(this);
        // The result comes back as event 5, which onEventDispatched passes to applyItemPrices.
        com.qualavik.mylittlepet.billing.InAppManager.getInstance().queryInventory(itemIds);
    }
    void showPriceQueryFailed()
    {
        AlertUtil.showAlertOK(this, Constants.getResString(R.string.store_ui_failed_price_query), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
    }
    void bindCookieItem(View view, CookieInfo cookieInfo)
    {
        // A null item hides the cell with INVISIBLE rather than GONE, so a half-filled last row
        // keeps its layout; the tag becomes null too.
        view.setVisibility(cookieInfo != null ? View.VISIBLE : View.INVISIBLE);
        view.setTag(cookieInfo);

        if(cookieInfo == null) return;

        String cookieCount = TextUtil.getCommaNumber(cookieInfo.getCount());
        int bonus = cookieInfo.getBonus();
        // A zero bonus gives an empty bonus line; any other value is formatted with commas into
        // the bonus string.
        String bonusCount = (bonus == 0) ? "" : String.format(getString(R.string.store_ui_bonus_count), TextUtil.getCommaNumber(bonus));
        ControlUtil.setTextView(view, R.id.tv_cookie_count, cookieCount);
        ControlUtil.setTextView(view, R.id.tv_bonus_count, bonusCount);

        ControlUtil.setTextView(view, R.id.tv_cookie_price, cookieInfo.getPrice());

        // OnClick
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                purchaseCookie((CookieInfo)view.getTag());
            }
        });
    }
    // 쿠키 구매 시작
    void purchaseCookie(CookieInfo item)
    {
        // Stops here if an earlier purchase is still unsynced; canStartPurchase has already shown
        // the prompt.
        if(!canStartPurchase()) return;
        // Stored before the billing module opens, because the listener below and the later sync
        // read the item from this field rather than from the argument.
        this.pendingItem = item;

        AlertUtil.showProgress(this);

        // Each purchase closes and reopens the billing session instead of reusing the one from
        // initBilling.
        com.qualavik.mylittlepet.billing.InAppManager.getInstance().close(this.ownerId);
        EventDispatcher.getInstance().registerObserver(2,
                new EventDispatcher.OnEventDispatchedListener() {
                    @Override public void onEventDispatched(int event, Object o) {
                        com.qualavik.mylittlepet.billing.InAppManager.InAppState state = com.qualavik.mylittlepet.billing.InAppManager.getInstance().getState();
                        if(state == com.qualavik.mylittlepet.billing.InAppManager.InAppState.Opening) return;
                        EventDispatcher.getInstance().unregisterObserver(2, this);

                        if(state == com.qualavik.mylittlepet.billing.InAppManager.InAppState.Opened)
                        {
                            // Set before requestPurchase so a resume caused by the purchase screen
                            // does not reload the store.
                            purchasing = true;
                            // The item id is read from pendingItem cast to CookieInfo, so the
                            // field must still hold this cookie when the module finishes opening.
                            com.qualavik.mylittlepet.billing.InAppManager.getInstance().requestPurchase(MyCookieActivity.this, ((CookieInfo)pendingItem).getItemId(), null, 4);
                        }
                        else
                        {
                            AlertUtil.hideProgress(MyCookieActivity.this);
                            com.qualavik.mylittlepet.billing.InAppManager.getInstance().close(ownerId);
                            AlertUtil.showAlertOK(MyCookieActivity.this, getString(R.string.pet_alert_error_billing_module));
                        }
                    }
                });

        com.qualavik.mylittlepet.billing.InAppManager.getInstance().init(this, com.qualavik.mylittlepet.billing.InAppManager.InAppMarket.Google, this.ownerId);
    }
    void purchasePackage(PackageItemInfo item)
    {
        // Same flow as purchaseCookie, with the id read from pendingItem as a PackageItemInfo.
        if(!canStartPurchase()) return;
        this.pendingItem = item;

        AlertUtil.showProgress(this);

        com.qualavik.mylittlepet.billing.InAppManager.getInstance().close(this.ownerId);
        EventDispatcher.getInstance().registerObserver(2,
                new EventDispatcher.OnEventDispatchedListener() {
                    @Override public void onEventDispatched(int event, Object o) {
                        com.qualavik.mylittlepet.billing.InAppManager.InAppState state = com.qualavik.mylittlepet.billing.InAppManager.getInstance().getState();
                        if(state == com.qualavik.mylittlepet.billing.InAppManager.InAppState.Opening) return;
                        EventDispatcher.getInstance().unregisterObserver(2, this);

                        if(state == com.qualavik.mylittlepet.billing.InAppManager.InAppState.Opened)
                        {
                            purchasing = true;
                            com.qualavik.mylittlepet.billing.InAppManager.getInstance().requestPurchase(MyCookieActivity.this, ((PackageItemInfo)pendingItem).getItemId(), null, 4);
                        }
                        else
                        {
                            AlertUtil.hideProgress(MyCookieActivity.this);
                            com.qualavik.mylittlepet.billing.InAppManager.getInstance().close(ownerId);
                            AlertUtil.showAlertOK(MyCookieActivity.this, getString(R.string.pet_alert_error_billing_module));
                        }
                    }
                });

        com.qualavik.mylittlepet.billing.InAppManager.getInstance().init(this, com.qualavik.mylittlepet.billing.InAppManager.InAppMarket.Google, this.ownerId);
    }

    /**
     * Events 3, 4 and 5 carry a Boolean param that is unboxed directly, so it must not be null for
     * them.
     */
    @Override public void onEventDispatched(int event, Object param) {
        switch (event) {
            case 3:
                // Ends the purchase step and, when it succeeded, sends the purchase to the server.
                onPurchaseFinished(((Boolean) param).booleanValue());
                break;

            case 4:
                // Reports the consume result, which picks the alert shown to the user.
                onPurchaseCompleted(((Boolean) param).booleanValue());
                break;

            case 5:
            {
                boolean success = ((Boolean)param).booleanValue();
                // Carries the inventory query result used to fill in store prices.
                applyItemPrices(success);
                break;
            }
            case 25:
                updateCookieCount();
                break;

            case 83:
                // Runs the same user-data refresh as a normal resume.
                requestAllUserData(true, 28);
                break;
        }
    }
    void refreshVideoAdView()
    {
        // Guards the delayed refresh, which can fire after the activity is gone.
        if(this.isActivityDestroyed) return;

        if(!RawData.getInstance().canVideoAd())
        {
            findViewById(R.id.layer_video_ad).setVisibility(View.GONE);
            return;
        }

        View vwParent = findViewById(R.id.layer_video_ad);
        vwParent.setVisibility(View.VISIBLE);

        String videoAdDesc = RawData.getInstance().getVideoAdView();
        // The text is filled from the second and third slash-separated parts, so the string needs
        // at least three parts; for "a/b/c" the text gets b and c.
        String parts[] = videoAdDesc.split("/");
        ControlUtil.setTextView(this, R.id.tv_video_ad_desc, String.format(getString(R.string.mycookie_ui_video_ad_desc), parts[1], parts[2]));

        long now = System.currentTimeMillis();
        // Zero means no cooldown; any other value is treated as an end time, since the remaining
        // time is computed as cooltime minus now.
        long cooltime = MyProfile.getUserActionData().getVideoAdCoolTime(now);
        if(cooltime == 0)
        {
            // 쿨타임 없음
            findViewById(R.id.layer_video_cooletime).setVisibility(View.GONE);
            // With no cooldown the button row replaces the countdown, and each button shows only
            // if its key is in the enabled list.
            findViewById(R.id.layer_video_ad_buttons).setVisibility(View.VISIBLE);

            boolean showTapjoyButton = RawData.getInstance().getVideoAds().contains("tapjoy");
            findViewById(R.id.btn_tapjoy_video_ad).setVisibility(showTapjoyButton ? View.VISIBLE : View.GONE);

            boolean showAdColonyButton = RawData.getInstance().getVideoAds().contains("adcolony");
            findViewById(R.id.btn_adcolony_video_ad).setVisibility(showAdColonyButton ? View.VISIBLE : View.GONE);

            // The separator shows only when both buttons do.
            findViewById(R.id.view_video_ad_separator).setVisibility((showTapjoyButton && showAdColonyButton) ? View.VISIBLE : View.GONE);
        }
        else
        {
            // 쿨타임 남은시간 표시
            findViewById(R.id.layer_video_cooletime).setVisibility(View.VISIBLE);
            // During a cooldown the buttons are hidden and the remaining time is shown instead.
            findViewById(R.id.layer_video_ad_buttons).setVisibility(View.GONE);

            // For cooltime - now = 125,500 this gives 125 seconds, then 2 minutes and 5 seconds;
            // for 45,000 minutes is 0 and the one-argument format shows 45 seconds.
            int seconds = (int)((cooltime - now) / 1000);
            int minutes = (int)(seconds / 60);
            seconds = seconds - minutes * 60;

            String s;
            if(minutes == 0) s = String.format(getString(R.string.mycookie_ui_tapjoy_video_cooltime_2), seconds);
            else s = String.format(getString(R.string.mycookie_ui_tapjoy_video_cooltime), minutes, seconds);
            ((TextView)findViewById(R.id.tv_video_ad_cooltime)).setText(s);

            // Redraws after a short delay, so the text counts down until the cooldown is 0 and the
            // buttons return.
            scheduleVideoAdRefresh();
        }
    }
    void scheduleVideoAdRefresh()
    {
        // Cancelling first keeps at most one pending redraw in cooltimeCommand.
        cancelVideoAdRefresh();

        this.cooltimeCommand = new DelayedCommand(200);
        cooltimeCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override public void onCommandCompleted(Command command) {
                refreshVideoAdView();
            }
        });
        cooltimeCommand.execute();
    }
    void cancelVideoAdRefresh()
    {
        if(this.cooltimeCommand != null)
        {
            this.cooltimeCommand.cancel();
            this.cooltimeCommand = null;
        }
    }
    void applyItemPrices(boolean success)
    {
        // Hides the indicator from init or queryProducts whether or not the query succeeded.
        AlertUtil.hideProgress(this);

        if (success)
        {
            CookieInfo[] cookieInfos = RawData.getInstance().getCookieInfos();
            for(int i = 0; i < cookieInfos.length; i++)
            {
                // Each cookie's display price is replaced by the store price for its item id.
                cookieInfos[i].updatePrice(com.qualavik.mylittlepet.billing.InAppManager.getInstance().getItemPrice(cookieInfos[i].getItemId()));
            }

            PackageItemInfo[] packages = RawData.getInstance().getPackages();
            if(packages != null)
            {
                for(PackageItemInfo item : packages)
                {
                    item.setPrice(com.qualavik.mylittlepet.billing.InAppManager.getInstance().getItemPrice(item.getItemId()));
                }
            }

            // Rebuilds the lists so every row shows the new prices.
            refreshItemLists();
        }
    }
    void refreshItemLists()
    {
        LinearLayout.LayoutParams lp;

        // 패키지 상품 List 설정
        this.packageListLayout.removeAllViews();
        // Both layouts are emptied before filling, so repeated calls do not stack rows.
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if(MyProfile.getProfile().isShowPackage())
        {
            // The header comes first, and creating it also starts its remaining-time tick.
            View v = createPackageHeader();
            this.packageListLayout.addView(v, lp);

            PackageItemInfo[] items = RawData.getInstance().getPackages();
            // Reward-pet packages are matched by the shown pet name, not by pet id.
            String petName = getString(R.string.achievement_reward_pet);
            for(PackageItemInfo item : items)
            {
                // 업적 보상 펫의 패키지는 구매 불가
                if(petName.equals(ObjResManager.getInstance().getPetName(item.getPetId()))) continue;

                v = safeInflate(R.layout.row_package_item);
                bindPackageItem(v, item);
                this.packageListLayout.addView(v, lp);
            }

            // 쿠키 첫 구매 reward 정보 표기
            if(!AchievementManager.getInstance().isAchieved("cookie"))
            {
                // The note is a plain text view added below the packages, and only while the
                // "cookie" achievement is unmet.
                TextView tv = new TextView(this);
                tv.setTextSize(10f);
                tv.setTextColor(0xFF000000);
                tv.setText(getString(R.string.mycookie_ui_package_info));

                int gap = DisplayUtil.PixelFromDP(10f);
                tv.setPadding(0, gap, 0, 0);

                this.packageListLayout.addView(tv, lp);
            }
        }

        // 쿠키 판매 List 설정
        this.cookieListLayout.removeAllViews();
        CookieInfo[] cookieInfos = RawData.getInstance().getCookieInfos();
        if(cookieInfos != null)
        {
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            int itemCount = cookieInfos.length;
            // Two cookies go in each row, rounding up; 5 items give (5 + 1) / 2 = 3 rows, and an
            // empty array gives none.
            int rowCount = (itemCount + 1) / 2;

            for(int i = 0; i < rowCount; i++)
            {
                View itemPair = safeInflate(R.layout.row_cookie_item_pair);
                this.cookieListLayout.addView(itemPair, lp);

                int idx1 = i * 2;
                int idx2 = idx1 + 1;

                CookieInfo item1, item2;
                item1 = cookieInfos[idx1];
                View vw = itemPair.findViewById(R.id.view_item_1);
                bindCookieItem(vw, item1);

                // In the last row of an odd count, idx2 equals the length, so the second cell is
                // bound with null and hidden; with 5 items, row 2 has idx1 4 and idx2 5.
                item2 = (idx2 >= cookieInfos.length) ? null : cookieInfos[idx2];
                vw = itemPair.findViewById(R.id.view_item_2);
                bindCookieItem(vw, item2);
            }
        }

        // Refreshes the chance button, because a synced purchase may have changed the achievement
        // state read above.
        updateCookieChanceButton();
    }
    void applyLoginData(JSONObject jsonLogin)
    {
        // Applies the server's login data to the profile, then redraws the cookie count from it.
        MyProfile.getInstance().setLoginData(jsonLogin, false);
        updateCookieCount();
    }
    void onPurchaseFinished(boolean success)
    {
        // Cleared first, on success or failure, so later resumes reload normally.
        this.purchasing = false;

        AlertUtil.hideProgress(this);

        if (success)
        {
            syncPurchaseInfo();
        }
    }
    // 인앱 구매시 서버에 구매 정보 전송
    void syncPurchaseInfo()
    {
        AlertUtil.showProgress(this);
        // 구매 정보 전송
        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("SyncPurchaseInfo"));
        command.setTag(tagSyncPurchase);
        // The id comes from pendingItem's runtime type; anything that is not a CookieInfo is cast
        // to PackageItemInfo.
        if(pendingItem instanceof CookieInfo)
            command.addPostBodyVariable("itemId", ((CookieInfo)pendingItem).getItemId());
        else command.addPostBodyVariable("itemId", ((PackageItemInfo)pendingItem).getItemId());
        MyProfile.getInstance().addUserDataSerial(command, 0, false);

        // Every key of the stored purchase data is copied into the request body as a string.
        JSONObject data = com.qualavik.mylittlepet.billing.InAppManager.getInstance().getPurchaseData();
        if(data != null)
        {
            Iterator<String> iter = data.keys();
            while(iter.hasNext()) {
                String key = iter.next();
                command.addPostBodyVariable(key, JSONUtil.getJsonString(data, key));
            }
        }
        command.setOnCommandResult(this);
        command.execute();
    }
    void onPurchaseCompleted(boolean success)
    {
        AlertUtil.hideProgress(this);

        if(success)
        {
            // A null pendingItem means no item was picked on this screen, so the naming prompt
            // runs instead of an item alert.
            if(pendingItem == null) showUnnamedPetPrompt();
            else if(pendingItem instanceof CookieInfo)
            {
                CookieInfo item = (CookieInfo) pendingItem;
                // The total shown is base plus bonus; a 1,000-cookie item with a 100 bonus reports
                // 1,100.
                int totalCount = item.getCount() + item.getBonus();
                AlertUtil.showAlertOK(this, String.format(getString(R.string.mycookie_alert_purchased), TextUtil.getCommaNumber(totalCount)));
            }
            else
            {
                PackageItemInfo item = (PackageItemInfo) pendingItem;
                AlertUtil.showAlertOK(this, String.format(getString(R.string.mycookie_ui_package_purchased), ObjResManager.getInstance().getPetName(item.getPetId())));

            }
        }
        else
        {
            // On failure the user can retry the consume, whose result comes back as event 4 again.
            AlertUtil.showAlertConfirm(this, true, getString(R.string.park_alert_retry_transaction), R.string.common_button_retry, R.string.common_button_cancel,
                    new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialogInterface, int i) {
                                AlertUtil.showProgress(MyCookieActivity.this);
                                com.qualavik.mylittlepet.billing.InAppManager.getInstance().consumePurchase(MyCookieActivity.this);
                        }
                    }, null);
        }
    }
    void onSyncPurchaseCompleted(JSONCommand command)
    {
        if(command.getErrorCode() != 0)
        {
            // Retry sends the sync again from pendingItem and the stored purchase data; cancel
            // closes the screen.
            AlertUtil.showAlertConfirm(this, false, command.getErrorMsg(),
                    Constants.getResString(R.string.common_button_retry),
                    Constants.getResString(R.string.common_button_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            syncPurchaseInfo();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            return;
        }

        // The login data from the sync response is applied before consuming, so the count shown
        // comes from the server; the consume then reports as event 4.
        AlertUtil.showProgress(this);
        applyLoginData(command.getBody());
        com.qualavik.mylittlepet.billing.InAppManager.getInstance().consumePurchase(this);

        // After a synced purchase, the cookie-charge exclamation is reset and the lists are
        // rebuilt.
        ExclamationMngr.getInstance().resetExclamation(ExclamationData.ExclamationType.CookieCharge);
        refreshItemLists();
    }
    // 미완료 거래가 있으면 안내 후 false 반환
    boolean canStartPurchase()
    {
        // No stored purchase data means nothing is pending, so a new purchase may start.
        if(com.qualavik.mylittlepet.billing.InAppManager.getInstance().getPurchaseData() == null) return true;

        // Otherwise the user is told a transaction is incomplete; the complete button opens the
        // main menu, and the later button just closes the alert.
        AlertUtil.showAlertConfirm(this, true, getString(R.string.park_alert_has_incomplete_transaction), R.string.common_button_complete, R.string.common_button_later,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                        openMainMenu();
                    }
                }, null);
        return false;
    }
    void openMainMenu()
    {
        Intent intent = MainActivity.getMainMenuIntent(this, "petpark");
        // The extra tells the main menu, opened for "petpark", that the pending transaction should
        // be completed.
        intent.putExtra("complete", true);
        startActivity(intent);
    }
    void showUnnamedPetPrompt()
    {
        // With no unnamed pet, the consume is reported as done and no prompt is shown.
        UserPetInfo pet = MyProfile.getPets().getUnnamedPetInfo();
        if(pet == null)
        {
            AlertUtil.showAlertOK(this, getString(R.string.park_alert_consume_completed), null);
            return;
        }

        promptPetName(pet);
    }
    void promptPetName(UserPetInfo pet)
    {
        // Kept in a field because both the name request and its response need this pet.
        this.unnamedPet = pet;

        String message = Constants.getUnnamedPetAlertMessage(pet);
        // Cancelling leaves the pet unnamed; only an entered name is sent to the server.
        AlertUtil.showAlertEdit(this, message, "", "", getString(R.string.myroom_ui_pet_name), new AlertUtil.OnAlertEditResult() {
            @Override
            public void onAlertEditCancelled(int tag, Object param) {

            }

            @Override
            public void onAlertEditResult(int tag, Object param, String inputText) {
                submitPetName(inputText);
            }
        });
    }
    void submitPetName(String petName)
    {
        this.petName = petName;
        AlertUtil.showProgress(this);

        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("SetPetName"));
        // Sends the serial for the pets data along with the pet's uid and the new name.
        MyProfile.getInstance().addUserDataSerial(command, MyProfile.FLAG_USER_DATA_PETS, false);
        command.addPostBodyVariable("petUid", unnamedPet.getObjId());
        command.addPostBodyVariable("name", petName);
        command.setTag(tagSetPetName);
        // The name also rides on the command, so the response handler reads it from there rather
        // than from a field.
        command.setData(petName);
        command.setOnCommandResult(this);
        command.execute();
    }
    void onSetPetNameCompleted(JSONCommand command)
    {
        if(command.getErrorCode() != 0)
        {
            AlertUtil.showAlertOK(this, command.getErrorMsg());
        }
        else
        {
            JSONObject jsonResult = (JSONObject)command.getBody();
            // When the response carries a pets object, the profile is reloaded from it and the pet
            // is found again by uid; otherwise the name is applied locally and the pet list saved.
            if(jsonResult != null && JSONUtil.getJsonObject(jsonResult, "pets") != null)
            {
                MyProfile.getInstance().setLoginData(jsonResult, false);
                this.unnamedPet = MyProfile.getPets().findMyPetInfoFromPetUid(unnamedPet.getObjId());
            }
            else
            {
                String petName = (String)command.getData();
                this.unnamedPet.renamePet(petName);
                MyProfile.getPets().saveToFile(this, true);
            }

            // Redraws the count and chance state, then confirms the adoption.
            updateCookieCount();
            AlertUtil.showAlertOK(this, getString(R.string.park_alert_adopt_completed));
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The current ad adapter sees the result first; if it handles it, billing and the base
        // class are skipped.
        if(this.currentVideoAd != null && this.currentVideoAd.onActivityResult(requestCode, resultCode, data))
        {
            return;
        }

        // The billing module gets the next chance, and only results it leaves unhandled reach
        // BaseActivity.
        if(com.qualavik.mylittlepet.billing.InAppManager.getInstance().handleActivityResult(resultCode, requestCode, data))
        {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onVideoAdResult(boolean viewCompleted, boolean noVideoAd)
    {
        // Results that arrive after destroy are dropped.
        if(this.isActivityDestroyed) return;
        AlertUtil.hideProgress(this);

        // A completed view shows nothing; otherwise noVideoAd chooses between the no-ad message
        // and the server-error message.
        if(!viewCompleted)
        {
            AlertUtil.showAlertOK(this, getString(noVideoAd ? R.string.mycookie_alert_no_video_ad : R.string.json_err_server_error));
        }
    }

    public static String hello()
    {
        return "";
    }

    @Override protected String getScreenName() { return "쿠키 스토어"; }
}
