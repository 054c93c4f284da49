/*
 * Reads the sign-up form and sends a "register" request with email, password, names and birthday.
 * On an accepted reply it stores the login through LoginActivity.storeLogin, then overwrites names
 * and birthday with what was typed. Next it sends one subscription request per topic picked
 * earlier and counts the outstanding replies in pending. It opens the showcase through
 * LoginActivity.openShowcase when that count reaches zero, or at once when no topic was picked.
 */
package com.fenverex.delvvapp.onboarding;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fenverex.delvvapp.FenverexGlobals;
import com.fenverex.delvvapp.HttpFetcher;
import com.fenverex.delvvapp.LocalPreferences;
import com.fenverex.delvvapp.LoginActivity;
import com.fenverex.delvvapp.R;
import com.fenverex.delvvapp.Topic;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Sign-up: creates the account on the backend, writes the login preferences (mechanism 0),
 * subscribes the topics picked in TopicSelector (globals.initial_topics) and opens the showcase.
 */
public class RegisterScreen extends Activity {

	static final String TAG = "RegisterScreen";

	EditText mEmail, mPassword, mFirstName, mLastName, mBirthday;

	/** Subscription requests not yet answered. */
	int pending = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_screen);

		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.hide();

		mEmail = (EditText) findViewById(R.id.register_email);
		mPassword = (EditText) findViewById(R.id.register_password);
		mFirstName = (EditText) findViewById(R.id.register_first_name);
		mLastName = (EditText) findViewById(R.id.register_last_name);
		mBirthday = (EditText) findViewById(R.id.register_birthday);
		Button signUp = (Button) findViewById(R.id.register_button);
		signUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});
	}

	void register() {
		// Email and names are trimmed, but the password is kept exactly as typed; only an empty
		// email is refused here.
		final String email = mEmail.getText().toString().trim();
		final String password = mPassword.getText().toString();
		final String firstName = mFirstName.getText().toString().trim();
		final String lastName = mLastName.getText().toString().trim();
		final String birthday = mBirthday.getText().toString().trim();
		if (email.length() == 0) {
			Toast.makeText(this, "Please enter your email", Toast.LENGTH_SHORT).show();
			return;
		}
		HttpFetcher fetcher = new HttpFetcher(this, new HttpFetcher.FetcherCallback() {
			@Override
			public void onPostExecute(String result) {
				// readReply returns null after a toast on a connection error, non-JSON text or an
				// "error" key, so nothing is stored in those cases.
				JSONObject reply = LoginActivity.readReply(RegisterScreen.this, result,
						"This email cannot be registered");
				if (reply == null)
					return;
				Context ctx = getApplicationContext();
				LoginActivity.storeLogin(ctx, reply, email, password);
				// These overwrite whatever names and birthday storeLogin took from the reply, so
				// the form's values win, even when empty.
				LocalPreferences.setFirstName(ctx, firstName);
				LocalPreferences.setLastName(ctx, lastName);
				LocalPreferences.setBirthday(ctx, birthday);
				subscribeInitialTopics();
			}
		});
		fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { "register", email, password, firstName, lastName, birthday });
	}

	/**
	 * As TopicSubscriberFragment does: an id of -1 is a keyword (add_user_keyword with the name),
	 * any other id a topic (add_user_to_collection with the id). The showcase opens once every
	 * request is answered, so the profile it loads holds them.
	 */
	void subscribeInitialTopics() {
		ArrayList<Topic> topics = FenverexGlobals.getInstance().initial_topics;
		if (topics == null || topics.size() == 0) {
			LoginActivity.openShowcase(this);
			return;
		}
		// Set before any request starts, so no early reply can reach zero too soon. Example: with
		// three topics pending starts at 3, and the third reply brings it to 0 and opens the
		// showcase.
		pending = topics.size();
		for (Topic t : topics) {
			HttpFetcher fetcher = new HttpFetcher(this, new HttpFetcher.FetcherCallback() {
				@Override
				public void onPostExecute(String result) {
					Log.d(TAG, "JSON response: " + result);
					// Every reply lowers the count, including a connection error, so one failed
					// subscription does not stop the showcase from opening.
					pending--;
					if (pending == 0)
						LoginActivity.openShowcase(RegisterScreen.this);
				}
			});
			// Example: id -1 with name "cycling" sends add_user_keyword, "cycling"; id 42 sends
			// add_user_to_collection, "42".
			if (t.id == -1) {
				fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "add_user_keyword", t.name });
			} else {
				fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "add_user_to_collection", "" + t.id });
			}
		}
	}
}
