/*
 * Holds the members the user has blocked, as the profile section "blocks". The list comes from a
 * comma-separated "blockList" JSON string or from the saved bundle, and a bundle restore drops
 * entries sharing an object ID, rewriting the file if any were dropped. addBlockUser appends a
 * member, saves at once and broadcasts the change through EventDispatcher.
 */
package com.qualavik.mylittlepet.data.profile;

import android.os.Bundle;
import android.os.Parcelable;

import app.pattern.EventDispatcher;
import app.util.JSONUtil;

import com.qualavik.mylittlepet.data.BlockedUser;
import com.qualavik.mylittlepet.global.AppInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class MPBlockUser extends MPDataBase {
	BlockedUser[] blockedUsers;

	@Override
	protected void saveToBundle(Bundle bundle) {
    	bundle.putParcelableArray("myBlocks", blockedUsers);
	}

	@Override
	protected void loadFromBundle(Bundle bundle) throws Throwable {
    	Parcelable[] items = bundle.getParcelableArray("myBlocks");
    	if ( items == null )
    		blockedUsers = new BlockedUser[0];
    	else {
    		blockedUsers = new BlockedUser[items.length];
    		for ( int i = 0; i < items.length; i++ ) {
        		BlockedUser bu = (BlockedUser) items[i];
    			blockedUsers[i] = bu;
    		}
    		
    		checkDuplicated();
    	}
	}

	@Override
	protected void loadFromJSON(JSONObject json, boolean isAll) {
		// An empty string splits into one empty token, so the array then has a single null slot;
		// isBlockedUser and checkDuplicated skip null slots.
		String blockList = JSONUtil.getJsonString(json, "blockList", "");
		if ( blockList == null )
			return;
		
		String[] list = blockList.split(",");
		int count = list.length;
		blockedUsers = new BlockedUser[count];
		for ( int i = 0; i < count; i++ ) {
			if ( list[i].length() > 0 )
				blockedUsers[i] = new BlockedUser( list[i] );
		}
	}
	
	public boolean isBlockedUser(String memberUid) {
		if ( memberUid == null || memberUid.length() == 0 )
			return false;
		if ( blockedUsers == null || blockedUsers.length == 0 )
			return false;
		// Linear scan on member UID; null entries and entries without a UID never match.
		for ( BlockedUser bu : blockedUsers ) {
			if ( bu == null || bu.getMemberUid() == null )
				continue;
			if ( bu.getMemberUid().equals(memberUid) )
				return true;
		}
		return false;
	}

    public void checkDuplicated() {
        if ( blockedUsers == null || blockedUsers.length == 0 )
            return;
        // Keeps the first entry per object ID in its original order; the file is rewritten only
        // when at least one entry was removed.
        HashMap<String, Boolean> hmCheck = new HashMap<String, Boolean>();
        ArrayList<BlockedUser> newList = new ArrayList<BlockedUser>();
        for( BlockedUser u : blockedUsers) {
            if ( u == null )
                continue;
            if ( !hmCheck.containsKey(u.getObjId())) {
                newList.add(u);
                hmCheck.put(u.getObjId(), true);
            }
        }
        if ( newList.size() != blockedUsers.length ) {
            blockedUsers = newList.toArray(new BlockedUser[0]);
            saveToFile(AppInfo.getInstance().getContext());
        }

    }

	public void addBlockUser(String memberUid) {
		// A member already in the list is not added twice, so nothing is saved or dispatched.
		if ( isBlockedUser(memberUid) )
			return;
		
		ArrayList<BlockedUser> users;
		if ( blockedUsers == null || blockedUsers.length == 0 )
			users = new ArrayList<BlockedUser>();
		else
			users = new ArrayList<BlockedUser>(Arrays.asList(blockedUsers));
		
		BlockedUser bu = new BlockedUser(memberUid);
		users.add(bu);
		blockedUsers = users.toArray(new BlockedUser[0]);

		// Saved without bumping the serial, then listeners receive event 71 with the member UID.
		saveToFile(AppInfo.getInstance().getContext());
		EventDispatcher.getInstance().dispatchEvent(71, memberUid);
	}

	@Override
	public String getSectionKey() {
		return "blocks";
	}
}
