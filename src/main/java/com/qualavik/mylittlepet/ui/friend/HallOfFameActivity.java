/*
 * Shows a ranked list of honored users split across five stacked grade tabs, with one tab expanded
 * at a time. Selecting a tab rebuilds a swipe-to-refresh list inside that tab and sends a
 * GetHonorList request for its grade. Each response is merged into that grade's Grade record,
 * which holds the rows, the paging cursor, the user's rank and the one request in flight. The list
 * asks for the next page as the user nears its end, and every successful load redraws all tab
 * count labels from the shared totals in the response.
 */
package com.qualavik.mylittlepet.ui.friend;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.DisplayUtil;
import app.util.JSONUtil;
import app.util.TextUtil;
import app.util.TimeUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.HonorFriend;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HallOfFameActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Per-grade state that is kept across tab switches, so a grade's rows and cursor survive while
     * another tab is open.
     */
    class Grade {
        public String        grade;
        /**
         * Zero means no rank, and the tab label then uses the total-only format.
         */
        public int           myRank = 0;
        public int           totalCnt = 0;
        public ArrayList<HonorFriend> honors;
        /**
         * Cursor returned by the server and posted back as prevUid to get the page after it.
         */
        public String        prevUid = null;   // used for paging
        /**
         * True only when the last successful response had hasMore equal to "Y".
         */
        public boolean       hasMore = false;
        /**
         * Request in flight for this grade, or null once its result has been handled; a new
         * request cancels the one held here.
         */
        public JSONCommand   command;

        Grade() {
            honors = new ArrayList<HonorFriend>();
        }
    }

    LinearLayout     tabContainer;
    /**
     * Height in pixels given to every collapsed tab.
     */
    int              tabHeight;
    Grade[]          grades;
    Grade            selectedGrade;

    /**
     * These three views exist only inside the expanded tab and are recreated whenever the list is
     * rebuilt from scratch.
     */
    SwipeRefreshLayout refreshLayout;
    FrameLayout      emptyView;
    ListView         listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hall_of_fame);

        // Index and grade run opposite ways: grades[0] is grade "5" and grades[4] is grade "1", so
        // the top tab is the highest grade.
        grades = new Grade[5];
        for ( int i=0; i<5; i++ ) {
            grades[i] = new Grade();
            grades[i].grade = ""+(5-i);
        }

        setupViews();

        // selectedGrade is still null here, so selectGrade does not return early and grade 5 loads
        // first.
        selectGrade(grades[0]);
    }

    void setupViews() {
        tabHeight = DisplayUtil.PixelFromDP(42.5f);

        tabContainer = (LinearLayout)findViewById(R.id.layer_list);

        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tabHeight);
        for ( int i=0; i<5; i++ ) {
            View tabView = safeInflate(R.layout.view_petmaster_tab);
            tabContainer.addView(tabView, params);

            bindGradeTab(tabView, grades[i]);
        }

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        updateTabCounts();
    }

    void bindGradeTab(View tabView, Grade grade) {
        // updateTabCounts finds tabs by this tag, and refreshListLayout compares it with
        // selectedGrade to pick the tab to expand.
        tabView.setTag(grade);

        int gradeNum = Integer.valueOf(grade.grade);
        // Grade 3, for example, shows stars 1 to 3 and hides stars 4 and 5.
        tabView.findViewById(R.id.iv_profile_star_1).setVisibility(gradeNum>=1 ? View.VISIBLE : View.GONE);
        tabView.findViewById(R.id.iv_profile_star_2).setVisibility(gradeNum>=2 ? View.VISIBLE : View.GONE);
        tabView.findViewById(R.id.iv_profile_star_3).setVisibility(gradeNum>=3 ? View.VISIBLE : View.GONE);
        tabView.findViewById(R.id.iv_profile_star_4).setVisibility(gradeNum>=4 ? View.VISIBLE : View.GONE);
        tabView.findViewById(R.id.iv_profile_star_5).setVisibility(gradeNum>=5 ? View.VISIBLE : View.GONE);

        View tabHeader = tabView.findViewById(R.id.layer_tab_header);
        tabHeader.setTag(grade);
        tabHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Grade grade = (Grade)view.getTag();
                selectGrade(grade);
            }
        });
    }

    /**
     * A tab shows only the total while myRank is 0, otherwise the rank and the total, both with
     * thousands separators.
     */
    void updateTabCounts() {
        for ( int i=0; i<5; i++ ) {
            Grade grade = grades[i];
            View tabView = tabContainer.findViewWithTag(grade);
            ControlUtil.setTextView(tabView, R.id.tv_petmaster_count,
                    grade.myRank==0 ?
                            String.format(getString(R.string.petbook_ui_petmaster_count_1), TextUtil.getCommaNumber(grade.totalCnt)) :
                            String.format(getString(R.string.petbook_ui_petmaster_count_2), TextUtil.getCommaNumber(grade.myRank), TextUtil.getCommaNumber(grade.totalCnt))
            );
        }
    }

    void selectGrade(Grade newGrade) {
        // Tapping the open tab again neither rebuilds the list nor reloads it.
        if ( newGrade == selectedGrade ) return;

        selectedGrade = newGrade;

        // The old grade's list is removed at once; the new list shows the rows this grade already
        // holds until the response arrives.
        refreshListLayout(true);
        requestHonors(newGrade, null, true);
    }

    /**
     * A null prevUid asks for a first page, tagged 1 so its result replaces the rows; a non-null
     * one asks for the next page. Any earlier request for the grade is cancelled first.
     */
    void requestHonors(Grade grade, String prevUid, boolean useDelay) {
        if ( grade.command != null ) {
            grade.command.cancel();
        }

        final JSONCommand command;
        command = new JSONCommand(this, Constants.getAPIUrl("GetHonorList"));
        grade.command = command;
        if ( prevUid != null ) {
            // The grade's stored cursor is posted; the only paging caller passes that same field.
            command.addPostBodyVariable("prevUid", grade.prevUid);
        } else {
            command.setTag(1);  // reset list;
        }
        command.addPostBodyVariable("grade", grade.grade);
        // The Grade travels with the command, so the result updates the grade it was asked for
        // even after the user switches tabs.
        command.setData(grade);
        command.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                if ( isActivityDestroyed ) return;
                Grade grade = (Grade)cmd.getData();
                // The progress indicator is hidden only when the grade had no rows before this
                // load.
                if ( grade.honors.isEmpty() ) {
                    AlertUtil.hideProgress(HallOfFameActivity.this);
                }
                onHonorsLoaded((JSONCommand)cmd);
            }
        });
        command.execute();

        // After the delay the spinner turns on only if this request is still the selected grade's
        // pending one; a request finished before then has already cleared grade.command.
        if ( useDelay ) {
            DelayedCommand dcmd = new DelayedCommand(1L);
            dcmd.setData(command);
            dcmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
                @Override
                public void onCommandCompleted(Command cmd) {
                    if ( isActivityDestroyed ) return;
                    if ( cmd.getData() == selectedGrade.command ) {
                        refreshLayout.setRefreshing(true);
                    }
                }
            });
            dcmd.execute();
        }
    }

    void onHonorsLoaded(JSONCommand command) {
        Grade grade = (Grade)command.getData();
        // The pending slot is cleared only if no newer request has replaced this one.
        if ( grade.command == command ) grade.command = null;
        if ( grade == selectedGrade ) {
            refreshLayout.setRefreshing(false);
        }

        // On error the grade's rows, cursor and counts stay as they were.
        if ( command.getErrorCode() != 0 ) {
            AlertUtil.showAlertOK(this, command.getErrorMsg());
            return;
        }

        JSONObject body = command.getBody();
        boolean isNew = (command.getTag() == 1);
        if ( isNew ) grade.honors.clear();

        String totalCnt = JSONUtil.getJsonString(body, "totalCnt");
        if ( totalCnt != null ) {
            // totalCnt holds five slash-separated counts, stored in reverse index order: for
            // "10/8/6/4/2", 10 goes to grades[4] (grade 1) and 2 to grades[0] (grade 5).
            String[] counts = totalCnt.split("/");
            for ( int i=0; i<5; i++ ) {
                grades[5-i-1].totalCnt = Integer.valueOf(counts[i]);
            }
        }
        if ( isNew ) {
            grade.myRank = JSONUtil.getJsonInt(body, "myRank", 0);
        }
        grade.prevUid = JSONUtil.getJsonString(body, "prevUid");
        grade.hasMore = "Y".equals(JSONUtil.getJsonString(body, "hasMore"));

        JSONArray ranks = JSONUtil.getJsonArray(command.getBody(), "honors");
        if ( ranks != null ) {
            int len = ranks.length();
            for ( int i=0; i<len; i++ ) {
                grade.honors.add(new HonorFriend(JSONUtil.getJsonObject(ranks, i)));
            }
        }

        // A load for a grade that is not on screen only updates its state. A first page rebuilds
        // the list, so the adapter starts fresh; a later page only appends.
        if ( grade == selectedGrade ) {
            refreshListLayout(isNew);
        }
        updateTabCounts();
    }

    /**
     * Expands the selected tab and collapses the rest, creating fresh list views in the expanded
     * tab when removeOld is set or none exist, then fills the list.
     */
    void refreshListLayout(boolean removeOld) {
        if ( removeOld && refreshLayout != null ) {
            // Empties the container holding both the list and the empty view, so both are detached
            // before new ones are made.
            refreshLayout.removeAllViews();
            ((ViewGroup)refreshLayout.getParent()).removeAllViews();
            refreshLayout = null;
            listView = null;
            emptyView = null;
        }

        LinearLayout.LayoutParams normalLHP, expandedLHP;
        normalLHP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tabHeight);
        expandedLHP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        // Zero height with weight 1 gives the selected tab all space left after the collapsed
        // tabs.
        expandedLHP.weight = 1.0f;

        int cnt = tabContainer.getChildCount();
        for ( int i=0; i<cnt; i++ ) {
            View tabView = tabContainer.getChildAt(i);
            boolean isExpanded = (tabView.getTag() == selectedGrade);
            tabView.setLayoutParams(isExpanded ? expandedLHP : normalLHP);

            FrameLayout layerListContainer = (FrameLayout)tabView.findViewById(R.id.layer_list_container);
            // Skipped while the list exists, so appending a page keeps the current views and
            // scroll position.
            if ( isExpanded && refreshLayout == null ) {
                refreshLayout = new SwipeRefreshLayout(getApplicationContext());
                refreshLayout.setOnRefreshListener(this);
                layerListContainer.addView(refreshLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                listView = new ListView(getApplicationContext());
                listView.setDivider(null);
                listView.setDividerHeight(0);
                refreshLayout.addView(listView,0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                // Tab index i maps to grade 5-i, as in onCreate; the grade picks the trophy image.
                emptyView = createEmptyView(5-i);
                emptyView.setVisibility(View.GONE);
                layerListContainer.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        updateHonorList();
    }

    FrameLayout createEmptyView(int grade) {
        FrameLayout result = (FrameLayout)safeInflate(R.layout.view_empty_petmasters);
        ImageView iv = (ImageView)result.findViewById(R.id.iv_empty_image);
        int resId;
        switch ( grade ) {
            case 2:     resId = R.drawable.img_trophy_2;    break;
            case 3:     resId = R.drawable.img_trophy_3;    break;
            case 4:     resId = R.drawable.img_trophy_4;    break;
            case 5:     resId = R.drawable.img_trophy_5;    break;
            default:    resId = R.drawable.img_trophy_1;    break;
        }
        iv.setImageResource(resId);
        return result;
    }

    /**
     * The first call builds the adapter from all rows; later calls append only the rows past the
     * adapter's count. Appending works because rows are cleared only on a first-page load, which
     * also recreates the list view and its adapter.
     */
    void updateHonorList() {
        if ( listView == null ) return;

        ArrayAdapter<HonorFriend> adapter = (ArrayAdapter<HonorFriend>)listView.getAdapter();
        if ( adapter == null ) {
            adapter = new ArrayAdapter<HonorFriend>(this, 0) {
                @Override
                public @NonNull View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    if ( convertView == null ) {
                        convertView = safeInflate(R.layout.view_petmaster_friend, parent);
                    }
                    HonorFriend friend = getItem(position);
                    // Rank is the position plus one, so the first row is rank 1.
                    bindHonorItem(convertView, friend, position+1);

                    // With 20 rows, drawing position 15 or later asks for the next page, but only
                    // if the server has more and no request is pending, so repeated draws send no
                    // duplicates.
                    if ( selectedGrade.hasMore && selectedGrade.command == null ) {
                        if ( position >= getCount() - 5 ) {
                            requestHonors(selectedGrade, selectedGrade.prevUid, false);
                        }
                    }
                    return convertView;
                }
            };
            for ( HonorFriend friend : selectedGrade.honors ) {
                adapter.add(friend);
            }
            listView.setAdapter(adapter);
        } else {
            int cnt = adapter.getCount();
            int newcnt = selectedGrade.honors.size();
            for ( int i=cnt; i<newcnt; i++ ) {
                adapter.add(selectedGrade.honors.get(i));
            }
            adapter.notifyDataSetChanged();
        }
        emptyView.setVisibility(adapter.getCount()==0 ? View.VISIBLE : View.GONE);
    }

    void bindHonorItem(View itemView, HonorFriend friend, int rank) {
        ControlUtil.setTextView(itemView, R.id.tv_rank, TextUtil.getCommaNumber(rank));
        ControlUtil.setTextView(itemView, R.id.tv_nickname, friend.getNickname());
        ControlUtil.setMasterGrade((ImageView)itemView.findViewById(R.id.iv_master_grade), Integer.valueOf(friend.getMasterGrade()));
        ControlUtil.setPhotoImageView(itemView, R.id.iv_profile, friend.getProfileImage());
        ControlUtil.setTextView(itemView, R.id.tv_date, String.format(getString(R.string.petbook_ui_achieve_date), TimeUtil.getHallOfFameTimeString(friend.getRegDate())));
        ControlUtil.setTextView(itemView, R.id.tv_pet_count, TextUtil.getCommaNumber(friend.getPetCount()));
        ControlUtil.setTextView(itemView, R.id.tv_heart_count, TextUtil.getCommaNumber(friend.getHeart()));

        // Row views are reused, so the click reads the friend from the tag set by the latest bind.
        itemView.setTag(friend);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HonorFriend friend = (HonorFriend)view.getTag();
                openProfile(friend);
            }
        });
    }

    void openProfile(HonorFriend friend) {
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("friendUid", friend.getMemberUid());
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        requestHonors(selectedGrade, null, false);
    }

    @Override
    protected String getScreenName() {
        return "명예의 전당";
    }
}
