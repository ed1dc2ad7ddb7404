/*
 * Keeps the user's owned items as an array of MyItemInfo, persisted as the profile section
 * "items". Server JSON with isAll other than "N" replaces the array; with "N" each incoming item
 * replaces the entry with the same object ID in place or is appended. A bundle restore removes
 * repeated object IDs and rewrites the file when any were found.
 */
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

public class MPItems extends MPDataBase {
	MyItemInfo[] itemInfos;
	
	@Override
	protected void saveToBundle(Bundle bundle) {
    	bundle.putParcelableArray("myItems", itemInfos);
	}
	
	@Override
	protected void loadFromBundle(Bundle bundle) throws Throwable {
    	// A missing array restores as an empty array and skips the duplicate check.
    	Parcelable[] items = bundle.getParcelableArray("myItems");
    	if ( items == null )
    		itemInfos = new MyItemInfo[0];
    	else {
    		itemInfos = new MyItemInfo[items.length];
    		for ( int i = 0; i < items.length; i++ ) {
    			MyItemInfo iinfo = (MyItemInfo) items[i];
    			itemInfos[i] = iinfo;
    		}
    		checkDuplicated();
    	}
	}

	@Override
	protected void loadFromJSON(JSONObject json, boolean isAll) {
		JSONArray jaData = JSONUtil.getJsonArray(json, "data");
		if ( jaData == null )
			return;
		
		int count = jaData.length();
		boolean jsnIsAll = "N".equals(JSONUtil.getJsonString(json, "isAll")) == false;
		if ( jsnIsAll ) {
			itemInfos = new MyItemInfo[count];
			for ( int i = 0; i < count; i++ ) {
				JSONObject jsn = JSONUtil.getJsonObject(jaData, i);
				itemInfos[i] = new MyItemInfo(jsn);			
			}
			
		} else {
			// Merge example: stored [A, B] with incoming B2 (same object ID as B) and C gives [A,
			// B2, C], with B2 in B's slot.
			ArrayList<MyItemInfo> list = new ArrayList<MyItemInfo>();
			for ( MyItemInfo iinfo : itemInfos )
				list.add(iinfo);
			for ( int i = 0; i < count; i++ ) {
				JSONObject jsn = JSONUtil.getJsonObject(jaData, i);
				MyItemInfo iinfo = new MyItemInfo(jsn);
				int idx = indexOfObjId(list, iinfo.getObjId());
				if ( idx == -1 )
					list.add(iinfo);
				else {
					// Removing and then inserting at the same index keeps every other item in its
					// place.
					list.remove(idx);
					list.add(idx, iinfo);
				}
			}
			itemInfos = list.toArray(new MyItemInfo[0]);
		}
	}

	public MyItemInfo[] getMyItemInfos() {
		return itemInfos;
	}

	/**
	 * Returns every entry whose item ID matches, possibly several, or an empty array; each stored
	 * entry must have a non-null item ID.
	 */
	public MyItemInfo[] findMyItemInfos(String itemId) {
		ArrayList<MyItemInfo> list = new ArrayList<MyItemInfo>();
		for ( MyItemInfo iinfo : itemInfos ) {
			if ( iinfo.getItemId().equals(itemId))
				list.add(iinfo); 
		}
		return list.toArray(new MyItemInfo[0]);
	}
	
	// objId와 동일한 아이템을 찾는다
	int indexOfObjId(ArrayList<MyItemInfo> list, String objId) {
		int count = list.size();
		for ( int i = 0; i < count; i++ ) {
			if ( objId.equals(list.get(i).getObjId()))
				return i;
		}
		return -1;
	}

    /**
     * The first occurrence of each object ID wins; later copies are dropped.
     */
    public void checkDuplicated() {
        if ( itemInfos == null || itemInfos.length == 0 )
			return;
		HashMap<String, Boolean> hmCheck = new HashMap<String, Boolean>();
		ArrayList<MyItemInfo> newList = new ArrayList<MyItemInfo>();
        for( MyItemInfo u : itemInfos) {
            if ( !hmCheck.containsKey(u.getObjId())) {
                newList.add(u);
                hmCheck.put(u.getObjId(), true);
            }
        }
        if ( newList.size() != itemInfos.length ) {
            itemInfos = newList.toArray(new MyItemInfo[0]);
            saveToFile(AppInfo.getInstance().getContext());
        }

    }
	
	@Override
	public String getSectionKey() {
		return "items";
	}
}
