/*
 * Runs a paged tutorial for first-time users and ends it with a choice between two starting pets.
 * The user then registers a new member, or links an existing Google or Facebook account through
 * the SNS panel. Pages advance through the next button, a back press, or the end of the chosen
 * pet's event animation. All network requests report to onCommandCompleted, which routes them by
 * tag. A register or sync response stores loginData and memberUid and sets existingAccount, then
 * sends a pet-info request whose handler branches on that flag. The activity closes itself
 * whenever the profile already has an account.
 */
package com.qualavik.mylittlepet.ui.main;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.pattern.ThreadCommand;
import app.util.AlertUtil;
import app.util.DisplayUtil;
import app.util.JSONUtil;
import app.util.Logger;
import app.util.PrefUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjControl;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.pet.Scenario;
import com.qualavik.mylittlepet.sns.SNSAccountActivity;
import com.qualavik.mylittlepet.ui.popups.RegisterDialogPopupView;
import com.qualavik.mylittlepet.ui.popups.SelectSNSPopupView;
import com.facebook.appevents.AppEventsLogger;
import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

import org.json.JSONObject;

public class StartPetActivity extends SNSAccountActivity implements View.OnClickListener, Command.OnCommandCompletedListener, UICommandIntf, ObjControlBase.OnObjResourceReadyEvent {
    /**
     * Set in onCreate and cleared in onDestroy, so hasInstance reports whether an intro screen is
     * currently alive.
     */
    static StartPetActivity instance;

    /**
     * One tutorial page: the layout inflated into introBody, whether the next button shows and a
     * back press advances, and the balloon message string.
     */
    class IntroPage {
        int layoutRes;
        boolean advanceAllowed;
        int messageRes;

        public IntroPage(int layoutRes, boolean advanceAllowed, int messageRes) {
            this.layoutRes = layoutRes;
            this.advanceAllowed = advanceAllowed;
            this.messageRes = messageRes;
        }
    }

    /**
     * Ordinals double as indexes into introPages, because showStep maps a page number to a step
     * through values(); adding a step needs a page at the same position. Finish must stay last,
     * since advanceStep closes the activity there and showStep hides the SNS panel there.
     */
    enum IntroStep {
        Start,
        Pets,
        Touch,
        Voice,
        Info,
        MyRoom,
        PetCafe,
        PetPark,
        Ready,
        Select,
        Finish,
    }

    FrameLayout introBody, balloonLayer;
    LinearLayout snsPanel;
    TextView balloonText, nextButton;

    /**
     * 시작펫정보
     */
    RawDataPet[] startingPets;

    /**
     * 선택한 펫 닉네임
     */
    String petName;

    /**
     * 선택한 펫 오브젝트ID
     */
    String petId;

    /**
     * 회원등록 후 받은 로그인정보
     */
    JSONObject loginData;
    /**
     * Read from the "memberUid" key of loginData after a register or sync response, then posted
     * with the pet-info request.
     */
    String memberUid;

    /**
     * 기존회원임?
     */
    boolean existingAccount;

    /**
     * 회원등록통신 태그
     */
    final int registerTag = 1;
    /**
     * Tags tell onCommandCompleted which request finished; they are compile-time constants so they
     * can serve as case labels, and each must differ.
     */
    final int syncTag = 2;
    final int petInfoTag = 3;

    /**
     * 회원등록팝업창
     */
    RegisterDialogPopupView registerDialog;

    /**
     * 인트로 표시페지정보
     *
     */
    IntroPage[] introPages = new IntroPage[] {
            new IntroPage(R.layout.view_intro_page_start, true, R.string.start_intro_message_start),
            new IntroPage(R.layout.view_intro_page_pets, true, R.string.start_intro_message_pets),
            new IntroPage(R.layout.view_intro_page_touch, true, R.string.start_intro_message_touch),
            new IntroPage(R.layout.view_intro_page_voice, true, R.string.start_intro_message_voice),
            new IntroPage(R.layout.view_intro_page_info, true, R.string.start_intro_message_info),
            new IntroPage(R.layout.view_intro_page_myroom, true, R.string.start_intro_message_myroom),
            new IntroPage(R.layout.view_intro_page_petcafe, true, R.string.start_intro_message_petcafe),
            new IntroPage(R.layout.view_intro_page_petpark, true, R.string.start_intro_message_petpark),
            new IntroPage(R.layout.view_intro_page_ready, true, R.string.start_intro_message_ready),
            new IntroPage(R.layout.view_intro_page_select, false, R.string.start_intro_message_select),
            new IntroPage(R.layout.view_intro_page_finish, true, R.string.start_intro_message_finish),
    };

    /**
     * 현재 인트로단계
     *
     */
    IntroStep currentStep = IntroStep.Start;

    /**
     * 인트로 활동
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // finish() only schedules closing, so the rest of onCreate still runs even when an account
        // already exists.
        super.onCreate(savedInstanceState);
        instance = this;

        setContentView(R.layout.activity_start_tutorial);
        initViews();

        // 태프죠이호출
        Hashtable<String,Object> connectFlags = new Hashtable<String,Object>();
        // Both connect callbacks are empty, so the intro proceeds the same whether the connection
        // succeeds or fails.
        Tapjoy.connect(this, getString(R.string.tapjoy_key), connectFlags, new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
            }

            @Override
            public void onConnectFailure() {
            }
        });

        finishIfAccountExists();

        // Loaded before the background loader starts, because the loader, setupPetControls and
        // onClick all index entries 0 and 1, so at least two starting pets are expected.
        startingPets = RawData.getInstance().getStartingPets();
        // 시작펫 자원을 백그라운드에서 적재한다.
        new PetResourceLoader().execute();
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked again on every resume, so if the profile gains an account while another screen
        // covers this one, the intro closes on return.
        finishIfAccountExists();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        instance = null;
    }

    /**
     * Called back after connectSNS finishes. On success it starts the account sync; on failure it
     * alerts the error message, and shows nothing when that message is null.
     */
    @Override
    public void handleSNSConnected(SNSRequestResult result) {
        result.getSnsAccountType();
        AlertUtil.hideProgress(this);

        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_LIFECYCLE, "handleConnectSNSResult : " + result);

        if (result.isSucceeded()) {
            requestExternalAuthSync(result);
        } else {
            String errorMsg = result.getErrorMsg();
            if (errorMsg != null)
                AlertUtil.showAlertOK(this, errorMsg);
        }
    }

    /**
     * 계정이 이미 있으면 활동을 닫는다.
     */
    boolean finishIfAccountExists() {
        // Returns false when it closes the activity and true when the intro may continue; the
        // callers here ignore the value.
        if (MyProfile.getInstance().hasAccount()) {
            finish();
            return false;
        } else {
            return true;
        }
    }

    void initViews() {
        findViewById(R.id.layer_menu_balloon).setVisibility(View.GONE);
        findViewById(R.id.layer_hide_menu).setVisibility(View.GONE);
        findViewById(R.id.layer_func_menu).setVisibility(View.GONE);
        findViewById(R.id.layer_my_profile).setVisibility(View.GONE);
        findViewById(R.id.layer_bottom_buttons).setVisibility(View.GONE);


        FrameLayout layer = (FrameLayout)findViewById(R.id.layer_stage);
        // Scales the stage so a 360 by 640 layout, as converted by PixelFromDP, fills the display;
        // for example a 1440-pixel-wide display with PixelFromDP(360) giving 1080 yields sx of
        // about 1.33.
        float sx = DisplayUtil.getDisplayWidth(false) / (float)DisplayUtil.PixelFromDP(360);
        float sy = DisplayUtil.getDisplayHeight(false) / (float)DisplayUtil.PixelFromDP(640);
        layer.setScaleX(sx);
        layer.setScaleY(sy);

        snsPanel = (LinearLayout)findViewById(R.id.layer_sns_panel);
        findViewById(R.id.tv_connect_sns).setOnClickListener(this);

        introBody = (FrameLayout)findViewById(R.id.layer_intro_body);
        balloonLayer = (FrameLayout)findViewById(R.id.layer_balloon);
        balloonText = (TextView)balloonLayer.findViewById(R.id.tv_balloon);

        nextButton = (TextView)findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);

        // 첫 페지표시
        showStep(0);
    }

    /**
     * pagenum indexes both IntroStep and introPages, so it must be from 0 to 10.
     */
    void showStep(int pagenum) {
        currentStep = IntroStep.values()[pagenum];

        // sns창현시/숨기기
        snsPanel.setVisibility(pagenum < IntroStep.Finish.ordinal() ? View.VISIBLE : View.INVISIBLE);

        // 펼치기조작을 화면에 꾸려넣기
        View v = safeInflate(introPages[pagenum].layoutRes);
        // Clearing first keeps exactly one page in the body at a time.
        introBody.removeAllViews();
        introBody.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // 페지별동화처리
        playPageAnimation(v);

        // 통보문표시(개행을 <BR/>로 대치)
        String message = getString(introPages[pagenum].messageRes).replace("\n", "<BR/>");
        balloonText.setText(Html.fromHtml(message));

        // Hidden on the Select page, where the user can only move on by picking a pet. Finish
        // changes the label, and nothing resets it because no page follows Finish.
        nextButton.setVisibility(introPages[pagenum].advanceAllowed ? View.VISIBLE : View.INVISIBLE);
        if (currentStep == IntroStep.Finish) {
            nextButton.setText(R.string.start_ui_to_my_room);
        }
    }

    /**
     * On PetCafe it stops the cup animation, and on Select it prepares the pet controls. Then, on
     * any page that has an iv_tutorial_anim view, it starts that animation. An exception, such as
     * a drawable that is not an AnimationDrawable, is swallowed and the page stays static.
     */
    void playPageAnimation(View pageView) {
        switch (currentStep) {
            case PetCafe:
                try {
                    ImageView v = (ImageView)pageView.findViewById(R.id.iv_anim_cup);
                    ((AnimationDrawable)v.getDrawable()).stop();
                } catch (Throwable e) {
                    // do nothing
                }
                break;
            case Select:
                setupPetControls(pageView);
                break;
        }
        ImageView v = (ImageView)pageView.findViewById(R.id.iv_tutorial_anim);
        if (v != null) {
            try {
                ((AnimationDrawable)v.getDrawable()).start();
            } catch (Throwable e) {
                // do nothing
            }
        }
    }

    void setupPetControls(View pageView) {
        // Both controls get the same 75.5 by 63.5 offset after PixelFromDP conversion, and they
        // are made immovable, untouchable and uncached.
        int w = DisplayUtil.PixelFromDP(75.5f);
        int h = DisplayUtil.PixelFromDP(63.5f);
        Point position = new Point(w, h);

        PetControl petControl = (PetControl)pageView.findViewById(R.id.pet_control_1);
        petControl.setCanMove(false);
        petControl.setTouchable(false);
        // Receiving resource events here lets onObjResourceReady fill in each pet's name label
        // once its resource has loaded.
        petControl.setObjResourceEvent(this);
        petControl.setNeedCache(false);
        petControl.moveObjPosition(position, true);
        petControl.setResInfo("pet", startingPets[0].getObjId());
        // The tap target is the surrounding layer, not the untouchable pet control; onClick maps
        // it to the pet at the same index.
        pageView.findViewById(R.id.layer_first_pet).setOnClickListener(this);

        petControl = (PetControl)pageView.findViewById(R.id.pet_control_2);
        petControl.setCanMove(false);
        petControl.setTouchable(false);
        petControl.setObjResourceEvent(this);
        petControl.setNeedCache(false);
        petControl.moveObjPosition(position, true);
        petControl.setResInfo("pet", startingPets[1].getObjId());
        pageView.findViewById(R.id.layer_second_pet).setOnClickListener(this);
    }

    /**
     * False only on the Select page, so back presses cannot skip pet selection.
     */
    boolean canAdvance() {
        return this.introPages[this.currentStep.ordinal()].advanceAllowed;
    }

    /**
     * Reached from the next button, a back press, the existing-account alert, and the end of the
     * pet event animation. On Finish it records the completion time in preferences, returns
     * RESULT_OK and closes; otherwise it shows the next page.
     */
    void advanceStep() {
        if (this.currentStep == IntroStep.Finish) {
            // 펫입양절차를 마친 시각을 기록한다.
            PrefUtil.setConfigLong(this, "app.start.pet.time", System.currentTimeMillis());
            setResult(RESULT_OK);
            finish();
        } else {
            showStep(this.currentStep.ordinal() + 1);
        }
    }

    @Override
    public void onBackPressed() {
        // 팝업창이 펼쳐져있으면 닫도록 한다.
        if (tryDismissPopupView())
            return;

        // An open popup is closed first. Otherwise a back press moves the intro forward rather
        // than back, and does nothing on Select.
        if (canAdvance())
            advanceStep();
    }

    @Override
    public void onObjResourceReady(ObjControlBase obj) {
        // Only the two Select-page controls register this listener, so any id other than the first
        // pet's is written to the second name label.
        if (obj.getObjId().equals(startingPets[0].getObjId())) {
            // 첫번째 펫이름표시
            ControlUtil.setTextView(this, R.id.text_pet_name_1, obj.getObjResource().getObjInfo().getName());
        } else {
            // 두번째 펫이름표시
            ControlUtil.setTextView(this, R.id.text_pet_name_2, obj.getObjResource().getObjInfo().getName());
        }
    }

    /**
     * 회원가입요청
     */
    void sendRegisterRequest() {
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_LIFECYCLE, "sendRegisterRequest");

        // The progress indicator shown here is hidden in onCommandCompleted once the response
        // arrives.
        AlertUtil.showProgress(this);

        String url = Constants.getAPIUrl("RegisterMember");
        JSONCommand registerCommand = new JSONCommand(this, url);
        registerCommand.setTag(registerTag);
        registerCommand.addPostBodyVariable("petId", petId);
        registerCommand.addPostBodyVariable("name", petName);
        registerCommand.setOnCommandResult(this);
        registerCommand.execute();
    }

    @Override
    public void onCommandCompleted(Command command) {
        // After the activity is destroyed, responses are dropped before any view or dialog is
        // touched.
        if (isActivityDestroyed)
            return;

        AlertUtil.hideProgress(this);

        JSONCommand jsonCommand = (JSONCommand)command;

        // 업데이트가 필요하면 처리를 중단한다.
        if (checkNeedUpdate(jsonCommand))
            return;

        switch (command.getTag()) {
            case registerTag:
                handleRegisterResponse(jsonCommand);
                break;
            case syncTag:
                handleSyncResponse(jsonCommand);
                break;
            case petInfoTag:
                handleGetPetInfoResponse(jsonCommand);
                break;
        }
    }

    void handleRegisterResponse(JSONCommand command) {
        // If the dialog is already gone, the response is ignored. An error is shown inside the
        // still-open dialog so the user can retry. On success the dialog closes, the login data is
        // kept, the account is marked as new, and the pet info is requested.
        if (registerDialog == null)
            return;

        if (command.getErrorCode() != 0) {
            registerDialog.setRegisterError(command.getErrorMsg());
            return;
        }

        registerDialog.dismiss();
        registerDialog = null;

        // -------------------------------------------------------
        // 회원가입이 성공하면 펫정보를 요청한다.
        loginData = command.getBody();
        memberUid = JSONUtil.getJsonString(loginData, "memberUid");
        existingAccount = false;
        sendGetPetInfoRequest();
    }

    /**
     * 기존 SNS 이용자계정과 동기화
     *
     * @param result SNS계정정보
     */
    void requestExternalAuthSync(SNSRequestResult result) {
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_LIFECYCLE, "sendSyncExternalAuthRequest");

        AlertUtil.showProgress(this);

        String url = Constants.getAPIUrl("SyncExternalAuth");
        JSONCommand command = new JSONCommand(this, url);

        // The user data serialised by MyProfile goes first, then the optional ad id, the SNS user
        // id, the token and the account type; Google logins also add loginType "S".
        MyProfile.getInstance().addUserDataSerial(command, MyProfile.FLAG_USER_EXCEPT_NOTICE_LIST, false);

        // Google AD ID가 있으면 함께 보낸다.
        String adid = PrefUtil.getConfigString(this, "GoogleAdId", null);
        if (adid != null)
            command.addPostBodyVariable("adid", adid);

        command.setTag(syncTag);
        command.setOnCommandResult(this);
        command.addPostBodyVariable("userId", result.getMyProfile().getUid());
        command.addPostBodyVariable("token", result.getAuthToken());
        command.addPostBodyVariable("type", result.getSNSAccountTypeStr());
        // Google 은 "S" 를 추가한다.
        if (result.getSnsAccountType() == SNSAccountType.Google)
            command.addPostBodyVariable("loginType", "S");
        command.execute();
    }

    /**
     * Uses the memberUid stored by the register or sync handler, so it must run only after one of
     * them has succeeded.
     */
    void sendGetPetInfoRequest() {
        AlertUtil.showProgress(this);

        String url = Constants.getAPIUrl("GetPetInfo");
        JSONCommand petInfoCommand = new JSONCommand(this, url);
        petInfoCommand.setTag(petInfoTag);
        petInfoCommand.setOnCommandResult(this);
        petInfoCommand.addPostBodyVariable("memberUid", memberUid);
        petInfoCommand.addPostBodyVariable("updateDate", "0");
        petInfoCommand.execute();
    }

    void handleGetPetInfoResponse(JSONCommand command) {
        // The retry button resends the same request with the kept memberUid; cancel has no
        // handler, which leaves the user on the current page.
        if (command.getErrorCode() != 0) {
            // 오류시 재시도 확인창
            AlertUtil.showAlertConfirm(this, true,
                    command.getErrorMsg(),
                    getString(R.string.common_button_retry), // ok
                    getString(R.string.common_button_cancel), // cancel
                    new DialogInterface.OnClickListener() { // ok handler
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendGetPetInfoRequest();
                        }
                    },
                    null
            );
            return;
        }

        // The existing-account branch loads the profile and sale info, then waits for the alert's
        // OK. The new-account branch also dispatches event 79, runs the DAU check, plays the pet
        // event animation and logs the registration event.
        if (existingAccount) {
            // 1. 기존계정을 불러온 경우
            MyProfile.getInstance().setLoginData(loginData, true);
            RawData.getInstance().updateSaleInfo(command.getBody());
            EventDispatcher.getInstance().dispatchEvent(15, null);
            AlertUtil.showAlertOK(this, getString(R.string.start_alert_loaded_existing_account),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Forcing Finish before advanceStep makes it close the activity with
                            // RESULT_OK at once, skipping every remaining page.
                            currentStep = IntroStep.Finish;
                            advanceStep();
                        }
                    });
        } else {
            // 2. 새로운 펫자료를 등록한 경우
            if (Logger.canLog)
                Logger.writeLog(Logger.TAG_LIFECYCLE, "handleRegisterCommand Succeeded");

            MyProfile.getInstance().setLoginData(loginData, true);
            RawData.getInstance().updateSaleInfo(command.getBody());
            EventDispatcher.getInstance().dispatchEvent(79, null);
            EventDispatcher.getInstance().dispatchEvent(15, null);

            AppInfo.getInstance().checkReportDAU();

            // The animation's listener moves the intro to the Finish page after the event action
            // has played.
            playPetEventAction();

            // facebook 로깅 - 회원가입완료
            Bundle param = new Bundle();
            param.putString("fb_registration_method", "basic");
            AppEventsLogger logger = AppEventsLogger.newLogger(this);
            logger.logEvent("fb_mobile_complete_registration", param);
        }
    }

    void handleSyncResponse(JSONCommand command) {
        // On error only an alert is shown; loginData and existingAccount keep their earlier
        // values.
        if (command.getErrorCode() != 0) {
            AlertUtil.showAlertOK(this, true,
                    command.getErrorMsg(),
                    getString(R.string.common_button_ok), // ok
                    null);
            return;
        }

        // 펫정보를 요청한다.
        loginData = command.getBody();
        memberUid = JSONUtil.getJsonString(loginData, "memberUid");
        // Marks the flow as a loaded account, so handleGetPetInfoResponse shows the loaded-account
        // alert instead of the new-pet animation.
        existingAccount = true;
        sendGetPetInfoRequest();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.layer_first_pet :
            // Both pet taps open the same registration dialog and differ only in which starting
            // pet's id becomes petId.
            showRegisterDialog(startingPets[0].getObjId());
            break;
        case R.id.layer_second_pet :
            showRegisterDialog(startingPets[1].getObjId());
            break;
        case R.id.tv_connect_sns:
            showSNSPopup();
            break;
        case R.id.btn_next:
            advanceStep();
            break;
        }
    }

    @Override
    public void onUICommand(int which, Object param, int id1, int id2) {
        // Only command 7 is handled. Its id1 names the tapped popup button, and any other button
        // id is ignored.
        if (which == 7) {
            if (id1 == R.id.btn_connect_google) {
                connectSNSAccount(SNSAccountType.Google);
            } else if (id1 == R.id.btn_connect_facebook) {
                connectSNSAccount(SNSAccountType.Facebook);
            }
        }
    }

    void showSNSPopup() {
        SelectSNSPopupView snsPopup = new SelectSNSPopupView(this, popupController, this);
        snsPopup.show();
    }

    /**
     * 회원가입팝업창 열기
     */
    void showRegisterDialog(String objId) {
        // petId is stored before the lookup, so it changes even when the resource is null and no
        // dialog opens.
        this.petId = objId;
        // 펫이름가져오기
        ObjResource objres = ObjResManager.getInstance().loadObjResource(this, "pet", objId); // 적제된 펫자원

        if (objres == null)
            return;

        String defaultName = objres.getObjInfo().getName();
        // A memberUid query parameter on the launch URI, when present, is passed to the dialog as
        // the referrer id; otherwise the referrer stays null.
        Uri startUri = getIntent().getData();
        String refferID = null;
        if (startUri != null) {
            refferID = startUri.getQueryParameter("memberUid");
        }

        this.registerDialog = new RegisterDialogPopupView(this, popupController, defaultName, refferID, new RegisterDialogPopupView.OnRegisterReady() {
            @Override
            public void onRegisterReady(String petName) {
                // The name confirmed in the dialog replaces the default resource name and is
                // posted with the registration request.
                StartPetActivity.this.petName = petName;
                // -------------------------------------------------------
                // 회원등록요청을 보낸다.
                sendRegisterRequest();
            }
        });

        this.registerDialog.show();
    }

    /**
     * SNS계정과 련동한다.
     *
     * @param type    SNS계정형
     */
    void connectSNSAccount(SNSAccountType type) {
        // petName and petId are cleared so an earlier pet pick does not carry into the SNS flow;
        // the base connectSNS then reports through handleSNSConnected.
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_LIFECYCLE, "connectSNSAccount");

        // 멤버 변수들을 초기화한다.
        this.petName = null;
        this.petId = null;
        super.connectSNS(type, false);
    }

    void playPetEventAction() {
        // Uses the chosen pet's "event" category action to build a fresh, untouchable PetControl
        // fixed on that action. The intro body, character and SNS panel are hidden while it plays.
        ObjResource objres = ObjResManager.getInstance().loadObjResource(this, "pet", petId); // 적제된 펫자원
        ObjAction objAct = objres.getObjActionByCategory("event");

        FrameLayout layer = (FrameLayout)findViewById(R.id.layer_pet_action);
        layer.removeAllViews();
        layer.setVisibility(View.VISIBLE);

        PetControl pet = new PetControl(this, false);
        layer.addView(pet);

        pet.setTouchable(false);
        int h = DisplayUtil.PixelFromDP(640);
        // Scale is PixelFromDP(640) divided by 1280, so a result of 1920 pixels gives 1.5; the pet
        // sits at half of the converted 360 by 640 area.
        pet.changeBaseImageScale(h / 1280f);
        pet.moveObjPosition(new Point(DisplayUtil.PixelFromDP(360) / 2, h/2), true);
        pet.setFixedActionId(objAct.getActionId());
        pet.setObjScenarioEvent(new ObjControl.OnObjScenarioEvent() {
            // The first new-action callback is the event action starting, so it is skipped. The
            // next one means the event has ended, and only then are the layers restored and the
            // step advanced.
            boolean firstEvent = true;

            @Override
            public void onObjPlayNewAction(ObjControl obj, ObjAction action) {
                if (!firstEvent) {
                    FrameLayout layer = (FrameLayout)findViewById(R.id.layer_pet_action);
                    layer.removeAllViews();
                    layer.setVisibility(View.GONE);

                    findViewById(R.id.layer_intro_body).setVisibility(View.VISIBLE);
                    findViewById(R.id.layer_character).setVisibility(View.VISIBLE);

                    advanceStep();
                } else {
                    firstEvent = false;
                }
            }

            @Override
            public void onObjPlayNewScenario(ObjControl obj, Scenario sen) {

            }

            @Override
            public void onObjHasNoScenario(ObjControl obj, String eventName) {

            }
        });
        pet.setResInfo("pet", petId);

        findViewById(R.id.layer_sns_panel).setVisibility(View.INVISIBLE);
        findViewById(R.id.layer_intro_body).setVisibility(View.INVISIBLE);
        findViewById(R.id.layer_character).setVisibility(View.INVISIBLE);
    }

    @Override
    protected String getScreenName() {
        return "시작화면";
    }

    @Override
    public void onObjResourceFailed(ObjControlBase obj) {

    }

    /**
     * Preloads both starting pets on a background thread, using the context held by AppInfo rather
     * than the activity.
     */
    class PetResourceLoader extends ThreadCommand {

        @Override
        public void handleCommand() {
            Context ctx = AppInfo.getInstance().getContext();
            // 시작펫 두 마리의 자원을 미리 적재한다.
            ObjResManager.getInstance().loadObjResource(ctx, startingPets[0].getResType(), startingPets[0].getObjId());
            ObjResManager.getInstance().loadObjResource(ctx, startingPets[1].getResType(), startingPets[1].getObjId());

        }
    }
}
