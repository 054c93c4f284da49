package com.fenverex.delvvapp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log-in with email and password. The backend checks them; on success the login preferences are
 * written (mechanism 0, as LaunchActivity reads them) and the showcase opens.
 */
public class LoginActivity extends Activity {

	static final String TAG = "LoginActivity";

	EditText mEmail, mPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_screen);

		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.hide();

		mEmail = (EditText) findViewById(R.id.login_email);
		mPassword = (EditText) findViewById(R.id.login_password);
		Button login = (Button) findViewById(R.id.login_button);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	void login() {
		final String email = mEmail.getText().toString().trim();
		final String password = mPassword.getText().toString();
		if (email.length() == 0) {
			Toast.makeText(this, "Please enter your email", Toast.LENGTH_SHORT).show();
			return;
		}
		HttpFetcher fetcher = new HttpFetcher(this, new HttpFetcher.FetcherCallback() {
			@Override
			public void onPostExecute(String result) {
				JSONObject reply = readReply(LoginActivity.this, result, "Wrong email or password");
				if (reply == null)
					return;
				storeLogin(getApplicationContext(), reply, email, password);
				openShowcase(LoginActivity.this);
			}
		});
		fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "login", email, password });
	}

	/**
	 * The backend's answer as JSON, or null after a toast when there was no answer, it is not
	 * JSON, or it holds an "error" (its text is shown, else refusal).
	 */
	public static JSONObject readReply(Context ctx, String result, String refusal) {
		String message;
		if ("CONNECTIONERROR".equals(result)) {
			message = "Could not reach the server, please try again";
		} else {
			try {
				JSONObject reply = new JSONObject(result);
				if (!reply.has("error"))
					return reply;
				message = reply.optString("error", refusal);
				if (message.length() == 0)
					message = refusal;
			} catch (JSONException e) {
				message = refusal;
			}
		}
		Log.d(TAG, "refused: " + message);
		Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
		return null;
	}

	/**
	 * Writes the logged-in state: the user id, cookie and auth token from the backend's reply,
	 * and the email and password as the login (mechanism 0). Names and birthday only when the
	 * reply carries them.
	 */
	public static void storeLogin(Context ctx, JSONObject reply, String email, String password) {
		int uid = reply.optInt("uid", -1);
		LocalPreferences.setLoggedInUserID(ctx, uid);
		LocalPreferences.setCookie(ctx, reply.optString("cookie", ""));
		LocalPreferences.setAuthToken(ctx, reply.optString("authtoken", ""));
		LocalPreferences.setUserLoginUsername(ctx, email);
		LocalPreferences.setUserLoginPassword(ctx, password);
		if (reply.has("first_name"))
			LocalPreferences.setFirstName(ctx, reply.optString("first_name"));
		if (reply.has("last_name"))
			LocalPreferences.setLastName(ctx, reply.optString("last_name"));
		if (reply.has("birthday"))
			LocalPreferences.setBirthday(ctx, reply.optString("birthday"));
		LocalPreferences.setUserLoginMechanism(ctx, 0);
		LocalPreferences.setUserLoggedInStatus(ctx, true);
		FenverexGlobals.getInstance().USER_ID = uid;
	}

	/**
	 * Loads the new user's profile (get_me), then opens the showcase for the profile's variant in
	 * a fresh task, so back does not return to the onboarding screens.
	 */
	public static void openShowcase(final Activity activity) {
		final FenverexGlobals globals = FenverexGlobals.getInstance();
		globals.initialize(activity);
		globals.user = new UserProfile();
		globals.user.fetchProfile(new Runnable() {
			public void run() {
				Intent i = new Intent(activity, FenverexGlobals.showcase_variants[globals.user_variant]);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				activity.startActivity(i);
				activity.finish();
			}
		}, activity.getApplicationContext());
	}
}
