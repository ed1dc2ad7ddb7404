/*
 * Shows a seven-day attendance reward table and, when a reward was just granted, a balloon
 * describing it. On creation it reloads user data. When that finishes, it either draws the table
 * from the cached reward list or first asks the server for today's reward, which also refreshes
 * the profile and the list. The layout depends on the seventh day's reward type; each day slot is
 * then bound, and a returned reward object fills the balloon, whose item or pet message is written
 * once the preview resource loads. The fields rewards, attendedDay and todayReward carry state
 * between these steps.
 */
package com.qualavik.mylittlepet.ui.main;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.pattern.Command;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.DisplayUtil;
import app.util.JSONUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.AttReward;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import org.json.JSONObject;

public class AttendanceCheckActivity extends BaseActivity implements ObjControlBase.OnObjResourceReadyEvent {
    // 출석 보상 목록
    AttReward[] rewards;
    // 출석한 일수
    int attendedDay;
    // 출석 보상
    JSONObject todayReward;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The result arrives later in handleOnUserDataReady, which drives everything else on this
        // screen.
        requestAllUserData(true, 0);
    }

    /**
     * 유저 데이타 로딩 완료
     * @param success 로딩 결과
     */
    @Override
    protected void handleOnUserDataReady(boolean success) {
        super.handleOnUserDataReady(success);

        // On failure the message comes from lastErrorCommand. Retry repeats the same load and
        // lands back here, while cancel closes the screen.
        if ( !success ) {
            AlertUtil.showAlertConfirm(this, true, lastErrorCommand.getErrorMsg(),
                    getString(R.string.common_button_retry), getString(R.string.common_button_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestAllUserData(true, 0);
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

        // The cached list can be null; the branch below then falls through to the server request.
        rewards = MyProfile.getProfile().getAttRewards();

        // 오늘 보상이 없고 보상목록이 있으면 보상표를 보여주고, 아니면 서버에 보상을 요청한다
        if ( !MyProfile.getProfile().hasTodayAttReward() && rewards != null )
            showRewardLayout();
        else
            requestReward();
    }

    /**
     * 보상표를 로딩후 보여준다
     */
    void showRewardLayout() {
        // This reads rewards[6], so the reward list must hold at least seven entries before this
        // method runs.
        int layoutId = R.layout.activity_attendance_check_petspin;
        // 7일째 보상이 펫이면 다른 레이아웃을 사용한다
        if ( "P".equals(rewards[6].getType()) ) {
            layoutId = R.layout.activity_attendance_check_pet;
        }

        // setContentView must come before setupViews, because every findViewById there resolves
        // against the chosen layout.
        setContentView(layoutId);

        setupViews();
    }

    /**
     * 출석보상 & 보상목록 서버에 요청
     */
    void requestReward() {
        // The progress dialog stays up until the command's callback hides it.
        AlertUtil.showProgress(this);

        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("GetAttReward"));
        // Attaches user data to the request, so the response can carry the login data that
        // onRewardResult hands to setLoginData.
        MyProfile.getInstance().addUserDataSerial(cmd, MyProfile.FLAG_USER_EXCEPT_NOTICE_LIST, false);

        // 오늘 보상이 이미 있다면 다음 출석일(7일 다음은 1일)을 같이 보낸다
        if ( MyProfile.getProfile().hasTodayAttReward() ) {
            int lastAttDay = MyProfile.getProfile().getAttProc();
            // The day counter wraps after seven: a last day of 3 sends day=4, and a last day of 7
            // gives 8, which becomes 1.
            int nextDay = lastAttDay + 1;
            if ( nextDay > 7 )
                nextDay = 1;
            cmd.addPostBodyVariable("day", "" + nextDay);
        }

        cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                // The reply can arrive after the activity is gone. In that case no dialog or view
                // is touched, not even the progress dialog.
                if ( isActivityDestroyed )
                    return;
                AlertUtil.hideProgress(AttendanceCheckActivity.this);

                onRewardResult((JSONCommand)command);
            }
        });

        cmd.execute();
    }

    /**
     * 출석보상 & 보상목록 리턴
     * @param cmd 서버 커맨드 객체
     */
    void onRewardResult(JSONCommand cmd) {
        // Any non-zero error code shows the server message and closes the screen once the user
        // confirms.
        if ( cmd.getErrorCode() != 0 ) {
            AlertUtil.showAlertOK(this, cmd.getErrorMsg(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            return;
        }

        // 회원 데이타, 출석 보상목록 갱신
        MyProfile.getInstance().setLoginData(cmd.getBody(), false);
        // The list is replaced from the response's attReward array and then read back. This way
        // rewards reflects the server copy before showRewardLayout indexes it.
        MyProfile.getProfile().setAttReward(JSONUtil.getJsonArray(cmd.getBody(), "attReward"));
        rewards = MyProfile.getProfile().getAttRewards();
        // If this ends up null, setupViews hides the reward balloon.
        todayReward = JSONUtil.getJsonObject(cmd.getBody(), "reward");

        showRewardLayout();
    }

    /**
     * 보상 뷰들을 초기화한다
     */
    void setupViews() {
        // 출석한 일수를 가져온다
        try {
            // A failure here is swallowed. attendedDay then keeps its previous value, which is 0
            // before the first assignment.
            attendedDay = Integer.valueOf(MyProfile.getProfile().getAttProc());
        }
        catch ( Throwable ex ) {}

        ViewGroup list = (ViewGroup) findViewById(R.id.layer_reward_list);
        // Slots are found by the tags day1 to day7, and a missing tag just skips that day. A slot
        // counts as attended when its index is below attendedDay; for example, 3 checks day1 to
        // day3.
        for ( int i = 0 ; i < 7 ; ++i ) {
            FrameLayout v = (FrameLayout) list.findViewWithTag(String.format("day%d", i + 1));
            if ( v == null )
                continue;

            bindDayItem(i, v, rewards[i], i < attendedDay);
        }

        // 닫기 버튼 핸들러 설정
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Tapping anywhere on the root view also closes the screen.
        findViewById(R.id.root_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 받은 보상 정보 표시
        if ( todayReward != null ) {
            // The balloon appears only when the server returned a reward during this visit.
            View v = findViewById(R.id.layer_reward_balloon);
            v.setVisibility(View.VISIBLE);
            FrameLayout layer = (FrameLayout) v.findViewById(R.id.layer_container);
            bindRewardBalloon(layer);
        }
        else {
            findViewById(R.id.layer_reward_balloon).setVisibility(View.GONE);
        }
    }

    /**
     * img_x%d 이미지 ID를 획득
     */
    int getCountImageId(int num) {
        // Resolves a drawable by name at runtime; for example, num 5 looks up img_x5.
        // getIdentifier returns 0 when no such drawable exists.
        return getResources().getIdentifier(String.format("img_x%d", num), "drawable", getPackageName());
    }

    /**
     * 일자 아이템뷰를 바인딩 한다
     * @param dayIndex 일자(0~6)
     * @param v 바인딩 대상
     * @param reward 보상 데이타
     * @param attended 해당일에 출석했는지 여부
     */
    void bindDayItem(int dayIndex, FrameLayout v, AttReward reward, boolean attended) {
        // Days one to six are rebuilt from a shared item layout. Day seven keeps the views of the
        // activity layout and only updates its count image.
        if ( dayIndex < 6 ) {
            v.removeAllViews();
            View childView = safeInflate(R.layout.view_att_reward_item, v);
            v.addView(childView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            int dayImgId = getDayImageId(dayIndex);
            ((ImageView) v.findViewById(R.id.iv_day_txt)).setImageResource(dayImgId);

            // Cookie amounts are parsed from the reward text, items and toys use getCnt, and
            // actions always show one. An unknown type leaves count at 0.
            int count = 0;
            String type = reward.getType();
            ImageView reward_img = (ImageView) v.findViewById(R.id.iv_reward_img);
            if ( "C".equals(type) || "2".equals(type) ) {
                reward_img.setImageResource(R.drawable.img_attreward_cookie);
                count = Integer.valueOf(reward.getReward());
            }
            else if ( "I".equals(type) ) {
                reward_img.setImageResource(R.drawable.img_attreward_item);
                count = reward.getCnt();
            }
            else if ( "T".equals(type) ) {
                reward_img.setImageResource(R.drawable.img_attreward_toy);
                count = reward.getCnt();
            }
            else if ( "A".equals(type) || "1".equals(type) ) {
                reward_img.setImageResource(R.drawable.img_attreward_action);
                count = 1;
            }

            ImageView countView = (ImageView) v.findViewById(R.id.iv_count_txt);
            // 수량 이미지를 표시한다
            countView.setImageResource(getCountImageId(count));
        }
        else {
            // 7일째: 스핀코인이면 보상값, 아니면 수량을 표시한다
            ImageView countView = (ImageView) v.findViewById(R.id.iv_count_txt);
            if ( countView != null ) {
                if ( "S".equals(reward.getType()) ) {
                    // A spin coin reward shows 7 when its reward text does not parse as a number.
                    int num = 7;
                    try {
                        num = Integer.valueOf(reward.getReward());
                    }
                    catch ( Throwable ex ) {}
                    countView.setImageResource(getCountImageId(num));
                }
                else {
                    countView.setImageResource(getCountImageId(reward.getCnt()));
                }
            }
        }
        // Attended days show the mask and check mark and select the panel. Other days hide them
        // with INVISIBLE, so their space is kept.
        int visible = attended ? View.VISIBLE : View.INVISIBLE;
        v.findViewById(R.id.iv_reward_mask).setVisibility(visible);
        v.findViewById(R.id.iv_reward_check).setVisibility(visible);
        v.findViewById(R.id.iv_day_panel).setSelected(attended);
    }

    /**
     * 보상 말풍선 바인딩
     * @param v 보상 이미지를 추가할 레이아웃
     */
    void bindRewardBalloon(FrameLayout v) {
        // attendedDay here is the value read in setupViews, which runs before this method.
        String msg_day = String.format(getString(R.string.attend_ui_reward_message), attendedDay);
        ControlUtil.setTextView(this, R.id.tv_reward_day, msg_day);
        // 보상 타입과 정보에 따라 메시지를 표시한다
        String type = JSONUtil.getJsonString(todayReward, "type");
        // Items, toys, action rewards and pets get a preview control, and their message is written
        // later in onObjResourceReady. Cookie and spin rewards set their message right away.
        if ( "I".equals(type) ) {
            // 아이템
            String itemId = JSONUtil.getJsonString(todayReward, "itemId");
            addRewardControl(v, type, "item", itemId, -1, 1.0f);
        }
        else if ( "T".equals(type) ) {
            // 장난감
            String itemId = JSONUtil.getJsonString(todayReward, "itemId");
            addRewardControl(v, type, "item", itemId, -1, 1.0f);
        }
        else if ( "1".equals(type) || "A".equals(type) ) {
            // 펫액션
            String petId = JSONUtil.getJsonString(todayReward, "petId");
            int actionId = JSONUtil.getJsonInt(todayReward, "actionId", -1);
            // Pet previews are drawn at 0.7 scale, while items and toys use 1.0.
            addRewardControl(v, type, "pet", petId, actionId, 0.7f);
        }
        else if ( "P".equals(type) ) {
            // 펫
            String petId = JSONUtil.getJsonString(todayReward, "petId");
            addRewardControl(v, type, "pet", petId, -1, 0.7f);
        }
        else if ( "2".equals(type) || "C".equals(type) ) {
            // 쿠키
            addCookieIcon(v);
            // The third argument, 0, is the fallback count when the field is absent.
            int cookie_cnt = JSONUtil.getJsonInt(todayReward, "cookie", 0);
            String msg_cookie = String.format(getString(R.string.attend_ui_reward_cookie_count), attendedDay, TextUtil.getCommaNumber(cookie_cnt));
            ControlUtil.setTextView(this, R.id.tv_reward_count, msg_cookie);
        }
        else if ( "S".equals(type) ) {
            // 스핀코인
            addSpinIcon(v);
            int spin_cnt = JSONUtil.getJsonInt(todayReward, "spin", 0);
            String msg_spin = String.format(getString(R.string.attend_ui_reward_spin_count), attendedDay, TextUtil.getCommaNumber(spin_cnt));
            ControlUtil.setTextView(this, R.id.tv_reward_count, msg_spin);
        }
    }

    /***
     * 펫 또는 플레이 아이템오브젝트 표시
     * @param parent 추가할 부모 레이아웃
     * @param type 타입(1,A : 펫행동, T:장난감, I:아이템, P:펫)
     * @param category 리소스 종류(item 또는 pet)
     * @param objId item_id 또는 펫ID
     * @param actionId 펫행동 ID
     * @param scale 표시 스케일
     */
    void addRewardControl(FrameLayout parent, String type, String category, String objId, int actionId, float scale) {
        // The control is set up as a fixed, non-touchable preview, and an action id other than -1
        // pins a specific action.
        ItemControl itemCtl = new ItemControl(this, false);
        itemCtl.setCanMove(false);
        itemCtl.setIgnorePositionOffset(true);
        itemCtl.setTouchable(false);
        itemCtl.setNeedCache(false);
        itemCtl.setIsPreview(true);
        if ( "I".equals(type) || "T".equals(type) )
            itemCtl.setResetEvent("preview");
        itemCtl.setViewScale(scale);
        if ( actionId != -1 )
            itemCtl.setFixedActionId(actionId);

        // The object is placed 40dp in on both axes of the container.
        int imgSize = DisplayUtil.PixelFromDP(40);
        itemCtl.moveObjPosition(new Point(imgSize, imgSize), false);
        itemCtl.setIgnorePositionOffset(true);

        parent.addView(itemCtl);

        // Loading starts from the category and id pair, and completion reaches onObjResourceReady
        // through the listener registered next.
        itemCtl.setResInfo(category, objId);
        itemCtl.setObjResourceEvent(this);
    }

    /**
     * 쿠키 이미지를 선물아이콘으로 표시
     * @param v 추가 대상 레이아웃
     */
    void addCookieIcon(FrameLayout v) {
        ImageView iv = new ImageView(this);
        iv.setScaleX(0.75f);
        iv.setScaleY(0.75f);
        iv.setImageResource(R.drawable.img_gift_cookie);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        v.addView(iv, lp);
    }

    void addSpinIcon(FrameLayout v) {
        // Works like addCookieIcon, but uses the spin drawable enlarged to 1.7 times.
        ImageView iv = new ImageView(this);
        iv.setImageResource(R.drawable.btn_pet_spin);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        iv.setScaleX(1.7f);
        iv.setScaleY(1.7f);
        v.addView(iv, lp);
    }
    /**
     * 오브젝트 리소스 로딩이 완료됨
     * @param ctl 대상 리소스 컨트롤
     */
    @Override
    public void onObjResourceReady(ObjControlBase ctl) {
        // Controls are only registered from addRewardControl, which runs only when todayReward is
        // set, so it is non-null here.
        ObjResource res = ctl.getObjResource();
        String name = res.getObjInfo().getName();

        String msg = null;

        // 펫액션, 펫 이라면, 별도 메시지를 표시한다
        int cnt = JSONUtil.getJsonInt(todayReward, "cnt", 1);
        String type = JSONUtil.getJsonString(todayReward, "type");
        if ( "1".equals(type) || "A".equals(type) ) {
            msg = String.format(getString(R.string.attend_ui_reward_action), attendedDay);
            int actionId = JSONUtil.getJsonInt(todayReward, "actionId", 0);
            ObjAction action = res.getObjActionById(actionId);
            // Event-category actions shrink to 0.15 scale, and the image size is recalculated so
            // the new scale is applied.
            if ( action != null && action.isCategory("event") ) {
                // 이벤트 행동이면 사이즈 줄임..
                ctl.setViewScale(0.15f);
                ctl.recalcImageViewSize();
            }
        }
        else if ( "P".equals(type) ) {
            // 펫
            msg = String.format(getString(R.string.attend_ui_reward_pet_count), attendedDay, name, TextUtil.getBottomLetterEulRul(name));
        }
        else {
            // 나머지(장난감, 아이템)는 이름과 수량을 표시한다
            msg = String.format(getString(R.string.attend_ui_reward_item_count), attendedDay, name, TextUtil.getCommaNumber(cnt));
        }
        ControlUtil.setTextView(this, R.id.tv_reward_count, msg);
    }

    /**
     * A failed load leaves the balloon's count text as it was.
     */
    @Override
    public void onObjResourceFailed(ObjControlBase ctl) {

    }

    /**
     * 일자 이미지ID를 획득하는데 필요
     * @param index 일자(0, 1, 2, ...)
     * @return 일자 이미지 리소스ID
     */
    int getDayImageId(int index) {
        // Indexes outside 0 to 6 fall back to the day-one image.
        switch(index) {
            case 0: return R.drawable.img_day1;
            case 1: return R.drawable.img_day2;
            case 2: return R.drawable.img_day3;
            case 3: return R.drawable.img_day4;
            case 4: return R.drawable.img_day5;
            case 5: return R.drawable.img_day6;
            case 6: return R.drawable.img_day7;
        }
        return R.drawable.img_day1;
    }

    @Override
    protected String getScreenName() {
        return "출석체크";
    }
}
