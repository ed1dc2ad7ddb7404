/*
 * Offers the player a screen for starting the road. Start sends a "StartRoad" request through
 * JSONCommand while a progress indicator shows. On success it stores the returned mission data,
 * dispatches event 93, tracks the event and closes. An error code shows the server message
 * instead. A "hide today" option saves the current time under "hideRoadDate" and closes the
 * screen; it appears only when no time is stored or the stored time is not today.
 */
package com.qualavik.mylittlepet.ui.masterroad;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.PrefUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

public class RoadStartActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_road_start);

        setupButtons();
    }

    @Override
    protected String getScreenName() {
        return "RoadStart";
    }

    void setupButtons() {
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.btn_bm_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRoad();
            }
        });

        TextView tv = findViewById(R.id.btn_hide_road_today);
        long lastCheckTime = PrefUtil.getLongValue(this, "hideRoadDate", 0);
        // Example: a time saved yesterday makes isOld true, so the option is offered again.
        boolean isOld = lastCheckTime == 0 || !DateUtils.isToday(lastCheckTime);

        if(isOld) {
            tv.setVisibility(View.VISIBLE);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PrefUtil.setLongValue(RoadStartActivity.this, "hideRoadDate", System.currentTimeMillis());
                    finish();
                }
            });
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    void startRoad() {
        AlertUtil.showProgress(this);
        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("StartRoad"));
        cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                // The reply can arrive after the screen is gone, so the callback returns before
                // touching any UI.
                if(isActivityDestroyed)
                    return;
                AlertUtil.hideProgress(RoadStartActivity.this);
                if(cmd.getErrorCode() != 0) {
                    AlertUtil.showAlertOK(RoadStartActivity.this, ((JSONCommand)cmd).getErrorMsg());
                } else {
                    // Mission data is stored before event 93 is sent, so a listener reading
                    // RawData on that event sees the new data.
                    RawData.getInstance().updateMissionData(((JSONCommand)cmd).getBody());
                    EventDispatcher.getInstance().dispatchEvent(93, null);
                    AppInfo.getInstance().trackEvent("road_master", "stage0");
                    finish();
                }
            }
        });
        cmd.execute();
    }
}
