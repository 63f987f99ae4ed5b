package de.zenvilio.zeignerschule.zenkel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * A screen that sends an absence notice with a reason to the school.
 */
public class OptoutActivity extends Activity {
	
	// UI references.
	private EditText mReasonView;
	private View mOptoutFormView;
	private View mProgressView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_optout);

		// Set up the optout form.
		mReasonView = (EditText) findViewById(R.id.reason);

		Button mOptoutButton = (Button) findViewById(R.id.optout_button);
		mOptoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptOptout();
			}
		});

		mOptoutFormView = findViewById(R.id.optout_form);
		mProgressView = findViewById(R.id.optout_progress);
	}

	/**
	 * Non-null while a send is running. attemptOptout returns early then, so only one task runs at
	 * a time.
	 */
	private OptoutTask mOptoutTask = null;

	/**
	 * Sends the absence notice in the background and shows the result.
	 */
	public class OptoutTask extends AsyncTask<Void, Void, Boolean> {

		private final String mReason;
		public String mResult = "";

		OptoutTask(String reason) {
			mReason = reason;
		}

		/**
		 * Any transfer failure reaches here as an IOException. An interrupt during the one-second
		 * pause reports the notice as cancelled even though it was already sent.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				DoOptout();
				Thread.sleep(1000);
				mResult = "Abmeldung erfolgreich";
				return true;

			} catch (InterruptedException e) {
				mResult = "Abmeldung abgebrochen.";
				return false;
			}
			catch (IOException e) {
				mResult = "Abmeldung fehlgeschlagen.";
				return false;
			}
		}

		
		
		/**
		 * Posts the stored personal data and the reason as form fields. branch_mode, true by
		 * default, selects which of the two forms receives it.
		 */
		private void DoOptout() throws IOException
		{
			// ruft das Webformular auf, das als php gestaltet ist

			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			Boolean branchMode = sharedPrefs.getBoolean("branch_mode", true);
			URL url;
			if (branchMode) {
				url = new URL("https://www.school.example/template/krankmeldungA_form.inc.php");
			}
			else {
				url = new URL("https://www.school.example/template/krankmeldung_form.inc.php");
			}
			
			String name = sharedPrefs.getString("personal_name", "");
			String grade = sharedPrefs.getString("personal_grade", "");
			String tutor = sharedPrefs.getString("personal_tutor", "");
			String reason = mReasonView.getText().toString();
			
			// erstelle Parameter für den Post
			String data;
			try {
				// Field names must match the form. geschlecht is always sent empty, and
				// senden=Absenden stands in for the submit button. Values are form-encoded, e.g.
				// "Max Muster" becomes "Max+Muster".
				data = URLEncoder.encode("name", "UTF-8") + "=" + URLEncoder.encode(name, "UTF-8");
				data += "&" + URLEncoder.encode("klasse", "UTF-8") + "=" + URLEncoder.encode(grade, "UTF-8");
				data += "&" + URLEncoder.encode("geschlecht", "UTF-8") + "=" + URLEncoder.encode("", "UTF-8");
				data += "&" + URLEncoder.encode("tutor", "UTF-8") + "=" + URLEncoder.encode(tutor, "UTF-8");
				data += "&" + URLEncoder.encode("inhalt", "UTF-8") + "=" + URLEncoder.encode(reason, "UTF-8");
				data += "&" + URLEncoder.encode("senden", "UTF-8") + "=" + URLEncoder.encode("Absenden", "UTF-8"); // Button
			} catch (Exception e) {
				// UTF-8 is always supported, so this is not expected to be reached.
				throw new AssertionError("unknown coding");
			}


			// führe den Post aus
			OutputStreamWriter wr = null;
			String line;
			BufferedReader is = null;
			StringBuilder sb = new StringBuilder();

			try {
				// Send data
				URLConnection conn = url.openConnection();
				// With output enabled, the HTTP connection sends the body as a POST.
				conn.setDoOutput(true);
				wr = new OutputStreamWriter(conn.getOutputStream());
				wr.write(data);
				wr.flush();

				// hole die Rückgabe (nicht zwingend nötig)
				is = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));

				while ((line = is.readLine()) != null) {
					// Process line...
					sb.append(line).append("\n");
				}
			} catch (Exception e) {
				// Every failure is reduced to this fixed message, and the cause is not kept.
				throw new IOException("Übertragung fehlgeschlagen.");
			} finally  {
				if (wr != null) {
					try { wr.close(); } catch (Exception e) {}
				}
				if (is != null) {
					try { is.close(); } catch (Exception e) {}
				}
			}
		}		

		@Override
		protected void onPostExecute(final Boolean success) {
			// Runs on the UI thread. Success switches to dark text, while failure keeps the view's
			// current color. Clearing mOptoutTask allows a new attempt.
			showProgress(false);

			TextView results = (TextView) findViewById(R.id.result_textView);
			if (success) {
				results.setTextColor(Color.argb(255, 34, 34, 34));
			}
			results.setText(mResult);
			mOptoutTask = null;
		}
	}

	/**
	 * Checks the reason and the stored personal data and sends the absence
	 * notice. If data is missing or too short, an error is shown on the
	 * reason field and nothing is sent.
	 */
	public void attemptOptout() {
		if (mOptoutTask != null) {
			return;
		}

		// load the stored data
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String name = sharedPrefs.getString("personal_name", "");
		String grade = sharedPrefs.getString("personal_grade", "");
		String tutor = sharedPrefs.getString("personal_tutor", "");
		
		// Reset errors.
		mReasonView.setError(null);

		// Store values at the time of the optout attempt.
		String reason = mReasonView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		
		// check for valid data
		if (reason.length() <= 4 || name.length() <= 2 || grade.length() <= 0 || tutor.length() <= 2) {
			mReasonView.setError(getString(R.string.error_invalid_reason));
			focusView = mReasonView;
			cancel = true;
		}
		

		// perform the user optout attempt.
		
		if (cancel) {
			// There was an error; don't attempt optout and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off a background task to
			// perform the user optout attempt.
			showProgress(true);
			mOptoutTask = new OptoutTask(reason);
			mOptoutTask.execute((Void) null);
		}
	}

	
	/**
	 * Shows the progress UI and hides the optout form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these to fade between
		// the form and the progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			// Visibility is set at once and again when the fade ends, so the final state holds
			// however the animation finishes.
			mOptoutFormView.setVisibility(show ? View.GONE : View.VISIBLE);
			mOptoutFormView.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mOptoutFormView.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});

			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mProgressView.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mOptoutFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}
	
}
