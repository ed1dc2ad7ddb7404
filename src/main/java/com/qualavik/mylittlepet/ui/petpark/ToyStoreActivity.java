/*
 * Runs a store screen that lists toy items two per row and sells them for cookies, with a footer
 * of bonus layers for a linked-account reward and two video rewards. On the first resume it
 * fetches item sale info from the server, rebuilds the list and then requests user data; later
 * resumes only refresh user data. Server requests report back through one onCommandCompleted
 * callback that routes by tag to the item-info, purchase or reward handler. Item names and
 * descriptions start as placeholders and are filled in when each item control reports its resource
 * ready.
 */
package com.qualavik.mylittlepet.ui.petpark;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.DisplayUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.AchievementRewardInfo;
import com.qualavik.mylittlepet.data.RawDataItem;
import com.qualavik.mylittlepet.global.AchievementManager;
import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.global.SoundManager;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ItemInfo;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.ObjInfo;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.ui.etc.SettingActivity;

import org.json.JSONObject;

public class ToyStoreActivity extends BaseCookieActivity implements View.OnClickListener, Command.OnCommandCompletedListener, ObjControlBase.OnObjResourceReadyEvent {
    ListView listView;
    /**
     * Each entry holds two items for one row; the second is null when the item count is odd.
     */
    ArrayAdapter<Pair<RawDataItem, RawDataItem>> adapter;
    LinearLayout headerView;
    LinearLayout footerView;

    /**
     * Set only after a successful item-info response; onResume reads it to choose between fetching
     * item info and just refreshing user data.
     */
    boolean itemInfoLoaded;
    /**
     * Written by confirmPurchase and read by requestPurchase, including its retries, so it must be
     * set before any purchase request is sent.
     */
    RawDataItem selectedItem;
    /**
     * Reward of the video bonus the user picked; initTapjoy returns early while this is null.
     */
    String pendingReward;
    /**
     * Server time taken on the first purchase attempt and sent as orderId; retries reuse it so
     * they carry the same order id.
     */
    long orderTime;
    /**
     * Value handed out by getTapjoyPlacement, chosen by whichever video bonus layer was tapped.
     */
    String tapjoyPlacement;

    /**
     * Tags that onCommandCompleted switches on; they are final with constant values so they can
     * serve as case labels.
     */
    final int purchaseTag = 1;
    final int itemInfoTag = 2;
    final int rewardTag = 3;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_toy_store;
    }

    @Override
    protected void handleOnCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void initControls() {
        // Shows the count from the profile already in memory, before any server refresh.
        updateCookieCount();
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.tv_cookie_count).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMyCookie();
            }
        });

        listView = findViewById(R.id.list_view);
        adapter = new ArrayAdapter<Pair<RawDataItem, RawDataItem>>(this, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so both halves are rebound on every call to replace whatever
                // item the reused row showed.
                if (convertView == null) {
                    convertView = safeInflate(R.layout.row_toy_item_pair);
                }

                View item1View = convertView.findViewById(R.id.layer_item_1);
                View item2View = convertView.findViewById(R.id.layer_item_2);
                // The position is within the adapter, so header and footer rows do not shift it.
                Pair<RawDataItem, RawDataItem> itemPair = adapter.getItem(position);
                bindToyItem(item1View, itemPair.first);
                bindToyItem(item2View, itemPair.second);

                return convertView;
            }
        };
        // updateBonusLayers and the footer click listeners look their views up through footerView,
        // so it must be inflated before they run.
        footerView = (LinearLayout)safeInflate(R.layout.activity_toy_store_footer);
        listView.addFooterView(footerView);
        headerView = (LinearLayout)safeInflate(R.layout.activity_toy_store_header);
        listView.addHeaderView(headerView);
        // set adapter after adding footer view
        listView.setAdapter(adapter);

        // Before item info has loaded this shows whatever toy items RawData already holds, which
        // may be none.
        reloadItemList();

        footerView.findViewById(R.id.layer_bonus_account).setOnClickListener(this);
        footerView.findViewById(R.id.layer_bonus_video1).setOnClickListener(this);
        footerView.findViewById(R.id.layer_bonus_video2).setOnClickListener(this);
        updateBonusLayers();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the first resume fetches item info; its handler then requests user data itself, so
        // later resumes go straight to the user-data refresh.
        if(itemInfoLoaded) {
            requestAllUserData(true, getRequestType());
        } else
            requestItemInfos();
    }

    @Override
    protected String getAdUserId() {
        // Joins the member uid and the time offset with an underscore, e.g. uid "123" and offset 5
        // give "123_5".
        return MyProfile.getInstance().getMemberUid() + "_" + JSONCommand.getTimeOffset();
    }

    @Override
    protected String getTapjoyPlacement() {
        return tapjoyPlacement;
    }

    /**
     * Fixed request type passed to requestAllUserData, both here on resume and after item info
     * loads.
     */
    int getRequestType() {
        return 28;
    }

    @Override
    protected String getScreenName() {
        return "토이 스토어";
    }

    @Override
    protected void updateCookieCount() {
        ControlUtil.setTextView(this, R.id.tv_cookie_count, String.format("%s", TextUtil.getCommaNumber(MyProfile.getProfile().getCookieCount())));
    }

    void openMyCookie() {
        Intent intent = new Intent(this, MyCookieActivity.class);
        startActivity(intent);
    }

    protected void handleOnUserDataReady(boolean success) {
        // Purchases and rewards can change cookies and achievements, so both the count and the
        // bonus layers are redrawn after each user-data refresh.
        super.handleOnUserDataReady(success);

        updateCookieCount();
        updateBonusLayers();
    }



    void updateBonusLayers() {
        // Once "sync" is achieved, the account layer is disabled and its reward is drawn at half
        // opacity.
        boolean rewarded = AchievementManager.getInstance().isAchieved("sync");
        View accountLayout = footerView.findViewById(R.id.layer_bonus_account);
        accountLayout.setEnabled(!rewarded);

        AchievementRewardInfo rewardInfo = AchievementManager.getInstance().getAchievementReward("sync");
        showRewardView(accountLayout, R.id.layer_bonus_account_reward, rewardInfo, rewarded);

        // The flag is cleared before the alert is shown, so later refreshes do not show the same
        // reward alert again.
        if (AchievementManager.getInstance().isAccountRewardReceived()) {
            // reset flag
            AchievementManager.getInstance().setAccountRewardConfirmed();
            // show alert
            AlertUtil.showAlertOK(this, rewardInfo.getRewardString(getString(R.string.achievement_reward_reason_free_toy)));
        }

        // Video layers are never dimmed or disabled here, so they stay tappable.
        showRewardView(footerView.findViewById(R.id.layer_bonus_video1), R.id.layer_bonus_video1_reward, AchievementManager.getInstance().getAchievementReward("video1"), false);
        showRewardView(footerView.findViewById(R.id.layer_bonus_video2), R.id.layer_bonus_video2_reward, AchievementManager.getInstance().getAchievementReward("video2"), false);
    }

    /**
     * A null reward leaves the layer as it is; otherwise the content is rebuilt from scratch each
     * call, so repeated refreshes do not stack views.
     */
    void showRewardView(View rootView, int id, AchievementRewardInfo rewardInfo, boolean rewarded) {
        if (rewardInfo == null)
            return;

        FrameLayout rewardView = rootView.findViewById(id);
        rewardView.removeAllViews();
        View view = safeInflate(R.layout.view_toy_reward);
        rewardView.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout layer = rewardView.findViewById(R.id.item_container);

        rewardView.setAlpha(rewarded ? 0.5f : 1f);

        // 'H' shows a heart animation, 'I', 'P' and 'T' show a live object preview, '1' and 'A'
        // show a gift image, and any other type shows a cookie image.
        switch(rewardInfo.getRewardType()) {
            case 'H':
                addRewardImage(layer, R.drawable.heart_bounce_anim);
                break;
            case 'I':
                addRewardObject(layer, rewardInfo);
                break;
            case 'P':
            case 'T':
                addRewardObject(layer, rewardInfo);
                break;
            case '1':
            case 'A':
                addRewardImage(layer, R.drawable.img_gift_action);
                break;
            default:
                addRewardImage(layer, R.drawable.img_small_cookie_25);
                break;
        }

        // Shown as "x" followed by the comma-formatted count.
        int count = rewardInfo.getRewardCount();
        ((TextView)view.findViewById(R.id.tv_item_count)).setText( "x" + TextUtil.getCommaNumber(count));
        ((TextView)view.findViewById(R.id.tv_item_name)).setText(rewardInfo.getRewardName());
    }

    /**
     * Builds a non-interactive ItemControl at half scale, placed at 42 by 23 dp inside the layer;
     * type 'P' loads a pet resource, and every other type loads an item resource with the preview
     * reset event.
     */
    void addRewardObject(FrameLayout layer, AchievementRewardInfo rewardInfo) {
        ItemControl itemControl = new ItemControl(this,false);
        itemControl.setTouchable(false);
        itemControl.setCanMove(false);
        itemControl.setIgnorePositionOffset(true);
        layer.addView(itemControl, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        itemControl.moveObjPosition(new Point(DisplayUtil.PixelFromDP(42), DisplayUtil.PixelFromDP(23)), false);

        char rewardType = rewardInfo.getRewardType();
        boolean isPet = rewardType == 'P';
        if (isPet) {
            itemControl.setResInfo("pet", rewardInfo.getReward());
            itemControl.setViewScale((float) 0.5);
        } else {
            itemControl.setViewScale((float) 0.5);
            itemControl.setResetEvent("preview");
            itemControl.setResInfo("item", rewardInfo.getReward());
        }
    }

    /**
     * Fills the whole layer with a single static image.
     */
    void addRewardImage(FrameLayout layer, int id) {
        ImageView iv = new ImageView(this);
        iv.setImageResource(id);
        layer.addView(iv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }


    /**
     * The progress indicator shown here is hidden in onCommandCompleted once the response arrives.
     */
    protected void requestItemInfos() {
        AlertUtil.showProgress(this);
        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("GetItemInfo"));
        cmd.setTag(itemInfoTag);
        cmd.setOnCommandResult(this);
        cmd.execute();
    }

    public void onCommandCompleted(Command command) {
        // Progress is hidden for every tag, including unknown ones, before dispatch.
        AlertUtil.hideProgress(this);

        switch (command.getTag()) {
            case itemInfoTag:
                handleGetPetInfoCommnad((JSONCommand) command);
                break;
            case purchaseTag:
                handlePurchaseResult((JSONCommand)command);
                break;
            case rewardTag:
                handleAccountReward((JSONCommand)command);
                break;
            default:
                break;
        }
    }

    /**
     * On error the user can retry, which sends the request again, or cancel, which closes the
     * screen; on success the sale info is stored, the list rebuilt and user data requested.
     */
    protected void handleGetPetInfoCommnad(JSONCommand command) {
        if(command.getErrorCode() != 0) {
            AlertUtil.showAlertConfirm(this, true, command.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestItemInfos();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            return;
        }

        itemInfoLoaded = true;
        RawData.getInstance().updateItemSaleInfo(command.getBody());
        reloadItemList();

        requestAllUserData(true, getRequestType());
    }

    void bindToyItem(View itemView, RawDataItem item) {
        // INVISIBLE rather than GONE keeps the empty slot's space, so a lone last item stays in
        // the left half of its row.
        if(item == null) {
            itemView.setVisibility(View.INVISIBLE);
            return;
        } else
            itemView.setVisibility(View.VISIBLE);
        int halfSize = DisplayUtil.PixelFromDP(40);
        ItemControl itemControl = itemView.findViewById(R.id.item_control);
        // The control may still hold the previous item of a recycled row, so it is destroyed
        // before being set up again.
        itemControl.destroy();
        itemControl.setTouchable(false);
        itemControl.setCanMove(false);
        itemControl.setIgnorePositionOffset(true);
        // Registers this activity so onObjResourceReady can fill in the name and description once
        // the resource loads.
        itemControl.setObjResourceEvent(this);
        itemControl.setViewScale((float) 0.8);
        itemControl.moveObjPosition(new Point(halfSize, halfSize), false);
        itemControl.setResetEvent("preview");
        itemControl.setResInfo("item", item.getObjId());

        // Name and description stay "-" until the resource is ready, and stay so if it fails.
        ControlUtil.setTextView(itemView, R.id.tv_toy_name, "-");
        ControlUtil.setTextView(itemView, R.id.tv_toy_desc, "-");
        ControlUtil.setTextView(itemView, R.id.tv_toy_count, String.format(getString(R.string.toystore_ui_unit_count), TextUtil.getCommaNumber(item.getItemCount())));
        ControlUtil.setTextView(itemView, R.id.tv_cookie_price, TextUtil.getCommaNumber(item.getCookieCost()));

        // The tag marks this view as an item cell for onClick and supplies the item to
        // updateToyView.
        itemView.setTag(item);
        itemView.setOnClickListener(this);
    }

    /**
     * Pairs items in order, e.g. A, B, C become (A, B) and (C, null); a null array leaves the list
     * empty.
     */
    void reloadItemList() {
        RawDataItem[] items = RawData.getInstance().getItemInfos(ItemInfo.ItemCategory.Toy, null);
        adapter.clear();
        if(items != null) {
            RawDataItem lastItem = null;
            for(RawDataItem item : items) {
                if(lastItem == null)
                    lastItem = item;
                else {
                    adapter.add(new Pair<RawDataItem, RawDataItem>(lastItem, item));
                    lastItem = null;
                }
            }

            if(lastItem != null)
                adapter.add(new Pair<RawDataItem, RawDataItem>(lastItem, null));
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * A fresh attempt stamps a new orderTime, while a retry reuses the earlier one; selectedItem
     * must already be set.
     */
    void requestPurchase(boolean retry) {
        AlertUtil.showProgress(this);
        if(!retry)
            orderTime = AppConfig.getCurrentServerTime();

        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("SyncPurchaseInfo"));
        cmd.setTag(purchaseTag);
        // Adds the user data serial to the request before the purchase fields.
        MyProfile.getInstance().addUserDataSerial(cmd, 0, false);
        cmd.addPostBodyVariable("itemId", selectedItem.getObjId());
        cmd.addPostBodyVariable("type", "C");
        cmd.addPostBodyVariable("orderId", orderTime + "");
        cmd.setOnCommandResult(this);
        cmd.execute();
    }

    void handlePurchaseResult(JSONCommand command) {
        // Retry resends the same order through requestPurchase(true); cancel closes the screen.
        if(command.getErrorCode() != 0) {
            // need confirm
            AlertUtil.showAlertConfirm(this, false, command.getErrorMsg(), Constants.getResString(R.string.common_button_retry), Constants.getResString(R.string.common_button_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            requestPurchase(true);
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            return;
        }

        // The response body replaces the profile data, so the cookie count and bonus layers are
        // refreshed from it.
        MyProfile.getInstance().setLoginData(command.getBody(), false);
        updateCookieCount();
        updateBonusLayers();
        SoundManager.getInstance().playSound(null, "[use_cookie.ogg]", 0);

        AlertUtil.showAlertOK(this, getString(R.string.toystore_ui_purchased));
    }

    public void onObjResourceReady(ObjControlBase objControlBase) {
        // Relies on the item control sitting two levels below the tagged item cell in the row
        // layout; the cell's tag is then read as a RawDataItem.
        View itemView = (View)objControlBase.getParent().getParent();
        updateToyView(itemView, objControlBase.getObjResource());
    }

    /**
     * On failure the placeholders set in bindToyItem stay in place.
     */
    public void onObjResourceFailed(ObjControlBase objControlBase) {

    }

    void updateToyView(View itemView, ObjResource objRes) {
        ObjInfo info = objRes.getObjInfo();
        RawDataItem item = (RawDataItem)itemView.getTag();

        ControlUtil.setTextView(itemView, R.id.tv_toy_name, info.getName());
        ControlUtil.setTextView(itemView, R.id.tv_toy_desc, info.getDesc());
        // Replaces the count text with an "x" prefix format, in place of the string resource used
        // during binding.
        ControlUtil.setTextView(itemView, R.id.tv_toy_count, String.format("x%s", TextUtil.getCommaNumber(item.getItemCount())));
        ControlUtil.setTextView(itemView, R.id.tv_cookie_price, TextUtil.getCommaNumber(item.getCookieCost()));
    }

    /**
     * Compares the cost with the cookies held; with enough, a confirm dialog leads to
     * requestPurchase(false), otherwise the shortfall is shown, e.g. cost 300 with 120 held shows
     * 180, and confirming opens the cookie screen.
     */
    void confirmPurchase(String name, RawDataItem item) {
        selectedItem = item;

        int cookie = item.getCookieCost();
        int myCookie = MyProfile.getProfile().getCookieCount();

        if(myCookie >= cookie) {
            AlertUtil.showAlertConfirm(this, String.format(getString(R.string.toystore_alert_confirm_buy), name, TextUtil.getBottomLetterEulRul(name), TextUtil.getCommaNumber(cookie)),
                new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    requestPurchase(false);
                }
            }, null);
        } else {
            AlertUtil.showAlertConfirm(this, String.format(getString(R.string.toystore_alert_more_cookie), name, TextUtil.getBottomLetterEulRul(name), TextUtil.getCommaNumber(cookie - myCookie)),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    openMyCookie();
                }
            }, null);
        }
    }

    public void onClick(View view) {
        // Item cells are told apart by their RawDataItem tag; footer layers carry no tag here and
        // are matched by id.
        Object tag = view.getTag();
        if(tag != null && tag instanceof RawDataItem) {
            TextView tvName = view.findViewById(R.id.tv_toy_name);
            // The name comes from the cell's text view, so it is "-" if the resource has not
            // loaded yet.
            confirmPurchase(tvName.getText().toString(), (RawDataItem)tag);
        } else {
            int vId = view.getId();
            switch(vId) {
                case R.id.layer_bonus_account:
                    openSettings();
                    break;
                case R.id.layer_bonus_video1:
                    requestVideoBonus1();
                    break;
                case R.id.layer_bonus_video2:
                    requestVideoBonus2();
                    break;
            }
        }
    }

    void openSettings() {
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }

    /**
     * Does nothing when no "video1" reward exists; otherwise the reward and placement are set
     * before initTapjoy, which needs pendingReward to be non-null.
     */
    void requestVideoBonus1() {
        AchievementRewardInfo item = AchievementManager.getInstance().getAchievementReward("video1");
        if(item != null) {
            needTapjoyPlacement = true;
            pendingReward = item.getReward();
            tapjoyPlacement = "ToyStore1";
            initTapjoy(true);
        }
    }

    /**
     * Same as requestVideoBonus1, but for the "video2" reward and its own placement.
     */
    void requestVideoBonus2() {
        AchievementRewardInfo item = AchievementManager.getInstance().getAchievementReward("video2");
        if(item != null) {
            needTapjoyPlacement = true;
            pendingReward = item.getReward();
            tapjoyPlacement = "ToyStore2";
            initTapjoy(true);
        }
    }

    /**
     * Blocks the base setup until a video bonus has been chosen.
     */
    protected void initTapjoy(boolean first) {
        if(pendingReward == null)
            return;

        super.initTapjoy(first);
    }

    /**
     * On error only the message is shown; on success the profile is updated from the body and the
     * command's attached data is read as the reward to announce.
     */
    void handleAccountReward(JSONCommand apiResult) {
        if(apiResult.getErrorCode() != 0) {
            AlertUtil.showAlertOK(this, apiResult.getErrorMsg());
            return;
        }

        JSONObject body = apiResult.getBody();
        MyProfile.getInstance().setLoginData(body, false);

        AchievementRewardInfo reward = (AchievementRewardInfo)apiResult.getData();
        AlertUtil.showAlertOK(this, reward.getRewardString(getString(R.string.achievement_reward_reason_free_toy)), null);

        // Redraws the layers so the account reward shows as received.
        updateBonusLayers();
    }
}
