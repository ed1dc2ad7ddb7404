/*
 * Shows a list of pets, two per row, under a banner that fades and grows as the list scrolls, and
 * it runs the reward and pending-purchase steps that follow loading. Once the base class reports
 * that user data is ready, the pet info request runs. Its response fills petList, sets the banner
 * and its link, and then either claims an event gift or checks for an incomplete purchase. The
 * purchase path goes through billing setup, a server sync, consumption reported by event 4, and an
 * optional naming prompt. When no purchase is pending, the resource download check runs instead.
 * Server replies that share the onCommandCompleted callback are routed by the tag set on each
 * command.
 */
package com.qualavik.mylittlepet.ui.petpark;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import app.pattern.Command;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.DisplayUtil;
import app.util.JSONUtil;
import app.util.Logger;
import app.util.PrefUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.billing.InAppManager;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.RawDataBase;
import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.pet.PetInfo;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.popups.DownloadResPopupView;
import com.qualavik.mylittlepet.ui.popups.RewardPopupView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own listener for cell clicks, list scrolling, tagged command results,
 * dispatched event 4, UI commands and pet resource readiness, so these callbacks all run on this
 * instance and share its fields.
 */
public class PetParkActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener, Command.OnCommandCompletedListener, EventDispatcher.OnEventDispatchedListener, UICommandIntf, ObjControlBase.OnObjResourceReadyEvent {
    ListView listView;
    ArrayAdapter<RawDataPet> petAdapter;
    /**
     * Read from the launching intent in onCreate and may be null. It is forwarded to the detail
     * screen only when a pet cell is tapped.
     */
    String targetUid;       // 선물할 대상 uid

    /**
     * These tags tell the shared onCommandCompleted which request answered. The event gift request
     * has its own listener and no tag.
     */
    final int TAG_GET_PET_INFO = 1;
    final int TAG_SYNC_PURCHASE = 2;
    final int TAG_SET_PET_NAME = 3;
    /**
     * Built from a fixed string, so it is the same for every instance. The same id is passed to
     * InAppManager init in checkPurchases and to close in onDestroy.
     */
    final int eventObserverId = "PetParkActivity".hashCode();

    View actionBar;
    FrameLayout.LayoutParams actionBarParams;
    SimpleDraweeView bannerView;
    /**
     * Both values are computed once in initViews and then read by onScroll and by the height of
     * the banner spacer row.
     */
    int statusBarHeight, bannerScrollRange;
    ArrayList<RawDataPet> petList = new ArrayList<>();
    String linkUrl = null;
    /**
     * Starts true so the first onResume loads all user data. Later resumes only redraw the cookie
     * count.
     */
    boolean needsDataRefresh = true;
    /**
     * Keeps checkResourceUpdates to a single run. Only the retry after a failed download resets
     * it.
     */
    boolean resourceCheckDone;
    /**
     * Holds the download popup only while it is open. It is cleared on its commands, so command 7
     * can close the activity at most once.
     */
    DownloadResPopupView downloadPopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        targetUid = getIntent().getStringExtra("targetUid");

        setContentView(R.layout.activity_petpark);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        InAppManager.getInstance().close(eventObserverId);
    }

    @Override
    protected void handleOnUserDataReady(boolean serverError) {
        super.handleOnUserDataReady(serverError);

        refreshCookieCount();
        requestPetInfo();
    }
    void showRewardPopup(JSONObject reward) {
        // Command 1 opens the detail screen for the pet uid with param2 as the action id. Command
        // 7 reloads pet info. Any other command is ignored.
        RewardPopupView popup = new RewardPopupView(this, popupController, reward, false);
        popup.setUiCommandListener(new UICommandIntf() {
            @Override
            public void onUICommand(int commandId, Object param, int param2, int param3) {
                if (commandId == 1) {
                    String petUid = (String) param;
                    openPetDetailForAction(petUid, param2);
                } else if (commandId == 7) {
                    requestPetInfo();
                }
            }
        });
        popup.show();
    }

    void openPetDetailForAction(String petUid, int nAction) {
        Intent intent = new Intent(this, PetDetailActivity.class);
        intent.putExtra("petId", petUid);
        intent.putExtra("actionId", nAction);

        Constants.getProductId(petUid);

        startActivity(intent);
    }
    void applyLoginData(JSONObject json) {
        MyProfile.getInstance().setLoginData(json, false);
        refreshCookieCount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the request, so only the first resume triggers a full user
        // data load.
        if (needsDataRefresh) {
            needsDataRefresh = false;
            requestAllUserData(true, MyProfile.FLAG_USER_EXCEPT_NOTICE_LIST);
        } else {
            refreshCookieCount();
        }
    }

    void requestPetInfo() {
        AlertUtil.showProgress(this);

        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("GetPetInfo"));
        // The date of the cached raw pet data is sent as text, built by string concatenation, in
        // the updateDate field.
        cmd.addPostBodyVariable("updateDate", "" + RawData.getInstance().getRawDataPetsDate());
        cmd.setTag(TAG_GET_PET_INFO);
        cmd.setOnCommandResult(this);
        cmd.execute();
    }

    void initViews() {
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        bannerView = (SimpleDraweeView)findViewById(R.id.iv_banner);
        // A 354-unit banner in the app's VpToPixel units. The scroll range subtracts the status
        // bar, so the banner collapses until only the status bar height is left. For example, a
        // 1000 px banner with a 60 px status bar gives a range of 940.
        int bannerHeight = (int)AppInfo.getInstance().VpToPixel(354);

        bannerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bannerHeight));

        actionBar = findViewById(R.id.fl_action_bar);
        // The action bar is 54dp tall. This params object is kept and reused by onScroll, which
        // changes only its top margin.
        actionBarParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DisplayUtil.PixelFromDP(54));
        statusBarHeight = DisplayUtil.getStatusBarHeight();
        bannerScrollRange = bannerHeight - statusBarHeight;

        listView = (ListView)findViewById(R.id.list_view);

        listView.setOnScrollListener(this);

        refreshCookieCount();
        findViewById(R.id.tv_cookie_count).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMyCookies();
            }
        });
    }

    void openBannerLink() {
        // A null or empty link makes a banner tap do nothing.
        if (linkUrl == null || linkUrl.length() == 0) return;

        if (linkUrl.startsWith("pet:")) {
            // A link such as "pet:abc" yields the uid "abc", found after the four-character
            // prefix. Any other link is passed to executeUrl.
            String petUid = linkUrl.substring(4);
            Intent intent = new Intent(this, PetDetailActivity.class);
            intent.putExtra("petId", petUid);
            startActivity(intent);
        } else {
            executeUrl(linkUrl);
        }
    }

    void openMyCookies() {
        Intent intent = new Intent(this, MyCookieActivity.class);
        intent.putExtra("hidePetPark", true);
        startActivity(intent);
    }
    
    void refreshCookieCount() {
        ControlUtil.setTextView(this, R.id.tv_cookie_count, TextUtil.getCommaNumber(MyProfile.getProfile().getCookieCount()));
    }
    
    /**
     * Makes a new adapter over petList, then refills petList from the response. The adapter is
     * attached only at the end, so the list first asks for a count once petList is already filled.
     */
    void setupPetList(JSONObject response) {
        // first row은 banner 영역이다.
        petAdapter = new ArrayAdapter<RawDataPet>(this, 0) {
            @Override
            public int getCount() {
                // Pets are counted in pairs, rounded up, plus the banner row. For example, 5 pets
                // give (5+1)/2 = 3 pet rows plus 1 banner row = 4. With 0 pets only the banner row
                // is left.
                return ((petList.size() + 1) / 2) + 1;       // +1은 banner row
            }
            @Override
            public int getItemViewType(int position) {
                // Two view types make ListView recycle banner and pet rows apart, so a bare
                // FrameLayout spacer is never passed to a pet row as convertView.
                return (position == 0) ? 0 : 1;     // 0:banner-row , 1:pet-row
            }
            @Override
            public int getViewTypeCount() {
                return 2;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (position == 0) {
                    if (convertView == null) {
                        convertView = new FrameLayout(getContext());
                        View v = new View(getContext());
                        // The spacer is as tall as the banner scroll range plus the 54dp action
                        // bar, so the first pet row starts below both. A tap on the spacer opens
                        // the banner link.
                        int height = bannerScrollRange + DisplayUtil.PixelFromDP(54);
                        ((FrameLayout)convertView).addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openBannerLink();
                            }
                        });
                    }
                    return convertView;
                }

                View convertLayout;
                if (convertView == null) {
                    convertLayout = safeInflate(R.layout.row_petpark_list, parent);
                } else {
                    convertLayout = convertView;
                }

                RawDataPet data1, data2;
                // After the decrement, pet row k holds pets 2k and 2k+1. For example, list
                // position 3 gives k = 2, which holds pets 4 and 5.
                position--;     // position 0은 banner row이므로 pet-row는 1부터 시작한다.
                data1 = petList.get(position * 2);
                initItemContainer(convertLayout.findViewById(R.id.fl_left_container), data1);

                // With an odd count the last row's right cell is made INVISIBLE rather than GONE,
                // so it still takes its space and the left cell keeps its width. It is set VISIBLE
                // again when a recycled row is reused for a full pair.
                if (position*2+1 < petList.size()) {
                    data2 = petList.get(position*2+1);
                    View container2 = convertLayout.findViewById(R.id.fl_right_container);
                    container2.setVisibility(View.VISIBLE);
                    initItemContainer(container2, data2);
                } else {
                    convertLayout.findViewById(R.id.fl_right_container).setVisibility(View.INVISIBLE);
                }

                // 첫 pet-row만 위쪽 padding을 넣고, 나머지는 아래쪽에만 넣는다.
                int padding = convertLayout.getPaddingBottom();
                int hPadding = convertLayout.getPaddingLeft();
                // Here position is already the pet row index, so 0 means the first pet row, not
                // the banner.
                if (position == 0) {
                    convertLayout.setPadding(hPadding, padding, hPadding, padding);
                } else {
                    convertLayout.setPadding(hPadding, 0, hPadding, padding);
                }
                
                return convertLayout;
            }
        };
        petList.clear();

        JSONArray petArray = JSONUtil.getJsonArray(response, "pets");
        int cnt = petArray.length();

        for (int i = 0; i < cnt; i++) {
            JSONObject petJson = JSONUtil.getJsonObject(petArray, i);
            String petUid = JSONUtil.getJsonString(petJson, "id");

            // Ids that local raw data does not know are dropped, so petList can be shorter than
            // the server's array.
            RawDataPet petData = RawData.getInstance().findPetData(petUid);
            if (petData != null) petList.add(petData);
        }

        listView.setAdapter(petAdapter);
    }

    /**
     * Binds one cell for each getView call. Rows are recycled, so every tag, label and visibility
     * is set explicitly in both branches.
     */
    void initItemContainer(View containerView, RawDataPet petData) {
        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "initItemContainer : " + petData.getObjId());
        // The tag carries the pet data that onClick reads back when the cell is tapped.
        containerView.setTag(petData);

        containerView.setOnClickListener(this);

        // 0: 태그 없음, 1: heart 펫
        int nTag = 0;
        // A positive heart count makes this a heart pet. That shows the animated heart and hides
        // both the event tag and the cookie cost.
        if (petData.getHeartCnt() > 0) nTag = 1;

        // A loading placeholder stays until onObjResourceReady puts in the pet's real name.
        ControlUtil.setTextView(containerView, R.id.tv_row_title, getString(R.string.common_ui_loading));

        boolean bLimited = petData.isLimit(), bHot = petData.isHot(), bSpecial = petData.isSpecial(), bNew = petData.isNew();

        containerView.findViewById(R.id.iv_pet_tag_limited).setVisibility(bLimited ? View.VISIBLE : View.GONE);

        containerView.findViewById(R.id.iv_pet_tag_special).setVisibility(bSpecial ? View.VISIBLE : View.GONE);
        // When a pet is both special and hot, only the special tag shows.
        containerView.findViewById(R.id.iv_pet_tag_hot).setVisibility((!bSpecial && bHot) ? View.VISIBLE : View.GONE);
        containerView.findViewById(R.id.tv_pet_tag_new).setVisibility(bNew ? View.VISIBLE : View.GONE);

        View shortLine = containerView.findViewById(R.id.view_short_line);
        // The separator line shows only when the new and limited tags appear together.
        shortLine.setVisibility((bNew && bLimited) ? View.VISIBLE:View.GONE);

        containerView.findViewById(R.id.iv_event_tag).setVisibility(((nTag == 0) && petData.isEvent()) ? View.VISIBLE:View.GONE);

        ImageView ivHeart = (ImageView)containerView.findViewById(R.id.iv_heart_pet);
        ivHeart.setVisibility((nTag != 0) ? View.VISIBLE : View.GONE);

        if (nTag != 0) {
            // Starts the heart's frame animation. This works only if the layout's drawable is an
            // AnimationDrawable, or the cast fails.
            AnimationDrawable ani = (AnimationDrawable)ivHeart.getDrawable();
            ani.start();
        }
        // No cost is shown for heart, paid or social-point pets. Otherwise the formatted cost is
        // shown, for example 1200 as "1,200" in the cookie string, or empty text when the cost is
        // 0.
        if (nTag != 0 || petData.isPaid() || petData.getSocialPoint() > 0) {
            containerView.findViewById(R.id.tv_cookie_cost).setVisibility(View.GONE);
        } else {
            ControlUtil.setTextView(containerView, R.id.tv_cookie_cost, (petData.getCookieCost() > 0) ? String.format(getString(R.string.store_ui_cookie_count), TextUtil.getCommaNumber(petData.getCookieCost())) : "");
            containerView.findViewById(R.id.tv_cookie_cost).setVisibility(View.VISIBLE);
        }

        PetControl petControl = (PetControl)containerView.findViewById(R.id.pet_control);
        // The control is reset before reuse and held at a fixed position until its resource is
        // ready. onObjResourceReady then frees it and places it.
        petControl.clearAll(true);
        petControl.setObjResourceEvent(this);
        petControl.setCanMove(false);
        petControl.setFixedPosition(true);
        petControl.setIgnorePositionOffset(false);
        petControl.setTouchable(false);
        petControl.setNeedCache(false);
        // Setting the resource info starts loading for this pet. Readiness comes back to
        // onObjResourceReady through the listener set above.
        petControl.setResInfo("pet", petData.getObjId());

        ImageView ivTagAnim = (ImageView)containerView.findViewById(R.id.iv_tag_anim);
        if (bHot || bSpecial) {
            ivTagAnim.setVisibility(View.VISIBLE);
            // Any Throwable from setting the image is swallowed, so the drawable below may be
            // null. That is why it is checked before start.
            try {
                if (bSpecial) {
                    ivTagAnim.setImageResource(R.drawable.tag_speical_anim);
                } else {
                    ivTagAnim.setImageResource(R.drawable.tag_hot_anim);
                }
            } catch (Throwable e) {

            }

            AnimationDrawable ani = (AnimationDrawable)ivTagAnim.getDrawable();
            if (ani != null) ani.start();
        } else {
            ivTagAnim.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onObjResourceReady(ObjControlBase objControl) {
        // Finds the cell two levels above the pet control, so this depends on how the row layout
        // nests its views.
        View petContainer = (View)objControl.getParent().getParent();
        ObjResource res = objControl.getObjResource();
        PetInfo petInfo = (PetInfo)res.getObjInfo();

        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "onObjResourceReady : " + objControl.getObjId() + "(" + petInfo.getName() + ")");
        ControlUtil.setTextView(petContainer, R.id.tv_row_title, petInfo.getName());

        // The stand image is loaded here only to get its height for the vertical offset.
        Bitmap bmp = ObjResManager.getInstance().loadPetImage(this, res, "stand", true);
        PetControl petControl = (PetControl)objControl;
        petControl.setFixedPosition(false);

        int nImgHeight = bmp.getHeight();
        // If PixelFromDP maps 96 to 192 and 200 to 400, a 200 px image gives 192 - 400/4 = 92. The
        // x value centers the pet in one cell. For example, a 1080 px display with 30dp = 60 px
        // gives a cell 510 px wide and x = 255.
        int offsetY = DisplayUtil.PixelFromDP(96) - DisplayUtil.PixelFromDP(nImgHeight) / 4;
        int nMaxWidth = (DisplayUtil.getDisplayWidth(false) - DisplayUtil.PixelFromDP(30)) / 2;
        objControl.moveObjPosition(new Point(nMaxWidth / 2, offsetY), true);
    }
    @Override
    public void onObjResourceFailed(ObjControlBase objControl) {

    }

    @Override
    public void onCommandCompleted(Command command) {
        // Results that arrive after the activity is gone are dropped before any progress or UI
        // work.
        if (isActivityDestroyed) return;

        AlertUtil.hideProgress(this);

        JSONCommand cmd = (JSONCommand)command;
        // The base class check can take over the reply. In that case the tag switch is skipped.
        if (checkNeedUpdate(cmd)) return;

        switch (command.getTag()) {
            case TAG_GET_PET_INFO:
                onPetInfoReceived(cmd);
                break;
            case TAG_SYNC_PURCHASE:
                onSyncPurchaseResult(cmd);
                break;
            case TAG_SET_PET_NAME:
                onPetNameSubmitted(cmd);
                break;
        }
    }
    /**
     * With no pets object in the body, the name stored on the command is applied to unnamedPet and
     * the pets are saved to file. Otherwise the server's login data replaces the profile. Either
     * way the adoption alert follows.
     */
    void onPetNameSubmitted(JSONCommand command) {
        if (command.getErrorCode() != 0) {
            AlertUtil.showAlertOK(this, command.getErrorMsg());
        } else {
            JSONObject json = command.getBody();
            if (json == null || JSONUtil.getJsonObject(json, "pets") == null) {
                String name = (String)command.getData();
                unnamedPet.renamePet(name);
                MyProfile.getPets().saveToFile(this, true);
            } else {
                applyLoginData(command.getBody());
            }

            AlertUtil.showAlertOK(this, getString(R.string.park_alert_adopt_completed));
        }
    }
    /**
     * Set by promptPetName and read both when the name is sent and when the reply arrives, so it
     * must be set before submitPetName runs.
     */
    UserPetInfo unnamedPet;
    void promptPetName(UserPetInfo pet) {
        unnamedPet = pet;
        // Cancelling the edit dialog does nothing, so the pet stays unnamed.
        AlertUtil.showAlertEdit(this, Constants.getUnnamedPetAlertMessage(pet), "", "", getString(R.string.myroom_ui_pet_name), new AlertUtil.OnAlertEditResult() {
            @Override
            public void onAlertEditResult(int nAction, Object object, String result) {
                submitPetName(result);
            }

            @Override
            public void onAlertEditCancelled(int i, Object object) {
            }
        });
    }

    String pendingPetName;
    void submitPetName(String name) {
        pendingPetName = name;
        AlertUtil.showProgress(this);
        // The name is also attached with setData, so the reply handler gets exactly the name that
        // was sent.
        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("SetPetName"));
        MyProfile.getInstance().addUserDataSerial(cmd, MyProfile.FLAG_USER_DATA_PETS, false);
        cmd.addPostBodyVariable("petUid", unnamedPet.getObjId());
        cmd.addPostBodyVariable("name", name);
        cmd.setData(name);
        cmd.setTag(TAG_SET_PET_NAME);
        cmd.setOnCommandResult(this);
        cmd.execute();
    }
    void onPetInfoReceived(JSONCommand command) {
        if (command.getErrorCode() != 0) {
            // On error the user can retry the request or cancel, and cancel closes the activity.
            AlertUtil.showAlertConfirm(this, true, command.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestPetInfo();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            return;
        }

        // Sale info is written into RawData before the list is built from that same RawData.
        RawData.getInstance().updateSaleInfo(command.getBody());
        setupPetList(command.getBody());

        String bannerUrl = JSONUtil.getJsonString(command.getBody(), "banner");
        linkUrl = JSONUtil.getJsonString(command.getBody(), "linkUrl");
        // linkUrl is stored even when no banner image is given. The banner image is replaced only
        // for a non-empty URL.
        if (bannerUrl != null && bannerUrl.length() > 0) {
            bannerView.setImageURI(Uri.parse(bannerUrl));
        }

        // The gift and purchase paths exclude each other: purchases are checked only when no gift
        // request was sent.
        if (!startEventGiftIfAny(command.getBody())) {
            checkPurchases();
        }
    }
    boolean startEventGiftIfAny(JSONObject response) {
        JSONObject gift = JSONUtil.getJsonObject(response, "eventGift");
        if (gift == null) return false;

        return requestEventGift(gift);
    }
    boolean requestEventGift(JSONObject gift) {
        String eventUid = JSONUtil.getJsonString(gift, "eventUid");
        // Gives up when there is no uid or the uid equals the last one saved in preferences, so
        // each event gift is claimed at most once per saved value.
        if (eventUid == null || eventUid.equals(PrefUtil.getStrValue(this, "LastSpecialGiftUid", null))) return false;

        AlertUtil.showProgress(this);
        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("GetSpecialReward"));
        // The gift is attached so the callback reads the eventUid from the request instead of the
        // response.
        cmd.setData(gift);
        MyProfile.getInstance().addUserDataSerial(cmd, MyProfile.FLAG_USER_EXCEPT_NOTICE_LIST, false);
        cmd.addPostBodyVariable("eventUid", eventUid);
        cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                AlertUtil.hideProgress(PetParkActivity.this);

                if (command.getErrorCode() != 0) {
                    AlertUtil.showAlertOK(PetParkActivity.this, ((JSONCommand)command).getErrorMsg());
                    return;
                }

                JSONObject response = ((JSONCommand) command).getBody();
                applyLoginData(response);

                String eventUid = JSONUtil.getJsonString((JSONObject) command.getData(), "eventUid");        // 요청한 eventUid가 들어있어야 한다.

                // 받은 event uid는 별도 저장한다.
                PrefUtil.setStrValue(PetParkActivity.this, "LastSpecialGiftUid", eventUid);

                JSONObject reward = JSONUtil.getJsonObject(response, "reward");

                if (reward != null) {
                    showRewardPopup(reward);
                }
            }
        });
        cmd.execute();

        return true;
    }
    void checkPurchases() {
        // Until billing is open, this waits on event 2 and starts billing. The listener ignores
        // the Opening state. Any other state unregisters the listener, and only Opened re-enters
        // this method.
        if (InAppManager.getInstance().getState() != InAppManager.InAppState.Opened) {
            AlertUtil.showProgress(this);

            EventDispatcher.getInstance().registerObserver(2, new EventDispatcher.OnEventDispatchedListener() {
                @Override
                public void onEventDispatched(int eventId, Object param) {
                    InAppManager.InAppState state = InAppManager.getInstance().getState();
                    if (state == InAppManager.InAppState.Opening) {
                        return;
                    }
                    AlertUtil.hideProgress(PetParkActivity.this);
                    EventDispatcher.getInstance().unregisterObserver(2, this);
                    if (state == InAppManager.InAppState.Opened) {
                        checkPurchases();
                    }
                }
            });
            InAppManager.getInstance().init(this, InAppManager.InAppMarket.Google, eventObserverId);
            return;
        }

        // The resource check runs when the user chose "later" earlier or nothing is pending. The
        // "complete" extra is removed before syncing so it triggers only one automatic sync.
        if (skipIncompletePurchase || InAppManager.getInstance().getPurchaseData() == null) {
            checkResourceUpdates();
        } else if (getIntent().getBooleanExtra("complete", false)) {
            // 현재 complete 수행을 하려고 들어온 경우
            getIntent().removeExtra("complete");
            syncPurchase();
        } else {
            AlertUtil.showAlertConfirm(this, true, getString(R.string.park_alert_has_incomplete_transaction), R.string.common_button_complete, R.string.common_button_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    syncPurchase();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only sets the flag. The next checkPurchases call then goes straight to the
                    // resource check.
                    skipIncompletePurchase = true;
                }
            });
        }
    }

    boolean skipIncompletePurchase;
    /**
     * Returns true only when the download popup is shown. It returns false when the check already
     * ran or the list of needed files is empty.
     */
    boolean checkResourceUpdates() {
        if (resourceCheckDone) return false;

        resourceCheckDone = true;

        ArrayList<RawDataBase> downloadList = ObjResManager.getInstance().getUpdateNeededFiles();
        if (downloadList.size() == 0) return false;     // 새 다운로드 없음

        downloadPopup = new DownloadResPopupView(this, popupController, downloadList);
        downloadPopup.setUiCommandListener(new UICommandIntf() {
            @Override
            public void onUICommand(int commandId, Object param, int param2, int param3) {
                // Command 7 closes the activity only while the popup reference is still held.
                // Command 38 with param2 of 0 refreshes the rows. Any other param2 asks to retry,
                // which resets the guard and refreshes the rows if nothing is left to download.
                if (commandId == 7) {
                    if (downloadPopup != null) {
                        downloadPopup = null;
                        finish();
                    }
                } else if (commandId == 38) {
                    downloadPopup = null;
                    if (param2 == 0) {
                        refreshPetList();
                    } else {        // 일부 다운로드 완료에 실패한 경우임
                        AlertUtil.showAlertConfirm(PetParkActivity.this, getString(R.string.etc_alert_download_res_failed), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resourceCheckDone = false;
                                if (!checkResourceUpdates()) {
                                    refreshPetList();
                                }
                            }
                        }, null);
                    }
                }
            }
        });
        downloadPopup.show();

        return true;
    }
    void refreshPetList() {
        if (petAdapter != null) petAdapter.notifyDataSetChanged();
    }
    void syncPurchase() {
        JSONObject json = InAppManager.getInstance().getPurchaseData();
        if (json == null) return;

        String sku = InAppManager.getInstance().getCurrentProductId();
        if (sku == null) {
            return;
        }
        AlertUtil.showProgress(this);

        // Skus starting with "cookie_" are sent as itemId, and skus starting with "package" send
        // neither field. Any other sku sends petId as the text after its first four characters, so
        // "xxxxabc" sends "abc".
        boolean isCookieItem = sku.startsWith("cookie_");
        String petId = null;
        if (!isCookieItem && !sku.startsWith("package")) {
            petId = sku.substring(4);
        }

        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("SyncPurchaseInfo"));
        MyProfile.getInstance().addUserDataSerial(cmd, 0, false);

        if (petId != null) {
            cmd.addPostBodyVariable("petId", petId);
        }
        if (isCookieItem) {
            cmd.addPostBodyVariable("itemId", sku);
        }

        if (json != null) {
            // Every key of the purchase data is copied into the request body as a string value.
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String k = it.next();
                cmd.addPostBodyVariable(k, JSONUtil.getJsonString(json, k));
            }
        }

        cmd.setTag(TAG_SYNC_PURCHASE);
        cmd.setOnCommandResult(this);
        cmd.execute();
    }
    void onSyncPurchaseResult(JSONCommand command) {
        // Error codes 0 and 211 both apply the returned login data and go on to consumption. Any
        // other code shows the message, and its OK button runs the purchase check again.
        if (command.getErrorCode() == 0 || command.getErrorCode() == 211) {
            applyLoginData(command.getBody());
            consumePurchase4();
        } else {
            AlertUtil.showAlertOK(this, command.getErrorMsg(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkPurchases();
                }
            });
        }
    }

    void consumePurchase4() {
        AlertUtil.showProgress(this);
        // Registered before the consume call, so the event 4 result reaches onEventDispatched.
        EventDispatcher.getInstance().registerObserver(4, this);
        InAppManager.getInstance().consumePurchase(this);
    }
    @Override
    public void onEventDispatched(int eventId, Object param) {
        if (eventId == 4) {
            // The event 4 param must be a Boolean with the consume result, or this cast fails.
            onPurchaseConsumed(((Boolean)param).booleanValue());
        }
    }

    void onPurchaseConsumed(boolean bSuccess) {
        AlertUtil.hideProgress(this);

        if (bSuccess) {
            // This local shadows the field. promptPetName copies it into the field that the naming
            // reply uses.
            UserPetInfo unnamedPet = MyProfile.getPets().getUnnamedPetInfo();
            if (unnamedPet == null) {
                AlertUtil.showAlertOK(this, getString(R.string.park_alert_consume_completed), null);
            } else {
                promptPetName(unnamedPet);
            }
        } else {
            // Retry runs consumption again. Cancel just closes the dialog.
            AlertUtil.showAlertConfirm(this, true, getString(R.string.park_alert_retry_transaction), R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    consumePurchase4();
                }
            }, null);
        }
    }

    @Override
    public void onUICommand(int commandId, Object param, int param2, int param3) {
        // Only command 1 is handled, and param2 becomes the action id for the detail screen.
        if (commandId == 1) {
            String petUid = (String) param;
            openPetDetailWithAction(petUid, param2);
        }
    }
    void openPetDetailWithAction(String petUid, int nAction) {
        Intent intent = new Intent(this, PetDetailActivity.class);
        intent.putExtra("petId", petUid);
        intent.putExtra("actionId", nAction);

        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Both cells share this handler and read the pet from the tag set in
            // initItemContainer.
            case R.id.fl_left_container:
            case R.id.fl_right_container: {
                RawDataPet petData = (RawDataPet)v.getTag();
                openPetDetailForPet(petData);
            }
            break;
        }
    }

    void openPetDetailForPet(RawDataPet petData) {
        Intent intent = new Intent(this, PetDetailActivity.class);
        intent.putExtra("petId", petData.getObjId());

        // Only this path passes targetUid on to the detail screen.
        if (targetUid != null) intent.putExtra("targetUid", targetUid);
        startActivity(intent);
    }

    @Override
    protected String getScreenName() {
        return "펫파크";
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // An empty list has no child to measure, so the layout is left as it is.
        if (totalItemCount == 0) return;

        View firstVisible = listView.getChildAt(0);
        // Scroll is estimated from the first visible child: its hidden offset plus the rows above
        // it times its height, plus the status bar. For example, position 0 with top -300 and a 60
        // px status bar gives 360.
        int scrollY = -firstVisible.getTop() + listView.getFirstVisiblePosition() * firstVisible.getHeight() + statusBarHeight;

        int actionBarTopMargin;
        if (scrollY < bannerScrollRange) {
            // The margin moves the action bar up with the banner. With a range of 940, a status
            // bar of 60 and a scroll of 360, it gives 940 - 360 + 60 = 640. From a scroll of 940
            // onward it stays at 60.
            actionBarTopMargin = bannerScrollRange - scrollY + statusBarHeight;
        } else {
            actionBarTopMargin = statusBarHeight;
        }
        if (actionBarTopMargin < statusBarHeight) actionBarTopMargin = statusBarHeight;

        actionBarParams.setMargins(0, actionBarTopMargin, 0, 0);
        actionBar.setLayoutParams(actionBarParams);

        float alpha, scale;
        // The scroll fraction is capped at 1. Alpha falls from 1 to 0 and scale rises from 1 to
        // 1.5. For example, 360/940 ≈ 0.383 gives alpha 0.617 and scale about 1.19.
        alpha = (float)scrollY/bannerScrollRange;
        if (alpha > 1) alpha = 1;
        scale = alpha;
        alpha = 1 - alpha;
        scale = 1f + scale * 0.5f;

        bannerView.setAlpha(alpha);
        bannerView.setScaleX(scale);
        bannerView.setScaleY(scale);
    }
}
