/*
 * Holds the player's rooms as an array of UserRoomInfo. The array is kept across restarts through
 * a Bundle under "myRoomInfos" and is filled from server JSON, whose "data" array either replaces
 * the whole list or is merged into it. Merges match rooms by room number, so an updated room keeps
 * its position and a new room goes at the end. Lookups scan the array in order and return the
 * first match.
 */
package com.qualavik.mylittlepet.data.profile;

import android.os.Bundle;
import android.os.Parcelable;

import app.util.JSONUtil;

import com.qualavik.mylittlepet.data.RoomItemInfo;
import com.qualavik.mylittlepet.data.UserRoomInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MPRooms extends MPDataBase {

	/**
	 * Null until one of the load methods runs; the bundle load turns a missing array into an empty
	 * one.
	 */
	UserRoomInfo[]	myRoomInfos;

	@Override
	protected void saveToBundle(Bundle bundle) {
		bundle.putParcelableArray("myRoomInfos", myRoomInfos);
	}

	@Override
	protected void loadFromBundle(Bundle bundle) throws Throwable {
    	Parcelable[] parcArray = bundle.getParcelableArray("myRoomInfos");
    	// A bundle without the key gives zero rooms rather than null.
    	if(parcArray == null) {
    		myRoomInfos = new UserRoomInfo[0];
    		return;
    	}
    	
        myRoomInfos = new UserRoomInfo[parcArray.length];
        for(int i=0; i<parcArray.length; i++)
        	myRoomInfos[i] = (UserRoomInfo)parcArray[i];
    }

	@SuppressWarnings("unchecked")
	@Override
	protected void loadFromJSON(JSONObject jsonObj, boolean update) {
    	JSONArray listJson = JSONUtil.getJsonArray(jsonObj, "data");
    	if(listJson == null) return;
    	
    	int nCount = listJson.length();
    	// Only the exact value "N" marks a partial update to merge; any other value, or none,
    	// replaces the list.
    	boolean isAll = !"N".equals(JSONUtil.getJsonString(jsonObj, "isAll"));	// 달라진 것만 받아왔는가?
    	if(isAll) {
    		myRoomInfos = new UserRoomInfo[nCount];
    		for(int i=0; i<nCount; i++) {
    			myRoomInfos[i] = new UserRoomInfo(JSONUtil.getJsonObject(listJson, i));
    		}
    	} else {
    		ArrayList<UserRoomInfo> aryList = new ArrayList<UserRoomInfo>();
    		// 기존의 정보를 먼저 등록하고
    		for(UserRoomInfo info : myRoomInfos)
    			aryList.add(info);
    		
    		// 새로 받은 정보를 합친다.
    		for (int i = 0; i < nCount; i++) {
    			UserRoomInfo newInfo = new UserRoomInfo(JSONUtil.getJsonObject(listJson, i));
    			// Example: existing rooms [1,2,3] and incoming [2,5] give [1,2',3,5]: room 2 is
    			// replaced at index 1 and room 5 is appended.
    			int nIndex = findRoomIndex(aryList, newInfo.getRoomNo());
    			if(nIndex == -1)
    				aryList.add(newInfo);
    			else {
    				// Removing and then inserting at the same index swaps the entry without
    				// shifting its neighbours.
    				aryList.remove(nIndex);
    				aryList.add(nIndex, newInfo);
    			}
    		}
    		// ArrayList를 다시 배열로 저장해 준다.
    		myRoomInfos = aryList.toArray(new UserRoomInfo[0]);
    	}
    }
    
    int findRoomIndex(ArrayList<UserRoomInfo> aryList, int roomNo) {
    	int nCount = aryList.size();
    	for(int i=0; i<nCount; i++) {
    		UserRoomInfo info = aryList.get(i);
    		if(roomNo == info.getRoomNo())
    			return i;
    	}
    	return -1;
    }
    
    /**
     * Counts every matching item in every room except excludeRoomNo, so two copies in one room
     * count as two.
     */
    public int getMyItemCount(String itemId, int excludeRoomNo) {
    	int nCount = 0;
    	for(UserRoomInfo info : myRoomInfos) {
    		if(info.getRoomNo() == excludeRoomNo) continue;
    		
    		RoomItemInfo[] items = info.getItemInfos();
    		for(RoomItemInfo item : items)
    			if(itemId.equals(item.getItemId()))
    				nCount++;
    	}
    	return nCount;
    }
    
    /**
     * Matches object ids rather than item ids, so it checks one specific placed instance against
     * the other rooms.
     */
    public boolean isInUseRoomItem(String objId, int excludeRoomNo) {
       	for(UserRoomInfo info : myRoomInfos) {
    		if(info.getRoomNo() == excludeRoomNo) continue;

    		RoomItemInfo[] itemInfos = info.getItemInfos();
			for(RoomItemInfo itemInfo : itemInfos)
				if(objId.equals(itemInfo.getObjId()))
					return true;
    	}
    	return false;
    }

    // 방 관련
    public UserRoomInfo[] getMyRoomInfos() {
    	return myRoomInfos;
    }
    
    // Default 방을 가져옴 - 없으면 첫번째 방
    public UserRoomInfo getDefaultRoomInfo() {
    	// Null only when there are no rooms; otherwise the first room flagged default, else the
    	// first room.
    	if(myRoomInfos == null || myRoomInfos.length == 0) return null;
    	for(UserRoomInfo info : myRoomInfos)
    		if(info.isDefault()) return info;
    	
    	return myRoomInfos[0];
    }
    
    public int getMyRoomCount() {
    	if(myRoomInfos == null) return 0;
    	return myRoomInfos.length;
    }
    
    public UserRoomInfo findMyRoomByNo(int roomNo) {
    	if(myRoomInfos == null) return null;
    	for(UserRoomInfo info : myRoomInfos) {
    		if(info.getRoomNo() == roomNo)
    			return info;
    	}
    	return null;
    }

    public UserRoomInfo findMyRoomByColor(int colorId) {
    	if(myRoomInfos == null) return null;
    	for(UserRoomInfo info : myRoomInfos) {
    		if(info.getColor() == colorId)
    			return info;
    	}
    	return null;
    }
	@Override
	public String getSectionKey() {
		return "rooms";
	}
}
