/*
 * Shows the user's friends in a paged list and reports the friend the user taps. getContentView
 * inflates the layout, makes this popup the event listener of the FriendListView and starts the
 * first load. The list then calls back here: getAPICommand builds a "GetFriendList" request for
 * the next page, parseItems takes the "friends" array from the reply, and getPrevUid decides
 * whether another page follows. Each row is a FriendViewHolder. Tapping a row sets closeResult to
 * 1, fires UI command 4 with that friend, and dismisses the popup.
 */
package com.qualavik.mylittlepet.ui.popups;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.pattern.JSONCommand;
import app.util.JSONUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.ui.common.JSONListViewBase;
import com.qualavik.mylittlepet.ui.friend.FriendListView;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectFriendPopupView extends LightPopupView implements JSONListViewBase.JSONListViewEvent {
	String title;

	FriendListView friendList;

	public SelectFriendPopupView(Context context, LightPopupViewController controller, UICommandIntf cmdIntf, String title) {
		super(context, controller);

		setCancellable(true);
		this.listener = cmdIntf;
		this.title = title;
	}

	protected View getContentView() {
		// Records a screen view each time the content is built, under this popup's screen name.
		AppInfo.getInstance().trackScreenView("친구 선택");
		View contentView = safeInflate(R.layout.popup_select_friend);
		this.contentView = contentView;
		ControlUtil.setTextView(contentView, R.id.text_title, title);

		View bodyLayer = contentView.findViewById(R.id.layer_body);
		bodyLayer.setVisibility(View.VISIBLE);

		friendList = (FriendListView) contentView.findViewById(R.id.list_view);
		friendList.setEmptyView(contentView.findViewById(R.id.layer_empty_list));
		// The listener must be set before reloadList, because the list calls back into this object
		// to build its request and parse the reply.
		friendList.setJSONListEventListener(this);
		// Starts the first page fetch; the rows arrive through parseItems and onBindViewHolder.
		friendList.reloadList();

		return contentView;
	}

	@Override
	public JSONCommand getAPICommand(JSONListViewBase listView, int prevUid) {
		JSONCommand api = new JSONCommand(getContext(), Constants.getAPIUrl("GetFriendList"));

		// The cursor maps to a page number by adding one: a cursor of 0 asks for page 1, and a
		// cursor of 1 asks for page 2.
		int curPage = prevUid+1;
		api.addPostBodyVariable("page", ""+curPage);
		return api;
	}

	@Override
	public int getPrevUid(JSONListViewBase listView, JSONObject responseBody) {
		// Paging continues only when hasMore is exactly "Y". A missing field or any other value
		// returns -1, which ends paging.
		boolean hasMore = "Y".equals(JSONUtil.getJsonString(responseBody, "hasMore"));
		if ( ! hasMore ) return -1;
		// Adds one to the cursor the list reports. If that cursor is 0, this returns 1, so the
		// next getAPICommand call asks for page 2.
		return friendList.getPrevUid() + 1;
	}

	@Override
	public JSONArray parseItems(JSONListViewBase listView, JSONObject responseBody, int uid) {
		return JSONUtil.getJsonArray(responseBody, "friends");
	}

	@Override
	public JSONListViewBase.BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new FriendViewHolder(safeInflate(R.layout.row_friend_app));
	}

	@Override
	public void onBindViewHolder(JSONListViewBase.BaseViewHolder viewHolder, int position, Object itemData) {
		viewHolder.setItemData(position, itemData);
	}

	@Override
	public boolean checkOnRefresh() {
		return false;
	}

	@Override
	public int getItemViewType(JSONListViewBase listView, int position, Object itemData) {
		// Every row uses view type 0, so onCreateViewHolder always builds a FriendViewHolder.
		return 0;
	}

	@Override
	public void onJSONListViewStateChange(JSONListViewBase listView, boolean bStart, int state) {

	}

	@Override
	public boolean needPauseAPICommand(JSONCommand api) {
		return false;
	}

	@Override
	public boolean onJSONError(JSONCommand api) {
		return false;
	}

	/**
	 * Binds one friend row: photo, name, master grade, pet names, and a couple icon for the user's
	 * best friend.
	 */
	class FriendViewHolder extends JSONListViewBase.BaseViewHolder {
		SimpleDraweeView profileImage;
		TextView titleText;
		TextView descText;
		ImageView gradeImage;
		View rootView;
		View coupleIcon;

		public FriendViewHolder(View itemView) {
			super(itemView);
			rootView = itemView.findViewById(R.id.item_root_view);
			// One click listener is created per holder. It reads the current friend from the row's
			// tag, so it stays correct after the row is recycled for another position.
			rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					HelloPetFriend fr = (HelloPetFriend) view.getTag();
					// closeResult is set before the command fires and the popup is dismissed, so
					// the controller sees the popup closed with a selection.
					closeResult = 1;
					fireUICommand(4, fr, 0, 0);
					dismiss();
				}
			});

			profileImage = (SimpleDraweeView) itemView.findViewById(R.id.image_user_profile);
			titleText = (TextView) itemView.findViewById(R.id.tv_row_title);
			descText = (TextView) itemView.findViewById(R.id.tv_row_desc);
			gradeImage = (ImageView) itemView.findViewById(R.id.iv_master_grade);
			coupleIcon = itemView.findViewById(R.id.iv_couple);
		}

		@Override
		public void setItemData(int pos, Object itemData) {
			HelloPetFriend friend = (HelloPetFriend) itemData;

			ControlUtil.setPhotoImageView(profileImage, friend.getImageUrl());
			titleText.setText(friend.getName());
			ControlUtil.setMasterGrade(gradeImage, friend.getMasterGrade());
			descText.setText(friend.getPetNames());

			// The couple icon shows only when this friend's member uid equals the best friend uid
			// in the user's profile. Otherwise the icon is GONE and takes no space.
			boolean bBestFriend = friend.getMemberUid().equals(MyProfile.getProfile().getBestFriendUid());
			coupleIcon.setVisibility(bBestFriend ? View.VISIBLE : View.GONE);

			// The tag is updated on every bind, so the click listener always reads the friend
			// shown at that moment.
			rootView.setTag(itemData);
		}
	}
}
