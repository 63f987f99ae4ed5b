/*
 * Tests the plan viewer under Robolectric: the main plan in one WebView, the five branch plans in
 * a pager, HTTP auth answered from preferences, back-key handling, the branch toggle and the
 * settings round trip. The static helpers are shared with the other test classes. prefs gives the
 * default shared preferences, and start builds the activity and drains the main looper so posted
 * work has run. authAnswer drives the WebViewClient's auth callback with a recording handler and
 * returns what the handler was given.
 */
package de.zenvilio.zeignerschule.zenkel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.time.DayOfWeek;
import java.time.LocalDateTime;

@RunWith(RobolectricTestRunner.class)
public class VPAActivityTest {

    static final String PUPILS_START = "https://www.school.example/vertretungsplaene/hauptstelle_schueler/";

    /**
     * Page 0 gives file 001 and page 4 gives file 005, one per weekday.
     */
    static String branchPlan(int page) {
        return "https://www.plans.example/vertretungsplaene/aussenstelle_schueler/V_DC_00" + (page + 1) + ".html";
    }

    /** Answers an auth request as the WebView would, and keeps what it was given. */
    static class RecordingAuthHandler extends HttpAuthHandler {
        /**
         * This stays null when proceed is never called, which is how a missing credential shows up
         * in the assertions.
         */
        String credentials;

        @Override
        public void proceed(String username, String password) {
            credentials = username + ":" + password;
        }
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static ActivityController<VPAActivity> start() {
        ActivityController<VPAActivity> controller = Robolectric.buildActivity(VPAActivity.class).setup();
        // Idling runs work the activity posted during setup, such as page loads, before anything
        // is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static String authAnswer(WebView webView) {
        RecordingAuthHandler handler = new RecordingAuthHandler();
        // Host and realm are arbitrary; the answer is expected to come from the stored preferences
        // alone.
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, handler, "host", "realm");
        return handler.credentials;
    }

    /** The options menu as the action bar builds it. */
    static RoboMenu optionsMenu(VPAActivity activity) {
        RoboMenu menu = new RoboMenu(activity);
        // The activity inflates its own items into a RoboMenu, since no real action bar is built
        // here.
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    static WebView mainWebView(VPAActivity activity) {
        return activity.mMainPagerAdapter.mFragment.mWebView;
    }

    @Test
    public void startShowsMainPlan() {
        VPAActivity activity = start().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainpager).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());
        assertEquals(PUPILS_START, shadowOf(mainWebView(activity)).getLastLoadedUrl());
    }

    @Test
    public void mainPlanAnswersAuthWithStoredPupilsCredentialsAndReplacesForeignPage() {
        prefs().edit().putString("pupils_username", "max").commit();
        WebView webView = mainWebView(start().get());
        // With a username but no password stored, proceed is expected not to be called, so the
        // handler keeps null.
        assertNull(authAnswer(webView));

        prefs().edit().putString("pupils_password", "geheim").commit();
        // The password is read at request time, so storing it after start is enough.
        assertEquals("max:geheim", authAnswer(webView));

        // Loading a page outside the plan site and reporting it as a loaded resource is expected
        // to send the view back to the pupils' start page.
        webView.loadUrl("http://www.stueber.de/");
        shadowOf(webView).getWebViewClient().onLoadResource(webView, "http://www.stueber.de/");
        assertEquals(PUPILS_START, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backKeyStepsBackUntilStartPageThenFinishes() {
        VPAActivity activity = start().get();
        WebView webView = mainWebView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String plan = PUPILS_START + "plan.html";
        // History holds the start page and then the plan, and onPageStarted tells the client the
        // plan is showing. The first back press is therefore expected to call goBack once and keep
        // the activity.
        shadowOf(webView).pushEntryToHistory(PUPILS_START);
        shadowOf(webView).pushEntryToHistory(plan);
        client.onPageStarted(webView, plan, null);

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Once the start page is reported, back is expected to finish the activity instead, so the
        // goBack count stays at 1.
        client.onPageStarted(webView, PUPILS_START, null);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void branchSiteShowsFiveWeekdayPlansFromTheNextSchoolDay() {
        prefs().edit().putBoolean("branch_mode", true)
                .putString("pupils_username", "max").putString("pupils_password", "geheim").commit();
        VPAActivity activity = start().get();

        assertEquals(View.VISIBLE, activity.mViewPager.getVisibility());
        assertEquals(View.GONE, activity.mMainViewPager.getVisibility());
        assertEquals(5, activity.mViewPager.getAdapter().getCount());
        // Adding 16 hours moves late hours on to the next day. Friday at 09:00 stays Friday, page
        // 4. Friday at 20:00 becomes Saturday, which like Sunday maps to page 0, Monday.
        DayOfWeek day = LocalDateTime.now().plusHours(16).getDayOfWeek();
        int expected = day.getValue() > DayOfWeek.FRIDAY.getValue() ? 0 : day.getValue() - 1;
        assertEquals(expected, activity.mViewPager.getCurrentItem());

        for (int page = 0; page < 5; page++) {
            // Each page is selected and the looper drained, so its fragment exists and has loaded
            // before its view is read.
            activity.mViewPager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
            WebView webView = activity.mBranchPagerAdapter.mPupilsFragments[page].myWebView;
            assertEquals(branchPlan(page), shadowOf(webView).getLastLoadedUrl());
            assertEquals("max:geheim", authAnswer(webView));
            // A link to another host is expected to be intercepted, so the pages stay on the
            // plans.
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://elsewhere.example/"));
        }
    }

    @Test
    public void branchItemTogglesSavesAndShowsTheOtherPlans() {
        VPAActivity activity = start().get();
        RoboMenu menu = optionsMenu(activity);
        // Item 0 is taken as the branch item, and with branch_mode unset it starts unchecked.
        assertFalse(menu.getItem(0).isChecked());

        // Selecting it is expected to store branch_mode true, check the item and swap which pager
        // is visible.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_branch));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs().getBoolean("branch_mode", false));
        assertTrue(menu.findItem(R.id.action_branch).isChecked());
        assertEquals(View.VISIBLE, activity.mViewPager.getVisibility());
        assertEquals(View.GONE, activity.mMainViewPager.getVisibility());
        int page = activity.mViewPager.getCurrentItem();
        assertEquals(branchPlan(page),
                shadowOf(activity.mBranchPagerAdapter.mPupilsFragments[page].myWebView).getLastLoadedUrl());

        // A second selection reverts: false is stored and the main pager is shown again.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_branch));
        assertFalse(prefs().getBoolean("branch_mode", true));
        assertEquals(View.VISIBLE, activity.mMainViewPager.getVisibility());
    }

    @Test
    public void settingsStoreCredentialsThatThePlansThenUse() {
        // Old credentials are stored first so the test can tell that the reloaded view uses the
        // new ones.
        prefs().edit().putString("pupils_username", "alt").putString("pupils_password", "alt").commit();
        ActivityController<VPAActivity> controller = start();
        VPAActivity activity = controller.get();
        RoboMenu menu = optionsMenu(activity);
        activity.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // A plan page and a session cookie are put in place so that returning from settings can be
        // seen to clear cookies and reload the start page.
        mainWebView(activity).loadUrl(PUPILS_START + "plan.html");
        CookieManager.getInstance().setCookie(PUPILS_START, "session=alt");
        controller.pause().stop();

        // Setting text on the preferences writes straight to the default shared preferences, as
        // the next assertion checks.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((EditTextPreference) settings.findPreference("pupils_username")).setText("neu");
        ((EditTextPreference) settings.findPreference("pupils_password")).setText("passwort");
        assertEquals("neu", prefs().getString("pupils_username", ""));

        // Restart and resume mimic returning from settings; the looper is drained so any reload
        // posted on resume has run.
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = mainWebView(activity);
        assertNull(CookieManager.getInstance().getCookie(PUPILS_START));
        assertEquals(PUPILS_START, shadowOf(webView).getLastLoadedUrl());
        assertEquals("neu:passwort", authAnswer(webView));
    }
}
