/*
 * Runs a popup that lets the user adopt one of the pets whose ids arrive comma-separated in the
 * "pets" extra, paid either through a Google billing purchase or through a server purchase using
 * hearts, social points or cookies. Each resume walks a preparation chain: fetch sale info from
 * GetPetInfo, make sure billing has a price for every pet's product id, then reload user data,
 * with each async result calling back into checkPrerequisites. A purchase runs CheckServer, then
 * an optional billing purchase, then SyncPurchaseInfo, then consume of the billing purchase, then
 * naming through SetPetName, and ends with home placement and a badge popup or room alert. Replies
 * return through onCommandCompleted by command tag and through onEventDispatched by event number,
 * and fields such as petId, petData, adoptedPet, orderTime and pendingError carry state between
 * these steps.
 */
package com.qualavik.mylittlepet.ui.masterroad;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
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
import com.qualavik.mylittlepet.billing.InAppManager;
import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.offerwall.OfferwallActivity;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.PetInfo;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.common.EditDialogPopupView;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity;
import com.qualavik.mylittlepet.ui.petpark.NoActionDialogPopupView;
import com.qualavik.mylittlepet.ui.popups.NewBadgePopupView;
import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class AdoptPopupActivity extends BaseActivity implements View.OnClickListener, Command.OnCommandCompletedListener, EventDispatcher.OnEventDispatchedListener, UICommandIntf {

    /**
     * Owner tag passed to InAppManager init and close, so this screen's billing session can be
     * shut by tag; it comes from a fixed string, so every instance gets the same value.
     */
    final int billingTag = "AdoptPopupActivity".hashCode();
    /**
     * Command tags routed by onCommandCompleted: buyTag marks SyncPurchaseInfo and nameTag marks
     * SetPetName, while the GetPetInfo request uses the literal 4.
     */
    final int buyTag = 1;
    final int nameTag = 3;
    final int consumeTag = 4;

    // 입양이 가능한 애완동물 ID 목록
    String petIds;
    // 인텐트로 넘어온 상태값
    String state;

    // 애완동물 정보를 받아 왔는지 여부
    boolean petInfoLoaded;

    // 현재 사용자가 선택한 애완동물 정보
    PetInfo petInfo;
    /**
     * Id of the tapped pet, taken from the clicked view's tag in onClick; the price helpers and
     * purchase requests all read it.
     */
    String petId;
    // 입양할 펫 정보
    UserPetInfo adoptedPet;
    // 애완동물 리소스
    ObjResource petResource;
    // 애완동물 액션 정보
    ObjAction[] actions;
    // 서버의 애완동물 정보
    RawDataPet petData;

    // 재시도 시 사용할 펫 이름
    String petName;
    // consume 후에 표시할 에러 메시지
    String pendingError;
    // true이면 준비 과정을 건너뛴다
    boolean busy;
    // 이번 구매를 통해...인앱을 사용했는지 여부
    boolean useInApp;

    // 결제 시 필요한 Timestamp 정보
    long orderTime;

    /**
     * Holds one page per pet id, filled by setupPager once prices are known.
     */
    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_mission_adopt);

        // 입양이 가능한 펫목록
        petIds = getIntent().getStringExtra("pets");

        // 캐릭터별로 입양가능 상태
        state = getIntent().getStringExtra("state");

        // 뷰 초기화
        initViews();

        // Event 5 carries the inventory result, 82 triggers a user data reload and 98 replays a
        // card click with the view; 25 has no case in onEventDispatched, so it has no effect here.
        // Events 3 and 4 are registered only while a purchase or consume is pending.
        EventDispatcher.getInstance().registerObserver(5, this);
        EventDispatcher.getInstance().registerObserver(25, this);
        EventDispatcher.getInstance().registerObserver(82, this);
        EventDispatcher.getInstance().registerObserver(98, this);
    }

    /**
     * Each return to the screen re-enters the preparation chain, for example after the billing
     * screen or the cookie shop.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // InappManager 초기화 및 애완동물 목록 재조회..
        checkPrerequisites();
    }

    private void initViews() {
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Builds the intro text from the joined pet names plus the suffix
        // TextUtil.getBottomLetterEulRul returns for them, inserted into mission_adopt_message.
        String s = ObjResManager.getInstance().getPetNames(petIds);
        s = s + TextUtil.getBottomLetterEulRul(s);
        s = getResources().getString(R.string.mission_adopt_message, s);
        ((TextView)findViewById(R.id.tv_message)).setText(s);

        pager = (ViewPager)findViewById(R.id.view_pager);
        // Side padding with clipToPadding off lets neighbouring pages show at the edges, separated
        // by the 12dp page margin.
        pager.setPadding(DisplayUtil.PixelFromDP(25), 0, DisplayUtil.PixelFromDP(25), DisplayUtil.PixelFromDP(20));
        pager.setClipToPadding(false);
        pager.setPageMargin(DisplayUtil.PixelFromDP(12));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the same four observers; closing by this screen's tag ends any billing session
        // that queryItemPrices or startInAppPurchase opened.
        EventDispatcher.getInstance().unregisterObserver(5, this);
        EventDispatcher.getInstance().unregisterObserver(25, this);
        EventDispatcher.getInstance().unregisterObserver(82, this);
        EventDispatcher.getInstance().unregisterObserver(98, this);

        InAppManager.getInstance().close(billingTag);
    }

    @Override
    public void onClick(View view) {
        // All per-pet fields are reloaded from the tapped view's tag before either buy path runs,
        // so the price helpers read this pet's data.
        petId = (String)view.getTag();
        petData = RawData.getInstance().findPetData(petId);
        petResource = ObjResManager.getInstance().loadObjResource(this, "pet", petId);
        petInfo = (PetInfo)petResource.getObjInfo();

        // Only General actions count toward the cookie discount computed below.
        actions = petResource.getActionsByType(ObjAction.ActionType.General);

        // btn_money goes through tryBuyWithCookie(true), which starts the billing flow (useInApp
        // true); any other view goes to the confirm dialog, whose OK starts a server purchase
        // without billing.
        if(view.getId()==R.id.btn_money) {
            tryBuyWithCookie(true);
        }
        else {
            showBuyConfirm(false, true);
        }
    }

    /**
     * Confirms a non-billing purchase. When checkUnnamed is set and an owned pet is still unnamed,
     * it only offers a trip to my room, because promptPetName later names whichever pet
     * getUnnamedPetInfo returns.
     */
    void showBuyConfirm(boolean cookieMode, boolean checkUnnamed)
    {
        if(checkUnnamed) {
            UserPetInfo unnamedPet = MyProfile.getPets().getUnnamedPetInfo();
            if(unnamedPet!=null) {
                AlertUtil.showAlertConfirm(this, true, getString(R.string.pet_alert_has_no_name_pet),
                        R.string.pet_button_check_my_room, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                goToMyRoom(null);
                            }
                        }, null);
                return;
            }
        }
        // A positive shortage opens NoActionDialogPopupView with this activity as its UI command
        // handler, so its commands come back through onUICommand.
        if(getCookieShortage()>0) {
            // 쿠키 부족하면 쿠키샵으로 이동하도록..
            NoActionDialogPopupView popupView = new NoActionDialogPopupView(this, popupController, petResource, this);
            popupView.show();
        }
        else {
            int ownedActions = getOwnedActionCount(true);
            String cookie1 = TextUtil.getCommaNumber(getCookiePrice());
            // remain equals getCookieSaved(): with cost 1000, 5 general actions and 2 owned,
            // getCookiePrice is 400 and remain is 600.
            int remain = petData.getCookieCost()-getCookiePrice();
            String cookie2 = TextUtil.getCommaNumber(remain);
            String message;
            // Checked in order: remain 0 (every action owned), then a pet id the user already has,
            // then no owned actions, else the general text with ownedActions, cookie1 and cookie2.
            if(remain==0) {
                message = getString(R.string.pet_alert_confirm_buy_with_cookie_full);
            }
            else if(MyProfile.getPets().hasPetId(petId)) {
                String name = petInfo.getName();
                String josa = TextUtil.getBottomLetterEunNun(name);
                message = String.format(getString(R.string.pet_alert_confirm_buy_with_cookie_mine), name, josa, cookie2);
            }
            else if(ownedActions==0) {
                message = String.format(getString(R.string.pet_alert_confirm_buy_with_cookie_empty), cookie2);
            }
            else {
                message = String.format(getString(R.string.pet_alert_confirm_buy_with_cookie), ownedActions, cookie1, cookie2);
            }
            AlertUtil.showAlertConfirm(this, true, message, R.string.common_button_ok, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    startBuyFlow(false);
                }
            }, null);
        }
    }

    /**
     * For a pet with a social point requirement it returns the user's social point total;
     * otherwise it counts this pet's General actions the user already has, so 5 actions with 3
     * missing gives 2.
     */
    int getOwnedActionCount(boolean noSocial)
    {
        if(petData.getSocialPoint()>0) {
            return MyProfile.getProfile().getSocialPoint();
        }
        else {
            int emptyCount = 0;
            for (int i = 0; i < actions.length; i++) {
                if(MyProfile.getActions().hasPetAction(petId, actions[i].getActionId())==false)
                    emptyCount++;
            }
            return actions.length - emptyCount;
        }
    }

    /**
     * Divisor for the discount: the pet's social point requirement when positive, else its General
     * action count.
     */
    int getSocialPointPrice()
    {
        int sp = petData.getSocialPoint();
        return (sp>0) ? sp : actions.length;
    }

    int getFullCookiePrice()
    {
        return petData.getCookieCost();
    }

    /**
     * Scales the full cost by the share not yet owned, multiplying before dividing: cost 1000,
     * divisor 5, owned 2 gives 1000*3/5 = 600; with nothing owned it gives the whole cost.
     */
    int getCookieDiscount()
    {
        int fullPrice = petData.getCookieCost();
        int petCnt = getSocialPointPrice();
        return (fullPrice * (petCnt - getOwnedActionCount(true))) / petCnt;
    }

    /**
     * Full cost minus discount, 1000 - 600 = 400 in the example, which is the share covered by
     * owned actions.
     */
    int getCookiePrice()
    {
        return getFullCookiePrice() - getCookieDiscount();
    }

    /**
     * Subtracting getCookiePrice from the same full cost makes this equal to getCookieDiscount,
     * 600 in the example.
     */
    int getCookieSaved()
    {
        return getFullCookiePrice() - getCookiePrice();
    }

    /**
     * Compares the user's cookies with getCookieSaved: holding 500 against 600 returns 100;
     * holding 600 or more returns 0.
     */
    int getCookieShortage()
    {
        int saved = getCookieSaved();
        int cnt = MyProfile.getProfile().getCookieCount();

        if(cnt>=saved)
            return 0;
        else
            return (saved - cnt);
    }


    /**
     * Advances the preparation chain one step per call and returns after starting any async step;
     * that step's handler calls back in, so requestAllUserData is reached only once sale info and
     * every product price are present. It does nothing while busy or while an alert is showing.
     */
    void checkPrerequisites()
    {
        if(busy || AlertUtil.isShowing(this)) {
            return;
        }

        if(!petInfoLoaded) {
            requestPetInfo();
            return;
        }

        // Billing 모듈 초기화... 및 애완동물 리스트 조회를 한다..
        String petIdList[] = petIds.split(",");
        for (int i = 0; i < petIdList.length; i++) {
            // 상품 정보를 가져오지 않은 애완동물이 있는 경우.....
            if(InAppManager.getInstance().hasItemPrice(Constants.getProductId(petIdList[i]))==false) {
                queryItemPrices();
                return;
            }
        }
        // 모든 정보를 가져왔다면... 사용자 정보를 요청한다...
        requestAllUserData(true, MyProfile.FLAG_USER_EXCEPT_NOTICE_LIST);
    }


    /**
     * A failed GetPetInfo closes the popup once the error is dismissed; success stores the sale
     * info in RawData, marks it loaded and moves the chain on to the price check.
     */
    void onPetInfoResult(JSONCommand cmd) {
        if(cmd.getErrorCode()!=0) {
            AlertUtil.showAlertOK(this, cmd.getErrorMsg(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
        }
        else {
            petInfoLoaded = true;
            RawData.getInstance().updateSaleInfo(cmd.getBody());
            checkPrerequisites();
        }
    }

    // 인앱 정보 조회 결과.... 성공하면 setupPager를 호출한다...
    void onInventoryResult(boolean success) {
        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-handleInventoryResult");
        // Hides the progress shown by queryItemPrices.
        AlertUtil.hideProgress(this);

        if(success) {
            setupPager();

            // AppEventsLogger logger
            try {
                // Logs a content view with the product's price and currency; any exception here is
                // swallowed so checkPrerequisites below still runs.
                String itemId = Constants.getProductId(petData.getObjId());
                Bundle parameters = new Bundle();
                parameters.putString("fb_content_type", "product");
                parameters.putString("fb_content_id", petId);
                parameters.putString("fb_currency", InAppManager.getInstance().getItemPriceCurrency(itemId));
                AppEventsLogger logger = AppEventsLogger.newLogger(this);
                logger.logEvent("fb_mobile_content_view", InAppManager.getInstance().getItemPriceDouble(itemId), parameters);
            } catch (Throwable th) {}
        }
        // After a successful query every price is present and user data is requested; if a price
        // is still missing, another query starts.
        checkPrerequisites();
    }


    /**
     * Opens a fresh billing session and queries prices for all pets. Any session under this tag is
     * closed first, and a one-shot event 2 listener is registered before init; it ignores the
     * Opening state and removes itself on the first settled state.
     */
    void queryItemPrices()
    {
        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-queryItemPrice");
        AlertUtil.showProgress(this);

        InAppManager.getInstance().close(billingTag);
        EventDispatcher.getInstance().registerObserver(2, new EventDispatcher.OnEventDispatchedListener() {
            @Override
            public void onEventDispatched(int i, Object o) {
                InAppManager.InAppState state = InAppManager.getInstance().getState();
                if (state == InAppManager.InAppState.Opening)
                    return;
                EventDispatcher.getInstance().unregisterObserver(2, this);

                // Opened sends the query, whose result comes back as event 5; any other state
                // hides progress, closes the session and re-enters checkPrerequisites.
                if (state == InAppManager.InAppState.Opened) {
                    ArrayList<String> skuList = new ArrayList<String>();
                    String[] petIdList = petIds.split(",");
                    for (int idx = 0; idx < petIdList.length; idx++)
                        skuList.add(Constants.getProductId(petIdList[idx]));
                    InAppManager.getInstance().queryInventory(skuList);
                } else {
                    if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "hide-queryItemPrice");
                    AlertUtil.hideProgress(AdoptPopupActivity.this);
                    InAppManager.getInstance().close(billingTag);
                    checkPrerequisites();
                }
            }
        });
        InAppManager.getInstance().init(this, InAppManager.InAppMarket.Google, billingTag);
    }

    // 애완동물 정보를 받아온다..
    void requestPetInfo()
    {
        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-requestPetInfo");

        AlertUtil.showProgress(this);
        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("GetPetInfo"));
        // Sends the date of the pet data RawData already holds.
        cmd.addPostBodyVariable("updateDate", "" + RawData.getInstance().getRawDataPetsDate());
        // Tag 4 routes the reply to onPetInfoResult.
        cmd.setTag(4);
        cmd.setOnCommandResult(this);
        cmd.execute();
    }

    /**
     * Routes dispatcher events: 5 (inventory), 3 (purchase) and 4 (consume) each carry a Boolean
     * result, 82 reloads user data and 98 carries the tapped view to onClick; any other event is
     * ignored.
     */
    @Override
    public void onEventDispatched(int event, Object param) {
        switch(event) {
            case 5:
                onInventoryResult((Boolean)param);
                break;
            case 3:
                onInAppPurchaseResult((Boolean)param);
                break;
            case 4:
                onConsumeResult((Boolean)param);
                break;
            case 82:
                requestAllUserData(true, MyProfile.FLAG_USER_EXCEPT_NOTICE_LIST);
                break;
            case 98:
                onClick((View)param);
                break;
        }
    }

    /**
     * Handles every request that set this activity as its listener; each of them showed progress,
     * so it is hidden first. When checkNeedUpdate returns true, no tag handler runs.
     */
    @Override
    public void onCommandCompleted(Command cmd) {
        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-commandCompleted");
        AlertUtil.hideProgress(this);

        JSONCommand jsonCmd = (JSONCommand)cmd;
        if(checkNeedUpdate(jsonCmd))
            return;
        switch(cmd.getTag()) {
            case buyTag: // 펫 구입
                onBuyPetResult(jsonCmd);
                break;
            case nameTag: // 네임 설정
                onSetNameResult(jsonCmd);
                break;
            case 4: // 애완동물 정보 조회
                onPetInfoResult(jsonCmd);
                break;
        }

    }


    /**
     * An error offers a retry with the name kept in petName. On success, a reply carrying a pets
     * object replaces the profile data; otherwise the local record is renamed with the name stored
     * as command data and the pet list is written to file.
     */
    void onSetNameResult(JSONCommand jsonCmd)
    {
        if(jsonCmd.getErrorCode()!=0) {
            AlertUtil.showAlertConfirm(this, true, jsonCmd.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    requestSetPetName(petName);
                }
            }, null);
        }
        else {
            // 펫 정보가 함께 내려왔는지 확인..
            JSONObject body = jsonCmd.getBody();
            if (body!=null && JSONUtil.getJsonObject(body, "pets") != null) {
                saveLoginData(jsonCmd.getBody());
                // The profile was just reloaded, so adoptedPet is looked up again by its uid to
                // point at the fresh record.
                adoptedPet = MyProfile.getPets().findMyPetInfoFromPetUid(adoptedPet.getObjId());
            }
            else {
                // 이름을 갖고 있는 펫 정보 업데이트
                adoptedPet.renamePet((String) jsonCmd.getData());
                MyProfile.getPets().saveToFile(this, true);
            }

            showAdoptFinished();
        }
    }

    // 입양 직후....
    void markAdopted()
    {
        // Does nothing when promptPetName found no unnamed pet.
        if(adoptedPet==null)
            return;

        adoptedPet.setNewAdopted(true);
        // 3마리 이상이면...하나 뺀다...
        if(MyProfile.getPets().getHomePetCount()>=3) {
            UserPetInfo p = MyProfile.getPets().getFirstHomePetInfo(true);
            if(p!=null)
                MyProfile.getPets().setIsPetAtHome(p.getObjId(), false);
        }
        // 현재 입양한 펫은 홈에 진입한다...
        MyProfile.getPets().setIsPetAtHome(adoptedPet.getObjId(), true);
    }

    /**
     * Opens the main menu on the my room tab; the unnamed-pet prompts pass null, and the finish
     * alert passes the adopted pet's uid as newPetUid.
     */
    void goToMyRoom(String newPetUid)
    {
        Intent intent = MainActivity.getMainMenuIntent(this, "myroom");
        if(newPetUid!=null)
            intent.putExtra("newPetUid", newPetUid);
        startActivity(intent);
    }


    /**
     * Places the pet at home, then shows the badge popup while the user holds 5 or fewer badges
     * for this pet id; otherwise it shows an alert naming the default room that leads to my room.
     */
    void showAdoptFinished()
    {
        markAdopted();
        if(MyProfile.getPets().getMyBadgeCount(adoptedPet.getPetId())<=5) {
            NewBadgePopupView popupView = new NewBadgePopupView(this, popupController, adoptedPet.getPetId(), adoptedPet.getObjId(), false);
            popupView.show();
        }
        else {
            String room = MyProfile.getRooms().getDefaultRoomInfo().getRoomName();
            AlertUtil.showAlertOK(this, true, String.format(getString(R.string.pet_alert_adopt_finished), room), getString(R.string.popup_ui_goto_see), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    goToMyRoom(adoptedPet.getObjId());
                }
            });
        }
    }

    /**
     * Error 211 still consumes the billing purchase, carrying the server message as pendingError
     * so it is shown instead of the name prompt. Other errors offer a retry that resends whatever
     * purchase data InAppManager holds; for the non-billing path that is null, so the payment type
     * is rebuilt.
     */
    void onBuyPetResult(JSONCommand jsonCmd)
    {
        if(jsonCmd.getErrorCode()!=0) {
            if (jsonCmd.getErrorCode() == 211) {
                // 펫 구입 실패가 났지만...consume은 처리해야 함...
                consumePurchase2(jsonCmd.getErrorMsg());
            }
            else {
                // 펫 구입 실패. 재시도 하겠냐고 물어본다.
                AlertUtil.showAlertConfirm(this, true, jsonCmd.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestBuyPet(InAppManager.getInstance().getPurchaseData());
                    }
                }, null);
            }
        }
        else {
            // 펫 구입 성공함.... 일단 유저 정보 업데이트... 그리고 consume 처리..
            saveLoginData(jsonCmd.getBody());
            // With no error, consume leads to onConsumeDone and the name prompt.
            consumePurchase2((String)null);

            // Only the cookie ("C") request stores command data, so the cookie event is tracked
            // only for cookie purchases.
            Integer cookieCost = (Integer) jsonCmd.getData();
            if (cookieCost != null) {
                AppInfo.getInstance().trackCookieEvent("pet", cookieCost.intValue());
            }
        }
    }


    void saveLoginData(JSONObject body)
    {
        MyProfile.getInstance().setLoginData(body, false);
    }

    /**
     * Sends SyncPurchaseInfo for the selected pet. Without billing data the payment type goes by
     * priority: hearts "H", then social points "S", else cookies "C" with the cost kept as command
     * data. With billing data every key is copied into the body, and orderTime stands in as
     * orderId only when that key is absent.
     */
    void requestBuyPet(JSONObject data)
    {
        // 주문 ID로 쓸 타임스탬프는 consume이 끝날 때까지 유지한다..
        if (orderTime == 0)
            orderTime = AppConfig.getCurrentServerTime();

        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-sendBuyPetRequest");
        AlertUtil.showProgress(this);
        // Cleared on each request so a retry doesn't show an error from an earlier attempt.
        pendingError = null;
        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("SyncPurchaseInfo"));
        MyProfile.getInstance().addUserDataSerial(cmd, 0, false);
        boolean hasOrderId = false;
        if (data == null) {
            if(petData.getHeartCnt()>0) {
                cmd.addPostBodyVariable("type", "H");
            }
            else if (petData.getSocialPoint() > 0) {
                cmd.addPostBodyVariable("type", "S");
            }
            else {
                cmd.addPostBodyVariable("type", "C");
                cmd.setData(Integer.valueOf(petData.getCookieCost()));
            }
        }
        cmd.addPostBodyVariable("petId", petInfo.getObjId());
        if (data != null) {
            Iterator<String> iter = data.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                if ("orderId".equals(key))
                    hasOrderId = true;
                cmd.addPostBodyVariable(key, JSONUtil.getJsonString(data, key));
            }
        }
        if (hasOrderId == false)
            cmd.addPostBodyVariable("orderId", "" + orderTime);

        cmd.setTag(buyTag);
        cmd.setOnCommandResult(this);
        cmd.execute();
    }

    /**
     * Picks the start page from the profile's road state, a string with one character per pet
     * aligned to the end of the id list. Only when the lengths match is the first '0' used: ids
     * a,b,c with state "101" start at page 1, while state "10" gives offset 1 and page 0. The
     * local state hides the intent's state field.
     */
    void setupPager()
    {
        String petIdList[] = petIds.split(",");

        String state = MyProfile.getProfile().getRoadProc().getState();
        int offset = petIdList.length - state.length();
        int initialPosition = 0;
        if(offset==0) {
            int pos = state.indexOf("0");
            if(pos!=-1)
                initialPosition = pos;
        }

        pager.setAdapter(new AdoptPagerAdapter(getSupportFragmentManager()));
        // Runs after setAdapter, since the pager has no pages before that.
        pager.setCurrentItem(initialPosition, true);
    }

    /**
     * Starts the billing purchase after two gates: no unfinished billing purchase is held, and,
     * when checkName is set, no owned pet is still unnamed.
     */
    void tryBuyWithCookie(boolean checkName)
    {
        if(!checkNoIncompletePurchase())
            return;

        if(checkName) {
            UserPetInfo unnamedPet = MyProfile.getPets().getUnnamedPetInfo();
            if(unnamedPet!=null) {
                AlertUtil.showAlertConfirm(this, true, getString(R.string.pet_alert_has_no_name_pet),
                        R.string.pet_button_check_my_room, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                goToMyRoom(null);
                            }
                        }, null);
                return;
            }
        }

        startBuyFlow(true);
    }


    void startBuyFlow(boolean useInApp) {
        // Stored before the async server check because startInAppPurchase reads it only after
        // CheckServer returns.
        this.useInApp = useInApp;
        requestServerCheck();
    }

    /**
     * Uses its own listener, so the reply bypasses the tag routing in onCommandCompleted; success
     * moves to startInAppPurchase, while an error shows its message and stops.
     */
    void requestServerCheck()
    {
        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-checkServer");
        AlertUtil.showProgress(this);
        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("CheckServer"));
        cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-checkServer");
                AlertUtil.hideProgress(AdoptPopupActivity.this);

                JSONCommand cmd = (JSONCommand)command;

                if(checkNeedUpdate(cmd))
                    return;

                if(command.getErrorCode()!=0)
                    AlertUtil.showAlertOK(AdoptPopupActivity.this, cmd.getErrorMsg());
                else
                    startInAppPurchase();
            }
        });
        cmd.execute();
    }

    /**
     * Non-billing purchases go straight to SyncPurchaseInfo. Billing purchases register for event
     * 3 first, then open a fresh session the way queryItemPrices does and, once Opened, request
     * the pet's product; its result reaches InAppManager through onActivityResult.
     */
    void startInAppPurchase()
    {
        if(!useInApp)
        {
            requestBuyPet((JSONObject)null);
        }
        else {
            if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-callInAppRequest");
            AlertUtil.showProgress(this);

            EventDispatcher.getInstance().registerObserver(3, this);

            InAppManager.getInstance().close(billingTag);
            EventDispatcher.getInstance().registerObserver(2, new EventDispatcher.OnEventDispatchedListener() {
                @Override
                public void onEventDispatched(int i, Object o) {
                    InAppManager.InAppState state = InAppManager.getInstance().getState();
                    if (state == InAppManager.InAppState.Opening)
                        return;
                    EventDispatcher.getInstance().unregisterObserver(2, this);

                    if (state == InAppManager.InAppState.Opened) {
                        InAppManager.getInstance().requestPurchase(AdoptPopupActivity.this, Constants.getProductId(petId), null, 4);
                    } else {
                        if (Logger.canLog)
                            Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-callInAppRequest");
                        // Any settled state other than Opened ends the attempt: progress is
                        // hidden, the session is closed and a billing module error is shown.
                        AlertUtil.hideProgress(AdoptPopupActivity.this);
                        InAppManager.getInstance().close(billingTag);

                        AlertUtil.showAlertOK(AdoptPopupActivity.this, getString(R.string.pet_alert_error_billing_module));
                    }
                }
            });
            InAppManager.getInstance().init(this, InAppManager.InAppMarket.Google, billingTag);
        }
    }


    void openCookieShop()
    {
        startActivity(new Intent(this, MyCookieActivity.class));
    }

    /**
     * Returns false and offers the pet park completion screen when InAppManager still holds
     * purchase data, the same slot requestBuyPet and consumePurchase2 read, so no new billing
     * purchase starts on top of it.
     */
    boolean checkNoIncompletePurchase() {
        JSONObject data = InAppManager.getInstance().getPurchaseData();
        if(data!=null) {
            AlertUtil.showAlertConfirm(this, true, getString(R.string.park_alert_has_incomplete_transaction),
                    R.string.common_button_complete, R.string.common_button_later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            goToPetPark();
                        }
                    }, null);
            return false;
        }
        return true;
    }

    /**
     * Removes the event 3 listener once per purchase. A failure, or a success with no purchase
     * data, ends with only the progress hidden; otherwise the billing data is synced to the
     * server.
     */
    void onInAppPurchaseResult(boolean success)
    {
        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-handleInAppPurchaseResult");
        AlertUtil.hideProgress(this);

        EventDispatcher.getInstance().unregisterObserver(3, this);

        if(success) {
            JSONObject data = InAppManager.getInstance().getPurchaseData();
            if (data == null)
                return;
            else {
                requestBuyPet(data);
            }
        }
    }

    // 펫 구매 완료
    void onConsumeDone()
    {
        // orderTime resets only here, so every retry before the consume finishes reuses the same
        // order id.
        orderTime = 0;
        // 같이 넘어온 에러가 있으면...
        if(pendingError!=null) {
            AlertUtil.showAlertOK(this, pendingError);
            pendingError = null;
        }
        else {
            promptPetName();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // InAppManager looks at the result first so a billing purchase can complete; unhandled
        // results go to the base class.
        if(InAppManager.getInstance().handleActivityResult(resultCode, requestCode, data))
            return;
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Takes whatever pet getUnnamedPetInfo returns as adoptedPet and stops if there is none. Names
     * are limited to 8 characters; cancelling leaves the pet unnamed, which the unnamed-pet checks
     * catch on the next adoption.
     */
    void promptPetName()
    {
        adoptedPet = MyProfile.getPets().getUnnamedPetInfo();
        if(adoptedPet==null)
            return;
        EditDialogPopupView.setMaxTextLength(8);

        AlertUtil.showAlertEdit(this, getString(R.string.pet_alert_name_new_pet), "", "", getString(R.string.myroom_ui_pet_name), new AlertUtil.OnAlertEditResult() {
            @Override
            public void onAlertEditResult(int requestCode, Object userData, String value) {
                requestSetPetName(value);
            }

            @Override
            public void onAlertEditCancelled(int requestCode, Object userData) {

            }
        });
    }


    /**
     * Removes the event 4 listener. On failure, retry passes pendingError again so an error-211
     * message survives it, and exit closes the popup.
     */
    void onConsumeResult(boolean result)
    {
        if(Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "handleInAppConsumeResult");
        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-consumePurchaseItem");
        AlertUtil.hideProgress(this);
        EventDispatcher.getInstance().unregisterObserver(4, this);

        if(result) {
            onConsumeDone();
        }
        else {
            AlertUtil.showAlertConfirm(this, true, getString(R.string.common_alert_error_userinfo), R.string.common_button_retry, R.string.common_button_exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // 일단 1번 더 consume 시도...
                    consumePurchase2(pendingError);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
        }
    }

    //
    // 애완동물의 이름 변경
    //
    void requestSetPetName(String petName) {
        // Kept for the retry in onSetNameResult; the same name is stored as command data for the
        // local rename.
        this.petName = petName;
        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-sendSetPetNameRequest");

        AlertUtil.showProgress(this);
        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("SetPetName"));
        MyProfile.getInstance().addUserDataSerial(cmd, MyProfile.FLAG_USER_DATA_PETS, false);
        cmd.addPostBodyVariable("petUid", adoptedPet.getObjId());
        cmd.addPostBodyVariable("name", petName);
        cmd.setTag(nameTag);
        cmd.setData(petName);
        cmd.setOnCommandResult(this);
        cmd.execute();
    }


    /**
     * Holds errorMsg in pendingError for onConsumeDone. Non-billing purchases leave no purchase
     * data and finish at once; otherwise the consume result arrives as event 4.
     */
    void consumePurchase2(String errorMsg) {
        if(Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "consumePurchaseItem Called : " + errorMsg);
        pendingError = errorMsg;

        // consume할 정보가 없으면 패쓰한다..
        if(InAppManager.getInstance().getPurchaseData()==null) {
            if(Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "No consume info");
            onConsumeDone();
        }
        else {
            if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-consumePurchaseItem");
            AlertUtil.showProgress(this);
            EventDispatcher.getInstance().registerObserver(4, this);
            InAppManager.getInstance().consumePurchase(this);
        }
    }

    void goToPetPark()
    {
        // Target of the incomplete transaction alert: the pet park tab, with the "complete" extra
        // set to true.
        Intent intent = MainActivity.getMainMenuIntent(this, "petpark");
        intent.putExtra("complete", true);
        startActivity(intent);
    }



    protected void showFreeOfferWall()
    {
        startActivity(new Intent(this, OfferwallActivity.class));
    }

    /**
     * Commands from popups given this activity as UICommandIntf: 3 shows the String param, 12
     * opens the offer wall and 18 the cookie shop; others are ignored.
     */
    @Override
    public void onUICommand(int cmd, Object param, int x, int y) {
        switch(cmd) {
            case 3:
                AlertUtil.showAlertOK(this, (String)param);
                break;
            case 12:
                showFreeOfferWall();
                break;
            case 18:
                openCookieShop();
                break;
        }
    }

    @Override
    protected String getScreenName() {
        return "AdoptPopupActivity";
    }


    /**
     * Builds one page per pet id, splitting petIds again on each call; each page gets a flag from
     * the road state, the pet id and its billing price.
     */
    private class AdoptPagerAdapter extends FragmentStatePagerAdapter {

        public AdoptPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // An empty petIds still yields one page, since splitting an empty string returns one
            // element.
            return petIds.split(",").length;
        }

        @Override
        public Fragment getItem(int i) {
            String petIdList[] = petIds.split(",");
            String petId = petIdList[i];
            String petProduct = Constants.getProductId(petId);
            String state = MyProfile.getProfile().getRoadProc().getState();

            // With 3 ids and state "10" the offset is 1: page 0 gets false, page 1 reads '1' and
            // gets true, and page 2 reads '0' and gets false.
            int offset = getCount() - state.length();
            if(state!=null && i>=offset)
                return AdoptFragment.newInstance(state.charAt(i-offset)=='1', petId, InAppManager.getInstance().getItemPrice(petProduct));
            return AdoptFragment.newInstance(false, petId, InAppManager.getInstance().getItemPrice(petProduct));
        }
    }

}
