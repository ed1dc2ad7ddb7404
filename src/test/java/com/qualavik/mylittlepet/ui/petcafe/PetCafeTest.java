package com.qualavik.mylittlepet.ui.petcafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.DailyNewsMngr;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.main.AppTest;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The pet cafe's jobs, from the room's cafe button, against the game server stand-in. */
@Config(qualifiers = "h1200dp")
public class PetCafeTest extends AppTest {
    static final List<ActivityController<?>> opened = new ArrayList<>();
    static final String NOTICE = "Welcome to the pet cafe! Show the other parents your pets' days, and be kind to each other.";

    @Test
    public void articleList() throws Exception {
        MainActivity room = firstRun("Biscuit").get();
        String me = MyProfile.getInstance().getMemberUid(), mia = member("Mia"), bob = member("Bob");
        post("RequestFriend", "memberUid=" + mia + "&friendUid=" + me);
        post("ResponseFriend", "memberUid=" + me + "&friendUid=" + mia + "&accept=Y");
        write(mia, "Walk time #park #sunny");
        write(mia, "Nap #sunny");
        write(bob, "Bob's cat #sunny");
        write(me, "My first post");
        // the day's news as GetDailyData brings it: an event card
        DailyNewsMngr.getInstance().updateNewsInfo(new JSONObject("{data:{event0:[{text:'Pet festival|hellopetex://article?tag=%23festival'}]}}"));
        ActivityController<ArticleListActivity> main = open(click(room.findViewById(R.id.btn_pet_cafe)), ArticleListActivity.class);
        ArticleListActivity list = main.get();
        screenshot(list, "cafe_list");
        assertEquals(List.of("My first post", "Bob's cat #sunny", "Nap #sunny", "Walk time #park #sunny", NOTICE), texts(list));
        assertEquals(List.of("@Mine", "Notice", "Hot", "#sunny", "#park"), texts(list.findViewById(R.id.layer_tag_container)));
        View promo = list.listView.getRawListView().getChildAt(1); // the promotion card, right after the first article
        assertEquals("Pet festival", ((TextView) promo.findViewById(R.id.tv_text)).getText().toString());
        assertEquals("hellopetex://article?tag=%23festival", click(promo).getDataString());

        card(list, "Nap #sunny").findViewById(R.id.tv_like_count).performClick();
        settleUntil(() -> text(card(list, "Nap #sunny"), R.id.tv_like_count).equals("Like 1"), 3000);
        assertEquals("Like 1", text(card(list, "Nap #sunny"), R.id.tv_like_count));

        // a #tag in a text opens the tag's list; bookmarking it
        main.pause();
        ActivityController<ArticleListActivity> tagged = open(clickTag(card(list, "Nap #sunny"), "#sunny"), ArticleListActivity.class);
        assertEquals(List.of("Bob's cat #sunny", "Nap #sunny", "Walk time #park #sunny"), texts(tagged.get()));
        screenshot(tagged.get(), "cafe_tag");
        tagged.get().findViewById(R.id.btn_bookmark).performClick();
        settleUntil(() -> tagged.get().findViewById(R.id.btn_bookmark).isSelected(), 3000);
        assertTrue(tagged.get().findViewById(R.id.btn_bookmark).isSelected());
        // blocking Bob takes his posts away
        card(tagged.get(), "Bob's cat #sunny").findViewById(R.id.tv_block_user).performClick();
        tagged.get().findViewById(R.id.btn_ok).performClick();
        settleUntil(() -> texts(tagged.get()).size() == 2, 3000);
        assertEquals(List.of("Nap #sunny", "Walk time #park #sunny"), texts(tagged.get()));
        tagged.pause().stop().destroy();
        main.resume();
        settle(300);
        assertEquals(List.of("My first post", "Nap #sunny", "Walk time #park #sunny", NOTICE), texts(list));

        assertEquals(List.of(NOTICE), texts(openTag(main, "Notice")));
        assertEquals(List.of("Nap #sunny"), texts(openTag(main, "Hot")));
        ArticleListActivity mine = openTag(main, "@Mine");
        assertEquals(List.of("My first post"), texts(mine));
        assertEquals(List.of("#sunny"), texts(mine.findViewById(R.id.layer_my_tags)));
        screenshot(mine, "cafe_mine");
        mine.findViewById(R.id.tv_my_likes).performClick();
        settleUntil(() -> texts(mine).equals(List.of("Nap #sunny")), 3000);
        assertEquals(List.of("Nap #sunny"), texts(mine));
        mine.findViewById(R.id.tv_my_friends).performClick();
        settleUntil(() -> texts(mine).size() == 2, 3000);
        assertEquals(List.of("Nap #sunny", "Walk time #park #sunny"), texts(mine));

        // one's own post: its detail, the user's list, and deleting it
        ActivityController<ArticleDetailActivity> detail = open(click(card(list, "My first post")), ArticleDetailActivity.class);
        main.pause();
        ArticleListActivity users = open(click(detail.get().findViewById(R.id.tv_other_articles)), ArticleListActivity.class).get();
        assertEquals(List.of("My first post"), texts(users));
        detail.get().findViewById(R.id.tv_delete_article).performClick();
        detail.get().findViewById(R.id.btn_ok).performClick();
        settleUntil(() -> detail.get().isFinishing(), 3000);
        assertTrue(detail.get().isFinishing());
        main.resume();
        settle(300);
        assertEquals(List.of("Nap #sunny", "Walk time #park #sunny", NOTICE), texts(list));
    }

    @Test
    public void articleDetail() throws Exception {
        ActivityController<MainActivity> room = firstRun("Biscuit");
        String me = MyProfile.getInstance().getMemberUid(), mia = member("Mia"), bob = member("Bob");
        String nap = write(mia, "Nap #sunny");
        post("SetBlockUser", "memberUid=" + me + "&targetUid=" + bob);
        comment(bob, nap, "Buy cheap cookies");
        for (int i = 1; i <= 11; i++) comment(mia, nap, "c" + i);

        // a push about a comment, handed to the room
        Intent push = new Intent().putExtra("type", "CW").putExtra("param", nap);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        room.newIntent(MainActivity.getIntentFromNoti(room.get(), push));
        settle(300);
        ArticleDetailActivity detail = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), ArticleDetailActivity.class).get();
        assertEquals("Nap #sunny", text(detail.articleCardView, R.id.tv_content));
        assertEquals(List.of("c2", "c3", "c4", "c5", "c6", "c7", "c8", "c9", "c10", "c11"), comments(detail));
        detail.findViewById(R.id.btn_more).performClick();
        settleUntil(() -> comments(detail).size() == 11, 3000);
        assertEquals("c1", comments(detail).get(0)); // Bob's comment is left out
        assertEquals(View.GONE, detail.findViewById(R.id.btn_more).getVisibility());

        ((EditText) detail.findViewById(R.id.et_comment)).setText("So cute!");
        detail.findViewById(R.id.btn_send).performClick();
        settleUntil(() -> comments(detail).size() == 12, 3000);
        assertEquals("So cute!", comments(detail).get(11));
        screenshot(detail, "cafe_detail");
        View mine = null;
        for (int i = 0; i < detail.listView.getChildCount(); i++)
            if (detail.listView.getChildAt(i).getTag() instanceof ArticleComment
                    && ((ArticleComment) detail.listView.getChildAt(i).getTag()).getComment().equals("So cute!")) mine = detail.listView.getChildAt(i);
        mine.performLongClick();
        detail.findViewById(R.id.btn_ok).performClick();
        settleUntil(() -> comments(detail).size() == 11, 3000);
        assertEquals("c11", comments(detail).get(10));
        assertEquals(12, body(post("GetArticleList", "memberUid=" + me + "&articleUid=" + nap)).getJSONArray("articleList").getJSONObject(0).getInt("commentCnt"));

        // a link to the article
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("hellopetex://articledetail?articleUid=" + nap));
        assertEquals("Nap #sunny", text(open(link, ArticleDetailActivity.class).get().articleCardView, R.id.tv_content));
    }

    // ---- helpers ----

    /** The app's singletons outlive a test: the screens it opened unregister their observers. */
    @After
    public void closeScreens() {
        for (ActivityController<?> a : opened) if (!a.get().isDestroyed()) a.pause().stop().destroy();
        opened.clear();
    }

    /** Another member of the stand-in, with a nickname; its uid. */
    static String member(String nickname) throws Exception {
        String uid = body(post("RegisterMember", "petId=1001&name=Pet")).getString("memberUid");
        post("SetProfile", "memberUid=" + uid + "&nickname=" + nickname);
        return uid;
    }

    static String write(String uid, String text) throws Exception {
        return body(post("WriteArticle", "memberUid=" + uid + "&publicType=A&text=" + java.net.URLEncoder.encode(text, "UTF-8")))
                .getString("articleUid");
    }

    static void comment(String uid, String articleUid, String text) throws Exception {
        post("WriteArticleComment", "memberUid=" + uid + "&articleUid=" + articleUid + "&comment=" + text);
    }

    /** The comments the detail shows, top to bottom. */
    static List<String> comments(ArticleDetailActivity detail) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < detail.commentAdapter.getCount(); i++) l.add(detail.commentAdapter.getItem(i).getComment());
        return l;
    }

    static JSONObject body(String response) throws Exception {
        return new JSONObject(response).getJSONObject("body");
    }

    /** Clicks the view as a user taps it; the activity that this started, if any. */
    static Intent click(View v) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        v.performClick();
        settle(300);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps the link on the tag in the card's text. */
    static Intent clickTag(ArticleCardView card, String tag) throws Exception {
        TextView tv = card.findViewById(R.id.tv_content);
        Spanned text = (Spanned) tv.getText();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class))
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(tag)) span.onClick(tv);
        settle(300);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The started activity, built as the system resolves the intent, once its first page has loaded. */
    static <T extends Activity> ActivityController<T> open(Intent intent, Class<T> cls) throws Exception {
        ResolveInfo to = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(cls.getName(), to.activityInfo.name);
        ActivityController<T> a = Robolectric.buildActivity(cls, intent).setup();
        opened.add(a);
        settle(500);
        return a;
    }

    /** Taps a tag of the main list's tag bar. */
    static ArticleListActivity openTag(ActivityController<ArticleListActivity> main, String tag) throws Exception {
        ViewGroup bar = main.get().findViewById(R.id.layer_tag_container);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (((TextView) bar.getChildAt(i)).getText().toString().equals(tag)) {
                main.pause();
                ArticleListActivity l = open(click(bar.getChildAt(i)), ArticleListActivity.class).get();
                main.resume();
                return l;
            }
        throw new AssertionError("no tag " + tag);
    }

    static ArticleCardView card(ArticleListActivity list, String text) {
        for (ArticleCardView c : cards(list)) if (text(c, R.id.tv_content).equals(text)) return c;
        throw new AssertionError("no card " + text);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The texts of the views in the group. */
    static List<String> texts(ViewGroup g) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) l.add(((TextView) g.getChildAt(i)).getText().toString());
        return l;
    }

    /** The article cards the list shows, top to bottom. */
    static List<ArticleCardView> cards(ArticleListActivity list) {
        List<ArticleCardView> l = new ArrayList<>();
        ViewGroup rows = list.listView.getRawListView();
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i) instanceof ArticleCardView) l.add((ArticleCardView) rows.getChildAt(i));
        return l;
    }

    /** The texts the list's cards show. */
    static List<String> texts(ArticleListActivity list) {
        List<String> l = new ArrayList<>();
        for (ArticleCardView c : cards(list)) l.add(text(c, R.id.tv_content));
        return l;
    }
}
