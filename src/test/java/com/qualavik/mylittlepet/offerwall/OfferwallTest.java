/*
 * Checks the offerwall's tabs, one per ad network named in the raw data, in the order the data
 * gives. The first test taps each tab and checks what that network does: some embed a view,
 * fragment or activity in the container, some open their own screen, and some first ask for
 * permissions, which choose grants. It ends with the wall's three buttons. The second test swaps
 * the ads list and rebuilds the tabs, so that unknown names are skipped and an empty list leaves
 * no tabs.
 */
package com.qualavik.mylittlepet.offerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.pattern.JSONCommand;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.petpark.CookieHistoryActivity;
import com.tnkfactory.ad.AdListView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import com.qualavik.mylittlepet.global.RawData;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/**
 * LocalActivityManager is replaced so that the activity-embedding tab can run here.
 */
@Config(shadows = ShadowLocalActivityManager.class)
public class OfferwallTest extends AdAppTest {
    static OfferwallActivity openOfferwall(ActivityController<MainActivity> main) throws Exception {
        // MainActivity with the "offerwall" menu extra starts the wall, which is then followed.
        // Its tabs are filled in later, hence the wait.
        main.newIntent(new Intent(main.get(), MainActivity.class).putExtra("menu", "offerwall"));
        OfferwallActivity wall = follow(main.get(), OfferwallActivity.class);
        settleUntil(() -> ((LinearLayout) wall.findViewById(R.id.layer_tabs)).getChildCount() > 0, 3000);
        return wall;
    }

    static List<TextView> tabs(OfferwallActivity wall) {
        LinearLayout bar = wall.findViewById(R.id.layer_tabs);
        List<TextView> tabs = new ArrayList<>();
        // Only TextView children count as tabs.
        for (int i = 0; i < bar.getChildCount(); i++) if (bar.getChildAt(i) instanceof TextView) tabs.add((TextView) bar.getChildAt(i));
        return tabs;
    }

    /** Clicks the tab; grants what the wall then asks for, as a user does, and returns it. */
    static String[] choose(OfferwallActivity wall, TextView tab) throws Exception {
        ShadowActivity.PermissionsRequest before = shadowOf(wall).getLastRequestedPermission();
        tab.performClick();
        settle(300);
        ShadowActivity.PermissionsRequest asked = shadowOf(wall).getLastRequestedPermission();
        // Same request object as before the tap means nothing new was asked for, so the tab needed
        // no permissions.
        if (asked == before) return null;
        assertEquals(29, asked.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every permission reads as
        // granted.
        wall.onRequestPermissionsResult(29, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        settle(300);
        return asked.requestedPermissions;
    }

    @Test
    public void eachAdOfTheRawDataIsATabShownByItsAdapter() throws Exception {
        OfferwallActivity wall = openOfferwall(firstRun("Biscuit"));
        Application app = RuntimeEnvironment.getApplication();
        // Cleared so that the activity checks below see only what the tabs start.
        shadowOf(app).clearNextStartedActivities();
        List<String> names = new ArrayList<>();
        for (TextView t : tabs(wall)) names.add(t.getText().toString());
        // Names and order follow the ads the raw data lists.
        assertEquals(Arrays.asList("TNK", "Adpopcorn", "NAS", "Tapjoy", "Adsync", "Fyber", "Persona.ly"), names);
        FrameLayout container = wall.findViewById(R.id.layer_ad_container);
        List<TextView> tabs = tabs(wall);
        // each adapter's user id for the networks' rewards: the member and the time offset
        String user = MyProfile.getInstance().getMemberUid() + "_" + JSONCommand.getTimeOffset();
        assertEquals(user, OfferwallManager.getInstance().getAdapter("fyber").getAdUserId());
        assertEquals(user, ly.persona.sdk.Personaly.CONFIG.getUserId());
        // the first is shown at once: TNK's wall embedded
        assertTrue(tabs.get(0).isSelected());
        assertTrue(container.getChildAt(0) instanceof AdListView);
        screenshot(wall, "offerwall");

        // Adpopcorn asks for the accounts and storage, then opens its own screen: the tab shown stays
        assertEquals(Arrays.asList(Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(choose(wall, tabs.get(1))));
        // Adpopcorn opens a screen of its own, so selection stays on the first tab.
        assertTrue(tabs.get(0).isSelected());
        // NAS asks for the phone too, then embeds its wall
        assertTrue(Arrays.asList(choose(wall, tabs.get(2))).contains(Manifest.permission.READ_PHONE_STATE));
        assertTrue(tabs.get(2).isSelected());
        // The NAS view replaces TNK's list rather than being added beside it.
        assertEquals(1, container.getChildCount());
        assertFalse(container.getChildAt(0) instanceof AdListView);
        // Tapjoy's offer wall placement
        assertNull(choose(wall, tabs.get(3)));
        assertTrue(tabs.get(3).isSelected());
        // Adsync's fragment in the container
        choose(wall, tabs.get(4));
        // The tag finds Adsync's fragment, and its id shows that it sits in the ad container.
        assertEquals(R.id.layer_ad_container, wall.getSupportFragmentManager().findFragmentByTag("AdSync").getId());
        // Fyber's offer wall activity, embedded through the LocalActivityManager
        choose(wall, tabs.get(5));
        // Shadow.extract gives the shadow that recorded the activities started for embedding; the
        // last one started is the one shown.
        ShadowLocalActivityManager embedded = Shadow.extract(wall.activityManager);
        assertEquals(com.fyber.ads.ofw.OfferWallActivity.class, embedded.current().getClass());
        assertEquals(embedded.current().getWindow().getDecorView(), container.getChildAt(0));
        screenshot(wall, "offerwall_fyber");
        // Persona.ly opens the SDK's own offer wall
        shadowOf(app).clearNextStartedActivities();
        choose(wall, tabs.get(6));
        // Persona.ly opens its own activity, so the Fyber tab stays selected.
        assertTrue(tabs.get(5).isSelected());
        assertEquals(ly.persona.sdk.OfferWallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // the buttons: cookie history, help, cookie chance (no pet chance is running)
        wall.findViewById(R.id.btn_cookie_history).performClick();
        assertEquals(CookieHistoryActivity.class.getName(), shadowOf(wall).getNextStartedActivity().getComponent().getClassName());
        wall.findViewById(R.id.btn_help).performClick();
        assertEquals(wall.getString(R.string.etc_url_help_cookie), shadowOf(app).getNextStartedActivity().getDataString());
        // The pet chance button stays hidden, since no pet chance is running.
        assertEquals(View.GONE, wall.findViewById(R.id.btn_pet_chance).getVisibility());
        wall.findViewById(R.id.btn_cookie_chance).performClick();
        assertEquals(CookieChanceActivity.class.getName(), shadowOf(wall).getNextStartedActivity().getComponent().getClassName());
    }

    /** The ads as GetPetInfo answers them, with the "ads" given. */
    static JSONObject petInfoWithAds(String ads) throws Exception {
        // GetPetInfo's body with its "ads" field replaced, for feeding updateSaleInfo.
        return new JSONObject(post("GetPetInfo", "")).getJSONObject("body").put("ads", ads);
    }

    @Test
    public void theTabsFollowTheAdsInOrderAndSkipNamesNoAdapterHas() throws Exception {
        // Built on its own, with no main screen, so the tabs come only from the raw data.
        OfferwallActivity wall = Robolectric.buildActivity(OfferwallActivity.class).setup().get();
        settleUntil(() -> !tabs(wall).isEmpty(), 3000);
        // "nope" has no adapter and is dropped; Fyber comes before TNK because the list names it
        // first.
        RawData.getInstance().updateSaleInfo(petInfoWithAds("nope,fyber,tnk"));
        // The old tabs are removed so that only those built from the new list are counted.
        wall.tabLayout.removeAllViews();
        wall.initViews();
        settle(300);
        List<TextView> tabs = tabs(wall);
        assertEquals(2, tabs.size());
        assertEquals("Fyber", tabs.get(0).getText().toString());
        assertEquals("TNK", tabs.get(1).getText().toString());
        assertTrue(tabs.get(0).isSelected());

        RawData.getInstance().updateSaleInfo(petInfoWithAds(""));
        wall.tabLayout.removeAllViews();
        // The container is cleared too, so that an empty list is seen to embed nothing.
        wall.adContainer.removeAllViews();
        wall.initViews();
        settle(300);
        assertTrue(tabs(wall).isEmpty());
        assertEquals(0, wall.adContainer.getChildCount());
    }
}
