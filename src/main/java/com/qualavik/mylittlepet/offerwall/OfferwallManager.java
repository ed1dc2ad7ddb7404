package com.qualavik.mylittlepet.offerwall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * 각 오퍼월 채널의 Adapter를 관리하는 매니저 객체.
 */
public class OfferwallManager {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    static OfferwallManager instance;
    HashMap<String,OfferwallAdapter> adapters = new HashMap<>();

    /**
     * Instantiated in this order by init.
     */
    Class[] adapterClasses = {
            TnkAdapter.class, IGAAdapter.class, NASAdapter.class, TapjoyAdapter.class, AdsyncAdapter.class, FyberAdapter.class, PersonalyAdapter.class
    };

    public static OfferwallManager getInstance() {
        // Created lazily here instead of at class load.
        if (instance == null) instance = new OfferwallManager();
        return instance;
    }

    OfferwallManager() {
    }

    /**
     * OfferwallAdapter를 상속 받은 Adapter 객체를 인스턴스화 시키고, 목록에 등록한다.
     * 각 Adapter 객체의 onCreate 등의 call back을 위해 리스트로 보관한다.
     * @param context Application Context
     */
    public void init(Context context) {
        for( Class adapterClass : adapterClasses) {
            try {
                // A class that fails to instantiate or initialise is logged and skipped.
                // getAdapter then returns null for its name, and no tab is shown for it.
                OfferwallAdapter adapter = (OfferwallAdapter)adapterClass.newInstance();
                adapter.initApplication(context);
                // Keyed by getName. A later adapter with the same name replaces the earlier one.
                adapters.put(adapter.getName(), adapter);
            }
            catch( Throwable e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 등록된 Adapter들 중에서 특정 이름의 Adapter 객체를 찾아 리턴한다.
     * @param adapterName 찾을 Adapter의 이름
     * @return 찾아진 Adapter 객체
     */
    public OfferwallAdapter getAdapter(String adapterName) { return adapters.get(adapterName); }

    /**
     * 등록된 Adapter의 class별 override 메소드를 호출한다: onCreate
     * @param activity 현재 모든 offerwall을 담당하는 Activity 객체
     */
    public void handleOnCreate(Activity activity) {
        // HashMap order, not adapterClasses order, decides the call order for every handler here.
        for( OfferwallAdapter adapter : adapters.values()) adapter.onCreate(activity);
    }

    /**
     * 등록된 Adapter의 class별 override 메소드를 호출한다: onDestroy
     */
    public void handleOnDestroy() {
        for( OfferwallAdapter adapter : adapters.values()) adapter.onDestroy();
    }

    /**
     * 등록된 Adapter의 class별 override 메소드를 호출한다: onResume
     */
    public void handleOnResume() {
        for( OfferwallAdapter adapter : adapters.values()) adapter.onResume();
    }

    /**
     * 등록된 Adapter의 class별 override 메소드를 호출한다: onPause
     */
    public void handleOnPause() {
        for( OfferwallAdapter adapter : adapters.values()) adapter.onPause();
    }

    /**
     * 등록된 Adapter의 class별 override 메소드를 호출한다: onStart
     */
    public void handleOnStart() {
        for( OfferwallAdapter adapter : adapters.values()) adapter.onStart();
    }

    /**
     * 등록된 Adapter의 class별 override 메소드를 호출한다: onStop
     */
    public void handleOnStop() {
        for( OfferwallAdapter adapter : adapters.values()) adapter.onStop();
    }

    /**
     * 등록된 Adapter의 class별 override 메소드를 호출한다: onActivityResult
     * 등록된 모든 Adapter에 전달하여 true가 리턴된 경우 즉시 종료하고, 모두 false가 리턴된 경우 상위 클래스로 전달한다.
     * @param requestCode ActivityResult requestCode
     * @param resultCode ActivityResult result code
     * @param data result 데이타
     * @return 처리한 Adapter가 있으면 true
     */
    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // The first adapter returning true wins, and the rest are not asked.
        for (OfferwallAdapter adapter : adapters.values()) {
            if(adapter.onActivityResult(requestCode, resultCode, data))
                return true;
        }
        return false;
    }

    /**
     * 등록된 Adapter의 class별 override 메소드를 호출한다: needEmbed
     * 등록된 모든 Adapter에 전달하여 true가 리턴된 경우 즉시 종료하고, 모두 false가 리턴된 경우 false로 종료한다.
     * @param activityName 새로 startActivity 할 Activity의 이름
     * @return 내장해야 하는 경우 true
     */
    public boolean needEmbed(String activityName) {
        for( OfferwallAdapter adapter : adapters.values()) {
            // Any single adapter claiming the class name is enough to embed it.
            if(adapter.needEmbed(activityName)) return true;
        }
        return false;
    }
}
