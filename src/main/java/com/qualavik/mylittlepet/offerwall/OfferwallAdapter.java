package com.qualavik.mylittlepet.offerwall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import app.pattern.JSONCommand;

import com.qualavik.mylittlepet.global.MyProfile;

/**
 * 오퍼월 시작 요청을 처리하기 위한 Adapter 객체의 추상 클래스
 */
public abstract class OfferwallAdapter {
    /**
     * Set in onCreate and null after onDestroy. Valid only between those two calls.
     */
    protected Activity activity;

    /**
     * 객체가 생성될 때 Activity 객체 등을 보관한다.
     * @param activity 오퍼월을 담당하는 액티비티
     */
    public void onCreate(Activity activity) {
        this.activity = activity;
    }

    /**
     * 객체가 삭제될 때 Activity 객체 등을 해제한다.
     */
    public void onDestroy() {
        activity = null;
    }

    /**
     * 채널 작업을 위한 어플리케이션 초기화가 필요한 경우 사용한다
     * @param context application context
     */
    public void initApplication(Context context) {}

    /**
     * 사용하는 오퍼월의 이름을 리턴한다
     * @return 오퍼월의 이름
     */
    public abstract String getName();

    /**
     * 오퍼월을 선택하는 화면의 텝에 표시되는 이름을 리턴한다.
     * @return 화면에 표시되는 이름
     */
    public abstract String getDisplayName();

    /**
     * 오퍼월이 시작될 때 포인트 적립을 위한 userId를 생성한다.
     * @return 광고 시스템에 사용될 userId
     */
    protected String getAdUserId() {
        // The member uid is joined to the time offset by "_". With uid "abc" and offset 120 this
        // gives "abc_120".
        MyProfile profile = MyProfile.getInstance();
        return profile.getMemberUid() + "_" + JSONCommand.getTimeOffset();
    }

    /**
     * OnResume override
     * 오퍼월이 화면에 어떤 식으로든 노출되었다가 다시 보여지는 상황일 때,
     * 내부 처리가 필요한 광고 채널의 사용에 필요한 상태을 변경한다.
     */
    public void onResume() {}

    /**
     * OnPause override
     * 오퍼월이 더이상 사용자의 화면에서 보이지 않을 때,
     * 내부 처리가 필요한 광고 채널의 사용에 필요한 상태을 변경한다.
     */
    public void onPause() {}

    /**
     * OnActivate override
     * 여러개의 오퍼월 중 현재 화면에 오퍼월이 active 되었을 때,
     * 내부 처리가 필요한 광고 채널의 사용에 필요한 상태을 변경한다.
     */
    public void onActivate() {}

    /**
     * onDeactivate override
     * 여러개의 오퍼월 중 하나가 선택되는 경우 기존 오퍼월의 deactive 을 통보한다.
     * 내부 처리가 필요한 광고 채널의 사용에 필요한 상태을 변경한다.
     */
    public void onDeactivate() {}

    /**
     * OnStart override
     * 오퍼월이 일단 화면에 만들어진 후,
     * 내부 처리가 필요한 광고 채널의 사용에 필요한 상태을 변경한다.
     */
    public void onStart() {}

    /**
     * OnStop override
     * 오퍼월이 더이상 사용자의 화면에서 보이지 않을 때,
     * 내부 처리가 필요한 광고 채널의 사용에 필요한 상태을 변경한다.
     */
    public void onStop() {}

    /**
     * OnActivityResult override
     * @param requestCode requestCode
     * @param resultCode resultCode
     * @param data Intent data
     * @return 처리된 경우 true, 처리안한 경우 false
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return false; }

    /**
     * 오퍼월을 화면 안에 내장하여 표시할 수 있는지 리턴한다.
     * @return 내장방식이면 true
     */
    public abstract boolean canEmbed();

    /**
     * 시작하려는 액티비티를 오퍼월 화면 안에 내장해야 하는지 리턴한다.
     * @param className 시작하려는 액티비티의 이름
     * @return 내장해야 하면 true
     */
    public abstract boolean needEmbed(String className);

    /**
     * 실제로 offerwall 요청 API를 호출한다.
     * @param activity 기존에 실행중이던 Activity
     * @param adContainer Activity 위에 표시될 layout
     */
    public void startOfferwall(Activity activity, FrameLayout adContainer) {}

    /**
     * 오퍼월 채널에 따라 권한을 요청해야 하는 경우가 있다.
     * 이같은 경우 해당 메소드에서 필요한 권한들을 리턴한다.
     * @return 시작을 위해 필요한 권한들을 제공한다. (null인 경우 필요없음...)
     */
    public abstract String[] getNeededPermission();

    /**
     * 오퍼월 시작을 위한 권한이 필요한 채널의 권한명을 리턴한다.
     * @return 한글화된 권한명세
     */
    public abstract String getNeededPermissionNames();
}
