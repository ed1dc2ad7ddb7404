/*
 * Shows a guestbook-style comment list, either the signed-in member's own (when no friendUid extra
 * is given) or a friend's, and lets the user post, page through and delete comments. Every server
 * call is a JSONCommand whose tag routes its result through onCommandCompleted: 1 for delete, 2
 * for post and 3 for the list. Pages are fetched with a prevUid cursor kept in a field. Only one
 * list request runs at a time, because listCommand stays set until its result is handled. Each
 * page is inserted at the top of the list, and rendering rows near the top asks for the next page.
 * On the member's own guestbook, comments newer than the stored last-read time get an isNew flag,
 * and the first page moves that last-read time forward.
 */
package com.qualavik.mylittlepet.ui.friend;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.JSONUtil;
import app.util.TextUtil;
import app.util.TimeUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.WordManager;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLogActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, Command.OnCommandCompletedListener {
	/**
	 * Null means the member's own guestbook. This changes the target uid sent, the title, who may
	 * delete comments and whether new-comment marking runs.
	 */
	String friendUid;
	String friendName;
	ListView listView;
	ArrayAdapter<JSONObject> adapter;
	/**
	 * Comment chosen for deletion, held between the confirm dialog and the DeleteComment result so
	 * that the same object can be removed from the adapter.
	 */
	JSONObject pendingComment;
	/**
	 * Paging cursor from the last list response; null makes the next response count as a first
	 * page, which clears the adapter.
	 */
	String prevUid;
	/**
	 * Raw blockList string taken from the first page only; each comment's regUid is matched
	 * against it with String.contains.
	 */
	String blockList;
	boolean hasMore;
	/**
	 * Non-null while a list request is in flight; requestCommentList returns early then, and
	 * handleCommentList clears it.
	 */
	JSONCommand listCommand;
	boolean isFirstLoad;
	/**
	 * Last-read time in milliseconds, captured on reset before the first page overwrites the
	 * stored value, so later pages still compare against the same snapshot.
	 */
	long lastReadLogDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_log);
		
		friendUid = getIntent().getStringExtra("friendUid");
		friendName = getIntent().getStringExtra("friendName");
		
		initControls();
	}
	
	void initControls() {
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		findViewById(R.id.btn_write_comment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String banned = MyProfile.getProfile().getBannedMessage();
				if (banned != null) {
					AlertUtil.showAlertOK(UserLogActivity.this, banned);
				}
				else
					sendComment();
			}
		});
		
		listView = (ListView)findViewById(R.id.list_view);
		listView.setEmptyView(findViewById(R.id.layer_empty_view));
		
		requestCommentList(true);
	
		TextView tvTitle = (TextView)findViewById(R.id.tv_title);
		if (friendUid == null)
			tvTitle.setText(Html.fromHtml(getString(R.string.comment_ui_my_comments)));
		else
			tvTitle.setText(Html.fromHtml(String.format(getString(R.string.comment_ui_friend_comments), friendName)));
	}
		
	/** 댓글 리스트를 가져오는 부분
	 * @param isReset : true == 새로 로딩(이전 목록은 지운다), false == 추가 로딩
	 */
	void requestCommentList(boolean isReset) {
		// Drops the call while a list request is pending, which keeps the near-top trigger in
		// getView from stacking requests.
		if (listCommand != null)
			return;
		
		// The spinner is shown only before the adapter exists, so paging after the first load runs
		// without a blocking progress dialog.
		if (adapter == null)
			AlertUtil.showProgress(this);
		
		// A reset clears the cursor so the response is handled as a first page, and snapshots the
		// stored last-read time before handleCommentList advances it.
		if (isReset) {
			prevUid = null;
			isFirstLoad = true;
			lastReadLogDate = MyProfile.getUserActionData().getLastReadLogDate();
		}
		listCommand = new JSONCommand(this, Constants.getAPIUrl("GetCommentList"));
		// The member's own uid is the target when viewing the member's own guestbook.
		listCommand.addPostBodyVariable("targetUid", friendUid == null ? MyProfile.getInstance().getMemberUid() : friendUid);
		if (prevUid != null)
			listCommand.addPostBodyVariable("prevUid", prevUid);
		listCommand.setTag(3);
		listCommand.setOnCommandResult(this);
		listCommand.execute();
	}
	
	/** 댓글을 삭제하는 부분
	 * @param jcomment : 삭제하고자 하는 대상 댓글 정보
	 */
	void confirmDeleteComment(JSONObject jcomment) {
		// Stored so that requestDeleteComment and handleDeleteComment act on the row that was
		// long-pressed; a later long-press replaces it.
		pendingComment = jcomment;
		AlertUtil.showAlertConfirm(this, true, getString(R.string.comment_alert_confirm_delete), getString(R.string.common_button_delete), getString(R.string.common_button_cancel)
				, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						requestDeleteComment();
					}
				}, null);
	}
	
	/** 선택된 댓글을 삭제 요청을 한다. */
	void requestDeleteComment() {
		AlertUtil.showProgress(this);
		JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("DeleteComment"));
		command.setOnCommandResult(this);
		command.addPostBodyVariable("commentUid", JSONUtil.getJsonString(pendingComment, "commentUid"));
		command.setTag(1);
		command.execute();
	}
	
	@Override
	public void onCommandCompleted(Command command) {
		// Results arriving after the activity is destroyed are ignored, so no view or adapter is
		// touched.
		if (isActivityDestroyed)
			return;
			
		// Progress is hidden for every tag, including list pages that never showed it.
		AlertUtil.hideProgress(this);
		switch (command.getTag()) {
		case 1 : handleDeleteComment((JSONCommand)command); break;
		case 2 : handleSetComment((JSONCommand)command); break;
		case 3 : handleCommentList((JSONCommand)command); break;
		}		
	}
	
	void handleCommentList(JSONCommand command) {
		// Cleared before the error check, so even a failed page lets the next request through.
		listCommand = null;
		if (command.getErrorCode() != 0) {
			AlertUtil.showAlertOK(this, command.getErrorMsg());
			return;
		}
		JSONObject jbody = command.getBody();
		hasMore = "Y".equals(JSONUtil.getJsonString(jbody, "hasMore"));
		// Decided from the cursor before it is overwritten: a null cursor means this response
		// replaces the list.
		boolean isLoadFirst = prevUid == null;
		// A response without prevUid stores null, which makes the next response count as a first
		// page.
		prevUid = JSONUtil.getJsonString(jbody, "prevUid", null);
		if (isLoadFirst)
			blockList = JSONUtil.getJsonString(jbody, "blockList", "");
		JSONArray comments = JSONUtil.getJsonArray(jbody, "commentList");
		if (comments == null)
			comments = new JSONArray();
		
		if (comments != null && friendUid == null) {
			// 내 방명록의 경우...
			int count = comments.length();
			long maxRegDate = 0; 
			for (int i = 0; i < count; i++) {
				JSONObject jcomment = JSONUtil.getJsonObject(comments, i);
				// regDate arrives in seconds and is scaled to milliseconds to match
				// lastReadLogDate; for example 1700000005 becomes 1700000005000, which is flagged
				// new against a last-read time of 1700000000000.
				long regDate = JSONUtil.getJsonLong(jcomment, "regDate",0) * 1000;
				if (regDate > maxRegDate)
					maxRegDate = regDate;
				// A last-read time of zero flags no comment.
				if (lastReadLogDate != 0 && regDate > lastReadLogDate)
				{
					try {
						jcomment.put("isNew", 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			// 최신 방명록을 읽은것으로 처리한다.
			if (isFirstLoad) {
				// Only the first page after a reset advances the stored last-read time, to the
				// newest regDate in it; an empty page falls back to the current server time.
				isFirstLoad = false;
				if (maxRegDate == 0)
					maxRegDate = AppConfig.getCurrentServerTime();
				MyProfile.getUserActionData().resetReadLogDate(maxRegDate);
			}
		}
		
		// Taken before items are prepended, so the same row can be kept on screen after paging.
		int index = listView.getFirstVisiblePosition();
		if (adapter == null) {
			// The adapter is built once, on the first successful page, and uses two row types.
			adapter = new ArrayAdapter<JSONObject>(this, 0) {
				
				// Returns type 0 for the member's own comments and 1 for others, matching
				// getViewTypeCount, so a recycled convertView always has the layout its row needs.
				@Override
				public int getItemViewType(int position) {
					JSONObject item = adapter.getItem(position);
					boolean mine = MyProfile.getInstance().getMemberUid().equals(JSONUtil.getJsonString(item, "regUid"));
					return mine ? 0 : 1;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					JSONObject jitem = adapter.getItem(position);
					boolean mine = MyProfile.getInstance().getMemberUid().equals(JSONUtil.getJsonString(jitem, "regUid"));
					View row = null;
					if (convertView == null) {
						// A fresh row picks the mine or friend layout; recycled rows already match
						// because of the view type.
						row = safeInflate(mine ? R.layout.row_log_item_mine : R.layout.row_log_item_friend);
					}
					else
						row = convertView;
					
					// 이미지 처리
					SimpleDraweeView ivProfile = (SimpleDraweeView)row.findViewById(R.id.image_user_profile);
					if (ivProfile != null) {
						String profileImage = JSONUtil.getJsonString(jitem, "profileImage");
				    	ivProfile.setImageURI(TextUtil.isEmpty(profileImage) ? null : Uri.parse(profileImage));
					}
		    	    
		    	    // 텍스트 처리
		    	    TextView tvUserName = (TextView)row.findViewById(R.id.tv_user_name);
		    	    if (tvUserName != null)
		    	    	tvUserName.setText(JSONUtil.getJsonString(jitem, "nickname"));
		    	    
		    	    // 내가 적은 내용이 아니면...master grade 처리
		    	    if (!mine) {
		    	    	// The master grade icon is set only on rows written by others.
		    	    	int masterGrade = JSONUtil.getJsonInt(jitem, "masterGrade", 0);
		    	    	ControlUtil.setMasterGrade((ImageView)row.findViewById(R.id.iv_master_grade), masterGrade);
		    	    }
		    	    
		    	    View newDot = row.findViewById(R.id.view_new_dot);
		    	    if (newDot != null) {
		    	    	// isNew is set only by handleCommentList on the member's own guestbook, so
		    	    	// the dot stays hidden on a friend's.
		    	    	boolean isNew = JSONUtil.getJsonInt(jitem, "isNew", 0) == 1;
		    	    	newDot.setVisibility(isNew ? View.VISIBLE : View.GONE);
		    	    }
		    	    
		    	    TextView tvComment = (TextView)row.findViewById(R.id.tv_log_content);
		    	    tvComment.setText(JSONUtil.getJsonString(jitem, "comment"));
		    	    // Long-press delete is wired for the member's own comments, or for any comment
		    	    // on the member's own guestbook; onLongClick repeats the same check.
		    	    if (mine || friendUid == null) {
		    	    	tvComment.setTag(jitem);
		    	    	tvComment.setOnLongClickListener(UserLogActivity.this);
		    	    }
		    	    
		    	    // Parsed from the string form and scaled from seconds to milliseconds.
		    	    long regDate = TextUtil.parseLong(JSONUtil.getJsonString(jitem, "regDate")) * 1000;
		    	    ((TextView)row.findViewById(R.id.tv_row_regdate)).setText(TimeUtil.getRecentTimeString(regDate));
		    	    
		    	    View layerPanel = row.findViewById(R.id.layer_profile_panel);
		    	    if (layerPanel != null) {
		    	    	// Tapping the profile panel goes to onClick, which reads the writer from
		    	    	// the comment in the tag.
		    	    	layerPanel.setOnClickListener(UserLogActivity.this);
		    	    	layerPanel.setTag(jitem);
		    	    }

		    	    // Rendering any of the first five rows while more pages exist fetches the next
		    	    // page; the listCommand check avoids a second request while one is pending.
		    	    if (hasMore && position < 5 && listCommand == null)
		    	    	requestCommentList(false);
		    	    
					return row;
				}


			    @Override
			    public int getViewTypeCount() {
			        // Must match the two values returned by getItemViewType.
			        return 2;
			    }
			};
			listView.setAdapter(adapter);
		}
		// A first page replaces whatever the list showed before.
		if (isLoadFirst)
			adapter.clear();
		
		int count = comments.length();
		for (int i = 0; i < count; i++) {
			JSONObject jcmt = JSONUtil.getJsonObject(comments, i);
			String regUid = JSONUtil.getJsonString(jcmt, "regUid");
			// A comment is kept when its writer is in neither the server blockList nor the local
			// block list; the member's own comments are kept either way.
			if (((blockList == null || !blockList.contains(regUid)) && !MyProfile.getBlockUser().isBlockedUser(regUid)) || regUid.equals(MyProfile.getInstance().getMemberUid()))
			{
				// Inserting each item at index 0 reverses the array: a page [a, b, c] ends up as
				// c, b, a, above any rows already shown.
				adapter.insert(jcmt, 0);
			}
		}
		adapter.notifyDataSetChanged();
		// A first page scrolls to its last row. Later pages shift the selection by the page size
		// so the row that was visible stays in view; for example, index 2 with 20 new comments
		// selects 22. The shift uses the unfiltered array length.
		if (isLoadFirst)
			listView.setSelection(count - 1);
		else
			listView.setSelection(index + count);
	}
		
	void handleDeleteComment(JSONCommand command) {
		if (command.getErrorCode() != 0) {
			AlertUtil.showAlertOK(this, command.getErrorMsg());
			return;
		}
		// Removes the stored object by identity, since JSONObject does not override equals.
		adapter.remove(pendingComment);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View view) {
		// The tag is the comment JSON set in getView.
		JSONObject userInfo = (JSONObject)view.getTag();
		Intent intent = new Intent(this, UserProfileActivity.class);
		
		String uid = JSONUtil.getJsonString(userInfo, "regUid");
		if (uid == null)
			return;
		
		// The friendUid extra is left out when the writer is the member.
		if (!uid.equals(MyProfile.getInstance().getMemberUid()))
			intent.putExtra("friendUid", uid);
		
		startActivity(intent);
	}

	/** 새로운 댓글을 서버에 전달한다. */
	void sendComment() {
		EditText editText = (EditText)findViewById(R.id.et_comment);
		// Trimmed input; blank text sends nothing.
		String text = editText.getText().toString().trim();
		if (text.length() == 0)
			return;
		
		// A non-null result is the message to show, and the comment is not sent.
		String badWords = WordManager.getInstance().checkBadWords(text);
		if (badWords != null) {
			AlertUtil.showAlertOK(this, badWords);
			return;
		}
		
		AlertUtil.showProgress(this);
		JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("SetComment"));
		command.setOnCommandResult(this);
		command.addPostBodyVariable("targetUid", friendUid == null ? MyProfile.getInstance().getMemberUid() : friendUid);
		command.addPostBodyVariable("comment", text);
		command.setTag(2);
		command.execute();
	}
	
	void handleSetComment(JSONCommand command) {
		if (command.getErrorCode() != 0) {
			// On failure, pressing OK on the alert reloads the whole list from the first page.
			AlertUtil.showAlertOK(this, command.getErrorMsg(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					requestCommentList(true);
				}
			});
			return;
		}
		// The input is cleared only after the server accepted the comment.
		EditText editText = (EditText)findViewById(R.id.et_comment);
		editText.setText("");
		JSONObject body = command.getBody();
		
		// The response body is appended as the last row and selected.
		int index = adapter.getCount();
		adapter.insert(body, index);
		adapter.notifyDataSetChanged();
		listView.setSelection(index);

		// Posting marks the guestbook as read up to the new comment's time, in milliseconds,
		// whether the guestbook is the member's or a friend's.
		long regDate = TextUtil.parseLong(JSONUtil.getJsonString(body, "regDate")) * 1000;
		MyProfile.getUserActionData().resetReadLogDate(regDate);
	}

	@Override
	public boolean onLongClick(View v) {
		JSONObject userInfo = (JSONObject)v.getTag();
		boolean mine = MyProfile.getInstance().getMemberUid().equals(JSONUtil.getJsonString(userInfo, "regUid"));
		// The same rule as in getView decides whether the delete dialog opens; returning false
		// leaves the long press unhandled.
		if (mine || friendUid == null) {
			confirmDeleteComment(userInfo);
			return true;
		}
		return false;
	}
	
	@Override
	protected String getScreenName() {
		return "방명록";
	}
}
