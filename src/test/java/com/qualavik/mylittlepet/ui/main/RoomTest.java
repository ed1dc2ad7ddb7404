/*
 * Tests the room's features, each starting from the room that firstRun reaches against the local
 * GameServer. Before each test, installTheRawData resets the per-JVM singletons so the app behaves
 * as on a fresh install. Small helpers move state on the server side as another install would: buy
 * posts a form and feeds the answer into MyProfile, adopt buys and names a pet, register creates
 * another member, befriend links one. Other helpers drive the UI: shown, click, tap and touch find
 * and poke the last visible view with an id and settle the looper. Every controller a test opens
 * goes through open, so that closeTheScreens can tear them all down in reverse order.
 */
package com.qualavik.mylittlepet.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import app.util.FileUtil;
import app.util.GifDecoder;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.NewsManager;
import com.qualavik.mylittlepet.global.NotiPopupManager;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.data.NewsFeed;
import com.qualavik.mylittlepet.data.NotiPopupData;
import com.qualavik.mylittlepet.data.RawDataItem;
import com.qualavik.mylittlepet.data.UserRoomInfo;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjControl;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.pet.Scenario;
import com.qualavik.mylittlepet.pet.VisitingPetInfo;
import com.qualavik.mylittlepet.ui.masterroad.RoadStartActivity;
import com.qualavik.mylittlepet.ui.noti.ReceiveGiftActivity;
import com.qualavik.mylittlepet.ui.petpark.CookieHistoryActivity;
import com.qualavik.mylittlepet.ui.petpark.PetDetailActivity;
import com.qualavik.mylittlepet.notification.FCMMessageHandler;
import com.qualavik.mylittlepet.offerwall.CookieChanceActivity;
import com.qualavik.mylittlepet.offerwall.OfferwallActivity;
import com.qualavik.mylittlepet.ui.etc.HelpListActivity;
import com.qualavik.mylittlepet.ui.etc.SettingActivity;
import com.qualavik.mylittlepet.ui.friend.FriendListActivity;
import com.qualavik.mylittlepet.ui.popups.NoticePopupDialog;
import com.qualavik.mylittlepet.ui.friend.PetBookActivity;
import com.qualavik.mylittlepet.ui.friend.UserProfileActivity;
import com.qualavik.mylittlepet.ui.noti.NotiListActivity;
import com.qualavik.mylittlepet.ui.petcafe.ArticleListActivity;
import com.qualavik.mylittlepet.ui.petpark.FortuneWheelActivity;
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity;
import com.qualavik.mylittlepet.ui.petpark.PetParkActivity;
import com.qualavik.mylittlepet.ui.puzzle.PuzzleGameActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;

/** The room's features, each from the room that the first run reaches. */
@SuppressWarnings("unchecked")
public class RoomTest extends AppTest {
    /**
     * The raw data as this install's first run gets it: the JVM keeps the RawData singleton from earlier tests and
     * classes (with another server's URLs), so the first run would not fetch it, nor install its achievement rewards.
     */
    @Before
    public void installTheRawData() throws Exception {
        // Clearing FileProvider's cache comes first, so that any content URI built in this test
        // maps to this test's folders.
        forgetEarlierScreens();
        // Passing an empty list drops the notices that earlier tests saved or closed, so the day's
        // notice and package offer appear as on a fresh install.
        NotiPopupManager.getInstance().updateNotiList(new JSONArray(), 0); // nor notices closed by earlier tests
        // Fetches the raw data straight from this class's server. Its dataVersion is handed to
        // updateRawData, so the singleton now holds this server's URLs and data.
        JSONObject raw = new JSONObject(post("GetRawData", "")).getJSONObject("body");
        RawData.getInstance().updateRawData(RuntimeEnvironment.getApplication(), raw, raw.getInt("dataVersion"));
    }

    /** The JVM also keeps FileProvider's roots, which are an earlier test's folders. */
    static void forgetEarlierScreens() throws Exception {
        // Uses reflection on FileProvider's static sCache map, which caches the path roots per
        // authority. Emptying it forces the next lookup to read the roots again for the current
        // test's directories.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Holds every controller opened in a test, in opening order, for closeTheScreens.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();

    <T extends ActivityController<?>> T open(T screen) {
        // Returns the controller it is given, so a call can wrap a build in place, as in
        // open(Robolectric.buildActivity(...).setup()).
        opened.add(screen);
        return screen;
    }

    @Override
    public ActivityController<MainActivity> firstRun(String petName) throws Exception {
        // Registers the room's controller too, so the room is torn down after each test like any
        // other opened screen.
        return open(super.firstRun(petName));
    }

    @After
    public void closeTheScreens() {
        // Closes the screens in reverse order, so screens opened from the room go before the room
        // itself.
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                // A controller whose activity is already finished or destroyed can throw here. The
                // exception is swallowed so that the remaining screens still close.
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException alreadyClosed) {
            }
        }
    }

    /** What the stores' screens do with a purchase for cookies: the app takes the login data the stand-in answers. */
    static JSONObject buy(String api, String form) throws Exception {
        // Every purchase form is sent with the current profile's memberUid put in front. For
        // example, buy("SetPetName", "petUid=7&name=Hops") posts
        // "memberUid=<mine>&petUid=7&name=Hops".
        JSONObject body = new JSONObject(post(api, "memberUid=" + me() + "&" + form)).getJSONObject("body");
        // Passing the answer's body to setLoginData updates the app's cookies, pets, items and
        // rooms as the store screens would. Without it, the room would still show the old totals
        // after a resume.
        MyProfile.getInstance().setLoginData(body, false);
        return body;
    }

    /** The park's adoption: for cookies, then named. */
    static void adopt(String petId, String name) throws Exception {
        // The purchase answer lists all of the member's pets. The code assumes the one just bought
        // is the last entry, and takes its petUid from there for naming.
        JSONArray pets = buy("SyncPurchaseInfo", "type=C&petId=" + petId).getJSONObject("pets").getJSONArray("data");
        buy("SetPetName", "petUid=" + pets.getJSONObject(pets.length() - 1).getString("petUid") + "&name=" + name);
    }

    /** Another member, registered as another install of the app would; returns its uid. */
    static String register(String petName, String petId) throws Exception {
        // Registers with no memberUid in the form, so a new member is created on the server
        // without touching this install's profile.
        return new JSONObject(post("RegisterMember", "petId=" + petId + "&name=" + petName)).getJSONObject("body").getString("memberUid");
    }

    static String me() {
        // Returns null before registration; registeringWithAnEmptyNameIsRefused relies on that.
        return MyProfile.getInstance().getMemberUid();
    }

    static PetControl pet(BaseUserRoomActivity room, String name) {
        // Looks pets up by their user-given name, not by the order of petControls. After adopt and
        // resume, that order is not asserted anywhere.
        for (PetControl pc : room.petControls) if (name.equals(pc.getUserPetInfo().getName())) return pc;
        // Throws AssertionError when no pet has the name, so the test fails with the name in the
        // message.
        throw new AssertionError("no pet " + name);
    }

    static void touch(View v, int action, Point at) {
        // The down time and the event time are the same instant, so each event stands alone.
        long t = SystemClock.uptimeMillis();
        // The point is given in the parent's coordinates, such as a pet's getObjPosition, and is
        // made view-local by subtracting the view's left and top. For example, a pet at left 100
        // touched at x 130 gets the event at x 30.
        MotionEvent e = MotionEvent.obtain(t, t, action, at.x - v.getLeft(), at.y - v.getTop(), 0);
        // setLocation puts the view-local point on the event a second time, after obtain.
        e.setLocation(at.x - v.getLeft(), at.y - v.getTop());
        v.dispatchTouchEvent(e);
    }

    /** The last shown view with this id in the activity's window (popups are added to it). */
    static View shown(Activity a, int id) {
        // The search walks the whole decor view, because popups with the same ids as room views
        // are added to the same window.
        List<View> found = new ArrayList<>();
        collect(a.getWindow().getDecorView(), id, found);
        // Views are collected in tree order, and later children are drawn on top. Taking the last
        // shown match therefore prefers a popup's button over the covered one in the room. The
        // method returns null when no match is shown, and text and click then fail with a
        // NullPointerException.
        for (int i = found.size() - 1; i >= 0; i--) if (found.get(i).isShown()) return found.get(i);
        return null;
    }

    static void collect(View v, int id, List<View> found) {
        // A depth-first walk that also checks the ViewGroup itself before its children. A match
        // inside a match is also collected.
        if (v.getId() == id) found.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, found);
    }

    static String text(Activity a, int id) {
        // Reads only the topmost shown view with this id, so it reads the popup's message rather
        // than a hidden copy.
        return ((TextView) shown(a, id)).getText().toString();
    }

    static void click(Activity a, int id) throws Exception {
        shown(a, id).performClick();
        // Settling 300 ms after each click lets the click's HTTP call and the popup's animation
        // finish before the next check.
        settle(300);
    }

    /** The package offer that follows the day's notice, once an install, a popup a visit. */
    static void closeThePackageOffer(Activity room) throws Exception {
        // Waits for btn_join_event as the sign that the offer is up. If it does not appear within
        // the wait, settleUntil only returns false, and the click below closes whatever btn_close
        // is shown last.
        settleUntil(() -> shown(room, R.id.btn_join_event) != null, 3000);
        click(room, R.id.btn_close);
    }

    static void tap(PetControl pet) throws Exception {
        // A press and a release at the pet's own position with no move in between, so the pet
        // takes it as a tap and not as a drag.
        touch(pet, MotionEvent.ACTION_DOWN, pet.getObjPosition());
        touch(pet, MotionEvent.ACTION_UP, pet.getObjPosition());
        // 500 ms lets the pet menu open before the test reads uiMode or menu buttons.
        settle(500);
    }

    /** Records the names of the scenarios the pet plays from now on. */
    static List<String> played(PetControl pet) {
        List<String> names = new ArrayList<>();
        // Replaces whatever scenario listener the pet had, so one recorder is active per pet. Only
        // new scenarios are recorded; actions and missing scenarios are ignored.
        pet.setObjScenarioEvent(new ObjControl.OnObjScenarioEvent() {
            public void onObjPlayNewScenario(ObjControl control, Scenario scenario) { names.add(scenario.getName()); }
            public void onObjPlayNewAction(ObjControl control, ObjAction action) {}
            public void onObjHasNoScenario(ObjControl control, String scenarioName) {}
        });
        // The list is live: it fills as the looper runs later, so tests check it inside
        // settleUntil.
        return names;
    }

    /** The wallpaper spans the whole room, at least the screen's width, and the floor its bottom. */
    static void assertCovered(BaseUserRoomActivity room) throws Exception {
        // Settling 300 ms lets the room lay out after a change of mode before sizes are compared.
        settle(300);
        // The wallpaper is the first item with id 1101 and the floor the first item with id 1201.
        // get(0) fails if either is missing.
        ItemControl wall = items(room, "1101").get(0), floor = items(room, "1201").get(0);
        // The room may scroll sideways, so it may be wider than the scroll view but must not be
        // narrower; its height must match exactly.
        assertTrue(room.container.getWidth() >= room.scrollView.getWidth());
        assertEquals(room.container.getHeight(), room.scrollView.getHeight());
        // The wallpaper's bounds must equal the container's full rectangle from (0,0), and the
        // floor spans the full width with its bottom on the container's bottom.
        assertEquals(new Rect(0, 0, room.container.getWidth(), room.container.getHeight()),
                new Rect(wall.getLeft(), wall.getTop(), wall.getRight(), wall.getBottom()));
        assertEquals(room.container.getWidth(), floor.getWidth());
        assertEquals(room.container.getHeight(), floor.getBottom());
    }

    @Test
    public void petsPlayTheirScenariosTakeTouchesAndDragsAndOpenTheMenu() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        MainActivity room = main.get();
        assertCovered(room);
        adopt("1003", "Hops");
        // Pausing and resuming makes the room rebuild its pets from the profile that adopt
        // updated.
        main.pause().resume();
        settleUntil(() -> room.petControls.size() == 2, 3000);
        PetControl hops = pet(room, "Hops"), biscuit = pet(room, "Biscuit");
        // Right after the reload, the new pet is still in its start scenario.
        assertEquals("start", hops.getCurrentScenario().getName()); // the room's "myroom" event
        Point from = new Point(hops.getObjPosition());
        // It counts as walking only when the scenario is "walk" and the position has also changed
        // from where it started.
        assertTrue("walks", settleUntil(() -> hops.getCurrentScenario() != null && "walk".equals(hops.getCurrentScenario().getName()) && !hops.getObjPosition().equals(from), 8000));
        screenshot(room, "room_pets");
        // a drag: hold, move, drop
        Point at = new Point(biscuit.getObjPosition()), to = new Point(at.x + 60, at.y - 80);
        touch(biscuit, MotionEvent.ACTION_DOWN, at);
        // The press is held for 700 ms of looper time before the move, so the gesture is handled
        // as a hold and drag rather than a tap.
        settle(700);
        touch(biscuit, MotionEvent.ACTION_MOVE, to);
        touch(biscuit, MotionEvent.ACTION_UP, to);
        // The drop point is (x + 60, y − 80) from the grab point, and the pet's position must be
        // exactly that point right after the release.
        assertEquals(to, biscuit.getObjPosition()); // dropped there (then it walks on)
        // a tap opens the pet menu
        tap(biscuit);
        // The tap switches the room's uiMode to PetMenu, and the menu shows the tapped pet's name.
        assertEquals(NewMyRoomActivity.UIMode.PetMenu, room.uiMode);
        assertEquals("Biscuit", ((TextView) room.findViewById(R.id.tv_pet_name)).getText().toString());
        screenshot(room, "pet_menu");
    }

    @Test
    public void theFirstRunsPetWalksInTheRoom() throws Exception {
        // Repeats only the walking check from the first test, with the first run's single pet.
        PetControl biscuit = onlyPet(firstRun("Biscuit").get());
        Point from = new Point(biscuit.getObjPosition());
        // Unlike the first test, this does not guard against a null current scenario; the pet is
        // expected to have one already.
        assertTrue(settleUntil(() -> "walk".equals(biscuit.getCurrentScenario().getName()) && !biscuit.getObjPosition().equals(from), 8000));
    }

    @Test
    public void theHourTurnsOverANewsFeedNotYetLoadedAndThenTellsTheStandInsNews() throws Exception {
        MainActivity room = firstRun("Biscuit").get();
        // Starts recording before the clock moves, so the news scenario and the walk after it are
        // both caught.
        List<String> played = played(onlyPet(room));
        NewsFeed trending = NewsManager.getInstance().getNewsFeed("NEWS_TREND");
        // Setting feedItems to null puts the feed in its not-yet-loaded state.
        trending.feedItems = null; // as before the feed's first load
        // Moves the shadow clock one hour (3600000 ms) forward. The room reacts to the hour
        // turning by having the pet play its news scenario.
        SystemClock.setCurrentTimeMillis(ShadowSystem.currentTimeMillis() + 3600000L); // the hour turns: the pet's news
        // Checks the order of scenarios: a "walk" recorded after "news" shows that the pet went
        // back to walking once the news ended.
        assertTrue(settleUntil(() -> played.contains("news") && played.lastIndexOf("walk") > played.indexOf("news"), 5000));

        NewsManager.getInstance().checkReload(false); // the news alarm's reload, from the start's news host
        // The reload has reached the server once feedItems is filled again.
        assertTrue(settleUntil(() -> trending.feedItems != null, 3000));
        // A second hour turn, now with the feed loaded, shows a balloon with a link.
        SystemClock.setCurrentTimeMillis(ShadowSystem.currentTimeMillis() + 3600000L);
        assertTrue(settleUntil(() -> room.findViewById(R.id.btn_balloon_link) != null && room.findViewById(R.id.btn_balloon_link).isShown(), 3000));
        room.findViewById(R.id.btn_balloon_link).performClick(); // "more": the story opens
        // The started intent's data must be the server's trending path plus the feed's
        // currentIndex; for example, index 2 gives baseUrl + "news/trending/2".
        assertEquals(server.getBaseUrl() + "news/trending/" + trending.currentIndex, shadowOf(room).getNextStartedActivity().getDataString());
    }

    @Test
    public void feedingOneAndAllPaysTheCookiesAndTooFewAreRefused() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        MainActivity room = main.get();
        adopt("1003", "Hops"); // 100 - 40 cookies
        main.pause().resume();
        settleUntil(() -> room.petControls.size() == 2, 3000);
        // The first run leaves 100 cookies, and adopting Hops costs 40: 100 − 40 = 60.
        assertEquals("60", text(room, R.id.btn_main_cookie));
        PetControl biscuit = pet(room, "Biscuit");
        tap(biscuit);
        // Recording starts after the tap, so "react" can only come from the feeding.
        List<String> played = played(biscuit);
        click(room, R.id.btn_feeding);
        // Feeding one pet costs 1 cookie: 60 → 59. The tv_minus_n label shows "-1".
        settleUntil(() -> "59".equals(text(room, R.id.btn_main_cookie)), 3000);
        assertTrue(played.toString(), played.contains("react")); // the feed event's action
        assertEquals("-1", ((TextView) room.findViewById(R.id.tv_minus_n)).getText().toString());
        click(room, R.id.btn_pet_menu_close);
        click(room, R.id.btn_feed_all);
        // Feeding all costs 1 cookie per pet. With two pets, 59 − 2 = 57, and the label shows
        // "-2".
        settleUntil(() -> "57".equals(text(room, R.id.btn_main_cookie)), 3000);
        assertEquals("-2", ((TextView) room.findViewById(R.id.tv_minus_n)).getText().toString());
        screenshot(room, "fed");
        adopt("1004", "Nibbles"); // 57 - 50: 7 cookies, 3 pets
        main.pause().resume();
        settleUntil(() -> room.petControls.size() == 3, 3000);
        // With 7 cookies and 3 pets, each feed-all costs 3: 7 → 4 → 1.
        click(room, R.id.btn_feed_all);
        click(room, R.id.btn_feed_all);
        settleUntil(() -> "1".equals(text(room, R.id.btn_main_cookie)), 3000);
        // 1 cookie is less than the 3 the three pets need, so the third feed-all is refused with
        // the no-cookie alert.
        click(room, R.id.btn_feed_all);
        assertEquals(room.getString(R.string.menu_alert_no_cookie), text(room, R.id.text_message));
        // The server must also hold exactly 1 cookie, so the refused feed charged nothing. The
        // trailing comma keeps "cookie":1 from also matching 10 or more.
        assertTrue(post("GetUserData", "memberUid=" + MyProfile.getInstance().getMemberUid()).contains("\"cookie\":1,"));
    }

    @Test
    public void renamingAPetAndNamingAPetAFriendGave() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        MainActivity room = main.get();
        tap(onlyPet(room));
        // Tapping the name row of the pet menu opens the naming popup.
        click(room, R.id.layer_pet_name);
        ((EditText) shown(room, R.id.edit_input)).setText("Muffin");
        click(room, R.id.btn_ok);
        // The save has reached the server once the renamed message shows. The OK below closes that
        // message.
        settleUntil(() -> room.getString(R.string.myroom_renamed).equals(text(room, R.id.text_message)), 3000);
        assertEquals("Muffin", text(room, R.id.tv_pet_name));
        assertEquals("Muffin", onlyPet(room).getUserPetInfo().getName());
        click(room, R.id.btn_ok);
        click(room, R.id.btn_pet_menu_close);
        // a friend gives a pet; the server's push tells the app to refresh, the user opens the room
        String pal = register("Pal", "1002");
        // Pal buys pet 1004 with friendUid set to this member, which makes it a gift with a
        // message.
        post("SyncPurchaseInfo", "memberUid=" + pal + "&petId=1004&friendUid=" + me() + "&giftMessage=For+you");
        Map<String, String> push = new HashMap<>();
        push.put("type", "FG");
        push.put("refresh", "Y");
        push.put("friendUid", pal);
        push.put("message", "[[FRIEND_UID]] gave you a pet.");
        // Imitates the push as the messaging service would deliver it: a friend-gift type ("FG")
        // with refresh set to "Y".
        new FCMMessageHandler().handleFCMMessage(push);
        // The push has been handled once the profile holds a friend-gift pet.
        settleUntil(() -> MyProfile.getPets().getFriendGiftPet() != null, 3000);
        main.pause().resume();
        // After resume, the day's notice is the newest dialog and must be closed before anything
        // else shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_noti_close).performClick(); // the day's notice comes first
        closeThePackageOffer(room);
        // A second resume brings up the gift's naming popup.
        main.pause().resume();
        settleUntil(() -> shown(room, R.id.edit_input) != null, 3000);
        screenshot(room, "gift_name");
        ((EditText) shown(room, R.id.edit_input)).setText("Nibbles");
        click(room, R.id.btn_ok);
        // The badge view belongs to the adoption popup that follows a successful naming.
        settleUntil(() -> shown(room, R.id.view_badge) != null, 3000);
        // Cancel here means "see the pet in the room": the app starts an intent whose "menu" extra
        // is "myroom", which the test hands back to the room through newIntent.
        click(room, R.id.btn_cancel); // the adoption popup: see the pet in the room
        Intent see = shadowOf(room).getNextStartedActivity();
        assertEquals("myroom", see.getStringExtra("menu"));
        main.newIntent(see);
        assertTrue(settleUntil(() -> room.petControls.size() == 2, 8000));
        assertEquals("1004", pet(room, "Nibbles").getObjId());
        // The server must hold the new name with point 0 and status 1, in that field order.
        assertTrue(post("GetUserData", "memberUid=" + me()).contains("\"name\":\"Nibbles\",\"point\":0,\"status\":1"));
    }

    /** The edit mode's list cell of this item. */
    static View cell(MainActivity room, String itemId) throws Exception {
        // Settling 200 ms lets the list build its rows after a change of category or theme.
        settle(200);
        List<View> cells = new ArrayList<>();
        // Each row holds an item_control view three levels down. The row itself carries a
        // RawDataItem tag whose objId names the item.
        collect(room.itemListView, R.id.item_control, cells);
        for (View c : cells) {
            // Going up from the item_control view: its parent's parent's parent is the row that
            // carries the tag and takes the click.
            View row = (View) c.getParent().getParent().getParent();
            if (row.getTag() instanceof RawDataItem && itemId.equals(((RawDataItem) row.getTag()).getObjId())) return row;
        }
        // Throws AssertionError when no row carries the item, for example when the wrong category
        // is showing.
        throw new AssertionError("no cell " + itemId);
    }

    static List<ItemControl> items(BaseUserRoomActivity room, String itemId) {
        List<ItemControl> l = new ArrayList<>();
        // Returns every placed item with that id, in the room's itemControls order, so get(1) is
        // the second one placed.
        for (ItemControl ic : room.itemControls) if (itemId.equals(ic.getObjId())) l.add(ic);
        return l;
    }

    static void chooseTheme(int row) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, row, row);
        settle(300);
    }

    @Test
    public void decoratingAddsMovesTurnsAndRemovesItemsWithAPhotoAndSavesForCookies() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        MainActivity room = main.get();
        click(room, R.id.btn_deco);
        // Opening decoration for the first time pays the deco achievement: its message shows
        // before edit mode starts.
        settleUntil(() -> shown(room, R.id.text_message) != null, 3000);
        assertEquals(room.getString(R.string.achievement_alert_edit_reward), text(room, R.id.text_message));
        // The 100 cookies of the first run plus the achievement's 10 make 110.
        assertEquals("110", text(room, R.id.btn_main_cookie)); // the deco achievement's reward
        click(room, R.id.btn_ok);
        settleUntil(() -> room.uiMode == NewMyRoomActivity.UIMode.Edit, 3000);
        assertCovered(room);
        // a theme's items, then all items by category
        click(room, R.id.btn_change_theme);
        // Theme 2 is "Cozy". Its list offers the frame 1301, which is placed once.
        chooseTheme(2);
        assertEquals("Cozy", text(room, R.id.tv_theme_name));
        cell(room, "1301").performClick();
        click(room, R.id.btn_change_theme);
        chooseTheme(0);
        click(room, R.id.btn_category_floor_deco);
        cell(room, "1401").performClick();
        settle(300);
        cell(room, "1401").performClick();
        settle(300);
        // One frame and two cushions cost 70. The next test shows a cushion costs 20, so the frame
        // costs 70 − 2 × 20 = 30.
        assertEquals("70", text(room, R.id.tv_cookie_cost));
        // the last added item is selected: move it, turn it, remove it
        ItemControl cushion = items(room, "1401").get(1);
        assertEquals(cushion, room.focusedItemControl);
        Point at = new Point(cushion.getObjPosition());
        View move = shown(room, R.id.btn_move_item);
        // The move button is dragged from (+5, +5) to (+45, +25) inside itself, so the item moves
        // by (40, 20).
        touch(move, MotionEvent.ACTION_DOWN, new Point(move.getLeft() + 5, move.getTop() + 5));
        touch(move, MotionEvent.ACTION_MOVE, new Point(move.getLeft() + 45, move.getTop() + 25));
        touch(move, MotionEvent.ACTION_UP, new Point(move.getLeft() + 45, move.getTop() + 25));
        assertEquals(new Point(at.x + 40, at.y + 20), cushion.getObjPosition());
        click(room, R.id.btn_flip_item);
        // Flipping turns the item from its default Left, the direction it keeps after the save
        // below, to Right.
        assertEquals(ObjControlBase.PetDirection.Right, cushion.getUserItemInfo().getDirection());
        click(room, R.id.btn_remove_item);
        assertEquals(1, items(room, "1401").size());
        // Removing the focused cushion lowers the cost by 20: 70 → 50.
        assertEquals("50", text(room, R.id.tv_cookie_cost));
        // the frame takes a picture from the album
        ItemControl frame = items(room, "1301").get(0);
        // A tap on the frame selects it, which shows the change-photo button.
        touch(frame, MotionEvent.ACTION_DOWN, frame.getObjPosition());
        touch(frame, MotionEvent.ACTION_UP, frame.getObjPosition());
        settle(500);
        // The storage permissions are granted before the photo button, which checks them.
        shadowOf(room.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(room, R.id.btn_change_photo);
        // The album pick is started for a result, and the test answers it with a 64 × 48 JPEG it
        // wrote to the cache.
        Intent pick = shadowOf(room).getNextStartedActivityForResult().intent;
        File jpg = new File(room.getCacheDir(), "album.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(room).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        // Until the save, the frame's item data is a local file URI.
        assertTrue(frame.getUserItemInfo().getItemData().startsWith("file:"));
        screenshot(room, "edit");
        // 50 cookies or more: the save popup
        click(room, R.id.btn_edit_save);
        click(room, R.id.btn_ok);
        settleUntil(() -> room.uiMode == NewMyRoomActivity.UIMode.Play, 5000);
        // The save charges the cost: 110 − 50 = 60.
        assertEquals("60", text(room, R.id.btn_main_cookie));
        settleUntil(() -> items(room, "1301").size() == 1, 3000);
        // After the save, the frame's photo has been uploaded, and its item data is now a URL
        // under the server's photo path.
        assertTrue(items(room, "1301").get(0).getUserItemInfo().getItemData().startsWith(server.getBaseUrl() + "photo/"));
        // The remaining cushion is the first one, which was never flipped, so it still faces Left.
        assertEquals(ObjControlBase.PetDirection.Left, items(room, "1401").get(0).getUserItemInfo().getDirection());
        screenshot(room, "decorated");
    }

    @Test
    public void theDecoCostFollowsItsCurrencyAndTooFewIsRefused() throws Exception {
        MainActivity room = firstRun("Biscuit").get();
        click(room, R.id.btn_deco);
        settleUntil(() -> shown(room, R.id.text_message) != null, 3000);
        click(room, R.id.btn_ok);
        settleUntil(() -> room.uiMode == NewMyRoomActivity.UIMode.Edit, 3000);
        // Switches the price list to hearts before choosing the cushion.
        click(room, R.id.btn_to_heart_mode);
        click(room, R.id.btn_change_theme);
        chooseTheme(0);
        click(room, R.id.btn_category_floor_deco);
        cell(room, "1401").performClick();
        settle(300);
        // In heart mode the cushion costs 2 hearts.
        assertEquals("2", text(room, R.id.tv_heart_cost)); // the item's heart cost
        click(room, R.id.btn_edit_save);
        // The member has fewer hearts than the 2 needed, so the save is refused with the heart
        // alert, formatted with "2" and "2", and the mode stays Edit.
        assertEquals(String.format(room.getString(R.string.myroom_alert_save_need_more_heart), "2", "2"), text(room, R.id.text_message));
        click(room, R.id.btn_ok);
        assertEquals(NewMyRoomActivity.UIMode.Edit, room.uiMode);
        click(room, R.id.btn_to_cookie_mode);
        // Back in cookie mode, the same cushion costs 20 cookies.
        assertEquals("20", text(room, R.id.tv_cookie_cost));
        for (int i = 0; i < 5; i++) {
            cell(room, "1401").performClick();
            settle(300);
        }
        click(room, R.id.btn_edit_save); // 6 cushions: 120 of 110 cookies
        // Six cushions cost 6 × 20 = 120 against 110 cookies, so the alert gives the cost 120 and
        // the shortfall 10.
        assertEquals(String.format(room.getString(R.string.myroom_alert_save_need_more_cookie), "120", "10"), text(room, R.id.text_message));
        click(room, R.id.btn_cancel);
        // The test sets the focus itself so that the remove button acts on a cushion.
        room.focusedItemControl = items(room, "1401").get(0);
        click(room, R.id.btn_remove_item);
        click(room, R.id.btn_edit_save);
        // Five cushions cost 100, which the member can pay. The confirmation for a large spend
        // shows that cost.
        assertEquals(String.format(room.getString(R.string.myroom_alert_save_confirm_many_cookie), "100"), text(room, R.id.text_message));
        click(room, R.id.btn_ok);
        settleUntil(() -> room.uiMode == NewMyRoomActivity.UIMode.Play, 5000);
        // 110 − 100 leaves 10.
        assertEquals("10", text(room, R.id.btn_main_cookie));
    }

    @Test
    public void playingWithAToyUsesOne() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        MainActivity room = main.get();
        // The toy purchase goes to the server directly and is followed by a resume, so the room
        // reads the new count of 3.
        buy("SyncPurchaseInfo", "type=C&itemId=1611"); // the toy store: 3 balls
        main.pause().resume();
        assertEquals("x 3", text(room, R.id.tv_remain_toy_count));
        ((View) shown(room, R.id.tv_remain_toy_count).getParent()).performClick();
        settleUntil(() -> "x 2".equals(text(room, R.id.tv_remain_toy_count)), 3000);
        settle(500);
        // The thrown toy appears as one splash control carrying the toy's item id.
        assertEquals(1, room.splashControls.size()); // the ball plays in the room
        assertEquals("1611", room.splashControls.get(0).getObjId());
        screenshot(room, "toy");
        // The server's count must have dropped to 2 as well.
        assertTrue(post("GetUserData", "memberUid=" + me()).contains("\"itemId\":\"1611\",\"cnt\":2"));
    }

    static void roomSlot(MainActivity room, int color) throws Exception {
        ((ViewGroup) shown(room, R.id.layer_container)).getChildAt(color - 1).performClick();
        settle(200);
    }

    @Test
    public void roomsAreBoughtRenamedMadeDefaultSwitchedAndTakePets() throws Exception {
        MainActivity room = firstRun("Biscuit").get();
        click(room, R.id.layer_my_room_button);
        roomSlot(room, 2);
        ((EditText) shown(room, R.id.et_room_name)).setText("Den");
        click(room, R.id.btn_add_room);
        // A second room costs 100 cookies, all the first run leaves, so the balance becomes 0.
        click(room, R.id.btn_ok); // buy it for 100 cookies
        settleUntil(() -> MyProfile.getRooms().getMyRoomCount() == 2, 3000);
        click(room, R.id.btn_ok);
        click(room, R.id.btn_move_room);
        assertEquals("Den", text(room, R.id.tv_my_room_name));
        assertEquals("0", text(room, R.id.btn_main_cookie));
        // A bought room comes furnished with one wallpaper (1101) and one floor (1201) between
        // them.
        assertEquals(2, items(room, "1101").size() + items(room, "1201").size()); // furnished
        // No pet lives in the new room yet.
        assertTrue(room.petControls.isEmpty());
        click(room, R.id.layer_my_room_button);
        click(room, R.id.btn_edit_room_name);
        ((EditText) shown(room, R.id.edit_input)).setText("Study");
        click(room, R.id.btn_ok);
        settleUntil(() -> "Study".equals(text(room, R.id.tv_my_room_name)), 3000);
        click(room, R.id.btn_select_default);
        click(room, R.id.btn_ok);
        // The default has been saved once the profile reports room 2 as the default room.
        settleUntil(() -> MyProfile.getRooms().getDefaultRoomInfo().getRoomNo() == 2, 3000);
        click(room, R.id.btn_call_pet_default);
        ((View) shown(room, R.id.tv_pet_item).getParent()).performClick(); // Biscuit comes to this room
        settleUntil(() -> room.petControls.size() == 1, 3000);
        screenshot(room, "rooms");
        click(room, R.id.btn_close);
        click(room, R.id.btn_close);
        // The default-room marker shows while room 2 is on screen and is gone in room 1.
        assertEquals(View.VISIBLE, room.findViewById(R.id.iv_default_room).getVisibility());
        click(room, R.id.layer_my_room_button);
        roomSlot(room, 1);
        click(room, R.id.btn_move_room);
        assertEquals("My room", text(room, R.id.tv_my_room_name));
        // Back in room 1, the room is empty, because Biscuit now lives in room 2.
        assertTrue(room.petControls.isEmpty());
        assertEquals(View.GONE, room.findViewById(R.id.iv_default_room).getVisibility());
        String member = post("GetUserData", "memberUid=" + me());
        // The server must hold the new name, color 2 and the default flag for room 2, and room 2
        // for Biscuit.
        assertTrue(member, member.contains("\"roomNo\":2,\"roomName\":\"Study\",\"color\":2,\"isDefault\":\"Y\""));
        assertTrue(member, member.contains("\"name\":\"Biscuit\",\"point\":0,\"status\":1,\"roomNo\":2"));
        // A room whose items string is empty parses to no items rather than failing.
        assertEquals(0, new UserRoomInfo(new JSONObject("{\"roomNo\":2,\"items\":\"\"}")).getItemInfos().length); // a room emptied
    }

    /** A friend, Pal: it asks, I accept as the friend list does (isBF "Y" for a best friend). */
    static String befriend(String isBF) throws Exception {
        String pal = register("Pal", "1003");
        // Pal's request is posted as Pal, from the other install.
        post("RequestFriend", "memberUid=" + pal + "&friendUid=" + me() + "&isBF=" + isBF);
        // The acceptance goes through buy, so this install's profile takes the new friend list
        // from the answer.
        buy("ResponseFriend", "friendUid=" + pal + "&accept=Y&isBF=" + isBF);
        return pal;
    }

    ActivityController<NewMyRoomActivity> visit(String friendUid) throws Exception {
        // A friend's room is NewMyRoomActivity opened with a friendUid extra.
        ActivityController<NewMyRoomActivity> c = open(Robolectric.buildActivity(NewMyRoomActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewMyRoomActivity.class).putExtra("friendUid", friendUid)).setup());
        // Waits until the friend's pets have loaded, then settles 300 ms so their first scenario
        // starts.
        settleUntil(() -> !c.get().petControls.isEmpty(), 5000);
        settle(300);
        return c;
    }

    static Intent started(Activity a, Class<?> screen) {
        // Pops the next started intent and checks its class. If nothing was started, getComponent
        // fails with a NullPointerException.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void aFriendsRoomTakesALikeOncePerNoticeAndHellosGoBothWays() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        MainActivity room = main.get();
        tap(onlyPet(room));
        click(room, R.id.btn_hello);
        // With no friends, the hello button leads to the friend list instead.
        started(room, FriendListActivity.class); // no friends yet
        String pal = befriend("N");
        // Pal saves a decoration and tells friends: the room can be liked
        post("SetRoomDeco", "memberUid=" + pal + "&roomNo=1&costType=C&isNotice=Y&itemsAdd=0/1401/0.5/0.7/0/5/+");
        main.pause();
        NewMyRoomActivity palsRoom = visit(pal).get();
        // A visit shows the owner's nickname, derived from the pet's name as "Pal's parent".
        assertEquals("Pal's parent", text(palsRoom, R.id.tv_my_nickname));
        assertEquals("1003", palsRoom.petControls.get(0).getObjId());
        assertEquals(1, items(palsRoom, "1401").size());
        screenshot(palsRoom, "friend_room");
        click(palsRoom, R.id.btn_like);
        settleUntil(() -> "1".equals(text(palsRoom, R.id.tv_heart_count)), 3000);
        // Settling 1500 ms lets the like animation end before the layer's visibility is checked.
        settle(1500);
        assertEquals(View.GONE, palsRoom.findViewById(R.id.layer_like).getVisibility());
        // A fresh visit must not offer the like again: one like per notice.
        assertEquals(View.GONE, visit(pal).get().findViewById(R.id.layer_like).getVisibility()); // liked since the notice
        // The server's record of Pal must show 1 heart.
        assertTrue(post("GetUserInfo", "memberUid=" + me() + "&targetUid=" + pal).contains("\"heart\":1"));
        // my hello to Pal: an action, a memo, the friend
        main.resume();
        settle(300);
        tap(onlyPet(room));
        click(room, R.id.btn_hello);
        // The send screen is built from the intent that the room started, as the system would
        // build it.
        SendHelloActivity send = open(Robolectric.buildActivity(SendHelloActivity.class, started(room, SendHelloActivity.class)).setup()).get();
        ((EditText) send.findViewById(R.id.et_message)).setText("Hi Pal");
        click(send, R.id.btn_send_action);
        settleUntil(() -> shown(send, R.id.item_root_view) != null, 3000);
        // Picking the first action row sends the hello; the confirmation follows.
        click(send, R.id.item_root_view);
        settleUntil(() -> shown(send, R.id.text_message) != null, 3000);
        click(send, R.id.btn_ok);
        // The send screen finishes after the confirmation.
        assertTrue(send.isFinishing());
        String feed = post("GetFeedList", "memberUid=" + pal + "&filter=P");
        // Pal's feed, filtered with "P", must hold an "FC" entry carrying the memo.
        assertTrue(feed, feed.contains("\"type\":\"FC\"") && feed.contains("\"petMessage\":\"Hi Pal\""));
        // Pal's hello to me arrives as the server's push; the room plays it and I answer
        String palsPet = new JSONObject(post("GetUserInfo", "memberUid=" + me() + "&targetUid=" + pal)).getJSONObject("body")
                .getJSONArray("pets").getJSONObject(0).getString("petUid");
        post("VisitFriend", "memberUid=" + pal + "&friendUid=" + me() + "&petUid=" + palsPet + "&actionId=2&petMessage=Hello+back");
        // The newest feed entry of this member, position 0, is Pal's hello.
        JSONObject hello = new JSONObject(post("GetFeedList", "memberUid=" + me() + "&filter=P")).getJSONObject("body").getJSONArray("feedList").getJSONObject(0);
        Map<String, String> push = new HashMap<>();
        // The push is rebuilt from the feed entry's fields, the same keys a hello push carries.
        for (String k : new String[]{"type", "message", "friendUid", "petUid", "petId", "petName", "petMessage", "actionId"}) push.put(k, hello.getString(k));
        new FCMMessageHandler().handleFCMMessage(push);
        settle(500);
        // The push makes the room start PlayHelloActivity.
        Intent play = started(room, PlayHelloActivity.class);
        PlayHelloActivity played = open(Robolectric.buildActivity(PlayHelloActivity.class, play).setup()).get();
        settle(500);
        assertEquals("Pal", text(played, R.id.tv_pet_name));
        screenshot(played, "play_hello");
        click(played, R.id.btn_reply);
        ListView mine = (ListView) shown(played, R.id.list_view);
        // Replying opens a list of my pets; the first is chosen.
        mine.performItemClick(null, 0, 0);
        SendHelloActivity reply = open(Robolectric.buildActivity(SendHelloActivity.class, started(played, SendHelloActivity.class)).setup()).get();
        // No memo is typed; the action's name is sent as the memo.
        click(reply, R.id.btn_send_action); // to Pal, with the action's name as the memo
        settleUntil(() -> shown(reply, R.id.text_message) != null, 3000);
        // Splitting on the "FC" type marker gives one more piece than there are matches, so Pal
        // must now hold exactly two hellos: the first one and the reply.
        assertEquals(2, post("GetFeedList", "memberUid=" + pal + "&filter=P").split("\"type\":\"FC\"").length - 1);
    }

    static void assertShown(boolean shown, View v) {
        // A view is expected to be GONE when hidden, not INVISIBLE.
        assertEquals(shown ? View.VISIBLE : View.GONE, v.getVisibility());
    }

    @Test
    public void theRoomRelationDecidesTheButtons() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        MainActivity room = main.get();
        // In one's own room, deco, cookie, park and mound are all visible, and feeding and hello
        // are both enabled.
        for (int id : new int[]{R.id.btn_deco, R.id.btn_main_cookie, R.id.btn_pet_park, R.id.btn_mound}) assertShown(true, room.findViewById(id));
        tap(onlyPet(room));
        assertTrue(room.findViewById(R.id.btn_feeding).isEnabled() && room.findViewById(R.id.btn_hello).isEnabled());
        main.pause();
        NewMyRoomActivity friend = visit(befriend("N")).get();
        // A plain friend's room opens in Empty mode: the four buttons are hidden and a tap on a
        // pet shows the can't-play toast.
        assertEquals(NewMyRoomActivity.UIMode.Empty, friend.uiMode);
        for (int id : new int[]{R.id.btn_deco, R.id.btn_main_cookie, R.id.btn_pet_park, R.id.btn_mound}) assertShown(false, friend.findViewById(id));
        tap(friend.petControls.get(0));
        assertEquals(friend.getString(R.string.myroom_ui_cant_play), ((TextView) friend.findViewById(R.id.tv_toast_message)).getText().toString());
        assertTrue(!friend.findViewById(R.id.btn_feeding).isEnabled() && !friend.findViewById(R.id.btn_hello).isEnabled());
        NewMyRoomActivity best = visit(befriend("Y")).get();
        // A best friend's room opens in Play mode and shows the cookie button but not deco.
        // Feeding is allowed and hello is not.
        assertEquals(NewMyRoomActivity.UIMode.Play, best.uiMode);
        assertShown(true, best.findViewById(R.id.btn_main_cookie));
        assertShown(false, best.findViewById(R.id.btn_deco));
        tap(best.petControls.get(0));
        assertTrue(best.findViewById(R.id.btn_feeding).isEnabled() && !best.findViewById(R.id.btn_hello).isEnabled());
    }

    static List<PetControl> petsIn(Activity a, int layer) {
        List<PetControl> l = new ArrayList<>();
        ViewGroup g = a.findViewById(layer);
        // Only the direct children of the layer are checked, so pets nested deeper are not
        // counted.
        for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i) instanceof PetControl) l.add((PetControl) g.getChildAt(i));
        return l;
    }

    @Test
    public void theMoundShowsThePetsWalkingAndTheParksPetsAndOpensEveryShortcut() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        MainActivity room = main.get();
        adopt("1003", "Hops");
        main.pause().resume();
        settleUntil(() -> room.petControls.size() == 2, 3000);
        tap(pet(room, "Hops"));
        click(room, R.id.btn_home_toggle);
        // Sending Hops home asks for confirmation. Both pets then show among the walking pets on
        // the mound.
        click(room, R.id.btn_ok); // Hops goes home too
        click(room, R.id.btn_mound);
        Intent open = started(room, MoundActivity.class);
        main.pause();
        MoundActivity mound = open(Robolectric.buildActivity(MoundActivity.class, open).setup()).get();
        settle(500);
        List<String> park = new ArrayList<>();
        for (PetControl pc : petsIn(mound, R.id.layer_petpark_container)) park.add(pc.getObjId());
        // The park layer must show the five pets 1005 down to 1001, in that order.
        assertEquals(Arrays.asList("1005", "1004", "1003", "1002", "1001"), park); // the sale order's first five
        assertEquals(1, petsIn(mound, R.id.layer_game_container).size());
        List<PetControl> home = petsIn(mound, R.id.layer_pet_container);
        assertEquals(2, home.size());
        // The two home pets' order is not fixed, so Hops is found by its id.
        PetControl hops = home.get(0).getObjId().equals("1003") ? home.get(0) : home.get(1);
        Point from = new Point(hops.getObjPosition());
        // Hops must move within the wait, which shows that the mound's pets walk.
        assertTrue(settleUntil(() -> !hops.getObjPosition().equals(from), 8000));
        screenshot(mound, "mound");
        Object[][] links = {{R.id.btn_pet_park, PetParkActivity.class}, {R.id.tv_main_petcafe, ArticleListActivity.class},
                {R.id.btn_pet_spin, FortuneWheelActivity.class}, {R.id.btn_cookie_store, MyCookieActivity.class},
                {R.id.btn_main_cookie, MyCookieActivity.class}, {R.id.btn_offerwall, OfferwallActivity.class},
                {R.id.btn_attendance_check, AttendanceCheckActivity.class}, {R.id.btn_notice, NotiListActivity.class},
                {R.id.btn_friend, FriendListActivity.class}, {R.id.btn_help, HelpListActivity.class},
                {R.id.btn_setting, SettingActivity.class}, {R.id.btn_pet_book, PetBookActivity.class},
                {R.id.btn_game, PuzzleGameActivity.class}, {R.id.btn_my_profile, UserProfileActivity.class}};
        // Each shortcut's click must start its screen, checked through the next started intent;
        // each check pops that intent.
        for (Object[] link : links) {
            mound.findViewById((Integer) link[0]).performClick();
            // The game button first asks for confirmation, so OK is pressed before checking the
            // started screen.
            if (link[0].equals(R.id.btn_game)) click(mound, R.id.btn_ok); // the day's first game: today's game pet first
            started(mound, (Class<?>) link[1]);
        }
        mound.findViewById(R.id.btn_my_room).performClick();
        // The my-room button goes back by finishing the mound.
        assertTrue(mound.isFinishing());
    }

    /** The next started activity of this screen class, skipping others. */
    static Intent startedAmong(Activity a, Class<?> screen) {
        // Every intent before the match is popped and dropped, so later checks do not see it.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (screen.getName().equals(i.getComponent().getClassName())) return i;
        throw new AssertionError("not started: " + screen);
    }

    @Test
    public void attendanceCreditsTodaysRewardOnce() throws Exception {
        MainActivity room = firstRun("Biscuit").get();
        // The room started several screens since the first run, so startedAmong skips to the
        // attendance screen.
        Intent daily = startedAmong(room, AttendanceCheckActivity.class); // the room opens it on the day's first visit
        AttendanceCheckActivity att = open(Robolectric.buildActivity(AttendanceCheckActivity.class, daily).setup()).get();
        settleUntil(() -> att.findViewById(R.id.layer_reward_balloon) != null, 3000);
        assertTrue(att.findViewById(R.id.layer_reward_balloon).isShown());
        // The week's first day gives one cushion ("Cushion", item 1401), and the profile holds it
        // afterwards.
        String day1 = String.format(att.getString(R.string.attend_ui_reward_item_count), 1, "Cushion", "1"); // the week's first day: an item
        assertTrue(settleUntil(() -> day1.equals(text(att, R.id.tv_reward_count)), 3000));
        assertEquals(1, MyProfile.getItems().findMyItemInfos("1401").length);
        Rect seen = new Rect(); // the week's last slot of a row and the day's reward show whole: nothing around them cuts them
        // getGlobalVisibleRect must report the full size of each view, so no parent clips the last
        // slot of a row or the reward label.
        for (View v : new View[] {att.findViewById(R.id.layer_reward_list).findViewWithTag("day4"), att.findViewById(R.id.tv_reward_count)})
            assertTrue(v.getGlobalVisibleRect(seen) && seen.width() == v.getWidth() && seen.height() == v.getHeight());
        screenshot(att, "attendance");
        att.findViewById(R.id.btn_close).performClick();
        // the same day again: the table, no reward
        AttendanceCheckActivity again = open(Robolectric.buildActivity(AttendanceCheckActivity.class, daily).setup()).get();
        settleUntil(() -> again.findViewById(R.id.layer_reward_balloon) != null, 3000);
        assertEquals(View.GONE, again.findViewById(R.id.layer_reward_balloon).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.layer_reward_list).findViewWithTag("day1").findViewById(R.id.iv_reward_check).getVisibility());
        assertEquals(1, MyProfile.getItems().findMyItemInfos("1401").length); // as the stand-in holds them: the screen reloaded them
    }

    @Test
    public void chanceOffersShowWhenTheProfileSaysSo() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        MainActivity room = main.get();
        assertEquals(room.getString(R.string.myroom_ui_title_cookie_chance), text(room, R.id.tv_chance_name));
        // A fresh member's cookie chance shows a count of "0/5".
        assertEquals("0/5", text(room, R.id.tv_chance_remain_time));
        click(room, R.id.layer_chance);
        startedAmong(room, CookieChanceActivity.class);
        // the login data turns on a package and the second pet chance
        adopt("1003", "Hops"); // the game wants two pets
        JSONObject login = new JSONObject(post("GetUserData", "memberUid=" + me())).getJSONObject("body");
        // The begin dates are server time in seconds, since the app compares them with its own
        // server time divided by 1000.
        long now = AppConfig.getCurrentServerTime() / 1000; // the app compares them with its server time
        // Adds a package offer and a second pet chance to the login data. The chance's progress is
        // "1/3" and its reward is pet 1005.
        login.put("showPackage", "Y").put("packageBeginDate", now).put("pc2BeginDate", now).put("pc2Proc", "1/3").put("pc2Reward", "1005");
        MyProfile.getInstance().setLoginData(login, false);
        main.pause().resume();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_noti_close).performClick(); // the day's notice comes first
        settle(300);
        // The package offer's text uses the member's nickname, "Biscuit's parent".
        assertEquals(String.format(room.getString(R.string.myroom_ui_package_chance_desc), "Biscuit's parent"), text(room, R.id.tv_chance_desc));
        screenshot(room, "package_chance");
        click(room, R.id.btn_close); // the next offer follows
        // The second pet chance's offer names the reward pet, whose name contains "Parrot".
        assertTrue(text(room, R.id.tv_message).contains("Parrot"));
        assertEquals(room.getString(R.string.myroom_ui_title_pet_chance_2), text(room, R.id.tv_chance_name));
        String remain = text(room, R.id.tv_chance_remain_time);
        // Both chances begin now, so the remaining time starts with "0d23h" and is shown with the
        // "1/3" progress.
        assertTrue(remain, remain.startsWith("0d23h") && remain.contains("1/3"));
        click(room, R.id.btn_join_event);
        // Joining the second pet chance opens the offer wall.
        startedAmong(room, OfferwallActivity.class);
        click(room, R.id.layer_chance);
        assertTrue(text(room, R.id.tv_message).contains("Parrot"));
    }

    /** Once the walking pet stands, in view, the picture the button takes: its pixel where the pet stands. */
    static int captureAtPet(MainActivity room, PetControl pet, int button) throws Exception {
        Point at = new Point();
        // Each pass compares the pet's position with the previous pass and stores the new one. The
        // wait ends once two passes in a row, about 100 ms of looper time apart, find the pet in
        // the same place.
        settleUntil(() -> { boolean still = at.equals(pet.getObjPosition()); at.set(pet.getObjPosition().x, pet.getObjPosition().y); return still; }, 5000);
        // Scrolls so that the pet is centred in view before the picture is taken.
        room.scrollView.scrollTo(at.x - room.scrollView.getWidth() / 2, 0);
        shown(room, button).performClick(); // taken at once
        settle(300);
        Bitmap shot = ((BitmapDrawable) ((ImageView) shown(room, R.id.iv_wallpaper)).getDrawable()).getBitmap();
        // The pixel is read at the pet's spot, moved into the picture by the scroll: the room's x
        // minus the scroll's x.
        return shot.getPixel(at.x - room.scrollView.getScrollX(), at.y);
    }

    @Test
    public void captureAsksForStorageThenSavesAndSharesWithOrWithoutThePets() throws Exception {
        MainActivity room = firstRun("Biscuit").get();
        PetControl biscuit = onlyPet(room);
        click(room, R.id.btn_capture);
        ShadowActivity.PermissionsRequest asked = shadowOf(room).getLastRequestedPermission();
        // The first capture only asks for storage, with request code 28.
        assertEquals(28, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(room.getApplication()).grantPermissions(asked.requestedPermissions); // the user allows it
        // The shadow only records the request, so the test delivers the answer itself after
        // granting the permission.
        room.onRequestPermissionsResult(28, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        click(room, R.id.btn_capture);
        assertTrue(room.findViewById(R.id.layer_capture_panel).isShown());
        int without = captureAtPet(room, biscuit, R.id.btn_exclude_pet);
        click(room, R.id.btn_save);
        assertEquals(room.getString(R.string.photo_alert_saved), text(room, R.id.text_message));
        // Saving writes one file to the app's external pictures folder.
        assertEquals(1, room.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length);
        click(room, R.id.btn_ok);
        click(room, R.id.btn_capture);
        // The same spot must read a different pixel with the pet included than without it.
        assertNotEquals(without, captureAtPet(room, biscuit, R.id.btn_include_pet));
        screenshot(room, "capture");
        click(room, R.id.btn_share);
        // Sharing starts a chooser. The ACTION_SEND intent is its EXTRA_INTENT, and the picture is
        // a content URI under the app's provider authority.
        Intent share = shadowOf(room).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri shot = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.qualavik.mylittlepet.provider", shot.getAuthority());
        // The content URI must open and yield at least one byte.
        assertTrue(room.getContentResolver().openInputStream(shot).read() >= 0);
    }

    @Test
    public void aPetsActionIsSharedAsAGifThatReadsBack() throws Exception {
        MainActivity room = firstRun("Biscuit").get();
        PackageInfo talk = new PackageInfo();
        talk.packageName = "com.kakao.talk";
        // Installs the messaging package that the share button targets.
        shadowOf(room.getPackageManager()).installPackage(talk);
        shadowOf(room.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(onlyPet(room));
        click(room, R.id.btn_kakao);
        ((EditText) shown(room, R.id.et_message)).setText("Hi!");
        ((GridView) shown(room, R.id.grid_view)).performItemClick(null, 1, 1); // Hello, the event action
        click(room, R.id.btn_send_action);
        Intent share = null;
        // Polls for up to 10 s of wall time, settling 200 ms between rounds. Each round drains
        // every started intent and keeps an ACTION_SEND one.
        for (long end = System.currentTimeMillis() + 10000; share == null && System.currentTimeMillis() < end; settle(200))
            for (Intent i; (i = shadowOf(room).getNextStartedActivity()) != null; ) if (Intent.ACTION_SEND.equals(i.getAction())) share = i;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.kakao.talk", share.getPackage());
        assertEquals("image/gif", share.getType());
        GifDecoder gif = new GifDecoder();
        // The shared stream must decode as a GIF with at least two frames and a frame of non-zero
        // width.
        assertEquals(GifDecoder.STATUS_OK, gif.read(room.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM))));
        assertTrue(gif.getFrameCount() >= 2);
        assertTrue(gif.getFrame(0).getWidth() > 0);
    }

    @Test
    public void theLoginDatasNoticesShowInTheRoomAndAFedPetReacts() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        MainActivity room = main.get();
        adopt("1003", "Hops");
        // a logout drops the saved notices; the next login saves the same ones again, for the next start to read
        JSONArray notices = new JSONObject(post("GetUserData", "memberUid=" + me())).getJSONObject("body").getJSONArray("noticeList");
        // A logout clears the saved notices. Updating with the same list saves them again to
        // NotiPopupInfo.dat in the files folder.
        NotiPopupManager.getInstance().logout();
        NotiPopupManager.getInstance().updateNotiList(notices, 0);
        Bundle saved = FileUtil.readBundleFromFile(NotiPopupData.class.getClassLoader(), room.getFilesDir() + "/NotiPopupInfo.dat");
        assertNotNull("no notices saved", saved);
        // The file holds one more entry than the server's list.
        assertEquals(notices.length() + 1, saved.getParcelableArray("notiPopupData").length); // and the helper's
        // The first visit showed attendance, so the resume now shows the notice dialog.
        main.pause().resume(); // the first visit showed the attendance; now the notices
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof NoticePopupDialog && notice.isShowing());
        assertEquals("Welcome to the room", ((TextView) notice.findViewById(R.id.tv_banner_title)).getText().toString());
        settle(300);
        screenshot(notice.getWindow().getDecorView(), "notice");
        notice.findViewById(R.id.btn_noti_close).performClick();
        assertTrue(!notice.isShowing());
        // After the notice, the package offer must also be closed before the room takes taps.
        closeThePackageOffer(room);
        settleUntil(() -> room.petControls.size() == 2, 3000);
        List<String> played = played(pet(room, "Hops"));
        tap(pet(room, "Hops"));
        click(room, R.id.btn_feeding);
        // Feeding the second pet, Hops, plays its react scenario.
        assertTrue(settleUntil(() -> played.contains("react"), 3000)); // the feed scenario
        screenshot(room, "balloon");
    }

    @Test
    public void theBranchButtonOpensTheSisterAppOrItsStorePage() throws Exception {
        MainActivity room = firstRun("Biscuit").get();
        click(room, R.id.btn_branch);
        // Without the sister app installed, the button asks to install it. OK then opens its store
        // page.
        assertEquals(String.format(room.getString(R.string.myroom_alert_need_install_app), "브랜치"), text(room, R.id.text_message));
        click(room, R.id.btn_ok);
        Intent store = shadowOf(room).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.qualavik.branch", store.getDataString());
        PackageInfo branch = new PackageInfo();
        branch.packageName = "com.qualavik.branch";
        shadowOf(room.getPackageManager()).installPackage(branch);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = branch.packageName;
        launcher.activityInfo.name = "com.qualavik.branch.Main";
        // Registers a launcher activity for the package, so the app finds it and starts it
        // directly.
        shadowOf(room.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(branch.packageName), launcher);
        click(room, R.id.btn_branch);
        assertEquals("com.qualavik.branch.Main", shadowOf(room).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMenuExtraOpensEachScreen() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        MainActivity room = main.get();
        adopt("1003", "Hops"); // the game wants two pets
        JSONObject login = new JSONObject(post("GetUserData", "memberUid=" + me())).getJSONObject("body");
        // A roadProc value in the login data opens the master road.
        MyProfile.getInstance().setLoginData(login.put("roadProc", "0/C/1/0"), false); // the master road is open
        // A hello intent from this member's own uid, from which VisitingPetInfo is built for the
        // "playHello" menu.
        Intent hello = new Intent().putExtra("type", "FC").putExtra("petId", "1002").putExtra("petName", "Pal").putExtra("friendUid", me());
        Object[][] menus = {{"cookie", MyCookieActivity.class}, {"playHello", PlayHelloActivity.class}, {"hello", SendHelloActivity.class},
                {"myroom", NewMyRoomActivity.class}, {"noti", NotiListActivity.class}, {"petpark", PetParkActivity.class},
                {"friend", FriendListActivity.class}, {"setting", SettingActivity.class}, {"history", CookieHistoryActivity.class},
                {"gift", ReceiveGiftActivity.class}, {"petDetail", PetDetailActivity.class}, {"offerwall", OfferwallActivity.class},
                {"masterroad", RoadStartActivity.class}, {"petcafe", ArticleListActivity.class}, {"petspin", FortuneWheelActivity.class},
                {"attendance", AttendanceCheckActivity.class}, {"help", HelpListActivity.class}, {"petbook", PetBookActivity.class},
                {"game", PuzzleGameActivity.class}};
        for (Object[] menu : menus) {
            // Every menu intent carries the same extras: pet 1003, this member as the friendUid,
            // and a pet info. The playHello menu gets the visiting pet info; every other menu gets
            // the first of my pets.
            Intent go = MainActivity.getMainMenuIntent(room, (String) menu[0]).putExtra("petId", "1003").putExtra("friendUid", me())
                    .putExtra("petInfo", "playHello".equals(menu[0]) ? new VisitingPetInfo(hello) : MyProfile.getPets().getMyPetInfos()[0]);
            // Delivers each intent to the room while it is paused, then resumes it, as when a menu
            // opens from a notification.
            main.pause().newIntent(go).resume(); // from outside, while the room is in the background
            settle(200);
            if ("game".equals(menu[0])) click(room, R.id.btn_ok); // the day's first game: today's game pet first
            Intent opened = startedAmong(room, (Class<?>) menu[1]);
            // The pet detail screen receives the petId extra, and the friend's room receives the
            // friendUid extra.
            if ("petDetail".equals(menu[0])) assertEquals("1003", opened.getStringExtra("petId"));
            if ("myroom".equals(menu[0])) assertEquals(me(), opened.getStringExtra("friendUid"));
        }
    }

    @Test
    public void testActivityShowsPet1003() throws Exception {
        // The first run installs the raw data and resources that TestActivity's pet needs.
        firstRun("Biscuit").pause();
        TestActivity test = open(Robolectric.buildActivity(TestActivity.class).setup()).get();
        PetControl pet = test.findViewById(R.id.pet_control);
        assertTrue(settleUntil(() -> pet.getCurrentScenario() != null, 3000));
        assertEquals("1003", pet.getObjId());
        // The pet shown is 1003, whose info names it "Bunny".
        assertEquals("Bunny", pet.getObjResource().getObjInfo().getName());
        settle(300);
        screenshot(test, "test_activity");
    }
}
