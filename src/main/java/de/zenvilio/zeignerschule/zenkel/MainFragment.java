/*
 * Shows a school page in a WebView, choosing the pupils or tutors start page from a boolean
 * resource and answering HTTP auth with that mode's username and password from default shared
 * preferences. onAttach saves the four stored values and sets the start URL. onCreateView sets up
 * the WebView and loads that page. onResume compares the saved values with the current preferences
 * and, if any differ, clears cookies and reloads. The WebViewClient records each page as it
 * starts, and GoBack uses that to stop at the start page.
 */
package de.zenvilio.zeignerschule.zenkel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainFragment extends Fragment {

	Activity mParentActivity;
	WebView mWebView;

	/**
	 * The four values as read in onAttach; onResume compares them with the current preferences to
	 * notice an edit.
	 */
	String mOldPupilsUsername;
	String mOldPupilsPassword;
	String mOldTutorsUsername;
	String mOldTutorsPassword;

	/**
	 * Read from R.bool.tutors_mode in onAttach; it picks both the start URL and which pair is sent
	 * on an auth request.
	 */
	Boolean mTutorsMode = false;
	Boolean mBranch = true;
	/**
	 * Last URL passed to onPageStarted; it stays empty until the first page starts.
	 */
	String mCurrentURL = "";
	/**
	 * Empty until onAttach sets it, so any load must come after attach.
	 */
	String mStartURL = "";

	static final String MAIN_PUPILS_URL = "https://www.school.example/vertretungsplaene/hauptstelle_schueler/";
	static final String MAIN_TUTORS_URL = "https://www.school.example/vertretungsplaene/hauptstelle_lehrer/";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mParentActivity = activity;

		// The "" defaults keep the saved values non-null, so the equals calls in onResume have a
		// receiver.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mParentActivity.getBaseContext());
		mOldPupilsUsername = sharedPrefs.getString("pupils_username", "");
		mOldPupilsPassword = sharedPrefs.getString("pupils_password", "");
		mOldTutorsUsername = sharedPrefs.getString("tutors_username", "");
		mOldTutorsPassword = sharedPrefs.getString("tutors_password", "");
		mTutorsMode = getResources().getBoolean(R.bool.tutors_mode);
		mStartURL = mTutorsMode?MAIN_TUTORS_URL:MAIN_PUPILS_URL;
	}

	@Override
	public void onResume() {

		// A change to any of the four values, including the pair for the mode not in use, triggers
		// the reset below.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mParentActivity.getBaseContext());
		// reset everything if parameters changed
		if (!mOldPupilsUsername.equals(sharedPrefs.getString("pupils_username", ""))
				|| !mOldPupilsPassword.equals(sharedPrefs.getString("pupils_password", ""))
				|| !mOldTutorsUsername.equals(sharedPrefs.getString("tutors_username", ""))
				|| !mOldTutorsPassword.equals(sharedPrefs.getString("tutors_password", ""))) {
			// Saving the new values first means the reset runs once per change, not on every
			// resume.
			mOldPupilsUsername = sharedPrefs.getString("pupils_username", "");
			mOldPupilsPassword = sharedPrefs.getString("pupils_password", "");
			mOldTutorsUsername = sharedPrefs.getString("tutors_username", "");
			mOldTutorsPassword = sharedPrefs.getString("tutors_password", "");
			
	        //reset web options
			
			CookieSyncManager.createInstance(mParentActivity);
			CookieManager cookieManager = CookieManager.getInstance();
			// Dropping stored cookies means the reload does not keep using a session from the
			// previous account.
			cookieManager.removeAllCookie();
			cookieManager.setAcceptCookie(false); // disable cookies
			try {
			    Thread.sleep(500);
			} catch (InterruptedException e) {
			}

			// mWebView is set in onCreateView, which the fragment lifecycle runs before onResume.
			WebSettings webSettings = mWebView.getSettings();
			webSettings.setSaveFormData(false);
			webSettings.setSavePassword(false);
			// Loading the start page again makes the server ask for auth, which now gets the new
			// values.
			Reload();
		}

		super.onResume();
	}

	private WebViewClient CreateWebViewClient() {
		return new WebViewClient() {
			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mParentActivity.getBaseContext());
				// Only the current mode's pair is used; if either key is missing, the request is
				// cancelled.
				if (mTutorsMode) {
					// provide tutors credentials
					if (sharedPrefs.contains("tutors_username") && sharedPrefs.contains("tutors_password")) {
						String username = sharedPrefs.getString("tutors_username", "");
						String password = sharedPrefs.getString("tutors_password", "");
						handler.proceed(username, password);
					} else {
						handler.cancel();
					}
				} else {
					// provide pupil credentials
					if (sharedPrefs.contains("pupils_username") && sharedPrefs.contains("pupils_password")) {
						String username = sharedPrefs.getString("pupils_username", "");
						String password = sharedPrefs.getString("pupils_password", "");
						handler.proceed(username, password);
					} else {
						handler.cancel();
					}
				}
			}

			// Returning false lets the WebView load each link itself rather than handing it to
			// another app.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// keep all navigation inside the WebView
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// the page shown, not each of its resources, is what GoBack compares
				mCurrentURL = url;
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onLoadResource(WebView wv, String url) {
				// this page is not shown; load the start page instead
				if (url.equals("http://www.stueber.de/")) {
					// The current load is replaced by the start page, so the user lands on
					// mStartURL instead.
					wv.loadUrl(mStartURL);
				} else {
					super.onLoadResource(wv, url);
				}
			}
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		View rootView = inflater.inflate(R.layout.fragment_vpa, container, false);

		mWebView = (WebView) rootView.findViewById(R.id.webView1);
		// A scale of 1 combined with overview mode and a wide viewport opens the page zoomed out
		// to its full width.
		mWebView.setInitialScale(1);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.setWebViewClient(CreateWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);

		// mStartURL is already set, because onAttach runs before onCreateView.
		Reload();
		
		return rootView;
	}


	/**
	 * The null check turns calls made before onCreateView, such as calls through the adapter, into
	 * no-ops.
	 */
	public void Reload() {
		if (mWebView != null) {
			mWebView.loadUrl(mStartURL);
		}
	}
	
	/**
	 * Returns true only when it took the back step itself. For example, with the current URL equal
	 * to mStartURL + "index.html", it returns false and the caller handles back.
	 */
	public Boolean GoBack() {
		if (mWebView != null && mWebView.canGoBack()
			&& !mCurrentURL.equals(mStartURL) && !mCurrentURL.equals(mStartURL + "index.html")) {
			
			mWebView.goBack();
			return true;
		}
		else
			return false;
	}
}
