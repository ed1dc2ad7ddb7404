/*
 * Hosts the offerwall screen. It first fetches pet sale info from the server, then builds one tab
 * per configured ad channel adapter and starts the first one. Lifecycle callbacks are forwarded
 * both to the registered adapters through OfferwallManager and to a LocalActivityManager, which
 * runs embedded ad activities inside adContainer. Choosing a tab goes through selectAdapter, which
 * may request runtime permissions first and park the adapter in pendingAdapter until
 * onRequestPermissionsResult resumes it; switchAdapter then swaps the current adapter.
 * startActivity is overridden so that activities an adapter claims are embedded instead of
 * launched, and a collapsible top region auto-hides five seconds after setup.
 */
package com.qualavik.mylittlepet.offerwall;

import android.animation.ValueAnimator;
import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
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
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.global.ChanceManager;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.ExclamationMngr;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.main.PetChancePopupView;
import com.qualavik.mylittlepet.ui.petpark.CookieHistoryActivity;

import java.util.ArrayList;

/**
 * 오퍼월 통합 액티비티
 */
public class OfferwallActivity extends BaseActivity implements EventDispatcher.OnEventDispatchedListener {
    /**
     * True from the start of loadPetInfo until its response arrives; onResume skips its user data
     * refresh while this is set, because onInfoUpdated requests that data once the load succeeds.
     */
    boolean loading;
    /**
     * Pending timer that collapses the top region; null whenever no auto-hide is scheduled.
     */
    DelayedCommand autoHideCommand;

    /**
     * Expanded height of the top region in pixels, which the toggle animation scales by a factor
     * between 0 and 1.
     */
    int topRegionHeight;
    FrameLayout adContainer;
    LinearLayout tabLayout;
    /**
     * Adapter of the tab currently shown; only embeddable adapters are stored here, and it
     * receives onDeactivate when it is replaced or when the activity is destroyed.
     */
    OfferwallAdapter currentAdapter;
    /**
     * Adapter waiting on the permission request with code 29; it is reselected without a second
     * permission check once every permission is granted.
     */
    OfferwallAdapter pendingAdapter;
    /**
     * Runs embedded activities inside adContainer; its state is saved under the "android:states"
     * key of the instance bundle and read back from there in onCreate.
     */
    LocalActivityManager activityManager;

    /**
     * Collapse state of the top region; it is flipped at the start of each toggle, before the
     * animation runs.
     */
    boolean topRegionHidden;
    View topRegion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offerwall);
        topRegionHeight = DisplayUtil.PixelFromDP(95);

        // Passes this activity to every adapter registered in the manager through onCreate, before
        // any tab exists.
        OfferwallManager.getInstance().handleOnCreate(this);

        // Only the nested bundle written by onSaveInstanceState is passed on; on a first launch it
        // stays null and the embedded manager starts empty.
        Bundle activityStates = savedInstanceState;
        if (activityStates != null) {
            activityStates = activityStates.getBundle("android:states");
        }

        // With single mode on, the manager keeps at most one embedded activity resumed at a time.
        activityManager = new LocalActivityManager(this, true);
        activityManager.dispatchCreate(activityStates);

        // 서버에서 펫 정보를 가져온다
        loadPetInfo();
        // Code 25 refreshes the chance buttons in onEventDispatched; the observer is removed again
        // in onDestroy.
        EventDispatcher.getInstance().registerObserver(25, this);
    }

    /**
     * Replaces any pending timer with a new one, so only one auto-hide is ever outstanding; after
     * 5000 ms the top region toggles, which collapses it when it is shown.
     */
    void scheduleAutoHide() {
        cancelAutoHide();

        autoHideCommand = new DelayedCommand(5000);
        autoHideCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                // The timer can fire after the activity is gone, and toggling then would touch the
                // views of a destroyed activity.
                if(isActivityDestroyed) return;
                toggleTopRegion();
            }
        });
        autoHideCommand.execute();
    }

    /**
     * Does nothing when no timer is scheduled, so callers can invoke it unconditionally.
     */
    void cancelAutoHide() {
        if(autoHideCommand != null) {
            autoHideCommand.cancel();
            autoHideCommand = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only an embedded adapter was activated, so only it gets the matching deactivate call.
        if(currentAdapter != null)
            currentAdapter.onDeactivate();

        OfferwallManager.getInstance().handleOnDestroy();
        activityManager.dispatchDestroy(true);
        EventDispatcher.getInstance().unregisterObserver(25, this);
        // Cancelling here keeps the timer from firing after teardown.
        this.cancelAutoHide();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The embedded activities' state is nested under its own key so that onCreate can pull it
        // out; nothing is stored when the manager returns null.
        Bundle bundle = activityManager.saveInstanceState();
        if (bundle != null)
            outState.putBundle("android:states", bundle);
    }

    /**
     * 텝을 변경한다.
     * @param adapter 선택된 텝의 어댑터
     */
    void switchAdapter(OfferwallAdapter adapter) {
        // Embeddable adapters become the current tab: the old one is deactivated, tab selection
        // follows the view tags, leftover embedded activities and views are cleared, and the new
        // offerwall starts inside adContainer. Other adapters launch on their own and leave the
        // current tab, its selection and the container as they are.
        if(adapter.canEmbed()) {
            // 내장할 수 있는 경우 현재 텝을 교체하고 화면 안에서 시작한다
            if(currentAdapter != null)
                currentAdapter.onDeactivate();

            currentAdapter = adapter;
            int childCount = tabLayout.getChildCount();
            for(int i=0; i<childCount; i++) {
                View v = tabLayout.getChildAt(i);
                // Spacer views added by createTab carry no tag, so they never compare equal to an
                // adapter and are never selected.
                v.setSelected(v.getTag() == adapter);
            }
            // Embedded activities and their views are both cleared so that the new offerwall
            // starts in an empty container.
            activityManager.removeAllActivities();
            adContainer.removeAllViews();
            adapter.startOfferwall(this, adContainer);
            // onActivate comes after startOfferwall, so the adapter is already started when it is
            // notified.
            currentAdapter.onActivate();
        } else {
            // 내장할 수 없는 경우 별도로 호출한다.
            adapter.startOfferwall(this, adContainer);
        }
    }

    /**
     * 펫 정보를 서버에서 가져온다.
     */
    void loadPetInfo() {
        // Set before the request so that an onResume arriving meanwhile does not send its own user
        // data request.
        loading = true;
        AlertUtil.showProgress(this);
        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("GetPetInfo"));
        // Sends the date of the locally held pet data as a string; the response body is later
        // handed to RawData.updateSaleInfo.
        command.addPostBodyVariable("updateDate", "" + RawData.getInstance().getRawDataPetsDate());
        command.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                // A response arriving after destruction is dropped and leaves loading set.
                if(isActivityDestroyed) return;
                loading = false;
                AlertUtil.hideProgress(OfferwallActivity.this);
                handleLoadResult((JSONCommand)command);
            }
        });
        command.execute();
    }

    /**
     * 서버에서 펫 정보 요청 결과를 처리한다.
     * @param command JSONCommand 객체
     */
    void handleLoadResult(JSONCommand command) {
        // Any nonzero error code offers a retry, which repeats the whole request, or a cancel,
        // which closes the offerwall; no views are built until a load succeeds.
        if (command.getErrorCode() != 0) {
            AlertUtil.showAlertConfirm(this,true, command.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loadPetInfo();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            return;
        }
        // The body is stored in RawData before onInfoUpdated builds the tabs from RawData's
        // offerwall list.
        RawData.getInstance().updateSaleInfo(command.getBody());
        onInfoUpdated();
    }

    /**
     * 펫 정보 요청이 완료되면 화면을 초기화하고 사용자 데이터를 갱신한다.
     */
    void onInfoUpdated() {
        // Tabs and button listeners are created only here, after a successful load, so they are
        // never wired while a load is failing.
        initViews();
        ExclamationMngr.getInstance().resetExclamation(ExclamationData.ExclamationType.CookieCharge);
        requestAllUserData(true,5); // 포인트, 기회횟수 등을 서버에서 업데이트 한다.
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Embedded activities resume together with this one, and then every adapter is told.
        activityManager.dispatchResume();
        OfferwallManager.getInstance().handleOnResume();

        if(!loading)
            requestAllUserData(true,5); // 오퍼월에서 돌아온 경우 포인트, 기회횟수 등을 서버에서 업데이트 한다.
        // Runs on every resume, even while loading, using whatever ChanceManager currently holds.
        refreshChanceButtons();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // isFinishing tells the embedded manager whether this pause comes before the activity
        // finishes.
        activityManager.dispatchPause(this.isFinishing());
        OfferwallManager.getInstance().handleOnPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        OfferwallManager.getInstance().handleOnStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        activityManager.dispatchStop();
        OfferwallManager.getInstance().handleOnStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An adapter that claims the result consumes it; super only sees results that no adapter
        // handled.
        if(OfferwallManager.getInstance().handleOnActivityResult(requestCode, resultCode, data)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode) {
            // Matches the request code passed to requestPermissions in checkPermissions.
            case 29:
                // 요청한 권한의 수락 결과를 확인한다
                boolean allAccepted = grantResults.length > 0;
                // An empty result array, which the platform delivers when the request is
                // interrupted, counts as refused and closes the offerwall.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allAccepted = false;
                        break;
                    }
                }
                if(allAccepted) {
                    // 모든 권한이 승낙된 경우 대기중이던 요청을 처리한다
                    selectAdapter(pendingAdapter, false);
                } else {
                    // 단 하나라도 거부된 경우 오퍼월을 종료한다
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * 펫 정보를 받아온 후 화면을 초기화한다.
     */
    void initViews()
    {
        // Wires the header buttons first; the tab setup below depends on RawData already holding
        // the sale info from handleLoadResult.
        View v = findViewById(R.id.btn_cookie_history);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCookieHistory();
            }
        });
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getString(R.string.etc_url_help_cookie);
                AppUtil.executeUrl(OfferwallActivity.this, url);
            }
        });
        findViewById(R.id.btn_pet_chance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPetChanceClicked();
            }
        });
        findViewById(R.id.btn_cookie_chance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCookieChance();
            }
        });
        findViewById(R.id.btn_toggle_updown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTopRegion();
            }
        });

        topRegion = findViewById(R.id.layer_top_region);
        tabLayout = (LinearLayout)findViewById(R.id.layer_tabs);
        adContainer = (FrameLayout)findViewById(R.id.layer_ad_container);

        // Names without a registered adapter are skipped. For example, names x, y, z where only y
        // and z are registered give tabs y and z, with y selected and permission-checked; when no
        // name matches, nothing is selected and the container stays empty, though the auto-hide
        // timer still starts.
        String[] offerWallSets = RawData.getInstance().getFreeOfferWalls();
        OfferwallManager manager = OfferwallManager.getInstance();
        OfferwallAdapter firstAdapter = null;
        for(String adapterName : offerWallSets) {
            OfferwallAdapter adapter = manager.getAdapter(adapterName);
            if(adapter == null) continue;
            if(firstAdapter == null)
                firstAdapter = adapter;
            createTab(adapter,tabLayout);
        }
        if(firstAdapter != null)
            selectAdapter(firstAdapter, true);
        scheduleAutoHide();
    }

    /**
     * 펫 챤스가 있는 경우 펫 챤스 팝업을 표시한다
     */
    void onPetChanceClicked()
    {
        // Does nothing unless the chance type is PetChance, which is also the only case in which
        // refreshChanceButtons shows this button.
        ChanceManager manager = ChanceManager.getInstance();
        if(manager.getCurrentChanceType() != ChanceManager.ChanceType.PetChance) return;
        new PetChancePopupView(this, popupController,null, false).show();
    }

    /**
     * 쿠키챤스 화면으로 이동
     */
    void openCookieChance()
    {
        Intent intent = new Intent(this, CookieChanceActivity.class);
        // Calling super skips the embedding override, so this screen always opens as a normal
        // activity.
        super.startActivity(intent);
    }

    /**
     * 쿠기 히스토리 화면으로 이동
     */
    void openCookieHistory()
    {
        Intent intent = new Intent(this, CookieHistoryActivity.class);
        super.startActivity(intent);
    }

    /**
     * LinearLayout 형태의 TabBar에 새 Tab을 추가한다.
     * @param adapter 요청하는 OfferwallAdapter
     * @param layout  Tab을 넣을 Layout
     * @return 생성된 Tab View
     */
    View createTab(OfferwallAdapter adapter, LinearLayout layout) {
        // Each tab is followed by a zero-width spacer with weight 1, so the free width is split
        // evenly; with three tabs, three spacers each take a third of the leftover space.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
        int dp5 = DisplayUtil.PixelFromDP(5);
        params.setMargins(dp5, 0, dp5, 0);
        TextView v = (TextView)safeInflate(R.layout.view_offerwall_tab);
        v.setText(adapter.getDisplayName());
        layout.addView(v,params);
        // The tag carries the adapter so that the click handler and switchAdapter's selection loop
        // can recover it from the view.
        v.setTag(adapter);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tab clicks always go through the permission check.
                OfferwallAdapter adapter = (OfferwallAdapter)v.getTag();
                selectAdapter(adapter, true);
            }
        });

        // 각 Tab 뒤에 빈 View를 삽입하여 Weight에 따라 자동으로 간격을 조절한다
        View lineV = new View(this);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT);
        lineParams.weight = 1;
        layout.addView(lineV,lineParams);
        return v;
    }

    /**
     * OfferwallAdapter를 선택하고 해당 AD를 시작시킨다.
     * @param adapter 선택할 OfferwallAdapter
     * @param checkPermission 권한을 먼저 체크해야 하는 경우 true
     */
    void selectAdapter(OfferwallAdapter adapter, boolean checkPermission) {
        // With checkPermission false the adapter is switched to at once, as happens after a
        // granted request. Otherwise a missing permission parks it in pendingAdapter, replacing
        // any earlier one, and the switch happens later in onRequestPermissionsResult.
        String[] permissions = adapter.getNeededPermission();
        if(!checkPermission || checkPermissions(adapter, permissions)) {
            // 권한요청 없이 호출되거나 이미 모든 권한이 있는 경우... 즉시 선택한다
            switchAdapter(adapter);
        } else {
            // 권한이 없는 AD의 경우 권한을 요청 & 대기시킨다.
            // 권한요청 결과가 수락된 경우 대기시켰던 OfferwallAdapter를 다시 요청한다.
            // 권한요청 결과가 거부된 경우 Activity를 종료한다
            pendingAdapter = adapter;
        }
    }

    /**
     * OfferwallAdapter에서 사용이 필요한 권한들의 값을 확인하고 사용자에게 권한을 요청한다
     * @param adapter 확인할 OfferwallAdapter
     * @param permissions 필요한 권한 리스트
     * @return 필요한 권한이 모두 있는 경우 true
     */
    boolean checkPermissions(OfferwallAdapter adapter, String[] permissions) {
        // Below Android 6.0 permissions are granted at install time, so nothing is requested.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        if(permissions == null) return true;    // 필요한 권한이 없는 OfferwallAdapter의 경우
        boolean requestedNeeded = false;
        final ArrayList<String> requestList = new ArrayList<>();
        // Only missing permissions go into the request; if the platform asks for a rationale for
        // any of them, an explanation dialog is shown first and the request is sent from its OK
        // button.
        for( String permission : permissions)
        {
            if(checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestList.add(permission);
                if(shouldShowRequestPermissionRationale(permission)) requestedNeeded = true;
            }
        }
        // 요청할 권한이 하나도 없는 경우에는 true를 리턴한다
        if(requestList.isEmpty()) return true;

        if(requestedNeeded)
        {
            // 권한이 왜 필요한 지 사용자에게 설명한다
            AlertUtil.showAlertOK(this, String.format(getString(R.string.etc_permission_offerwall), adapter.getNeededPermissionNames()),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Repeats the version check so that requestPermissions, which exists
                            // from API 23 on, is only reached there.
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
                            requestPermissions(requestList.toArray(new String[requestList.size()]), 29);
                        }
                    });
        }
        else
        {
             requestPermissions(requestList.toArray(new String[requestList.size()]), 29);
        }

        // False means a request or its explanation dialog is pending, so the caller must not
        // switch yet.
        return false;
    }

    /**
     * Activity.startActivity override
     * 오퍼월 내의 화면이동에 새 액티비티를 사용하는 경우 LocalActivityManager를 사용해서 내부화한다.
     * @param intent 새 액티비티에 대한 Intent 객체
     */
    @Override
    public void startActivity(Intent intent) {
        // Intents whose component short class name is claimed by any adapter through needEmbed are
        // started inside adContainer by the embedded manager after a 1 ms delay. Intents without
        // an explicit component, or not claimed, launch normally.
        ComponentName componentName = intent.getComponent();
        if(componentName != null && OfferwallManager.getInstance().needEmbed(componentName.getShortClassName())) {
            DelayedCommand command = new DelayedCommand(1);
            command.setData(intent);
            command.setOnCommandResult(new Command.OnCommandCompletedListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    Intent intent = (Intent)command.getData();
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
                    Window window = activityManager.startActivity("unique_per_activity_string", intent);
                    // The started window's decor view is added to fill the container; when no
                    // window comes back, nothing is added.
                    View layout = (window != null ) ? window.getDecorView() : null;
                    if(layout != null) {
                        adContainer.addView(layout, params);
                    }
                }
            });
            command.execute();
        } else {
            super.startActivity(intent);
        }
    }

    /**
     * A manual toggle cancels any pending auto-hide. The flag flips first, then a 100 ms animation
     * scales the height, from 1.0 to 0.0 when hiding and from 0.0 to 1.0 when showing. For
     * example, a 95dp height at 3x density is 285 px, so a frame at 0.5 sets the height to 142.
     */
    void toggleTopRegion() {
        cancelAutoHide();

        final View region = findViewById(R.id.layer_top_region);
        topRegionHidden = !topRegionHidden;
        findViewById(R.id.btn_toggle_updown).setSelected(topRegionHidden);

        ValueAnimator valueAni = new ValueAnimator();
        valueAni.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (Float)animation.getAnimatedValue();
                int height = (int)(topRegionHeight * val);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)topRegion.getLayoutParams();
                lp.height = height;
                topRegion.setLayoutParams(lp);
                // GONE is applied only on a frame whose value is exactly 0 while hiding, so
                // reversing the toggle midway leaves the region visible.
                if(topRegionHidden && val == 0)
                    topRegion.setVisibility(View.GONE);
            }
        } );
        valueAni.setDuration(100);
        valueAni.setTarget(region);

        if(topRegionHidden)
        {
            valueAni.setFloatValues(1.0f, 0.0f);
        }
        else
        {
            // Made visible before the animation starts, since a GONE view would not show its
            // growing height.
            topRegion.setVisibility(View.VISIBLE);
            valueAni.setFloatValues(0.0f, 1.0f);
        }
        valueAni.start();

    }

    void refreshChanceButtons()
    {
        // Shows exactly one of the two chance buttons: the animated pet chance button when the
        // chance type is PetChance, otherwise the cookie chance button with its two counts.
        boolean hasAnimChance = (ChanceManager.getInstance().getCurrentChanceType() == ChanceManager.ChanceType.PetChance);
        if(hasAnimChance)
        {
            ImageView v = (ImageView)findViewById(R.id.btn_pet_chance);
            v.setVisibility(View.VISIBLE);
            findViewById(R.id.btn_cookie_chance).setVisibility(View.GONE);

            try
            {
                v.setImageResource(R.drawable.anim_pet_chance);
                AnimationDrawable rocketAnimation = (AnimationDrawable) v.getDrawable();
                rocketAnimation.start();
            }
            catch (Throwable e) {

            }

        }
        else
        {
            findViewById(R.id.btn_pet_chance).setVisibility(View.GONE);
            findViewById(R.id.btn_cookie_chance).setVisibility(View.VISIBLE);

            // Each count shows the text before the first slash, so "3/10" shows 3; an empty value
            // shows "-".
            String c2Proc = MyProfile.getProfile().getC2Proc();
            if(TextUtil.isEmpty(c2Proc)) ControlUtil.setTextView(this, R.id.tv_best_count, "-");
            else ControlUtil.setTextView(this, R.id.tv_best_count, String.format("%s", c2Proc.split("/")[0]));

            String pProc = MyProfile.getProfile().getPProc();
            if(TextUtil.isEmpty(pProc)) ControlUtil.setTextView(this, R.id.tv_pet_count, "-");
            else ControlUtil.setTextView(this, R.id.tv_pet_count, String.format("%s", pProc.split("/")[0]));
        }
    }

    @Override
    public void onEventDispatched(int notifyCode, Object data) {
        // Only code 25 is handled; other codes are ignored.
        switch(notifyCode) {
            case 25:
                refreshChanceButtons();
                break;
        }
    }

    @Override
    protected String getScreenName() {
        return "오퍼월";
    }
}
