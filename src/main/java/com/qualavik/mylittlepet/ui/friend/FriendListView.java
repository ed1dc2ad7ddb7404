/*
 * Friend list on top of JSONListViewBase: it parses each item into a HelloPetFriend and records
 * whether the latest request is for the first page. FriendListActivity checks that flag before
 * resetting slide tags and pending waits. It also gives the activity access to prevUid, adapter
 * refresh, tag clearing and the swipe-refresh spinner.
 */
package com.qualavik.mylittlepet.ui.friend;

import android.content.Context;
import android.util.AttributeSet;

import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.ui.common.JSONListViewBase;

import org.json.JSONObject;

public class FriendListView extends JSONListViewBase<HelloPetFriend> {
    boolean firstPage = true;

    public FriendListView(Context context) {
        super(context);
    }

    public FriendListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getPrevUid() {
        return prevUid;
    }

    public void updateChanged() {
        if(adapter != null) adapter.notifyDataSetChanged();
    }

    public void clearFriendTags() {
        if(adapter == null) return;

        int n = listItems.size();
        for(int i=0; i<n; i++) {
            HelloPetFriend friend = listItems.get(i);
            friend.setTag(0);
        }
    }

    public boolean isFirstPage() {
        return firstPage;
    }

    @Override
    protected HelloPetFriend parseItemData(JSONObject dict) {
        return new HelloPetFriend(dict);
    }

    @Override
    protected void sendRequest(int page) {
        // Pages are zero-based, so only page 0 counts as first; the flag is set before the request
        // is sent.
        firstPage = (page < 1);
        super.sendRequest(page);
    }

    public void showLoadingProgress(boolean status) {
        swipeRefreshLayout.setRefreshing(status);
    }
}
