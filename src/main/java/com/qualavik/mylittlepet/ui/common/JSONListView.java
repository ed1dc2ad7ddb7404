/*
 * Specializes JSONListViewBase for plain JSONObject items, passing each through unchanged unless
 * it comes from a blocked friend.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.util.AttributeSet;

import app.util.JSONUtil;

import com.qualavik.mylittlepet.global.MyProfile;

import org.json.JSONObject;

public class JSONListView extends JSONListViewBase<JSONObject> {
	
	public JSONListView(Context context) {
		super(context);
	}

	public JSONListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected JSONObject parseItemData(JSONObject itemData) {
		String type = JSONUtil.getJsonString(itemData, "type");
		// Only the four types CR, CL, CW and CM have their friendUid checked; any other type value
		// keeps the item unchecked.
		boolean bCheckBlock = "CR".equals(type) || "CL".equals(type) || "CW".equals(type) || "CM".equals(type); 
		
		if (bCheckBlock) {
			String uid = JSONUtil.getJsonString(itemData, "friendUid");
			if (MyProfile.getBlockUser().isBlockedUser(uid)) {
				// null is returned instead of the item when MyProfile's block list contains that
				// friendUid.
				return null;
			}
		}
		
		return itemData;
	}
}
