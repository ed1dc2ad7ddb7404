/*
 * Runs the Personaly SDK classes inside the app under Robolectric, using helpers and the test
 * server inherited from AdAppTest. It covers the offerwall tab opening the SDK's wall page; the
 * campaign, native, app wall and popup ads reporting to their listeners; AdTask's retry loop; and
 * how OfferWallAd builds its URL. Listeners write short strings into heard, and steps wait on
 * those strings with waitFor. started() takes the next activity the code launched and builds it,
 * so each SDK screen is checked in launch order.
 */
package ly.persona.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import app.pattern.JSONCommand;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.offerwall.AdAppTest;
import com.qualavik.mylittlepet.offerwall.OfferwallActivity;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.unity3d.player.UnityPlayer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.listener.NativeAdListener;
import ly.persona.sdk.model.Impression;
import ly.persona.sdk.model.NativeAdConfig;
import ly.persona.sdk.model.NativeDataSet;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class PersonalyTest extends AdAppTest {
    /**
     * App hash passed to init; the first test expects it as the wall URL's appid.
     */
    static final String APP = "YOUR_PERSONALY_APP_HASH";
    /**
     * Callback names in arrival order; sections clear it so an earlier entry cannot satisfy a
     * later wait.
     */
    final List<String> heard = new CopyOnWriteArrayList<>();

    /** Writes down what the SDK tells its listener. */
    class Heard extends NativeAdListener {
        @Override public void onAdLoaded() { heard.add("loaded"); }
        @Override public void onAdFailed(Throwable t) { heard.add("failed"); }
        @Override public void onAdShowed() { heard.add("showed"); }
        @Override public void onAdClosed() { heard.add("closed"); }
        /**
         * The video test waits for "rewarded 5", so the amount is part of the string.
         */
        @Override public void onAdRewarded(Impression i) { heard.add("rewarded " + i.getRewardedAmount()); }
        /**
         * Keeps the first data set for populateNativeAdLayout; an empty list would throw here.
         */
        @Override public void onNativeDataSetLoaded(List<NativeDataSet> sets) { heard.add("native " + sets.get(0).getAppName()); data = sets.get(0); }
        @Override public void onNativeAdLayoutPopulated(NativeAdLayout layout) { heard.add("populated"); }
        NativeDataSet data;
    }

    /** A publisher's native ad layout: the views the SDK fills. */
    static class Layout extends FrameLayout implements NativeAdLayout {
        final TextView title, description, developer, reviews, cta;
        final ImageView icon;
        final RatingBar rating;

        /**
         * The views are made but not added as children; the test reads their text, rating and
         * drawable directly.
         */
        Layout(Context c) {
            super(c);
            title = new TextView(c); description = new TextView(c); developer = new TextView(c); reviews = new TextView(c); cta = new TextView(c);
            icon = new ImageView(c);
            rating = new RatingBar(c);
        }
        /**
         * No media view and no privacy view are offered to the SDK.
         */
        public MediaView getMediaView() { return null; }
        public NativeAdConfig getNativeAdConfig() { return NativeAdConfig.create(); }
        public ImageView getIconImageView() { return icon; }
        public TextView getTitleTextView() { return title; }
        public TextView getDescriptionTextView() { return description; }
        public TextView getAppDeveloperTextView() { return developer; }
        public RatingBar getRatingBar() { return rating; }
        public TextView getReviewsTextView() { return reviews; }
        public View getCallToActionView() { return cta; }
        public View getPrivacyPolicyView() { return null; }
    }

    /**
     * Checks that the next started intent targets cls and builds that activity from the same
     * intent so its extras arrive; each call consumes one intent, and if nothing was started
     * getComponent throws a NullPointerException.
     */
    static <T extends Activity> ActivityController<T> started(Class<T> cls) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup();
    }

    /**
     * True once exactly this string is in heard, false if settleUntil's limit of 5000 runs out
     * first.
     */
    boolean waitFor(String what) throws InterruptedException {
        return settleUntil(() -> heard.contains(what), 5000);
    }

    @Test
    public void theOfferwallsTabOpensPersonalysWallOnTheUrlTheSdkBuilds() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        // A new intent with menu "offerwall" switches the running main screen to the offerwall.
        main.newIntent(new Intent(main.get(), MainActivity.class).putExtra("menu", "offerwall"));
        OfferwallActivity wall = follow(main.get(), OfferwallActivity.class);
        settleUntil(Personaly::isReady, 5000); // the adapter initialised the SDK: the stand-in's init gave it a token
        assertTrue(Personaly.isReady());
        // Cleared so started() below sees the activity the tab click launches, not earlier ones.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The Personaly tab is the view tagged with its adapter object.
        wall.findViewById(R.id.layer_tabs).findViewWithTag(com.qualavik.mylittlepet.offerwall.OfferwallManager.getInstance().getAdapter("personaly")).performClick();
        settle(200);
        ActivityController<OfferWallActivity> shown = started(OfferWallActivity.class);
        OfferWallActivity offers = shown.get();
        // The user id the SDK must send: member uid, an underscore, then the time offset.
        String user = MyProfile.getInstance().getMemberUid() + "_" + JSONCommand.getTimeOffset();
        String url = shadowOf(offers.webView).getLastLoadedUrl();
        // google_aid is empty and the locale follows; the full URL is the failure message.
        assertTrue(url, url.startsWith(server.getBaseUrl() + "persona/androidwidget/?appid=" + APP + "&userid=" + user + "&google_aid=&locale="));
        // The path is posted to the test server, whose page must name the same user.
        assertTrue(post(url.substring(server.getBaseUrl().length()), "").contains("Offers for " + user));
        shown.pause().stop().destroy();
    }

    @Test
    public void theSdksOtherAdsReachTheirListenersWithWhatItsServiceAnswers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Initialised directly, not through the app's adapter, with a callback that records the
        // outcome.
        Personaly.init(app, APP, new Personaly.InitCallback() {
            public void onSuccess() { heard.add("init"); }
            public void onFailure(Throwable t) { heard.add("init failed"); }
        });
        assertTrue(waitFor("init"));
        Heard l = new Heard();

        // a rewarded video campaign: can view, load, show: shown, rewarded, closed
        CampaignAd.get("video1").setListener(l).canView(b -> heard.add("canView " + b));
        CampaignAd.get("video1").load();
        assertTrue(waitFor("loaded") && heard.contains("canView true"));
        CampaignAd.get("video1").show();
        ActivityController<CampaignVideoActivity> video = started(CampaignVideoActivity.class);
        // Waits for a reward of 5; showed must also have been heard by then.
        assertTrue(waitFor("rewarded 5"));
        assertTrue(heard.contains("showed"));
        video.pause().stop().destroy();
        assertTrue(heard.contains("closed"));
        // An unknown placement must end in failed.
        CampaignAd.get("none").setListener(l).load();
        assertTrue(waitFor("failed"));

        // a native ad: loaded, then bound into the publisher's layout; its button opens the store through the SDK
        heard.clear();
        // Asks for one native ad; the listener keeps the set it gets.
        NativeAd.get("native1").setListener(l).load(1);
        assertTrue(waitFor("native Pet Puzzle"));
        Layout layout = new Layout(app);
        NativeAd.populateNativeAdLayout(layout, l.data);
        assertTrue(waitFor("populated"));
        // The SDK wrote the set's fields into the layout: name, button text, 4.5 rating and an
        // icon.
        assertEquals("Pet Puzzle", layout.title.getText().toString());
        assertEquals("Install", layout.cta.getText().toString());
        assertEquals(4.5f, layout.rating.getRating(), 0.01);
        assertTrue(layout.icon.getDrawable() != null);
        // The button first starts NativeAdActivity; started() consumes that intent, so the next
        // one is the store link for the ad's package.
        layout.cta.performClick();
        settle(200);
        started(NativeAdActivity.class);
        assertEquals("market://details?id=app.n1", shadowOf(app).getNextStartedActivity().getDataString());

        // the app wall: loaded, then its page shown; closed
        heard.clear();
        // show() without load() must still report loaded, then start the wall page.
        AppWallAd.get("wall1").setListener(l).show();
        assertTrue(waitFor("loaded"));
        settle(200);
        ActivityController<AppWallActivity> appWall = started(AppWallActivity.class);
        // The wall page is loaded as data, not a URL, so its HTML is checked for the offer line.
        assertTrue(shadowOf(appWall.get().webView).getLastLoadData().data.contains("Install Pet Puzzle: 50"));
        appWall.pause().stop().destroy();
        assertTrue(heard.contains("closed"));

        // the popup offer: loaded, then shown from the page it cached
        heard.clear();
        PopupOfferAd.get("popup1").setListener(l).load();
        assertTrue(waitFor("loaded"));
        PopupOfferAd.get("popup1").show();
        // The popup screen starts later, so the test waits for an intent to be queued.
        settleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
        ActivityController<PopupOfferActivity> popup = started(PopupOfferActivity.class);
        // A file: URL shows the page came from the cache that load() filled.
        assertTrue(shadowOf(popup.get().webView).getLastLoadedUrl().startsWith("file:"));

        // Unity's bridge hands the same answers to the game object
        UnityPlayer.currentActivity = popup.get();
        UnityPlayer.sent.clear();
        UnityBridge.campaignCanView("Game", "video1");
        UnityBridge.campaignLoad("Game", "video1");
        settleUntil(() -> UnityPlayer.sent.size() == 2, 5000);
        // The two answers can arrive in either order, so they are sorted before comparing.
        Collections.sort(UnityPlayer.sent);
        assertEquals("Game.CanViewCampaignCallback({\"placementId\":\"video1\",\"canView\":true})", UnityPlayer.sent.get(0));
        assertEquals("Game.PrecacheCampaignCallback({\"placementId\":\"video1\"})", UnityPlayer.sent.get(1));
        popup.pause().stop().destroy();
    }

    @Test
    public void anAdTaskTriesAgainWhileItsCallerAsksUpToTheCountGiven() {
        int[] tries = {0, 0, 0};
        // CampaignAd's shape: again while not a success; here the second try succeeds
        new AdTask<String>() {
            boolean needsRetry() { return !success; }
            void doWork() { success = ++tries[0] == 2; }
        }.execute(3);
        // NativeAd's shape, never a success: the count bounds it
        new AdTask<String>() {
            boolean shouldRetry() { return !success; }
            void doWork() { tries[1]++; }
        }.run(3);
        // PopupOfferAd's shape: again while nothing is cached; the entity saved on the first try is what the next reads
        new AdTask<String>() {
            boolean needsRun() { return !cached; }
            void doWork() {
                if (getData() == null) saveEntity("offer");
                cached = ++tries[2] == 3 && "offer".equals(getEntity());
            }
        }.execute(5);
        assertEquals(2, tries[0]);
        assertEquals(3, tries[1]);
        assertEquals(3, tries[2]);
    }

    @Test
    public void theOfferWallUrlCarriesTheUserAndAShortClickIdToTheAdHost() throws Exception {
        Personaly.init(RuntimeEnvironment.getApplication(), APP);
        Personaly.CONFIG.setUserId("42_9");
        // appid carries the placement id "wall", not APP; the user id comes from CONFIG.
        String base = server.getBaseUrl() + "persona/androidwidget/?appid=wall&userid=42_9&google_aid=&locale=";
        OfferWallAd wall = OfferWallAd.get("wall");
        wall.setServerParams(Collections.singletonMap("pub_click_id", "c1"));
        // A two-character click id is appended as the last parameter.
        assertTrue(wall.getUrl(), wall.getUrl().startsWith(base) && wall.getUrl().endsWith("&pub_click_id=c1"));
        // A 33-character click id is left out of the URL altogether.
        wall.setServerParams(Collections.singletonMap("pub_click_id", "123456789012345678901234567890123"));
        assertTrue(wall.getUrl().startsWith(base) && !wall.getUrl().contains("pub_click_id"));
    }
}
