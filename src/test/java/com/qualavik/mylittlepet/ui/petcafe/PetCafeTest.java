/*
 * Tests the pet cafe screens against a `GameServer` that is restarted before each test. The
 * screens covered are the article list and its tag bar, likes, blocking, paging, the detail and
 * its comments, writing and editing with photos and link previews, the photo grid, and the photo
 * viewer with sharing. Smaller tests pin down tag and link parsing, the fields a post sends,
 * comment filtering and link previews. Data is seeded by posting to the server's endpoints as
 * other members, and screens are built from the intents that clicks start. Results are awaited by
 * running the looper until the expected value shows. Every screen built is recorded in `opened`,
 * so that after each test it is destroyed and unregisters from the app's singletons.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import app.util.PrefUtil;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.DailyNewsMngr;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.main.AppTest;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.photo.PhotoSelectorActivity;
import com.qualavik.mylittlepet.ui.photo.PhotoStateData;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaStore;
import server.GameServer;
import uk.co.senab.photoview.PhotoView;

/** The pet cafe's features, from the room's cafe button, against the game server stand-in. */
@Config(qualifiers = "h1200dp")
public class PetCafeTest extends AppTest {
    /**
     * Controllers built by `open` and `pickPhotos`; `closeScreens` tears down those still alive
     * and empties the list after each test.
     */
    static final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * The notice article's text; it is the last card of the main list and the only one under the
     * Notice tag.
     */
    static final String NOTICE = "Welcome to the pet cafe! Show the other parents your pets' days, and be kind to each other.";

    @Test
    public void articleList() throws Exception {
        MainActivity room = firstRun("Biscuit").get();
        String me = MyProfile.getInstance().getMemberUid(), mia = member("Mia"), bob = member("Bob");
        post("RequestFriend", "memberUid=" + mia + "&friendUid=" + me);
        post("ResponseFriend", "memberUid=" + me + "&friendUid=" + mia + "&accept=Y");
        // Walk gets the only comment; Nap later gets the only like, and the Hot tab and its issue
        // filter tell these two apart.
        comment(bob, write(mia, "Walk time #park #sunny"), "Nice walk");
        write(mia, "Nap #sunny");
        write(bob, "Bob's cat #sunny");
        write(me, "My first post");
        PrefUtil.setLongValue(room, "PKGCardExecDate", System.currentTimeMillis()); // today's three package cards were shown
        PrefUtil.setIntValue(room, "PKGCardExecCount", 3);
        // the day's news as GetDailyData brings it: an event card
        DailyNewsMngr.getInstance().updateNewsInfo(new JSONObject("{data:{event0:[{text:'Pet festival|hellopetex://article?tag=%23festival'}]}}"));
        // `open` checks that the intent from the cafe button resolves to `ArticleListActivity`.
        ActivityController<ArticleListActivity> main = open(click(room.findViewById(R.id.btn_pet_cafe)), ArticleListActivity.class);
        ArticleListActivity list = main.get();
        // Cards come newest first, with the notice last; the native ad and the promotion card are
        // not article cards, so `texts` leaves them out.
        eventually(List.of("My first post", "Bob's cat #sunny", "Nap #sunny", "Walk time #park #sunny", NOTICE), () -> texts(list));
        screenshot(list, "cafe_list");
        // The tag bar starts with its three fixed entries, followed by the hashtags found in the
        // posts.
        assertEquals(List.of("@Mine", "Notice", "Hot", "#sunny", "#park"), texts(list.findViewById(R.id.layer_tag_container)));
        View promo = list.listView.getRawListView().getChildAt(2); // the promotion card, after the first article and the native ad
        assertEquals("Pet festival", ((TextView) promo.findViewById(R.id.tv_text)).getText().toString());
        // Tapping the promotion card starts an intent carrying the event's link as its data.
        assertEquals("hellopetex://article?tag=%23festival", click(promo).getDataString());

        card(list, "Nap #sunny").findViewById(R.id.tv_like_count).performClick();
        // Waits for the like count to read "Like 1" after the tap.
        eventually("Like 1", () -> text(card(list, "Nap #sunny"), R.id.tv_like_count));

        // a #tag in a text opens the tag's list; bookmarking it
        main.pause();
        ActivityController<ArticleListActivity> tagged = open(clickTag(card(list, "Nap #sunny"), "#sunny"), ArticleListActivity.class);
        eventually(List.of("Bob's cat #sunny", "Nap #sunny", "Walk time #park #sunny"), () -> texts(tagged.get()));
        screenshot(tagged.get(), "cafe_tag");
        tagged.get().findViewById(R.id.btn_bookmark).performClick();
        // Bookmarking is done on the server, so the button's selected state comes back only after
        // the looper runs.
        eventually(true, () -> tagged.get().findViewById(R.id.btn_bookmark).isSelected());
        // blocking Bob takes his posts away
        card(tagged.get(), "Bob's cat #sunny").findViewById(R.id.tv_block_user).performClick();
        // Blocking asks for confirmation first; the OK button belongs to that dialog.
        tagged.get().findViewById(R.id.btn_ok).performClick();
        eventually(List.of("Nap #sunny", "Walk time #park #sunny"), () -> texts(tagged.get()));
        // Destroying the tag list and resuming the main list makes the main list refresh without
        // Bob's post, though his comment on Walk does not remove Walk.
        tagged.pause().stop().destroy();
        main.resume();
        eventually(List.of("My first post", "Nap #sunny", "Walk time #park #sunny", NOTICE), () -> texts(list));

        ArticleListActivity notices = openTag(main, "Notice");
        eventually(List.of(NOTICE), () -> texts(notices));
        ArticleListActivity hot = openTag(main, "Hot");
        eventually(List.of("Nap #sunny"), () -> texts(hot));
        hot.findViewById(R.id.tv_issue_hot).performClick();
        // The issue filter switches the Hot tab from the liked Nap to the commented Walk.
        eventually(List.of("Walk time #park #sunny"), () -> texts(hot));
        ArticleListActivity mine = openTag(main, "@Mine");
        eventually(List.of("My first post"), () -> texts(mine));
        // "#sunny" is the tag bookmarked above; my own post has no tags.
        assertEquals(List.of("#sunny"), texts(mine.findViewById(R.id.layer_my_tags)));
        screenshot(mine, "cafe_mine");
        mine.findViewById(R.id.tv_my_likes).performClick();
        // My likes hold Nap, the one post liked above; my friends hold Mia's two posts.
        eventually(List.of("Nap #sunny"), () -> texts(mine));
        mine.findViewById(R.id.tv_my_friends).performClick();
        eventually(List.of("Nap #sunny", "Walk time #park #sunny"), () -> texts(mine));

        // one's own post: its detail, the user's list, and deleting it
        ActivityController<ArticleDetailActivity> detail = open(click(card(list, "My first post")), ArticleDetailActivity.class);
        main.pause();
        // The detail's link to the author's other articles opens a list holding only my post.
        ArticleListActivity users = open(click(detail.get().findViewById(R.id.tv_other_articles)), ArticleListActivity.class).get();
        eventually(List.of("My first post"), () -> texts(users));
        detail.get().findViewById(R.id.tv_delete_article).performClick();
        // Deleting asks for confirmation, after which the detail finishes and the resumed main
        // list no longer has the post.
        detail.get().findViewById(R.id.btn_ok).performClick();
        eventually(true, () -> detail.get().isFinishing());
        main.resume();
        eventually(List.of("Nap #sunny", "Walk time #park #sunny", NOTICE), () -> texts(list));
    }

    @Test
    public void theListLoadsItsNextPageAtItsEnd() throws Exception {
        MainActivity room = firstRun("Biscuit").get();
        String mia = member("Mia");
        // Twenty posts plus the notice make 21 articles, loaded in pages of ten, ten and one.
        for (int i = 1; i <= 20; i++) write(mia, "Post " + i); // with the notice, pages of ten, ten and one
        ArticleListActivity list = open(click(room.findViewById(R.id.btn_pet_cafe)), ArticleListActivity.class).get();
        eventually("Post 20", () -> texts(list).get(0));
        // The item count after the first page, so growth can be shown once later pages arrive.
        int loaded = list.listView.getAdapter().getItemCount();
        eventually(NOTICE, () -> { // scrolled to its end, the list asks for its next page
            // Each retry scrolls to the current last item, which can trigger the next page, until
            // the notice, the oldest article, is last.
            list.listView.getRawListView().scrollToPosition(list.listView.getAdapter().getItemCount() - 1);
            return texts(list).get(texts(list).size() - 1);
        });
        screenshot(list, "cafe_list_end");
        assertTrue(list.listView.getAdapter().getItemCount() > loaded);
    }

    @Test
    public void articleDetail() throws Exception {
        ActivityController<MainActivity> room = firstRun("Biscuit");
        String me = MyProfile.getInstance().getMemberUid(), mia = member("Mia"), bob = member("Bob");
        String nap = write(mia, "Nap #sunny");
        // Bob is blocked before he comments, so his comment exists on the server but the detail
        // leaves it out.
        post("SetBlockUser", "memberUid=" + me + "&targetUid=" + bob);
        comment(bob, nap, "Buy cheap cookies");
        // Eleven comments from Mia bring the article to twelve comments with Bob's.
        for (int i = 1; i <= 11; i++) comment(mia, nap, "c" + i);

        // a push about a comment, handed to the room
        Intent push = new Intent().putExtra("type", "CW").putExtra("param", nap);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // A push of type CW with the article's uid is turned into a main-screen intent, and the
        // main screen starts the detail.
        room.newIntent(MainActivity.getIntentFromNoti(room.get(), push));
        settle(300);
        ArticleDetailActivity detail = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), ArticleDetailActivity.class).get();
        // The detail loads the newest ten comments first, c2 to c11; the more button fetches older
        // ones.
        eventually(List.of("c2", "c3", "c4", "c5", "c6", "c7", "c8", "c9", "c10", "c11"), () -> comments(detail));
        assertEquals("Nap #sunny", text(detail.articleCardView, R.id.tv_content));
        detail.findViewById(R.id.btn_more).performClick();
        eventually("c1", () -> comments(detail).get(0)); // Bob's comment is left out
        // After the older page only c1 is added, Bob's being filtered, and the more button hides
        // since nothing older is left.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_more).getVisibility());

        ((EditText) detail.findViewById(R.id.et_comment)).setText("So cute!");
        detail.findViewById(R.id.btn_send).performClick();
        // My comment is appended as the twelfth shown item: c1 to c11, then mine.
        eventually("So cute!", () -> comments(detail).get(11));
        screenshot(detail, "cafe_detail");
        View mine = null;
        // Comment rows are tagged with their `ArticleComment`; the loop keeps the row whose text
        // is mine.
        for (int i = 0; i < detail.listView.getChildCount(); i++)
            if (detail.listView.getChildAt(i).getTag() instanceof ArticleComment
                    && ((ArticleComment) detail.listView.getChildAt(i).getTag()).getComment().equals("So cute!")) mine = detail.listView.getChildAt(i);
        // A long press on my own comment offers deletion, confirmed with OK.
        mine.performLongClick();
        detail.findViewById(R.id.btn_ok).performClick();
        eventually("c11", () -> comments(detail).get(comments(detail).size() - 1));
        // The server counts twelve comments after mine is deleted: Bob's plus c1 to c11.
        assertEquals(12, body(post("GetArticleList", "memberUid=" + me + "&articleUid=" + nap)).getJSONArray("articleList").getJSONObject(0).getInt("commentCnt"));

        // a link to the article
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("hellopetex://articledetail?articleUid=" + nap));
        // A `hellopetex` articledetail link resolves to the detail screen, which loads the article
        // from the uid in the query.
        ArticleDetailActivity linked = open(link, ArticleDetailActivity.class).get();
        eventually("Nap #sunny", () -> text(linked.articleCardView, R.id.tv_content));
    }

    @Test
    public void writeArticle() throws Exception {
        // Two pictures in the album, so the selector shows two cells.
        pictures(0xFF3080C0, 0xFFC04030);
        ActivityController<MainActivity> room = firstRun("Biscuit");
        String me = MyProfile.getInstance().getMemberUid();
        ActivityController<ArticleListActivity> list = open(click(room.get().findViewById(R.id.btn_pet_cafe)), ArticleListActivity.class);
        // Paused while the writer covers the list; resumed later to show the new post.
        list.pause();
        WriteArticleActivity w = open(click(list.get().findViewById(R.id.btn_plus_article)), WriteArticleActivity.class).get();
        EditText content = w.findViewById(R.id.et_content);
        content.setText("Sunny day ");
        content.setSelection(content.length());
        // The add-tag button inserts "#" at the cursor, so appending "park" yields "#park".
        w.findViewById(R.id.tv_add_tag).performClick();
        content.getText().append("park");
        // Appending the server page's address in one edit acts as a paste: the address leaves the
        // text and becomes the first media item, a link card.
        content.getText().append(server.getBaseUrl() + "web/page.html"); // pasted
        assertEquals("Sunny day #park", content.getText().toString());
        View link = w.mediaContainer.getChildAt(0);
        // The link card's title and description are filled from the page once its preview has
        // loaded.
        eventually("Puppy school opens", () -> text(link, R.id.tv_title));
        assertEquals("Classes for young dogs every Saturday.", text(link, R.id.tv_desc));

        pickPhotos(w, 2);
        // One link and two photos make three media items.
        assertEquals(3, w.mediaContainer.getChildCount());
        // The thumbnail keeps the full 900 height and cuts the width to 652:542: 900 × 652 / 542 ≈
        // 1082.7, shown as 1082.
        Bitmap thumb = ((PhotoStateData) w.mediaContainer.getChildAt(1).getTag()).getThumbnail(); // 1200x900 cropped to 652:542
        assertEquals(1082 + "x" + 900, thumb.getWidth() + "x" + thumb.getHeight());
        ((EditText) w.mediaContainer.getChildAt(1).findViewById(R.id.et_photo_comment)).setText("Blue");
        ((EditText) w.mediaContainer.getChildAt(2).findViewById(R.id.et_photo_comment)).setText("Red");
        w.findViewById(R.id.tv_open_mode).performClick();
        // Clicking the second item of the open-mode dialog selects the mode labelled with the
        // private string; the server stores it as publicType F.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(w.getString(R.string.petcafe_ui_open_mode_private), text(w.getWindow().getDecorView(), R.id.tv_open_mode));
        screenshot(w, "cafe_write");
        w.findViewById(R.id.btn_send).performClick();
        eventually(true, w::isFinishing);
        JSONObject a = body(post("GetArticleList", "memberUid=" + me + "&target=" + me)).getJSONArray("articleList").getJSONObject(0);
        assertEquals("Sunny day #park", a.getString("text"));
        assertEquals("F", a.getString("publicType"));
        // Link first, with no caption; both photos are uploaded at 1200 by 900, half of the 2400
        // by 1800 pictures.
        assertEquals("[W " + server.getBaseUrl() + "web/page.html null, P Blue 1200x900, P Red 1200x900]", media(a));

        list.resume();
        eventually(List.of("Sunny day #park", NOTICE), () -> texts(list.get()));
        // editing: a new caption, one photo dropped
        ActivityController<ArticleDetailActivity> detail = open(click(card(list.get(), "Sunny day #park")), ArticleDetailActivity.class);
        list.pause();
        WriteArticleActivity edit = open(click(detail.get().findViewById(R.id.tv_edit_article)), WriteArticleActivity.class).get();
        // The detail stays paused while the editor covers it, then reloads the article when
        // resumed.
        detail.pause();
        ((EditText) edit.mediaContainer.getChildAt(1).findViewById(R.id.et_photo_comment)).setText("Blue sky");
        // Index 2 is the second photo, captioned "Red", which this edit drops.
        edit.mediaContainer.getChildAt(2).findViewById(R.id.btn_delete).performClick();
        edit.findViewById(R.id.btn_send).performClick();
        eventually(true, edit::isFinishing);
        a = body(post("GetArticleList", "memberUid=" + me + "&target=" + me)).getJSONArray("articleList").getJSONObject(0);
        assertEquals("[W " + server.getBaseUrl() + "web/page.html null, P Blue sky 1200x900]", media(a));
        detail.resume();
        // On resume the detail reloads the article, now one link and one photo.
        eventually(2, () -> detail.get().articleData.getMediaData().length);
        assertEquals("Blue sky", detail.get().articleData.getMediaData()[1].getMediaCaption());

        // a text shared from another app
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Text shared from another app reaches the main screen, which starts the writer with the
        // text already filled in.
        room.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this #cat"));
        settle(300);
        WriteArticleActivity shared = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), WriteArticleActivity.class).get();
        eventually("Look at this #cat", () -> text(shared.getWindow().getDecorView(), R.id.et_content));
    }

    @Test
    public void photoGrid() throws Exception {
        ActivityController<MainActivity> room = firstRun("Biscuit");
        String me = MyProfile.getInstance().getMemberUid(), mia = member("Mia");
        // Two photo articles and one text-only article; the grid lists only those with photos.
        String blue = writePhoto(mia, "Blue ball", 0xFF3080C0);
        writePhoto(mia, "Red ball", 0xFFC04030);
        write(mia, "Just words");
        post("SetArticleLike", "memberUid=" + me + "&articleUid=" + blue + "&like=Y");
        ActivityController<ArticleListActivity> list = open(click(room.get().findViewById(R.id.btn_pet_cafe)), ArticleListActivity.class);
        list.pause();
        PhotoGridActivity grid = open(click(list.get().findViewById(R.id.btn_photo_list)), PhotoGridActivity.class).get();
        // The grid orders newest first by default, so Red precedes Blue.
        eventually(List.of("Red ball", "Blue ball"), () -> photos(grid));
        screenshot(grid, "cafe_photos");
        grid.findViewById(R.id.tv_issue_hot).performClick();
        // Blue has the only like, so the hot order puts it first.
        eventually(List.of("Blue ball", "Red ball"), () -> photos(grid));
        // Waits for the grid's cells to be laid out before tapping the first.
        eventually(2, () -> grid.gridView.getChildCount());
        ArticleDetailActivity detail = open(click(grid.gridView.getChildAt(0).findViewById(R.id.iv_photo)), ArticleDetailActivity.class).get();
        eventually("Blue ball", () -> text(detail.articleCardView, R.id.tv_content));
    }

    @Test
    public void photoView() throws Exception {
        ActivityController<MainActivity> room = firstRun("Biscuit");
        writePhoto(member("Mia"), "Blue ball", 0xFF3080C0);
        ActivityController<ArticleListActivity> list = open(click(room.get().findViewById(R.id.btn_pet_cafe)), ArticleListActivity.class);
        eventually(List.of("Blue ball", NOTICE), () -> texts(list.get()));
        ViewGroup pager = card(list.get(), "Blue ball").findViewById(R.id.photo_view_pager);
        PhotoViewActivity view = open(click(pager.getChildAt(0)), PhotoViewActivity.class).get();
        list.pause();
        ImageView photo = view.pager.getChildAt(0).findViewById(R.id.iv_photo);
        // The viewer shows the photo at the 400-pixel width that `writePhoto` uploaded.
        eventually(400, () -> photo.getDrawable().getIntrinsicWidth());
        assertTrue(((PhotoView) photo).canZoom());
        assertEquals("Blue ball", text(view.getWindow().getDecorView(), R.id.tv_comment));
        screenshot(view, "cafe_photo_view");

        // Sharing first asks for a storage permission; granting it and delivering the result makes
        // the viewer start the chooser.
        view.findViewById(R.id.btn_share).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(view).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // Cleared after the permission request so the next started activity is the chooser.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        view.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Blue ball", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.qualavik.mylittlepet.provider", stream.getAuthority());
        // The shared image is read back through the app's content provider and keeps the photo's
        // 400-pixel width.
        Bitmap shared = BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(stream));
        assertEquals(400, shared.getWidth());
        int white = 0; // the name, drawn in white along the bottom left
        // Counts pixels with a red channel above 200 in the band x 10 to 199, y 250 to 284; more
        // than twenty must be found.
        for (int x = 10; x < 200; x++) for (int y = 250; y < 285; y++) if (Color.red(shared.getPixel(x, y)) > 200) white++;
        assertTrue("name pixels: " + white, white > 20);
    }

    // ---- the rules the features rest on ----

    @Test
    public void hashtagsAndLinksFoundInAText() throws Exception {
        // Duplicates are dropped, letters, digits and underscores belong to a tag, commas and
        // spaces end it, and a lone "#" is no tag.
        assertEquals(List.of("#cat", "#dog_2"), HashTagTextView.extractTags("#cat and #dog_2, #cat again; # "));
        HashTagTextView tv = new HashTagTextView(RuntimeEnvironment.getApplication());
        // Characters such as "<" and "&" and the line break are kept as written, and only "#cat"
        // gets a span, whose link is the tag list URL with "#" encoded as %23.
        tv.setTaggedText("1 < 2 & #cat\nnext");
        Spanned text = (Spanned) tv.getText();
        assertEquals("1 < 2 & #cat\nnext", text.toString());
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        assertEquals("#cat", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        assertEquals("hellopetex://article?tag=%23cat", ((HashTagTextView.HashTagUrlSpan) spans[0]).urlSpan.getURL());

        // in the writer a pasted http(s) address becomes the post's one link; typed or second ones stay text
        WriteArticleActivity w = Robolectric.buildActivity(WriteArticleActivity.class).setup().get();
        EditText content = w.findViewById(R.id.et_content);
        content.getText().append("see h");
        // The typed address arrives in two appends, as typing would, and stays in the text.
        content.getText().append("ttp://typed.example ");
        content.getText().append(server.getBaseUrl() + "web/page.html");
        // A second address after the first link stays text: `countWebLinks` is 1 and the first
        // media item's tag is the pasted address.
        content.getText().append("https://second.example");
        assertEquals("see http://typed.example https://second.example", content.getText().toString());
        assertEquals(1, w.countWebLinks());
        assertEquals(server.getBaseUrl() + "web/page.html", w.mediaContainer.getChildAt(0).getTag());
    }

    @Test
    public void writeArticleFieldsForANewArticleAndForAnEdit() throws Exception {
        pictures(0xFF3080C0, 0xFFC04030, 0xFF40A040);
        String me = signIn();
        // new: photo, link, photo are numbered per kind: image[0], linkUrl[0], image[1], captions beside their images
        WriteArticleActivity w = Robolectric.buildActivity(WriteArticleActivity.class).setup().get();
        pickPhotos(w, 1);
        ((EditText) w.findViewById(R.id.et_content)).getText().append(server.getBaseUrl() + "web/none.html");
        pickPhotos(w, 1);
        ((EditText) w.mediaContainer.getChildAt(0).findViewById(R.id.et_photo_comment)).setText(" first ");
        ((EditText) w.mediaContainer.getChildAt(2).findViewById(R.id.et_photo_comment)).setText("second");
        w.findViewById(R.id.btn_send).performClick();
        eventually(true, w::isFinishing);
        JSONObject a = body(post("GetArticleList", "memberUid=" + me + "&target=" + me)).getJSONArray("articleList").getJSONObject(0);
        // A new post that never opens the mode dialog is sent as publicType A.
        assertEquals("A", a.getString("publicType"));
        assertEquals("[W " + server.getBaseUrl() + "web/none.html null, P first 1200x900, P second 1200x900]", media(a));

        // edit: the link dropped, the first caption kept, the second changed, a new photo added as image[0]
        WriteArticleActivity edit = Robolectric.buildActivity(WriteArticleActivity.class,
                new Intent().putExtra("articleData", new ArticleData(a))).setup().get();
        // After the link at index 0 is deleted, the photos shift down, so index 1 is the photo
        // captioned "second".
        edit.mediaContainer.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        ((EditText) edit.mediaContainer.getChildAt(1).findViewById(R.id.et_photo_comment)).setText("2nd");
        pickPhotos(edit, 1);
        ((EditText) edit.mediaContainer.getChildAt(2).findViewById(R.id.et_photo_comment)).setText("third");
        edit.findViewById(R.id.btn_send).performClick();
        eventually(true, edit::isFinishing);
        a = body(post("GetArticleList", "memberUid=" + me + "&target=" + me)).getJSONArray("articleList").getJSONObject(0);
        // The kept photos stay in their order, and the newly picked photo is appended after them.
        assertEquals("[P first 1200x900, P 2nd 1200x900, P third 1200x900]", media(a));
    }

    @Test
    public void theCommentListLeavesBlockedUsersOut() throws Exception {
        String me = signIn(), mia = member("Mia"), bob = member("Bob");
        String nap = write(mia, "Nap");
        comment(bob, nap, "spam from Bob");
        comment(mia, nap, "from Mia");
        comment(me, nap, "from me");
        // Bob is blocked only after all comments exist, so his comment is left out when the detail
        // shows the list, not when it is written.
        post("SetBlockUser", "memberUid=" + me + "&targetUid=" + bob);
        ArticleDetailActivity detail = Robolectric.buildActivity(ArticleDetailActivity.class,
                new Intent().putExtra("articleUid", nap)).setup().get();
        // The remaining comments keep their posting order: Mia's, then mine.
        eventually(List.of("from Mia", "from me"), () -> comments(detail));
    }

    @Test
    public void thePreviewComesFromOgTagsOrElseTheFavicon() throws Exception {
        // A page with Open Graph tags gives its title, description and image address.
        LinkCache og = preview(server.getBaseUrl() + "web/page.html");
        assertEquals("Puppy school opens", og.title);
        assertEquals("Classes for young dogs every Saturday.", og.desc);
        assertEquals(server.getBaseUrl() + "web/puppy.png", og.imageUrl);

        LinkCache icon = preview(server.getBaseUrl() + "web/shelter.html");
        // Without such tags the title comes from the page and there is no description; the image
        // is the page's favicon saved as a local file.
        assertEquals("Cat shelter", icon.title);
        assertEquals(null, icon.desc);
        Bitmap b = BitmapFactory.decodeFile(Uri.parse(icon.imageUrl).getPath());
        assertEquals(16, b.getWidth());
        // The saved icon keeps its size and colours: 16 pixels wide, the expected colour at its
        // centre and a transparent corner.
        assertEquals(0xFFF77C33, b.getPixel(8, 8));
        assertEquals(0, Color.alpha(b.getPixel(0, 0)));
        // a page whose favicon is gone keeps the icons that earlier previews saved beside it
        assertEquals("Lost dog", preview(server.getBaseUrl() + "web/lost.html").title);
        // A page whose favicon is gone still previews by title, and the icon file saved by the
        // earlier preview is still on disk.
        assertTrue(new File(Uri.parse(icon.imageUrl).getPath()).isFile());

        // A page with nothing to preview gives a null result.
        assertEquals(null, preview(server.getBaseUrl() + "web/none.html"));
    }

    // ---- helpers ----

    /** Each test its own cafe: a fresh stand-in at the same address (the app keeps the address its raw data came from). */
    @Before
    public void freshServer() throws Exception {
        // The port is taken before stopping so the new server binds the same address the app
        // already uses.
        int port = server.getPort();
        server.stop();
        server = new GameServer(port);
        server.start();
    }

    /** The app's singletons outlive a test: the screens it opened unregister their observers. */
    @After
    public void closeScreens() {
        // Screens the test already destroyed, such as the tag list in `articleList`, are skipped
        // so none is destroyed twice.
        for (ActivityController<?> a : opened) if (!a.get().isDestroyed()) a.pause().stop().destroy();
        opened.clear();
    }

    /** The app signed in as a new member of the stand-in, as its login data sets it; its uid. */
    static String signIn() throws Exception {
        // Registers a member with the server and hands its login data to the profile, so later app
        // requests carry this uid.
        MyProfile.getInstance().setLoginData(body(post("RegisterMember", "petId=1001&name=Pet")), false);
        return MyProfile.getInstance().getMemberUid();
    }

    static LinkCache preview(String url) throws Exception {
        WebLinkCommand c = new WebLinkCommand(url);
        // An array holds the flag so the callback lambda can set it.
        boolean[] done = {false};
        c.setOnCommandResult(x -> done[0] = true);
        c.execute();
        // Waits up to fifteen seconds for the command's callback; the result is null when the page
        // gives no preview.
        settleUntil(() -> done[0], 15000);
        return c.getResult();
    }

    /** Another member of the stand-in, with a nickname; its uid. */
    static String member(String nickname) throws Exception {
        // Every member registers with pet 1001, then gets its nickname through `SetProfile`.
        String uid = body(post("RegisterMember", "petId=1001&name=Pet")).getString("memberUid");
        post("SetProfile", "memberUid=" + uid + "&nickname=" + nickname);
        return uid;
    }

    static String write(String uid, String text) throws Exception {
        // The text is URL-encoded because "#" and spaces would otherwise break the form body.
        return body(post("WriteArticle", "memberUid=" + uid + "&publicType=A&text=" + java.net.URLEncoder.encode(text, "UTF-8")))
                .getString("articleUid");
    }

    /** The phone's pictures as MediaStore lists them: 2400x1800 JPEGs in DCIM, one a colour. */
    static void pictures(int... colors) throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        // Clears files left by an earlier call, so the album holds exactly the pictures given
        // here.
        Album.files.clear();
        for (int c : colors) {
            Bitmap b = Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888);
            b.eraseColor(c);
            // Each file is named after its colour in hex, so distinct colours give distinct files.
            File f = new File(dcim, "IMG_" + Integer.toHexString(c) + ".jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            Album.files.add(f);
            ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createScaledBitmap(b, 96, 72, false));
        }
        // Registers `Album` under the `MediaStore` authority, so the app's image queries read
        // these files.
        Robolectric.setupContentProvider(Album.class, MediaStore.AUTHORITY);
    }

    /** MediaStore's image table over the files pictures() wrote. */
    public static class Album extends ContentProvider {
        static final List<File> files = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // One row per file in list order. `_ID` is position plus 1, `DATA` is the file path,
            // and `DATE_MODIFIED` is 1000 minus position, so the first file is newest. Any other
            // column reads 0. With two files: (1, first path, 1000) and (2, second path, 999).
            MatrixCursor c = new MatrixCursor(columns);
            for (int i = 0; i < files.size(); i++) {
                Object[] row = new Object[columns.length];
                for (int k = 0; k < columns.length; k++)
                    row[k] = columns[k].equals(MediaStore.Images.Media._ID) ? i + 1 : columns[k].equals(MediaStore.Images.Media.DATA)
                            ? files.get(i).getPath() : columns[k].equals(MediaStore.Images.Media.DATE_MODIFIED) ? 1000 - i : 0;
                c.addRow(row);
            }
            return c;
        }

        /**
         * Only queries are served; inserts, deletes and updates change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** "+ photo" in the writer: the storage permission as the user grants it (once), then the first n pictures picked. */
    static void pickPhotos(WriteArticleActivity w, int n) throws Exception {
        // The permission state is read before the click, because the click itself asks only when
        // storage access is missing.
        int before = w.countPhotoMedia();
        boolean ask = w.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        w.findViewById(R.id.tv_add_photo).performClick();
        if (ask) {
            ShadowActivity.PermissionsRequest asked = shadowOf(w).getLastRequestedPermission();
            // Both storage permissions are granted together, and the result is delivered to the
            // writer by hand.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE); // the storage group
            w.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        }
        // The writer starts the photo selector for a result; its intent is used to build the
        // selector here.
        ShadowActivity.IntentForResult pick = shadowOf(w).getNextStartedActivityForResult();
        ActivityController<PhotoSelectorActivity> selector = Robolectric.buildActivity(PhotoSelectorActivity.class, pick.intent).setup();
        opened.add(selector);
        GridView grid = (GridView) ((ViewGroup) selector.get().findViewById(R.id.photo_selector)).getChildAt(0);
        // Waits until the selector's grid has one cell per album picture.
        eventually(Album.files.size(), grid::getChildCount);
        screenshot(selector.get(), "photo_selector");
        for (int i = 0; i < n; i++) grid.getChildAt(i).findViewById(R.id.btn_image).performClick();
        selector.get().findViewById(R.id.btn_ok).performClick();
        // The selector's result code and intent are handed back to the writer as the system would.
        shadowOf(w).receiveResult(pick.intent, shadowOf(selector.get()).getResultCode(), shadowOf(selector.get()).getResultIntent());
        // Waits until the writer holds n more photos than before.
        eventually(before + n, w::countPhotoMedia);
    }

    /** The article's media as "type caption widthxheight" ("url" for links). */
    static String media(JSONObject article) throws Exception {
        List<String> l = new ArrayList<>();
        JSONArray m = article.getJSONArray("media");
        for (int i = 0; i < m.length(); i++) {
            JSONObject x = m.getJSONObject(i);
            String url = x.getString("mediaUrl");
            // Link items show their address and caption, with "null" when the item has no caption.
            if (x.getString("mediaType").equals("W")) l.add("W " + url + " " + x.optString("mediaCaption", "null"));
            else {
                // Photo items are downloaded and decoded so the reported size is the uploaded
                // image's real size.
                Bitmap b = BitmapFactory.decodeStream(new URL(url).openStream());
                l.add("P " + x.getString("mediaCaption") + " " + b.getWidth() + "x" + b.getHeight());
            }
        }
        return l.toString();
    }

    /** An article with one photo of the colour, posted as the app posts it (multipart). */
    static String writePhoto(String uid, String text, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream(), form = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        // Multipart body with the boundary "cafe". The four text fields come first, and the
        // photo's caption is the post's text.
        for (String[] kv : new String[][] {{"memberUid", uid}, {"publicType", "A"}, {"text", text}, {"caption[0]", text}})
            form.write(("--cafe\r\nContent-Disposition: form-data; name=\"" + kv[0] + "\"\r\n\r\n" + kv[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        // The single photo goes in the field image[0], followed by the closing boundary
        // "--cafe--".
        form.write("--cafe\r\nContent-Disposition: form-data; name=\"image[0]\"; filename=\"a.jpg\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        form.write(jpg.toByteArray());
        form.write("\r\n--cafe--\r\n".getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "WriteArticle").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=cafe");
        c.getOutputStream().write(form.toByteArray());
        return body(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("articleUid");
    }

    /** The articles whose photos the grid shows, in order. */
    static List<String> photos(PhotoGridActivity grid) {
        List<String> l = new ArrayList<>();
        // One entry per grid item, in adapter order, giving its article's text.
        for (int i = 0; i < grid.adapter.getCount(); i++) l.add(grid.adapter.getItem(i).getText());
        return l;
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
        // The server's responses wrap their payload in a "body" object.
        return new JSONObject(response).getJSONObject("body");
    }

    /** Runs the looper until the screen shows what is expected (10 s at most), then asserts it. */
    static <T> void eventually(T expected, Supplier<T> actual) throws Exception {
        settleUntil(() -> {
            try {
                // While the screen is still building, lookups may throw or assert; those count as
                // not yet, and the looper keeps running.
                return expected.equals(actual.get());
            } catch (RuntimeException | AssertionError notYet) {
                return false;
            }
        }, 10000);
        // Asserts once more after waiting, so a value that never arrives fails with both values
        // shown.
        assertEquals(expected, actual.get());
    }

    /** Clicks the view as a user taps it; the activity that this started, if any. */
    static Intent click(View v) throws Exception {
        // Clears earlier started activities so the result is the one this click started, or null
        // if it started none.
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
        // Resolving through the package manager checks that the intent's action and data lead to
        // the expected activity in the manifest.
        ResolveInfo to = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(cls.getName(), to.activityInfo.name);
        ActivityController<T> a = Robolectric.buildActivity(cls, intent).setup();
        opened.add(a);
        // The half-second settle lets the screen's first page load before callers read it.
        settle(500);
        return a;
    }

    /** Taps a tag of the main list's tag bar. */
    static ArticleListActivity openTag(ActivityController<ArticleListActivity> main, String tag) throws Exception {
        ViewGroup bar = main.get().findViewById(R.id.layer_tag_container);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (((TextView) bar.getChildAt(i)).getText().toString().equals(tag)) {
                // The main list is paused while the tag list is built and resumed afterwards,
                // keeping its own state.
                main.pause();
                ArticleListActivity l = open(click(bar.getChildAt(i)), ArticleListActivity.class).get();
                main.resume();
                return l;
            }
        throw new AssertionError("no tag " + tag);
    }

    static ArticleCardView card(ArticleListActivity list, String text) {
        // Matches the card's whole text, not a part of it.
        for (ArticleCardView c : cards(list)) if (text(c, R.id.tv_content).equals(text)) return c;
        throw new AssertionError("no card " + text);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The texts of the views in the group. */
    static List<String> texts(ViewGroup g) {
        List<String> l = new ArrayList<>();
        // Each child of the group is expected to be a `TextView`.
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
