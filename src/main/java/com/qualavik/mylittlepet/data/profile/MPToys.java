package com.qualavik.mylittlepet.data.profile;

import android.os.Bundle;
import android.os.Parcelable;

import app.util.JSONUtil;

import com.qualavik.mylittlepet.data.MyItemInfo;
import com.qualavik.mylittlepet.global.AppInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the user's toys. Partial updates are merged by objId, and repeated objIds are removed on
 * restore.
 */
public class MPToys extends MPDataBase {

    MyItemInfo[]	myToys;

    @Override
    protected void saveToBundle(Bundle bundle) {
        bundle.putParcelableArray("myToys", myToys);
    }
    
    @Override
    protected void loadFromBundle(Bundle bundle) throws Throwable {
    	Parcelable[] parcArray = bundle.getParcelableArray("myToys");
    	// A bundle without the array leaves an empty list, never null.
    	if(parcArray == null) {
    		myToys = new MyItemInfo[0];
    		return;
    	}
    	
        myToys = new MyItemInfo[parcArray.length];
        for(int i=0; i<parcArray.length; i++)
        	myToys[i] = (MyItemInfo)parcArray[i];

        // May drop repeated objIds and rewrite the saved file while restoring.
        checkDuplicated();
    }

    @Override
    protected void loadFromJSON(JSONObject jsonObj, boolean forStart) {
    	JSONArray listJSON = JSONUtil.getJsonArray(jsonObj, "data");
    	if(listJSON == null) return;
    	
    	int nCount = listJSON.length();
    	// A missing "isAll" means a full replacement. Only "N" merges the received toys into the
    	// current ones.
    	boolean isAll = !"N".equals(JSONUtil.getJsonString(jsonObj, "isAll"));	// 달라진 것만 받아왔는가?
    	if(isAll) {
    		myToys = new MyItemInfo[nCount];
    		for(int i=0; i<nCount; i++)
    			myToys[i] = new MyItemInfo(JSONUtil.getJsonObject(listJSON, i));
    	} else {
    		ArrayList<MyItemInfo> aryList = new ArrayList<MyItemInfo>();
    		// 기존의 정보를 먼저 등록하고
    		for(MyItemInfo info : myToys)
    			aryList.add(info);
    		
    		// 새로 받은 정보를 합친다.
    		for (int i = 0; i < nCount; i++) {
    			MyItemInfo newInfo = new MyItemInfo(JSONUtil.getJsonObject(listJSON, i));
    			int nIndex = findToyIndex(aryList, newInfo.getObjId());
    			if(nIndex == -1)
    				aryList.add(newInfo);
    			else {
    				// A known objId is replaced in place, keeping its order, and new ones are
    				// appended.
    				aryList.remove(nIndex);
    				aryList.add(nIndex, newInfo);
    			}
    		}
    		// ArrayList를 다시 배열로 저장해 준다.
    		myToys = aryList.toArray(new MyItemInfo[0]);
    	}
    }

    // itemId를 가지고 해당하는 toy들을 찾음
    public MyItemInfo[] findMyToyInfos(String itemId) {
        ArrayList<MyItemInfo> aryList = new ArrayList<MyItemInfo>();
        for (MyItemInfo info : myToys) {
            if (info.getItemId().equals(itemId))
                aryList.add(info);
        }
        return aryList.toArray(new MyItemInfo[0]);
    }
    
    int findToyIndex(ArrayList<MyItemInfo> aryList, String objId) {
    	int nCount = aryList.size();
    	for(int i=0; i<nCount; i++) {
    		MyItemInfo info = aryList.get(i);
			if(objId.equals(info.getObjId()))
				return i;
    	}
    	return -1;
    }

    /**
     * 나의 데이터 중에 object ID가 중복된 부분이 있으면 지우고 저장함
     */
    public void checkDuplicated() {
    	if(myToys == null || myToys.length == 0) return;

        HashMap<String, Boolean> toyMap = new HashMap<String, Boolean>();       // 맵을 하나 생성하고
        ArrayList<MyItemInfo> aryList = new ArrayList<MyItemInfo>();                // 중복되지 않은 아이템을 담을 리스트를 하나 생성해서
        for(MyItemInfo itemInfo : myToys) {                                  // 아이템 리스트를 도는데
            // Keeps the first occurrence of each objId in order. The file is rewritten only when
            // something was dropped.
            if(!toyMap.containsKey(itemInfo.getObjId())) {                           // 맵에 이 아이템이 있다면 중복되었다는 뜻이니까
                aryList.add(itemInfo);                                           // 중복되지 않은 것만 리스트에 등록해 넣고
                toyMap.put(itemInfo.getObjId(), true);                           // 이녀석이 리스트에 등록되었다는 맵 정보도 넣어 둬서,  다음에도 이 아이템이 또 있으면 중복되었다는 체크가 되게 함
            }
        }
        if(aryList.size() != myToys.length) {
            myToys = aryList.toArray(new MyItemInfo[0]);
            saveToFile(AppInfo.getInstance().getContext());
        }
    }


	@Override
	public String getSectionKey() {
		return "toys";
	}

}
