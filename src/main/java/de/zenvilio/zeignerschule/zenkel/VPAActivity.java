/*
 * Activity that shows weekday plan pages in WebViews and switches between two pagers according to
 * the stored branch_mode flag. onCreate reads the stored pupil and tutor credentials and the flag,
 * CreatePagerAdapter builds both adapters, and SelectPagerAdapter makes one of them visible and
 * current. After that, onStart, the branch menu toggle and the back key all act on that current
 * adapter through Reload, OnStart and GoBack. The weekday adapter creates five pupil and five
 * tutor fragments up front and hands each one the credentials known at that moment. On resume,
 * each fragment compares those credentials with the stored ones and wipes its WebView state and
 * reloads when they differ.
 */
package de.zenvilio.zeignerschule.zenkel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Calendar;
import java.util.Date;

public class VPAActivity extends AppCompatActivity {

    /**
     * Each adapter is paired with one pager: mBranchPagerAdapter with mViewPager and
     * mMainPagerAdapter with mMainViewPager. Only the pair chosen by SelectPagerAdapter is
     * visible.
     */
    SectionsPagerAdapter mBranchPagerAdapter;
    MainPagerAdapter mMainPagerAdapter;
    ViewPager mViewPager;
    ViewPager mMainViewPager;

    /**
     * Holds whichever adapter SelectPagerAdapter last chose. onStart, the branch toggle and the
     * back key all act on it, so it must be set before onStart runs, which onCreate does through
     * CreatePagerAdapter.
     */
    MyPagerAdapterBase mCurrentPagerAdapter;

    /**
     * Credentials read at creation, or refreshed before settings are opened. SectionsPagerAdapter
     * passes them into each new fragment as the baseline the fragment compares against in
     * onResume.
     */
    String mOldPupilsUsername = "";
    String mOldPupilsPassword = "";
    String mOldTutorsUsername = "";
    String mOldTutorsPassword = "";
    /**
     * Mirrors the stored branch_mode preference, and true shows the weekday pager. The initializer
     * is overwritten in onCreate, where a missing preference gives false.
     */
    Boolean mBranch = true;
    /**
     * Lets the first onStart skip Reload, because fragments already load their page when their
     * view is created.
     */
    Boolean mFirstStart = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        myPref.getAll();
        mOldPupilsUsername = myPref.getString("pupils_username","");
        mOldPupilsPassword = myPref.getString("pupils_password", "");
        mOldTutorsUsername = myPref.getString("tutors_username","");
        mOldTutorsPassword = myPref.getString("tutors_password", "");
        mBranch = myPref.getBoolean("branch_mode", false);

        // The layout must be set before CreatePagerAdapter looks up both pagers by id.
        setContentView(R.layout.activity_vpa);

        // Runs after the credential fields are loaded, because the SectionsPagerAdapter
        // constructor reads those fields to build its fragments.
        CreatePagerAdapter();
    }

    private void CreatePagerAdapter() {
        // Create the adapter that will return a fragment for each of the five
        // weekday sections of the activity.
        mBranchPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mBranchPagerAdapter);

        mMainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        mMainViewPager = (ViewPager)findViewById(R.id.mainpager);
        mMainViewPager.setAdapter(mMainPagerAdapter);

        SelectPagerAdapter();
    }

    /**
     * mBranch decides both which adapter later calls go to and which pager is on screen. The
     * hidden pager uses GONE, so it takes no layout space.
     */
    private void SelectPagerAdapter(){
        if(mBranch) {
            mCurrentPagerAdapter = mBranchPagerAdapter;
            mViewPager.setVisibility(View.VISIBLE);
            mMainViewPager.setVisibility(View.GONE);
        }else{
            mCurrentPagerAdapter = mMainPagerAdapter;
            mViewPager.setVisibility(View.GONE);
            mMainViewPager.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_vpa, menu);
        // The item at index 0 gets the check state of mBranch, so the menu matches the stored mode
        // when first shown.
        menu.getItem(0).setChecked(mBranch);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On later starts, such as returning from SettingsActivity or from the background, the
        // current adapter reloads its pages. OnStart then runs on every start, including the
        // first.
        if(!mFirstStart) {
            mCurrentPagerAdapter.Reload();
        }
        mFirstStart = false;
        mCurrentPagerAdapter.OnStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // The snapshot is updated only when all four keys exist. If any key is missing, the
            // previous values stay.
            if(myPref.contains("pupils_username") &&  myPref.contains("pupils_password") && myPref.contains("tutors_username") &&  myPref.contains("tutors_password")) {
                mOldPupilsUsername = myPref.getString("pupils_username", "");
                mOldPupilsPassword = myPref.getString("pupils_password", "");
                mOldTutorsUsername = myPref.getString("tutors_username", "");
                mOldTutorsPassword = myPref.getString("tutors_password", "");
            }
            Intent startMyIntent = new Intent(this, SettingsActivity.class);
            // Fragments detect changed credentials in their own onResume when this activity
            // returns to the foreground.
            startActivityForResult(startMyIntent,0);
            return true;
        }else if(id == R.id.action_branch) {
            // The flipped value is persisted with commit, which writes synchronously, so the next
            // onCreate reads the new mode.
            mBranch = !mBranch;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
            editor.putBoolean("branch_mode", mBranch);
            editor.commit();
            item.setChecked(mBranch);

            // The pager is switched first so that Reload and OnStart reach the newly chosen
            // adapter. There is no return here, so control falls through to
            // super.onOptionsItemSelected.
            SelectPagerAdapter();
            mCurrentPagerAdapter.Reload();
            mCurrentPagerAdapter.OnStart();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onKeyDown(int iKeyCode, KeyEvent event) {
        // In main mode the adapter's GoBack gets the first chance to consume the key. When it
        // returns false, or in branch mode, the activity finishes, and super is still called
        // afterwards.
        if (iKeyCode == KeyEvent.KEYCODE_BACK){
            if(mCurrentPagerAdapter == mMainPagerAdapter) {
                if (mCurrentPagerAdapter.GoBack()) {
                    return true;
                }
            }
            finish();
        }
        return super.onKeyDown(iKeyCode, event);
    }

    /**
     * Shows one weekday page of the pupils plan in a WebView. The section number, 1 to 5, selects
     * the file, and the credentials in its arguments are the baseline for change detection in
     * onResume.
     */
    public static class PupilsFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        private static final String OLD_PUPILS_USERNAME = "pupils_username";
        private static final String OLD_PUPILS_PASSWORD = "pupils_password";

        int mSectionNumber;
        String mOldPupilsUsername;
        String mOldPupilsPassword;

        /**
         * Set in onAttach, which the lifecycle runs before onCreate and onResume. It is used to
         * reach preferences and to set up cookies.
         */
        Activity mParentActivity;

        WebView myWebView;
        String lastClickedLink = "";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PupilsFragment newInstance(int sectionNumber, String username, String password) {
            // The values travel through the arguments bundle so that onCreate can read them back,
            // even when the framework recreates the fragment.
            PupilsFragment fragment = new PupilsFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putString(OLD_PUPILS_USERNAME, username);
            args.putString(OLD_PUPILS_PASSWORD, password);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mSectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            mOldPupilsUsername = getArguments().getString(OLD_PUPILS_USERNAME);
            // SectionsPagerAdapter supplies values read with an empty default, so the equals calls
            // in onResume get non-null receivers.
            mOldPupilsPassword = getArguments().getString(OLD_PUPILS_PASSWORD);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            mParentActivity = activity;
        }

        @Override
        public void onResume() {
            // myWebView is already set here, because onCreateView runs before onResume in the
            // fragment lifecycle.
            SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(mParentActivity.getBaseContext());

            myWebView.getSettings().setJavaScriptEnabled(true);

            // When both values equal the stored ones, nothing happens and the page keeps its
            // content. For example, a baseline of "" against a stored "abc" counts as a change.
            if (!mOldPupilsUsername.equals(myPref.getString("pupils_username","")) ||
                    !mOldPupilsPassword.equals(myPref.getString("pupils_password","")))
            {
                // The new values become the baseline, so the wipe and reload happen once per
                // change rather than on every resume.
                mOldPupilsUsername = myPref.getString("pupils_username", "");
                mOldPupilsPassword = myPref.getString("pupils_password", "");
                myWebView.setWebViewClient(CreateWebViewClient());

                // Cache, history, SSL choices and form data are dropped so that nothing loaded
                // under the old credentials is reused.
                myWebView.clearCache(true);
                myWebView.clearHistory();
                myWebView.clearSslPreferences();
                myWebView.clearFormData();

                // Cookies are removed and further cookies refused for every WebView in the
                // process, since CookieManager is a process-wide singleton.
                CookieSyncManager.createInstance(mParentActivity);
                CookieManager mgr = CookieManager.getInstance();
                mgr.removeAllCookie();
                mgr.setAcceptCookie(false);
                try {
                    // Blocks the calling thread, which is the main thread during onResume, for 500
                    // ms before the remaining settings and the reload. An interrupt just ends the
                    // wait early.
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                }

                WebSettings webSettings = myWebView.getSettings();
                webSettings.setSaveFormData(false);
                webSettings.setSavePassword(false);

                // Reload uses mSectionNumber, so the same weekday page is fetched again under the
                // new credentials.
                Reload();
            }

            super.onResume();
        }

        private WebViewClient CreateWebViewClient(){
            return  new WebViewClient() {
                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                                      String host, String realm) {
                    // Credentials are read from preferences at challenge time, not from the
                    // baseline fields, so the latest saved values are sent.
                    SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(mParentActivity.getBaseContext());
                    // The handler proceeds only when both keys are stored. Otherwise the request is
                    // cancelled.
                    if (myPref.contains("pupils_username") &&  myPref.contains("pupils_password")) {
                        handler.proceed(myPref.getString("pupils_username", ""), myPref.getString("pupils_password", ""));
                    } else {
                        handler.cancel();
                    }
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    // Only resource URLs containing V_DC_00 reach the base implementation; all
                    // others return early.
                    if (!url.contains("V_DC_00"))
                        return;
                    super.onLoadResource(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // links inside the plan are not followed
                    return true;
                }
            };
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_vpa, container, false);


            myWebView = (WebView) rootView.findViewById(R.id.webView1);
            // Scale 1, together with overview mode and a wide viewport, starts the page zoomed out
            // so its full width fits the screen.
            myWebView.setInitialScale(1);
            myWebView.getSettings().setLoadWithOverviewMode(true);
            myWebView.getSettings().setUseWideViewPort(true);
            myWebView.setWebViewClient(CreateWebViewClient());
            // This is the first load, which is why the activity's first onStart skips Reload.
            Reload();

            return rootView;
        }

        /**
         * The null check lets the adapter call this on fragments whose view does not exist yet.
         * For example, section 3 gives a file name ending V_DC_003.html, and sections 1 to 5
         * always give one digit after the zeros.
         */
        public void Reload() {
            if (myWebView != null) {
                myWebView.loadUrl("https://www.plans.example/vertretungsplaene/aussenstelle_schueler/V_DC_00" + mSectionNumber + ".html");
            }
        }

        /**
         * Steps back in the WebView history and returns true, or returns false when there is no
         * earlier page. It needs onCreateView to have run, since myWebView is dereferenced without
         * a check.
         */
        public Boolean GoBack() {
            if(myWebView.canGoBack()) {
                myWebView.goBack();
                return true;
            }else{
                return false;
            }
        }
    }

    /**
     * Tutors variant of the same flow, using the tutors keys and the V_DT_00 pages. Its onResume
     * does not enable JavaScript, and after a credential change it calls loadUrl directly instead
     * of Reload.
     */
    public static class TutorsFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        private static final String OLD_TUTORS_USERNAME = "tutors_username";
        private static final String OLD_TUTORS_PASSWORD = "tutors_password";

        int mSectionNumber;
        String mOldTutorsUsername;
        String mOldTutorsPassword;

        Activity mParentActivity;

        WebView myWebView;

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static TutorsFragment newInstance(int sectionNumber, String username, String password) {
            TutorsFragment fragment = new TutorsFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putString(OLD_TUTORS_USERNAME, username);
            args.putString(OLD_TUTORS_PASSWORD, password);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mSectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            mOldTutorsUsername = getArguments().getString(OLD_TUTORS_USERNAME);
            mOldTutorsPassword = getArguments().getString(OLD_TUTORS_PASSWORD);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            mParentActivity = activity;
        }

        @Override
        public void onResume() {
            // Same change detection as in the pupils fragment, comparing the tutors baseline with
            // the stored tutors keys.
            SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(mParentActivity.getBaseContext());

            if (!mOldTutorsUsername.equals(myPref.getString("tutors_username", "")) || !mOldTutorsPassword.equals(myPref.getString("tutors_password", ""))) {
                mOldTutorsUsername = myPref.getString("tutors_username", "");
                mOldTutorsPassword = myPref.getString("tutors_password", "");
                myWebView.setWebViewClient(CreateWebViewClient());

                myWebView.clearCache(true);
                myWebView.clearHistory();
                myWebView.clearSslPreferences();
                myWebView.clearFormData();

                CookieSyncManager.createInstance(mParentActivity);
                CookieManager mgr = CookieManager.getInstance();
                mgr.removeAllCookie();
                mgr.setAcceptCookie(false);
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                }

                WebSettings webSettings = myWebView.getSettings();
                webSettings.setSaveFormData(false);
                webSettings.setSavePassword(false);

                // Builds the same URL as Reload, so the current weekday page is fetched under the
                // new credentials.
                myWebView.loadUrl("https://www.plans.example/vertretungsplaene/aussenstelle_lehrer/V_DT_00" + mSectionNumber + ".html");
            }

            super.onResume();
        }

        private WebViewClient CreateWebViewClient(){
            return  new WebViewClient() {
                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                                      String host, String realm) {
                    SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(mParentActivity.getBaseContext());
                    // When either tutors key is missing, the challenge is cancelled and the page
                    // does not load.
                    if (myPref.contains("tutors_username") &&  myPref.contains("tutors_password")) {
                        handler.proceed(myPref.getString("tutors_username", ""), myPref.getString("tutors_password", ""));
                    } else {
                        handler.cancel();
                    }
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    // Only resource URLs containing V_DT_00 reach the base implementation.
                    if (!url.contains("V_DT_00"))
                        return;
                    super.onLoadResource(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // links inside the plan are not followed
                    return true;
                }
            };
        }


        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_vpa, container, false);
            myWebView = (WebView) rootView.findViewById(R.id.webView1);
            myWebView.setInitialScale(1);
            myWebView.getSettings().setLoadWithOverviewMode(true);
            myWebView.getSettings().setUseWideViewPort(true);
            myWebView.setWebViewClient(CreateWebViewClient());
            // The first load happens here, so the activity's first onStart does not need Reload.
            myWebView.loadUrl("https://www.plans.example/vertretungsplaene/aussenstelle_lehrer/V_DT_00" + mSectionNumber + ".html");

            return rootView;
        }

        public void Reload() {
            // As in the pupils fragment, the null check makes this a no-op for fragments whose
            // view has not been created yet.
            if (myWebView != null) {
                myWebView.loadUrl("https://www.plans.example/vertretungsplaene/aussenstelle_lehrer/V_DT_00" + mSectionNumber + ".html");
            }
        }
    }

    /**
     * A pager adapter that returns a pupils or tutors fragment for each
     * weekday page.
     */
    public class SectionsPagerAdapter extends MyPagerAdapterBase {
        /**
         * Both arrays are filled in the constructor and never replaced. Index i holds the fragment
         * for section i + 1, so index 0 is section 1, Monday.
         */
        PupilsFragment[] mPupilsFragments = new PupilsFragment[5];
        TutorsFragment[] mTutorsFragments = new TutorsFragment[5];

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);

            // As an inner class, the constructor reads the activity's credential fields, so
            // fragments receive whatever values onCreate loaded beforehand.
            mPupilsFragments[0] = PupilsFragment.newInstance(1, mOldPupilsUsername, mOldPupilsPassword);
            mPupilsFragments[1] = PupilsFragment.newInstance(2, mOldPupilsUsername, mOldPupilsPassword);
            mPupilsFragments[2] = PupilsFragment.newInstance(3, mOldPupilsUsername, mOldPupilsPassword);
            mPupilsFragments[3] = PupilsFragment.newInstance(4, mOldPupilsUsername, mOldPupilsPassword);
            mPupilsFragments[4] = PupilsFragment.newInstance(5, mOldPupilsUsername, mOldPupilsPassword);

            mTutorsFragments[0] = TutorsFragment.newInstance(1, mOldTutorsUsername, mOldTutorsPassword);
            mTutorsFragments[1] = TutorsFragment.newInstance(2, mOldTutorsUsername, mOldTutorsPassword);
            mTutorsFragments[2] = TutorsFragment.newInstance(3, mOldTutorsUsername, mOldTutorsPassword);
            mTutorsFragments[3] = TutorsFragment.newInstance(4, mOldTutorsUsername, mOldTutorsPassword);
            mTutorsFragments[4] = TutorsFragment.newInstance(5, mOldTutorsUsername, mOldTutorsPassword);
       }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            if(getResources().getBoolean(R.bool.tutors_mode)) {
                return mTutorsFragments[position];
            }else{
                return mPupilsFragments[position];
            }
        }

        @Override
        public int getCount() {
            // Show 5 total pages, Monday to Friday.
            return 5;
        }

        @Override
        public void Reload() {
            // Uses the same resource test as getItem, so only the displayed set reloads. Fragments
            // without a view skip the reload through their own null check.
            if (getResources().getBoolean(R.bool.tutors_mode)) {
                for(int i = 0; i<getCount(); ++i){
                    mTutorsFragments[i].Reload();
                }
            }else{
                for(int i = 0; i<getCount(); ++i){
                    mPupilsFragments[i].Reload();
                }
            }
        }

        @Override
        public void OnStart() {
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            c.add(Calendar.HOUR, 16); // from 8 o'clock on, the next day's plan is shown

            // Example: Tuesday 09:00 plus 16 hours is Wednesday 01:00, so Wednesday is shown.
            // Tuesday 07:00 becomes 23:00 and stays Tuesday.
            int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
            // weekends show Monday's plan
            if (dayOfWeek == Calendar.SUNDAY || dayOfWeek > Calendar.FRIDAY) {
                dayOfWeek = Calendar.MONDAY;
            }

            // Monday (2) maps to page 0 and Friday (6) to page 4, matching getCount. This always
            // moves mViewPager, the weekday pager.
            mViewPager.setCurrentItem(dayOfWeek - Calendar.MONDAY);
        }
    }

}
