/*
 * Shows one article with its comment list, and lets the user write, page through and delete their
 * own comments. onCreate takes the article from an intent extra. Otherwise it takes only the
 * article's uid, from an extra or a deep link query parameter, and then loadArticle fetches the
 * article and initViews runs when the reply arrives. Every server call is a JSONCommand tagged
 * with one of the TAG_ constants, and onCommandCompleted routes the reply to the matching handler.
 * Events 68 and 69 from EventDispatcher close the screen or mark it for reloading, and this screen
 * itself dispatches 64 after count changes and 68 on deletion.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.JSONUtil;
import app.util.SimpleTextWatcher;
import app.util.TimeUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.WordManager;
import com.qualavik.mylittlepet.ui.friend.UserProfileActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleDetailActivity extends ArticleBaseActivity implements View.OnLongClickListener, Command.OnCommandCompletedListener, EventDispatcher.OnEventDispatchedListener {
    /**
     * Null while the screen was opened by uid alone and the article has not arrived yet.
     */
    ArticleData articleData;
    /**
     * Uid used for loading and event matching until articleData is set.
     */
    String pendingArticleUid;
    View headerView;
    ListView listView;
    ArticleCardView articleCardView;
    EditText commentInput;
    View sendButton;
    /**
     * Paging cursor returned by the server. Null means the next comment load starts over and
     * clears the list.
     */
    String prevUid;
    boolean hasMoreComments;
    ArrayAdapter<ArticleComment> commentAdapter;
    /**
     * Comment picked by long press, kept until the delete reply so the same object can be removed
     * from the adapter.
     */
    ArticleComment selectedComment;
    /**
     * Raw "blockList" string from the first comment page, checked with a substring contains.
     */
    String blockedUids;
    /**
     * Sequence number sent with each comment write and incremented after each successful one.
     */
    int tseq;

    final int TAG_COMMENT_LIST = 1;
    final int TAG_WRITE_COMMENT = 2;
    final int TAG_ARTICLE_LIST = 3;
    final int TAG_DELETE_COMMENT = 4;

    boolean needReloadOnResume;     // 다시 로드 요청을 받은 경우 onResume 에서 글을 다시 로드

    /**
     * Shared by all instances, so two screens created in the same second get different starting
     * tseq values.
     */
    static int lastTseq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The article is looked up in this order: the parcelable extra, then the "articleUid"
        // extra, then the deep link query.
        articleData = getIntent().getParcelableExtra("articleData");
        if (articleData == null) {
            pendingArticleUid = getIntent().getStringExtra("articleUid");
            if (pendingArticleUid == null) {
                // 딥링크 인텐트에 articleUid 파라미터 포함
                Uri uri = getIntent().getData();
                if (uri != null) {
                    pendingArticleUid = uri.getQueryParameter("articleUid");
                }
            } else {
                // 펫카페 알림 표시 해제
                MyProfile.getUserActionData().setHasPetCafeNoti(false);
            }
            // Finishes before the observers are registered or any layout is set when no uid could
            // be found.
            if (pendingArticleUid == null) {
                finish();
                return;
            }
        }

        // Registered before loading starts, so a delete or reload event that arrives during the
        // fetch is still handled.
        EventDispatcher.getInstance().registerObserver(68, this);
        EventDispatcher.getInstance().registerObserver(69, this);

        setContentView(R.layout.activity_article_detail);

        // Without an article the views cannot be built yet; handleArticleListResult builds them
        // once the fetch returns.
        if (articleData == null) {
            loadArticle();
        } else {
            initViews();
            loadComments(true);
        }
        // Seconds since the epoch; if another screen already took this value, this one adds 1, so
        // two screens opened at second 1000 get 1000 and 1001.
        tseq = (int)(System.currentTimeMillis() / 1000L);
        if (tseq == lastTseq) tseq++;
        lastTseq = tseq;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventDispatcher.getInstance().unregisterObserver(68, this);
        EventDispatcher.getInstance().unregisterObserver(69, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reload requested by event 69 is deferred to here, and the flag is cleared first so
        // it runs once per request.
        if (needReloadOnResume) {
            needReloadOnResume = false;
            loadArticle();
        }
    }

    @Override
    protected void handleUpdateArticleData() {
        // Refreshes the card's counts and broadcasts event 64 with this same article object.
        articleCardView.updateLikeCount();
        articleCardView.updateCommentCount();
        EventDispatcher.getInstance().dispatchEvent(64, articleData);
    }

    @Override
    protected void handleDeleteArticleData() {
        EventDispatcher.getInstance().dispatchEvent(68, articleData);
    }

    /**
     * Needs articleData to be set. It also assigns listView, which handleArticleListResult checks
     * to know whether the views already exist.
     */
    void initViews()
    {
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.tv_other_articles).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFriendArticleList();
            }
        });

        // The nickname is wrapped in bold tags, put into the title format string and rendered
        // through Html.fromHtml.
        String nickname = String.format("<B>%s</B>", articleData.getFriendInfo().getName());
        String title = String.format(getString(R.string.petcafe_ui_detail_title), nickname);

        ((TextView)findViewById(R.id.tv_title)).setText(Html.fromHtml(title));

        listView = (ListView)findViewById(R.id.list_view);
        // The header holds the article card and the "more" button. As a list header it scrolls
        // with the comments and sits at list position 0, ahead of adapter item 0.
        headerView = safeInflate(R.layout.view_article_detail_header);

        View moreButton = headerView.findViewById(R.id.btn_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadComments(false);
            }
        });

        articleCardView = headerView.findViewById(R.id.card_view);
        articleCardView.setArticleData(articleData, ArticleCardView.ArticleViewType.Detail);
        articleCardView.setListener(this);

        listView.addHeaderView(headerView);
        // Resource id 0 is never used because getView inflates its own rows. A placeholder comment
        // with a null commentUid is view type 1 and gets the empty row without binding; real
        // comments are type 0, so recycled views always match their type.
        commentAdapter = new ArrayAdapter<ArticleComment>(this, 0) {
            @Override
            public View getView(int pos, View v, ViewGroup parent) {
                ArticleComment comment = commentAdapter.getItem(pos);
                if (comment.getCommentUid() == null) {
                    // 댓글이 없으면 빈 댓글 행 표시
                    if (v == null) {
                        v = safeInflate(R.layout.row_article_comment_empty);
                    }
                    return v;
                } else {
                    if (v == null) {
                        v = safeInflate(R.layout.row_article_comment);
                    }
                }
                bindCommentView(v, comment);
                return v;
            }

            @Override
            public int getItemViewType(int pos) {
                ArticleComment comment = commentAdapter.getItem(pos);
                if (comment.getCommentUid() == null) {
                    return 1;
                } else {
                    return 0;
                }
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }
        };
        listView.setAdapter(commentAdapter);

        sendButton = findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });

        commentInput = (EditText)findViewById(R.id.et_comment);
        commentInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                updateSendButton();
            }
        });
        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false on empty text leaves the editor action to default handling
                // instead of sending.
                if (v.getText().length() == 0) return false;

                sendComment();
                return true;
            }
        });

        updateSendButton();
    }

    void sendComment()
    {
        // A banned user sees the ban message and nothing is sent, and the same holds when the word
        // filter returns a message.
        String bannedMsg = MyProfile.getProfile().getBannedMessage();
        if (bannedMsg != null) {
            AlertUtil.showAlertOK(this, bannedMsg);
            return;
        }

        String comment = commentInput.getText().toString().trim();
        String msg = WordManager.getInstance().checkBadWords(comment);
        if (msg != null) {
            AlertUtil.showAlertOK(this, msg);
            return;
        }

        // The progress dialog is hidden in onCommandCompleted whatever the reply is.
        AlertUtil.showProgress(this);
        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("WriteArticleComment"));
        command.setOnCommandResult(this);
        command.setTag(TAG_WRITE_COMMENT);
        command.addPostBodyVariable("articleUid", articleData.getArticleUid());
        command.addPostBodyVariable("comment", comment);
        command.addPostBodyVariable("tseq", tseq + "");
        command.execute();
    }

    void updateSendButton()
    {
        // Uses trimmed text, so whitespace alone disables the button and dims it to half opacity.
        String comment = commentInput.getText().toString().trim();
        boolean enabled = (comment.length() > 0);
        sendButton.setEnabled(enabled);
        sendButton.setAlpha(enabled ?1.0f :0.5f);
    }

    /**
     * Rows are recycled, so each click handler reads the comment from the view's tag instead of
     * capturing it; that way it acts on the comment currently bound to the row.
     */
    void bindCommentView(View v, ArticleComment comment)
    {
        SimpleDraweeView photo = (SimpleDraweeView)v.findViewById(R.id.image_user_profile);
        ControlUtil.setPhotoImageView(photo, comment.getProfileImage());
        photo.setTag(comment);
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArticleComment c = (ArticleComment)view.getTag();
                String friendUid = c.getMemberUid();
                openUserProfile(friendUid);
            }
        });

        TextView tvName = (TextView)v.findViewById(R.id.tv_row_nickname);
        tvName.setText(comment.getNickname());
        tvName.setTag(comment);
        tvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArticleComment c = (ArticleComment)view.getTag();
                String friendUid = c.getMemberUid();
                openUserProfile(friendUid);
            }
        });

        ImageView ivMaster = (ImageView)v.findViewById(R.id.iv_master_grade);
        ControlUtil.setMasterGrade(ivMaster, comment.getMasterGrade());
        ControlUtil.setTextView(v, R.id.tv_row_regdate, TimeUtil.getPetCafeRecentTimeString(comment.getRegDate()));
        ControlUtil.setTextView(v, R.id.tv_row_message, comment.getComment());

        // The row's tag is what onLongClick reads to decide whether the comment can be deleted.
        v.setTag(comment);
        v.setOnLongClickListener(this);
    }

    void openUserProfile(String friendUid)
    {
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("friendUid", friendUid);
        startActivity(intent);
    }

    void loadArticle()
    {
        AlertUtil.showProgress(this);
        // Asks the list endpoint for a single uid, using the loaded article's uid or the pending
        // one. The reply handler uses only the first element.
        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("GetArticleList"));
        if (articleData != null) {
            command.addPostBodyVariable("articleUid", articleData.getArticleUid());
        } else {
            command.addPostBodyVariable("articleUid", pendingArticleUid);
        }
        command.setTag(TAG_ARTICLE_LIST);
        command.setOnCommandResult(this);
        command.execute();
    }

    void loadComments(boolean reset)
    {
        // Clearing the cursor drops prevUid from the request and makes the reply handler clear the
        // adapter; passing false keeps the cursor to fetch the next, older page.
        if (reset) prevUid = null;

        AlertUtil.showProgress(this);
        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("GetArticleCommentList"));
        command.addPostBodyVariable("articleUid", articleData.getArticleUid());
        if (prevUid != null) command.addPostBodyVariable("prevUid", prevUid);

        command.setTag(TAG_COMMENT_LIST);
        command.setOnCommandResult(this);
        command.execute();
    }

    @Override
    public void onCommandCompleted(Command command) {
        // The progress dialog is hidden for every reply before dispatching, including tags not
        // listed below.
        AlertUtil.hideProgress(this);
        switch (command.getTag()) {
            case TAG_ARTICLE_LIST:
                handleArticleListResult((JSONCommand)command);
                break;
            case TAG_COMMENT_LIST:
                handleCommentListResult((JSONCommand)command);
                break;
            case TAG_WRITE_COMMENT:
                handleWriteCommentResult((JSONCommand)command);
                break;
            case TAG_DELETE_COMMENT:
                handleDeleteCommentResult((JSONCommand)command);
                break;
        }
    }

    @Override
    protected boolean handleSetBlockUserCommand(JSONCommand command)
    {
        // A successful block closes this screen.
        if (super.handleSetBlockUserCommand(command)) {
            // 차단 후 화면 닫기
            finish();
            return true;
        }
        return false;
    }

    /**
     * True when the adapter is empty or holds only the placeholder; a count of 1 with a null
     * commentUid gives true.
     */
    boolean isCommentListEmpty()
    {
        int count = commentAdapter.getCount();
        if (count == 0) return true;
        if (count > 1) return false;
        ArticleComment comment = commentAdapter.getItem(0);
        return (comment.getCommentUid() == null);
    }

    void handleWriteCommentResult(JSONCommand command)
    {
        if (command.getErrorCode() != 0) {
            AlertUtil.showAlertOK(this, command.getErrorMsg());
            return;
        }

        // Advanced only after a successful write, so each successful write uses its own tseq.
        tseq++;

        // The count check is needed because isCommentListEmpty is also true for an empty adapter,
        // where there is no placeholder to remove.
        if (isCommentListEmpty() && commentAdapter.getCount() > 0) {
            // 댓글 작성시 empty 표시를 지운다
            commentAdapter.remove(commentAdapter.getItem(0));
        }

        // Without a body the new comment cannot be built, so the whole list is reloaded from the
        // start.
        if (command.getBody() == null) {
            commentInput.setText("");
            loadComments(true);
        } else {
            ArticleComment comment = new ArticleComment(command.getBody());

            // 바로 추가된 내 댓글은 현재 레벨값으로 저장
            comment.setMasterGrade(MyProfile.getProfile().getMasterGrade());

            // Appended at the end because loaded pages are kept oldest first, and the list then
            // scrolls to the new last row.
            commentAdapter.add(comment);
            commentAdapter.notifyDataSetChanged();
            listView.setSelection(commentAdapter.getCount() - 1);

            commentInput.setText("");

            articleData.updateCommentCount(articleData.getCommentCount() + 1);
            handleUpdateArticleData();
        }
    }

    void handleArticleListResult(JSONCommand command)
    {
        if (command.getErrorCode() != 0) {
            // On error the screen closes when the alert is dismissed.
            AlertUtil.showAlertOK(this, command.getErrorMsg(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            return;
        }

        JSONArray articles = JSONUtil.getJsonArray(command.getBody(), "articleList");
        // An empty reply means the article could not be found, so the screen closes.
        if (articles == null || articles.length() == 0) {
            finish();
            return;
        }
        JSONObject obj = JSONUtil.getJsonObject(articles, 0);
        articleData = new ArticleData(obj);
        // The loaded article is also stored under the same extra key that onCreate reads.
        getIntent().putExtra("articleData", articleData);
        // A null listView means this is the first load by uid, so the views are built and comments
        // fetched. Otherwise only the card is rebound, as after a deferred reload or a failed
        // delete.
        if (listView == null) {
            initViews();
            loadComments(true);
        } else {
            setArticleData(articleData);
        }
        EventDispatcher.getInstance().dispatchEvent(64, articleData);
    }

    void handleCommentListResult(JSONCommand command)
    {
        if (command.getErrorCode() != 0) {
            AlertUtil.showAlertOK(this, command.getErrorMsg());
            return;
        }

        JSONObject body = command.getBody();
        hasMoreComments = "Y".equals(JSONUtil.getJsonString(body, "hasMore"));
        updateMoreButton();

        // A null cursor means this reply is the first page, so the list restarts and blockedUids
        // is refreshed only then.
        boolean resetComments = (prevUid == null);
        if (resetComments) {
            commentAdapter.clear();
            blockedUids = JSONUtil.getJsonString(body, "blockList", "");
        }

        // 현재 스크롤 위치의 화면 픽셀 유지
        int visibleItemPos = -1;
        int visibleItemTop = -1;
        int listCount = commentAdapter.getCount();
        int listViewCount = listView.getChildCount();
        if (!resetComments && listViewCount > 0) {
            visibleItemPos = listView.getFirstVisiblePosition();

            // Header view 가 있는 경우, 하나 건너뛰어야함
            int headerCount = (visibleItemPos == 0 && listViewCount > 1) ?1 :0;
            View itemView = listView.getChildAt(headerCount);
            visibleItemTop = itemView.getTop();
        }

        // The cursor is taken from every reply, so the next "more" request continues after this
        // page.
        prevUid = JSONUtil.getJsonString(body, "prevUid");
        JSONArray comments = JSONUtil.getJsonArray(body, "comments");
        if (comments != null) {
            int len = comments.length();
            for (int i = 0; i < len; i++) {
                JSONObject comment = JSONUtil.getJsonObject(comments, i);
                ArticleComment data = new ArticleComment(comment);

                // Comments whose writer is on the server block list or the local block list are
                // skipped, except the user's own comments.
                if ((blockedUids != null && blockedUids.contains(data.getMemberUid()))
                        || MyProfile.getBlockUser().isBlockedUser(data.getMemberUid())) {
                    // 차단된 댓글은 보이지 않게 한다. 단 작성자가 본인인 경우는 본인한테만 보이게 한다.
                    if (!data.getMemberUid().equals(MyProfile.getInstance().getMemberUid()))
                        continue;
                }
                // 댓글은 맨 앞에 추가
                commentAdapter.insert(data, 0);
            }
        }
        // Counted before the placeholder is added, so curCount is the number of real comments
        // shown.
        int curCount = commentAdapter.getCount();
        if (curCount == 0) {
            // 댓글이 1개도 없는 경우, empty 댓글을 추가
            commentAdapter.add(new ArticleComment());
        }
        commentAdapter.notifyDataSetChanged();

        // 리스트뷰 스크롤 위치 재설정
        int diff = commentAdapter.getCount() - listCount;
        if (visibleItemPos != -1 && diff > 0) {
            listView.setSelectionFromTop(visibleItemPos + diff + 1, visibleItemTop);
        }

        // With no more pages the list is complete. Because blocked comments are skipped, the
        // stored count becomes the number actually shown.
        if (!hasMoreComments && articleData.getCommentCount() != curCount) {
            // 댓글 수가 맞지 않으면 실제 목록의 수로 갱신
            articleData.updateCommentCount(curCount);
            handleUpdateArticleData();
        }
    }

    void updateMoreButton()
    {
        headerView.findViewById(R.id.btn_more).setVisibility(hasMoreComments ?View.VISIBLE :View.GONE);
    }

    @Override
    public void onEventDispatched(int eventType, Object extra) {
        switch (eventType) {
            case 68: {
                ArticleData data = (ArticleData)extra;
                // Matches against the pending uid as well, so an article deleted elsewhere while
                // loading still closes this screen.
                String shownUid = (articleData != null) ? articleData.getArticleUid() : pendingArticleUid;
                if (data.getArticleUid().equals(shownUid)) {
                    finish();
                }
            }
            break;
            case 69: {
                // The event's extra is compared directly with the article uid string.
                if (articleData != null && articleData.getArticleUid().equals(extra)) {
                    needReloadOnResume = true;
                }
            }
            break;
        }
    }

    /**
     * Only the card is rebound; the comment list and paging cursor stay as they are.
     */
    void setArticleData(ArticleData articleData)
    {
        this.articleData = articleData;
        articleCardView.setArticleData(this.articleData, ArticleCardView.ArticleViewType.Detail);
    }

    void openFriendArticleList()
    {
        // Banned users get the ban message and the list is not opened.
        if (MyProfile.getProfile().showBannedMessage(this)) return;

        Intent intent = new Intent(this, ArticleListActivity.class);
        intent.putExtra("targetUid", articleData.getFriendInfo().getMemberUid());
        intent.putExtra("targetName", articleData.getFriendInfo().getName());
        startActivity(intent);
    }

    @Override
    public boolean onLongClick(View view) {
        ArticleComment comment = (ArticleComment)view.getTag();
        String curUid = MyProfile.getInstance().getMemberUid();
        // Only the writer of a comment can delete it. Returning false for other comments leaves
        // the long press unconsumed.
        if (comment.getMemberUid().equals(curUid)) {
            confirmDeleteComment(comment);
            return true;
        }
        return false;
    }

    void confirmDeleteComment(ArticleComment comment)
    {
        selectedComment = comment;
        AlertUtil.showAlertConfirm(this, getString(R.string.petcafe_alert_delete_comment), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteComment();
            }
        }, null);
    }

    void deleteComment()
    {
        AlertUtil.showProgress(this);
        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("DeleteArticleComment"));
        command.setOnCommandResult(this);
        command.setTag(TAG_DELETE_COMMENT);
        command.addPostBodyVariable("articleUid", articleData.getArticleUid());
        // Uses selectedComment, which the long press set before the confirm dialog appeared.
        command.addPostBodyVariable("commentUid", selectedComment.getCommentUid());
        command.execute();
    }

    void handleDeleteCommentResult(JSONCommand command)
    {
        // On error, dismissing the alert reloads the article card to resync.
        if (command.getErrorCode() != 0) {
            // 오류 시 글을 다시 로드
            AlertUtil.showAlertOK(this, command.getErrorMsg(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    loadArticle();
                }
            });
            return;
        }
        // The same object stored at long press is removed, and the article's comment count drops
        // by one.
        commentAdapter.remove(selectedComment);
        commentAdapter.notifyDataSetChanged();

        articleData.updateCommentCount(articleData.getCommentCount() - 1);
        handleUpdateArticleData();
    }

    @Override
    protected String getScreenName() {
        return "펫카페 상세";
    }
}
