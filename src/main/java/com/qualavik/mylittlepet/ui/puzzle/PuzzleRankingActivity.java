/*
 * Shows the puzzle game ranking in three tabs: friends' scores, all scores and all levels.
 * selectTab records the tab, resets paging, reloads the JSONListView and refreshes the "my rank"
 * label. The list then calls getAPICommand for each page, posting the tab as type 1 to 3.
 * parseItems stores the user's own rank per tab and stamps a display rank onto each row, carrying
 * rankCounter and minScore across pages. Each row keeps its JSON in the root view's tag, so
 * tapping it opens that member's profile.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.pattern.JSONCommand;
import app.util.JSONUtil;
import app.util.TextUtil;
import app.util.TimeUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.common.JSONListView;
import com.qualavik.mylittlepet.ui.common.JSONListViewBase;
import com.qualavik.mylittlepet.ui.friend.UserProfileActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PuzzleRankingActivity extends BaseActivity implements View.OnClickListener, JSONListViewBase.JSONListViewEvent {
    JSONListView listView;
    int page;
    int rankCounter;
    int minScore;
    /**
     * One cached rank per tab, indexed by tabType; 0 means no rank is known yet and is shown as
     * "-".
     */
    int[] myRanks;
    int tabType;    // 0 : 친구스코어, 1: 전체 스코어, 2: 전체 레벨

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_puzzle_ranking);
        this.initViews();
    }

    protected String getScreenName()
    {
        return "퍼즐랭킹";
    }

    void initViews() {
        // Java already zero-fills a new int array, so the loop only restates that every tab starts
        // with no known rank.
        myRanks = new int[3];
        for (int i=0; i<myRanks.length; i++) {
            myRanks[i] = 0;
        }

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.tv_friend_score_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0);
            }
        });
        findViewById(R.id.tv_score_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
            }
        });
        findViewById(R.id.tv_level_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(2);
            }
        });

        listView = (JSONListView)findViewById(R.id.list_view);
        listView.setJSONListEventListener(this);
        listView.setEmptyView(findViewById(R.id.tv_empty_list));

        // Starts on the friends' score tab, which also triggers the first load.
        selectTab(0);
    }

    void selectTab(int type) {
        tabType = type;
        // page is reset before the reload so paging for the new tab starts from the beginning.
        page = 0; listView.reloadList();

        TextView tv = (TextView)findViewById(R.id.tv_friend_score_tab); tv.setSelected(type == 0);
        tv.setTypeface(type == 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        tv = (TextView)findViewById(R.id.tv_score_tab); tv.setSelected(type == 1); tv.setTypeface(type == 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        tv = (TextView)findViewById(R.id.tv_level_tab); tv.setSelected(type == 2); tv.setTypeface(type == 2 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        // Runs before the new data arrives, so it shows the rank cached from an earlier load of
        // this tab, or "-" if there is none.
        updateMyRank();
    }

    @Override
    public JSONCommand getAPICommand(JSONListViewBase listView, int nextPage)
    {
        // page is one-based on the server: nextPage 0 requests page 1, and the stored value is
        // reused by getPrevUid.
        page = nextPage + 1;

        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("GetGameRankList"));
        // The server's type is one-based, so tab 0 (friends' score) is sent as type 1 and tab 2
        // (level) as 3.
        command.addPostBodyVariable("type", "" + (tabType+1));
        command.addPostBodyVariable("page", "" + page);
        return command;
    }

    @Override
    public boolean onJSONError(JSONCommand command)
    {
        return false;
    }

    @Override
    public void onJSONListViewStateChange(JSONListViewBase listView, boolean isLoading, int counts)
    {
    }

    @Override public boolean checkOnRefresh() { return false; }
    @Override public boolean needPauseAPICommand(JSONCommand command) { return false; }
    @Override public int getPrevUid(JSONListViewBase listView, JSONObject response)
    {
        // Returns the page just requested while the response says hasMore is "Y", and -1
        // otherwise.
        String hasMore = JSONUtil.getJsonString(response, "hasMore");
        if ("Y".equals(hasMore)) {
            return page;
        }
        return -1;
    }
    @Override public int getItemViewType(JSONListViewBase listView, int position, Object item) { return 0; }

    @Override
    public JSONArray parseItems(JSONListViewBase listView, JSONObject response, int nPage)
    {
        // myRank is optional in the response; when present it overwrites the cached rank for the
        // current tab only.
        if (response.has("myRank")) {
            int myRank = JSONUtil.getJsonInt(response, "myRank", 0);
            myRanks[tabType] = myRank;
            updateMyRank();
        }
        // An nPage of 0 restarts numbering; other pages continue from the counters left by the
        // previous page.
        if (nPage == 0) {
            rankCounter = 0; minScore = 0;
        }

        // nCurRank carries the last rank given, so a row whose score does not drop below minScore
        // shares the rank of the row before it.
        int nCurRank = rankCounter;
        JSONArray arr = JSONUtil.getJsonArray(response, "ranking");
        int nItems = arr.length();
        for (int i=0; i<nItems; i++) {
            rankCounter++;
            JSONObject itemInfo = JSONUtil.getJsonObject(arr, i);
            // The level tab ranks by "level"; both score tabs rank by "score".
            int curScore = JSONUtil.getJsonInt(itemInfo, (tabType == 2) ? "level" : "score", 0);
            // A new rank starts only when the value falls below the lowest seen so far. For
            // example, scores 500, 500, 300 get ranks 1, 1, 3.
            if (minScore == 0 || curScore < minScore) {
                nCurRank = rankCounter; minScore = curScore;
            }

            try {
                // The computed rank is written into the row's own JSON so that setItemData can
                // read it back as "rank".
                itemInfo.put("rank", nCurRank);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return arr;
    }

    class RankItemViewHolder extends JSONListViewBase.BaseViewHolder {
        View rootView;
        TextView rankText;
        TextView nicknameText;
        SimpleDraweeView profileImage;
        ImageView gradeImage;
        TextView dateText;
        TextView scoreText;

        public RankItemViewHolder(View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.item_root_view);
            rankText = (TextView)itemView.findViewById(R.id.tv_rank);
            nicknameText = (TextView)itemView.findViewById(R.id.tv_nickname);
            profileImage = (SimpleDraweeView)itemView.findViewById(R.id.iv_profile);
            gradeImage = (ImageView)itemView.findViewById(R.id.iv_master_grade);
            dateText = (TextView)itemView.findViewById(R.id.tv_date);
            scoreText = (TextView)itemView.findViewById(R.id.tv_score);
        }

        @Override
        public void setItemData(int position, Object itemData) {
            JSONObject itemInfo = (JSONObject)itemData;

            int rankIndex = JSONUtil.getJsonInt(itemInfo, "rank", 0);
            rankText.setText("" + rankIndex);
            nicknameText.setText(JSONUtil.getJsonString(itemInfo, "nickname"));

            ControlUtil.setPhotoImageView(profileImage, JSONUtil.getJsonString(itemInfo, "profileImage"));
            ControlUtil.setMasterGrade(gradeImage, JSONUtil.getJsonInt(itemInfo, "masterGrade", 0));

            // regDate is in seconds and is multiplied by 1000 to give milliseconds before
            // formatting.
            String dateTime = String.format(getString(R.string.game_ui_achieve_date), TimeUtil.getHallOfFameTimeString(JSONUtil.getJsonLong(itemInfo, "regDate", 0) * 1000));
            dateText.setText(dateTime);

            int level = JSONUtil.getJsonInt(itemInfo, "level", 0);
            String score = TextUtil.getCommaNumber(JSONUtil.getJsonInt(itemInfo, "score", 0));
            // On the level tab the bold part is the level and the score is in parentheses; on the
            // other tabs this is reversed. Html.fromHtml renders the <B> tags.
            String valueText = (tabType == 2) ? String.format("<B>lv.%d</B> (%s)", level, score) : String.format("<B>%s</B> (lv.%d)", score, level);
            scoreText.setText(Html.fromHtml(valueText));

            // The tag carries the row's JSON to onClick, and the activity itself is the shared
            // listener for every row.
            rootView.setTag(itemData);
            rootView.setOnClickListener(PuzzleRankingActivity.this);
            // 자신의 정보는 다른 색상으로 출력
            String memberUid = JSONUtil.getJsonString(itemInfo, "memberUid");
            // Compares the logged-in member's uid with the row's; selected state is what the row
            // layout uses to mark the user's own entry.
            boolean isMe = MyProfile.getProfile().getMemberUid().equals(memberUid);
            itemView.setSelected(isMe);
        }
    }

    @Override
    public JSONListViewBase.BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = safeInflate(R.layout.view_game_ranking);
        return new RankItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(JSONListViewBase.BaseViewHolder viewHolder, int position, Object itemData)
    {
        viewHolder.setItemData(position, itemData);
    }

    void updateMyRank() {
        // Reads only the current tab's slot, so switching tabs never shows another tab's rank.
        int myRank = myRanks[tabType];
        if (myRank != 0) {
            String rank = TextUtil.getCommaNumber(myRank);
            ControlUtil.setTextView(this, R.id.tv_my_rank, String.format(getString(R.string.game_ui_game_rank), rank));
        }
        else {
            ControlUtil.setTextView(this, R.id.tv_my_rank, String.format(getString(R.string.game_ui_game_rank), "-"));
        }
    }

    @Override
    public void onClick(View view) {
        JSONObject itemInfo = (JSONObject)view.getTag();
        // Views without a row tag are ignored.
        if (itemInfo == null) return;
        String memberUid = JSONUtil.getJsonString(itemInfo, "memberUid");
        Intent intent = new Intent(this, UserProfileActivity.class);
        // The profile screen receives the row's memberUid under the extra key "friendUid".
        intent.putExtra("friendUid", memberUid);
        this.startActivity(intent);
    }

}
