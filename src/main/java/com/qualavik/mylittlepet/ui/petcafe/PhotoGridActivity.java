/*
 * Shows pet café photos in a three-column grid for the NEW or HOT tab, paging through the
 * GetPhotoList API. setTab and pull-to-refresh call loadList(true), which clears the prevUid
 * cursor. The adapter's getView calls loadList(false) near the end of the list while hasMore is
 * set. handleListResult appends rows, skips blocked authors and stores the next cursor. Only the
 * newest request is tracked in loadCommand. Tapping a photo opens ArticleDetailActivity, and event
 * 71 removes a member's articles from the grid.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.DisplayUtil;
import app.util.JSONUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 펫까페 사진 그리드 화면
 */
public class PhotoGridActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, EventDispatcher.OnEventDispatchedListener {

    /**
     * Tab value sent as the target body variable, "NEW" or "HOT".
     */
    String target;
    /**
     * Paging cursor from the last response; null means the next successful response replaces the
     * grid instead of appending to it.
     */
    String prevUid;
    int thumbSize;
    /**
     * True only when the last response's hasMore field was "Y"; gates automatic loading in
     * getView.
     */
    boolean hasMore;
    SwipeRefreshLayout refreshLayout;
    GridView gridView;
    ArrayAdapter<ArticleData> adapter;
    /**
     * Request in flight, or null; getView starts a new page only while this is null, and the
     * completion listener clears it.
     */
    JSONCommand loadCommand;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cell edge in pixels is a third of the display width, e.g. a 1080 px wide display gives
        // 360 px square cells.
        thumbSize = DisplayUtil.getDisplayWidth(false)/3;

        // Any target passed in the intent is overwritten by the setTab("NEW") call below before
        // the first request is sent.
        target = getIntent().getStringExtra("target");

        setContentView(R.layout.activity_photo_grid);
        initViews();
        // Must follow initViews, since loadList uses refreshLayout and the result handler fills
        // the adapter.
        setTab("NEW");

        // 회원 차단 이벤트
        EventDispatcher.getInstance().registerObserver(71, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a request still in flight; the completion listener also returns early once
        // isActivityDestroyed is set.
        if (loadCommand != null) {
            loadCommand.cancel();
            loadCommand = null;
        }

        // Pairs with the registration for event 71 in onCreate.
        EventDispatcher.getInstance().unregisterObserver(71, this);
    }

    /**
     * 뷰 초기화
     */
    void initViews() {
        findViewById(R.id.btn_close).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            }
        );

        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.view_swipe_refresh);
        refreshLayout.setOnRefreshListener(this);

        gridView = (GridView)findViewById(R.id.grid_view);
        // Resource id 0 is never inflated by the base adapter because getView below builds every
        // cell itself from row_photo_item.
        adapter = new ArrayAdapter<ArticleData>(this, 0) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // Only newly inflated cells get the square thumbSize layer; recycled cells already
                // have it.
                if (convertView == null) {
                    convertView = safeInflate(R.layout.row_photo_item);
                    convertView.findViewById(R.id.layer_photo).setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
                }

                ArticleData article = getItem(position);
                bindPhoto(convertView, article);

                // 자동 로딩 처리
                if (hasMore && position >= getCount()-12) {
                    // Prefetch: binding any of the last 12 cells starts the next page unless one
                    // is already loading, e.g. with 60 items, binding position 48 triggers it.
                    if (loadCommand == null) {
                        loadList(false);
                    }
                }

                return convertView;
            }

        };

        gridView.setAdapter(adapter);

        findViewById(R.id.tv_recent_hot).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTab("NEW");
                }
            }
        );

        findViewById(R.id.tv_issue_hot).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTab("HOT");
                }
            }
        );
    }

    /**
     * 탭 선택
     * @param target NEW = 최신글, HOT = 인기글
     */
    void setTab(String target) {
        // Stored before loadList, which reads it into the request body.
        this.target = target;

        // Every tab tap reloads from the first page, even when that tab is already selected.
        loadList(true);

        // The selected label is wrapped in <B> for bold, and the other label is rendered as plain
        // text.
        if ("NEW".equals(target)) {
            ((TextView)findViewById(R.id.tv_recent_hot)).setText(Html.fromHtml("<B>"+getString(R.string.petcafe_ui_recent_hot)+"</B>"));
            ((TextView)findViewById(R.id.tv_issue_hot)).setText(Html.fromHtml(getString(R.string.petcafe_ui_issue_hot)));
        }
        else {
            ((TextView)findViewById(R.id.tv_issue_hot)).setText(Html.fromHtml("<B>"+getString(R.string.petcafe_ui_issue_hot)+"</B>"));
            ((TextView)findViewById(R.id.tv_recent_hot)).setText(Html.fromHtml(getString(R.string.petcafe_ui_recent_hot)));
        }
    }

    /**
     * 사진 바인딩
     * @param convertView 사진 셀뷰
     * @param article
     */
    void bindPhoto(View convertView, ArticleData article) {
        // Only the first Photo media is shown. The cell is cleared first, so an article with no
        // photo media leaves it empty.
        final SimpleDraweeView photoView = (SimpleDraweeView)convertView.findViewById(R.id.iv_photo);
        photoView.setImageURI((Uri)null);
        photoView.setTag(null);
        photoView.setOnClickListener(null);
        ArticleMediaData[] medias = article.getMediaData();
        if (medias == null || medias.length == 0) {
            return;
        }

        int length = medias.length;
        for (int i=0;i<length;i++) {
            ArticleMediaData media = medias[i];
            if (media.getMediaType() != ArticleMediaData.MediaType.Photo) {
                continue;
            }

            String mediaUrl = media.getUrl();

            photoView.setImageURI(Uri.parse(mediaUrl));
            // The listener reads the article from the tag at click time, so a recycled cell opens
            // whatever article it was last bound to.
            photoView.setTag(article);
            photoView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArticleData article = (ArticleData)v.getTag();
                            openArticle(article);
                        }
                    }
            );
            break;
        }
    }

    /**
     * 글 열기
     * @param article
     */
    void openArticle(ArticleData article) {
        Intent intent = new Intent(this, ArticleDetailActivity.class);
        // The whole article is passed as the articleData extra, so the detail screen opens without
        // another list lookup.
        intent.putExtra("articleData", article);
        startActivity(intent);
    }

    /**
     * 사진 목록 불러오기
     * @param refresh 목록 초기화
     */
    void loadList(boolean refresh) {
        // Any earlier request is cancelled before the new one replaces it in loadCommand.
        if (loadCommand != null) {
            loadCommand.cancel();
        }

        // A refresh drops the cursor so the first page is fetched and the result clears the grid,
        // and the swipe spinner is shown meanwhile.
        if (refresh) {
            prevUid = null;
            refreshLayout.setRefreshing(true);
        }

        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("GetPhotoList"));
        loadCommand = command;

        // The cursor is sent only for later pages; target is always sent.
        if (prevUid != null) {
            command.addPostBodyVariable("prevUid", prevUid);
        }
        command.addPostBodyVariable("target", target);
        command.setOnCommandResult(
                new Command.OnCommandCompletedListener() {
                    @Override
                    public void onCommandCompleted(Command command) {
                        // Cleared before the destroyed check so getView's prefetch test sees that
                        // no load is in flight.
                        loadCommand = null;

                        if (isActivityDestroyed) {
                            return;
                        }

                        refreshLayout.setRefreshing(false);
                        handleListResult((JSONCommand)command);
                    }
                }
        );
        command.execute();
    }

    // 응답 처리
    void handleListResult(JSONCommand command) {
        // On error the current rows stay and only the message is shown; the cursor and hasMore
        // keep their old values.
        if (command.getErrorCode() != 0) {
            showError(command.getErrorMsg());
        }
        else {
            // prevUid is still null here when this response answers a refresh, because it is
            // overwritten only after this check.
            if (prevUid == null) {
                adapter.clear();
            }

            prevUid = JSONUtil.getJsonString(command.getBody(), "prevUid");
            hasMore = "Y".equals(JSONUtil.getJsonString(command.getBody(), "hasMore"));

            JSONArray list = JSONUtil.getJsonArray(command.getBody(), "articleList");
            if (list != null) {
                int length = list.length();
                for (int i=0;i<length;i++) {
                    JSONObject obj = JSONUtil.getJsonObject(list, i);
                    ArticleData article = new ArticleData(obj);
                    // Articles by users in the local block list are dropped before they reach the
                    // adapter.
                    if (!MyProfile.getBlockUser().isBlockedUser(article.getRegUid())) {
                        adapter.add(article);
                    }
                }
            }

            // Checked after filtering, so a page whose authors are all blocked on an empty grid
            // still shows the empty-list text.
            if (adapter.getCount() == 0) {
                showError(getString(R.string.petcafe_ui_user_empty_text));
            }
            else {
                // A null message hides the error view.
                showError(null);
            }

            adapter.notifyDataSetChanged();
        }
    }

    // 새로 고침
    @Override
    public void onRefresh() {
        loadList(true);
    }

    /**
     * 에러 메세지 처리
     * @param message
     */
    void showError(String message) {
        TextView errorView = (TextView)findViewById(R.id.tv_error_message);
        if (message != null) {
            // Newlines become <BR/> because Html.fromHtml collapses raw line breaks into spaces.
            message = message.replace("\n", "<BR/>");
            errorView.setText(Html.fromHtml(message));
            errorView.setVisibility(View.VISIBLE);
        }
        else {
            errorView.setVisibility(View.GONE);
        }
    }

    public void blockMemberUid(String blockUid) {
        // Walks backwards so removals don't shift the indexes still to be visited; only entries of
        // type Article whose author uid matches are removed.
        for (int i=adapter.getCount()-1;i>=0;i--) {
            ArticleData article = adapter.getItem(i);
            if (article.getArticleType() == BaseArticleData.ArticleType.Article) {
                if (blockUid.equals(article.getRegUid())) {
                    adapter.remove(article);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * 이벤트 디스패치 처리
     * @param eventId 이벤트 아이디
     * @param data 차단된 회원 아이디
     */
    @Override
    public void onEventDispatched(int eventId, Object data) {
        // Event 71's data is the member uid as a String; the gridView check makes sure initViews
        // has created the adapter.
        if (eventId == 71) {
            if (gridView != null) {
                String blockUid = (String)data;
                blockMemberUid(blockUid);
            }
        }
    }

    @Override
    protected String getScreenName() {
        return "PhotoGrid";
    }
}
