/*
 * Shows the road as a ViewPager with one page per mission, plus an extra completion page once the
 * profile's road stage is -1, and opens it at the current stage. User data is requested in
 * onCreate and onResume. handleOnUserDataReady refreshes missions, stage and state, sets up the
 * views once, and fetches road data when the profile's road version is higher than the local one.
 * While resumed, the activity listens for events 25, 95, 96 and 97, which refresh the state, play
 * a reward video ad, show the tutorial layer or claim a stage reward. A reward claim sends the
 * stage to the server, stores the returned user data and shows an alert whose button closes the
 * activity.
 */
package com.qualavik.mylittlepet.ui.masterroad;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.DisplayUtil;
import app.util.PrefUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.billing.InAppManager;
import com.qualavik.mylittlepet.data.MissionData;
import com.qualavik.mylittlepet.data.RoadProc;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.HeartManager;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.videoad.TapjoyVideoAdAdapter;
import com.qualavik.mylittlepet.videoad.VideoAdAdapter;

public class RoadActivity extends BaseActivity implements EventDispatcher.OnEventDispatchedListener, VideoAdAdapter.VideoAdAdapterListener {
    /**
     * Key for this activity passed to InAppManager.close in onDestroy; the hash of a constant
     * string is the same on every run.
     */
    final int activityId = "RoadActivity".hashCode();

    ViewPager viewPager;

    MissionData[] missions;
    int stageCount;     // stage count. last fragment will be road_completed

    RoadProc roadProc;
    int stage;  // my stage
    String state;
    /**
     * firstLoad makes setupViews run only on the first user data callback.
     */
    boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_road);

        requestAllUserData(false, 0);

        initVideoAd();

        HeartManager.getInstance().syncCount(true);
    }

    private void requestRoadData() {
        AlertUtil.showProgress(this);

        String url = Constants.getAPIUrl("GetRoadData");
        JSONCommand cmd = new JSONCommand(this, url);
        cmd.setTag(1);
        cmd.addPostBodyVariable("roadVersion", ""+RawData.getInstance().getRoadVersion());
        cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                AlertUtil.hideProgress(RoadActivity.this);
                onRoadDataReceived((JSONCommand) command);
            }
        });
        cmd.execute();
    }
    private void onRoadDataReceived(JSONCommand cmd) {
        // On error, the retry button sends the whole request again and the cancel button finishes
        // the activity, and the mission data is left as it was.
        if ( cmd.getErrorCode() != 0 ) {
            AlertUtil.showAlertConfirm(this, true, cmd.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestRoadData();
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

        RawData.getInstance().updateMissionData(cmd.getBody());
        // Clearing missions makes refreshRoadState read the updated missions from RawData and
        // reset stageCount to their number.
        missions = null;
        refreshRoadState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        closeVideoAd();
        InAppManager.getInstance().close(activityId);
    }

    @Override
    protected void handleOnUserDataReady(boolean bFirst) {
        super.handleOnUserDataReady(bFirst);

        // refresh road state
        refreshRoadState();

        // setup views - first time
        if ( firstLoad ) {
            // refreshRoadState has already run, so stage is known before setupViews places the
            // pager on it; later callbacks only refresh the existing pager.
            firstLoad = false;
            setupViews();

            // if road version is larger than current, request road data
            if ( MyProfile.getProfile().getRoadProc().getVersion() > RawData.getInstance().getRoadVersion() )
                requestRoadData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Observers are removed here and added back in onResume, so the four events are handled
        // only while the activity is resumed.
        EventDispatcher.getInstance().unregisterObserver(95, this);
        EventDispatcher.getInstance().unregisterObserver(96, this);
        EventDispatcher.getInstance().unregisterObserver(97, this);
        EventDispatcher.getInstance().unregisterObserver(25, this);

        if ( videoAdAdapter != null )
            videoAdAdapter.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if ( videoAdAdapter != null )
            videoAdAdapter.onResume();

        requestAllUserData(false, 0);

        EventDispatcher.getInstance().registerObserver(95, this);
        EventDispatcher.getInstance().registerObserver(96, this);
        EventDispatcher.getInstance().registerObserver(97, this);
        EventDispatcher.getInstance().registerObserver(25, this);
    }

    // reload data and change state
    void refreshRoadState() {
        // get mission data
        if ( missions == null ) {
            // Missions are read when not yet loaded. stageCount starts as one page per mission.
            missions = RawData.getInstance().getMissions();
            stageCount = missions.length;
        }

        // my road stage
        roadProc = MyProfile.getProfile().getRoadProc();
        stage = roadProc.getStage();
        // A stage of -1 marks the road as finished: one page is added for the completion page and
        // stage points at it. With 5 missions, stageCount becomes 6 and stage becomes 6, so the
        // pager opens item 5, which getItem turns into RoadCompletedFragment.
        if ( stage == -1 ) {
            stageCount = missions.length + 1;   // add one more page for road_completed
            stage = stageCount;
        }

        state = roadProc.getState();

        refreshPager();
    }

    // refresh road pager by my state
    void refreshPager() {
        // viewPager is null until setupViews runs, and that is after the first refreshRoadState
        // call, hence the check.
        if ( viewPager != null && viewPager.getAdapter() != null ) {
            // Because getItemPosition returns POSITION_NONE, this rebuilds every page with the new
            // stage and state.
            viewPager.getAdapter().notifyDataSetChanged();
            // Stages count from 1, so stage 3 shows pager item 2.
            viewPager.setCurrentItem(stage-1, true);    // position is started from 0
        }
    }

    void setupViews() {
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new RoadPagerAdapter(getSupportFragmentManager()));
        // Side padding with clipToPadding off lets neighbouring pages show at the edges, and the
        // page margin separates them.
        viewPager.setPadding(DisplayUtil.PixelFromDP(20.0F), DisplayUtil.PixelFromDP(17.0F), DisplayUtil.PixelFromDP(20.0F), DisplayUtil.PixelFromDP(20.0F));
        viewPager.setClipToPadding(false); // to use page margin
        viewPager.setPageMargin(DisplayUtil.PixelFromDP(12.0F));
        viewPager.setCurrentItem(stage-1, true); // position is started from 0

        // hide road today
        final TextView vHideToday = findViewById(R.id.btn_hide_road_today);
        // The hide-today button is shown when no hide time is stored or the stored time is not
        // today. Tapping it stores the current time and closes the activity, so the button stays
        // hidden for the rest of that day.
        long lastDate = PrefUtil.getLongValue(this, "hideRoadDate", 0);
        if ( lastDate == 0 || DateUtils.isToday(lastDate) == false ) {
            vHideToday.setVisibility(View.VISIBLE);
            vHideToday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    long curr = System.currentTimeMillis();
                    PrefUtil.setLongValue(RoadActivity.this, "hideRoadDate", curr);
                    finish();
                }
            });
        } else {
            vHideToday.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEventDispatched(int evtId, Object param) {
        switch(evtId) {
            case 25:
                refreshRoadState();
                break;
            case 95:
                showVideoAd();
                break;
            case 96:
                showTutorial();
                break;
            case 97:
                // param must be a Pair whose first value is the stage and whose second is the pet
                // name used in the reward alert.
                Pair<Integer, String> stagePet = (Pair<Integer, String>) param;
                receiveReward(stagePet.first, stagePet.second);
                break;
        }
    }

    // show tutorial
    private void showTutorial() {
        // The popup layer is hidden and the tutorial layer shown, and a tap anywhere on the
        // tutorial closes the activity.
        findViewById(R.id.layer_popup).setVisibility(View.GONE);
        findViewById(R.id.layer_tutorial).setVisibility(View.VISIBLE);
        findViewById(R.id.layer_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    // request reward
    void receiveReward(final int stage, final String petName) {
        AlertUtil.showProgress(this);
        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("ReceiveRoadReward"));
        MyProfile.getInstance().addUserDataSerial(cmd, MyProfile.FLAG_USER_EXCEPT_NOTICE_LIST, false);
        // The stage is sent as text; this parameter shadows the field of the same name.
        cmd.addPostBodyVariable("stage", ""+stage);
        cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                // A response arriving after the activity is destroyed is dropped without touching
                // its views or dialogs.
                if ( isActivityDestroyed )
                    return;

                AlertUtil.hideProgress(RoadActivity.this);
                onRewardReceived((JSONCommand) command, petName);

                // The stage is tracked only when the server reported no error.
                if ( command.getErrorCode() == 0 )
                    AppInfo.getInstance().trackEvent("road_master", "stage"+stage);
            }
        });
        cmd.execute();
    }

    // get reward complete
    void onRewardReceived(JSONCommand cmd, String petName) {
        // On error only the message is shown and the profile is left unchanged.
        if ( cmd.getErrorCode() != 0 ) {
            AlertUtil.showAlertOK(this, cmd.getErrorMsg());
            return;
        }

        // update my data
        MyProfile.getInstance().setLoginData(cmd.getBody(), false);

        // show alert with reward description
        String roomName = MyProfile.getRooms().getDefaultRoomInfo().getRoomName();
        // The format receives the pet name, then the room name, each with a suffix chosen by
        // TextUtil.hasLetterBottom for that name; the dialog's button finishes the activity.
        AlertUtil.showAlertOK(this, false, String.format(getString(R.string.road_pet_adopt_complete),
                petName+(TextUtil.hasLetterBottom(petName) ? "이" : "가"),
                roomName+(TextUtil.hasLetterBottom(roomName) ? "으로" : "로")),
                R.string.menu_ui_myroom,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    @Override
    protected String getScreenName() {
        return "MasterRoad";
    }

    // road adapter class
    private class RoadPagerAdapter extends FragmentStatePagerAdapter {

        public RoadPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // show road_completed as the extra last page
            if ( missions.length < stageCount && position == stageCount-1 )
                return RoadCompletedFragment.newInstance();
            // Every other position maps straight to missions[position], passing the user's stage
            // and state to each page.
            return RoadFragment.newInstance(missions[position], stage, state);
        }

        @Override
        public int getCount() {
            return stageCount;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE; // to refresh
        }
    }

    // reward video ad
    VideoAdAdapter videoAdAdapter;
    /**
     * videoAdClosed is true when no ad is open, so closeVideoAd does nothing when called twice in
     * a row or before the first start.
     */
    boolean videoAdClosed;

    void showVideoAd() {
        // Any earlier ad is closed first, and the progress shown here is hidden in
        // onVideoAdResult.
        closeVideoAd();

        AlertUtil.showProgress(this);
        videoAdClosed = false;
        videoAdAdapter.start(this, this);
    }

    @Override
    public void onVideoAdResult(boolean bSuccess, boolean bNoAdAvailable) {
        // Results after destruction are ignored; on failure, bNoAdAvailable picks between the
        // no-ad message and the server error message.
        if ( isActivityDestroyed )
            return;

        AlertUtil.hideProgress(this);
        // show error
        if ( ! bSuccess ) {
            AlertUtil.showAlertOK(this, getString(bNoAdAvailable ? R.string.mycookie_alert_no_video_ad : R.string.json_err_server_error));
        }
    }

    // prevent close twice
    void closeVideoAd() {
        if ( videoAdClosed == false ) {
            videoAdAdapter.close();
            videoAdClosed = true;
        }
    }

    void initVideoAd() {
        videoAdAdapter = new TapjoyVideoAdAdapter("VideoAd");
        videoAdAdapter.init(this, null);
        // The adapter is created and initialised once per activity and marked closed, since no ad
        // has started yet.
        videoAdClosed = true;
    }
}
