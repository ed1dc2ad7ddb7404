/*
 * Shows the cookie-chance screen, with descriptions and reward values taken from the
 * slash-separated C2 info in RawData and progress counts taken from the profile's C2 and P process
 * strings. setupViews fills everything once. onCreate starts a user-data request, and when it
 * completes, handleOnUserDataReady redraws only the counts. The offerwall button brings up
 * OfferwallActivity. A null string or a list with too few segments shows "-" instead of failing.
 */
package com.qualavik.mylittlepet.offerwall;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

public class CookieChanceActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cookie_chance);
        setupViews();

        // Counts drawn by setupViews may be stale until this request finishes and
        // handleOnUserDataReady calls refreshCounts.
        requestAllUserData(true, 5);    // refresh user data
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected String getScreenName() {
        return "쿠키찬스";
    }

    void setupViews() {
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        RawData rawData = RawData.getInstance();
        String c2Info = rawData.getC2Info();
        // Segment 0 is not used here; segments 1 to 3 fill the description format, and segments 2
        // and 3 are also shown on their own as reward values.
        String[] seg = c2Info == null ? null : c2Info.split("/");
        String text = String.format(getString(R.string.mycookie_ui_chance_type_best_desc), getSegment(seg, 1), getSegment(seg, 2), getSegment(seg, 3));
        ((TextView) findViewById(R.id.tv_best_desc)).setText(Html.fromHtml(text.replace("\n", "<BR/>")));

        ControlUtil.setTextView(this, R.id.tv_best_reward_cookie, getSegment(seg, 2));
        ControlUtil.setTextView(this, R.id.tv_best_reward_ticket, getSegment(seg, 3));

        // The pet description uses segment 1 of the same P string whose segments 0 and 1
        // refreshCounts shows as a count.
        String cInfo = MyProfile.getProfile().getPProc();
        String[] cInfoSeg = cInfo == null ? null : cInfo.split("/");
        String text2 = String.format(getString(R.string.mycookie_ui_chance_type_pet_desc), getSegment(cInfoSeg, 1));
        ((TextView) findViewById(R.id.tv_pet_desc)).setText(Html.fromHtml(text2.replace("\n", "<BR/>")));

        refreshCounts();

        findViewById(R.id.btn_offerwall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                openOfferwall();
            }
        });

        ((ImageView)findViewById(R.id.iv_badge_1004)).setImageBitmap(
                ObjResManager.getInstance().loadPetIconBitmap("1004", "img_badge_1004_on.png", 0));
        ((ImageView)findViewById(R.id.iv_badge_1014)).setImageBitmap(
                ObjResManager.getInstance().loadPetIconBitmap("1014", "img_badge_1014_on.png", 0));
        ((ImageView)findViewById(R.id.iv_badge_1015)).setImageBitmap(
                ObjResManager.getInstance().loadPetIconBitmap("1015", "img_badge_1015_on.png", 0));
    }

    /**
     * Returns "-" for a null array or an index past the end. For example, "7/20" split on "/"
     * gives "20" for idx 1 and "-" for idx 2. Since split drops trailing empty strings, "7/" has
     * only one segment.
     */
    String getSegment(String[] segs, int idx) {
        if(segs == null)
            return "-";

        if(idx >= segs.length)
            return "-";

        return segs[idx];
    }

    void openOfferwall() {
        Intent i = new Intent(this, OfferwallActivity.class);
        // With SINGLE_TOP and CLEAR_TOP, an existing OfferwallActivity in the task is reused and
        // any activities above it are removed, instead of a second copy being stacked.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    @Override
    protected void handleOnUserDataReady(boolean reload) {
        super.handleOnUserDataReady(reload);

        refreshCounts();
    }

    /**
     * Each count is shown as "first/second" from its slash string. For example, a C2 value of
     * "3/10" shows 3/10, and a null value shows -/-.
     */
    void refreshCounts() {
        String cInfoCookie = MyProfile.getProfile().getC2Proc();
        String[] cInfoCookieSeg = cInfoCookie == null ? null : cInfoCookie.split("/");
        ControlUtil.setTextView(this, R.id.tv_best_count, String.format("%s/%s", getSegment(cInfoCookieSeg, 0), getSegment(cInfoCookieSeg, 1)));

        String cInfoPet = MyProfile.getProfile().getPProc();
        String[] cInfoPetSeg = cInfoPet == null ? null : cInfoPet.split("/");
        ControlUtil.setTextView(this, R.id.tv_pet_count, String.format("%s/%s", getSegment(cInfoPetSeg, 0), getSegment(cInfoPetSeg, 1)));
    }
}
