/*
 * Opens a chat room screen that loads past messages over HTTP and then receives new ones over a
 * WebSocket, both authenticated with the same signed parameters. onCreate must run first. It reads
 * the stored auth token and user id, makes a timestamp and a random nonce, and hashes their sorted
 * concatenation with SHA-1 into the static signature. It then builds socketHeader and only after
 * that starts the HTTP fetch and the socket. Incoming JSON from either path becomes Message
 * objects appended to listMessages on the UI thread, which the adapter displays, and the Send
 * button pushes the typed text through the open socket.
 */
package com.fenverex.delvvapp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.codebutler.android_websockets.WebSocketClient;
import com.fenverex.chat.Message;
import com.fenverex.chat.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends Activity implements OnClickListener {

	private static final String TAG = ChatActivity.class.getSimpleName();
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	private Button btnSend;
	private EditText inputMsg;

	private WebSocketClient client;

	static String picurl;
	private ListView listViewMessages;

	private Utils utils;

	// Chat messages list adapter
	private MessageListAdapter adapter;

	// Client name
	private String name = null;
	private List<Message> listMessages;

	/**
	 * These are static so the static GET and convertToHex can read and write them. onCreate fills
	 * them, and later requests reuse the same timestamp, nonce and signature until onCreate runs
	 * again.
	 */
	static String auth_token;
	static Activity ctx;
	static int user_id;
	static long timestamp;
	static int nonce;
	static String signature;
	static String signatureInput;

	// Cookies
	static String cookiesName;
	static String cookiesPwd;
	static String cookievalue;
	/**
	 * Header pairs handed to the WebSocket client. They must be built in onCreate before
	 * createWebSocketClient reads them.
	 */
	static List<BasicNameValuePair> socketHeader;
	Header[] header;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		initUI();

		auth_token = LocalPreferences.getAuthToken(this);
		user_id = LocalPreferences.getLoggedInUserID(this);
		timestamp = System.currentTimeMillis() / 1000;

		SecureRandom rand = new SecureRandom();
		// nextInt(Integer.MAX_VALUE) yields 0 to MAX_VALUE-1, so adding one gives 1 to MAX_VALUE
		// without overflow and never zero.
		nonce = rand.nextInt(Integer.MAX_VALUE) + 1;
		System.out.println("Timestamp" + timestamp);
		List<String> wholeList = new ArrayList<String>();
		wholeList.add(String.valueOf(nonce));
		wholeList.add(String.valueOf(timestamp));
		wholeList.add(auth_token);

		System.out.println("Before sort");
		// Sorting is by string order, not by number. For nonce "5", timestamp "12" and token "ab"
		// the order is "12", "5", "ab", because '1' sorts before '5' and digits sort before
		// lowercase letters.
		Collections.sort(wholeList);
		System.out.println("After sort");
		StringBuilder sb = new StringBuilder();
		// signatureInput is reassigned on each pass, so after the loop it holds the whole
		// concatenation, e.g. "125ab" for the example above.
		for (String part : wholeList) {
			sb.append(part);
			signatureInput = sb.toString();
		}

		// Signature
		ChatActivity.getHash(signatureInput);
		System.out.println("All signature" + signature);
		System.out.println("All timestamp" + timestamp);
		System.out.println("All nonce" + nonce);

		// Setting header values
		socketHeader = new ArrayList<BasicNameValuePair>(1);
		socketHeader.add(new BasicNameValuePair("user_id", user_id + ""));
		socketHeader.add(new BasicNameValuePair("signature", signature));
		socketHeader.add(new BasicNameValuePair("timestamp", timestamp + ""));
		socketHeader.add(new BasicNameValuePair("nonce", nonce + ""));

		// listMessages was created in initUI just above, so the adapter and every later append
		// share that one list.
		adapter = new MessageListAdapter(this, listMessages);
		listViewMessages.setAdapter(adapter);
		btnSend.setOnClickListener(this);
		// Loads the room history on a background thread while the socket connects; both paths
		// append to the same list.
		new HttpAsyncTask()
				.execute("http://chat.example:8084/room/test3");
		
		Log.d(TAG, "EMAILID" + user_id);
		createWebSocketClient();
	}

	/**
	 * Hashes the UTF-8 bytes of txt with SHA-1 and returns 40 lowercase hex characters. As a side
	 * effect, it overwrites the static signature.
	 */
	public static String getHash(String txt) {

		byte[] b = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.reset();
			b = md.digest(txt.getBytes("UTF-8"));

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return convertToHex(b);
	}

	/**
	 * Hashes raw bytes instead of text; because it also goes through convertToHex, it too
	 * overwrites signature.
	 */
	public static String getHash(byte[] b) {
		byte[] input = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.reset();
			input = md.digest(b);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return convertToHex(input);
	}

	private static String convertToHex(byte[] data) {
		StringBuffer buf = new StringBuffer();
		// Writes the high nibble, then the low one, for each byte. The do-while runs exactly twice
		// because two_halfs is tested before it increments (0, then 1). Example: byte 0x3F gives
		// "3f"; byte -1 is sign-extended, but the & 0xF masks keep 15 for both nibbles, giving
		// "ff".
		for (int i = 0; i < data.length; i++) {
			int halfbyte = (data[i] >>> 4) & 0xF;
			int two_halfs = 0;
			do {
				if ((0 <= halfbyte) && (halfbyte <= 9))
					buf.append((char) ('0' + halfbyte));
				else
					buf.append((char) ('a' + (halfbyte - 10)));
				halfbyte = data[i] & 0xF;
			} while (two_halfs++ < 1);
		}
		// Every hex conversion ends here, so the latest hash computed anywhere becomes the
		// signature that GET sends and that headers built afterwards carry.
		signature = buf.toString();
		System.out.println("String SHA1" + buf.toString());
		return buf.toString();
	}

	/**
	 * Every 5000 ms, starting at once, the timer thread posts to handler, so the clear and the new
	 * fetch run on the thread that created handler. Clearing first keeps the history from being
	 * duplicated when the fetch appends it again.
	 */
	private void setRepeatingAsyncTask() {

		final Handler handler = new Handler();
		Timer timer = new Timer();

		TimerTask task = new TimerTask() {
			@Override
			public void run() {

				handler.post(new Runnable() {
					public void run() {
						try {
							
							listMessages.clear();
							new HttpAsyncTask()
									.execute("http://chat.example:8084/room/test3");

						} catch (Exception e) {
						}
					}
				});
			}
		};

		timer.schedule(task, 0, 5000);
	}

	private void initUI() {

		btnSend = (Button) findViewById(R.id.btnSend);
		inputMsg = (EditText) findViewById(R.id.inputMsg);
		listViewMessages = (ListView) findViewById(R.id.list_view_messages);

		utils = new Utils(getApplicationContext());

		// Getting the person name from previous screen
		Intent i = getIntent();
		// name comes from the launching Intent's "name" extra and is null if that extra is absent;
		// it is then stored as the session id.
		name = i.getStringExtra("name");

		utils.storeSessionId(name);

		listMessages = new ArrayList<Message>();

	}

	// Sending a new message
	public void onClick(View view) {
		// The user id is read again here as a long and put into the outgoing JSON.
		long uid = LocalPreferences.getLoggedInUserID(this);
		sendMessageToServer(utils.getSendMessageJSON(inputMsg.getText()
				.toString(), uid));

		// The text is kept when the socket is not open, as nothing was sent.
		if (client != null && client.isConnected())
			inputMsg.setText("");
	}

	/**
	 * Sending the message to server
	 */
	private void sendMessageToServer(String message) {

		// A message is dropped without notice when the socket is missing or not connected.
		if (client != null && client.isConnected()) {
			client.send(message);
		}
	}

	private void createWebSocketClient() {

		// Of the listener callbacks, only the text onMessage changes the screen, through
		// parseMessage; onError only logs.
		client = new WebSocketClient(URI.create("ws://chat.example:8084/socket/test3"),
				new WebSocketClient.Listener() {
					@Override
					public void onConnect() {

					}

					@Override
					public void onMessage(String message) {
						System.out.println("Message from server");
						Log.d(TAG, String.format("Got string message! %s",
								message));
						System.out.println("Message Recieved: " + message);
						parseMessage(message);

					}

					@Override
					public void onMessage(byte[] data) {

					}

					@Override
					public void onDisconnect(int code, String reason) {

					}

					@Override
					public void onError(Exception error) {
						Log.e(TAG, "Error! : " + error);
					}
				}, socketHeader);

		// connect() starts the connection, and sendMessageToServer sends only once isConnected
		// reports true.
		client.connect();
	}

	
	
	/**
	 * Parsing the JSON message received from server. A 'msg' node is shown
	 * as a toast; a 'body' node is appended to the message list.
	 */
	private void parseMessage(final String msg) {
		// Both keys are checked independently, so one message can raise a toast and also add a
		// row. A body without from, timestamp or picurl throws JSONException at that getString,
		// and nothing is appended.
		System.out.println("MSG" + msg);
		try {

			JSONObject jObj = new JSONObject(msg);

			if (jObj.has("msg")) {
				final String toastMsg = jObj.getString("msg");
				System.out.println("Toast" + toastMsg);
				showToast(toastMsg);
			}
			if (jObj.has("body")) {
				final String body = jObj.getString("body");
				System.out.println("Body" + body);
				String fromName = jObj.getString("from");
				System.out.println("From" + fromName);
				// This local timestamp hides the static field of the same name.
				String timestamp = jObj.getString("timestamp");
				String user_image = jObj.getString("picurl");
				Message m = new Message(fromName, body, timestamp, user_image);
				appendMessage(m);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Only an open socket is disconnected.
		if (client != null && client.isConnected()) {
			client.disconnect();
		}
	}

	/**
	 * Displaying the message on the UI
	 */
	private void showToast(final String toastMsg) {
		// A Toast needs the UI thread, and runOnUiThread lets parseMessage call this from
		// whichever thread delivers socket messages.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Context context = getApplicationContext();
				CharSequence text = toastMsg;
				int duration = Toast.LENGTH_LONG;

				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
			}
		});
	}

	/**
	 * Appending message to list view
	 */
	private void appendMessage(final Message m) {
		// The add and notifyDataSetChanged run together on the UI thread, so the ListView learns
		// of each new row.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listMessages.add(m);

				adapter.notifyDataSetChanged();

			}
		});
	}

	/**
	 * doInBackground runs the blocking GET off the UI thread; onPostExecute then receives its
	 * string on the UI thread.
	 */
	private class HttpAsyncTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {

			return GET(urls[0]);
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String result) {
			try {
				// When GET fails it returns "" or "Did not work!". Neither parses, so the
				// JSONException is caught and nothing is added.
				JSONObject jObj = new JSONObject(result);
				JSONArray jarr = jObj.getJSONArray("messages");

				for (int i = 0; i < jarr.length(); i++) {
					JSONObject jObj_msg = jarr.getJSONObject(i);
					String fromName = jObj_msg.getString("from");
					String body = jObj_msg.getString("body");
					String timestamp = jObj_msg.getString("timestamp");
					String user_image = jObj_msg.getString("picurl");
					Message m = new Message(fromName, body, timestamp,
							user_image);
					appendMessage(m);
				}

				// This is read after the messages, so a missing active_user_info key throws only
				// once all rows have been appended.
				JSONObject activeObj = jObj.getJSONObject("active_user_info");
				System.out.println("Active user info" + activeObj);
				// picurl keeps the value from whichever key the iterator yields last; with no keys
				// it stays unchanged.
				for (Iterator<String> iterator = activeObj.keys(); iterator
						.hasNext();) {
					String key = iterator.next();
					JSONObject chatobj = ((JSONObject) activeObj.get(key));
					Object obj_picurl = chatobj.get("picurl");
					System.out.println("chat object " + obj_picurl);
					picurl = obj_picurl.toString();
					System.out.println("picurl "+picurl);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Appends user_id, signature, timestamp and nonce as a URL-encoded query, e.g.
	 * "?user_id=7&signature=...&timestamp=...&nonce=5". It runs a blocking GET, so it must be
	 * called off the UI thread, and returns the body as one string. Any exception is logged, and
	 * the initial "" is returned.
	 */
	public static String GET(String url) {
		InputStream inputStream = null;
		String result = "";
		try {

			// create HttpClient
			DefaultHttpClient httpclient = new DefaultHttpClient();

			// make GET request to the given URL
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(4);
			nameValuePair.add(new BasicNameValuePair("user_id", user_id + ""));
			Log.d(TAG, "check user_id" + user_id);
			nameValuePair.add(new BasicNameValuePair("signature", signature));
			nameValuePair
					.add(new BasicNameValuePair("timestamp", timestamp + ""));
			nameValuePair.add(new BasicNameValuePair("nonce", nonce + ""));
			String paramString = URLEncodedUtils
					.format(nameValuePair, "utf-8");
			// This expects a url without a query string of its own, since "?" is appended
			// directly.
			url += "?" + paramString;
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpclient.execute(httpGet);
			Log.d("Response of GET request", httpResponse.toString());
					
			// receive response as inputStream
			inputStream = httpResponse.getEntity().getContent();

			// convert inputstream to string
			if (inputStream != null)
				result = convertInputStreamToString(inputStream);
			else
				result = "Did not work!";
			httpclient.getConnectionManager().shutdown();

		} catch (Exception e) {
			Log.d("InputStream", "" + e.getLocalizedMessage());
		}

		Log.d(TAG, "RESULT SERVER" + result);
		return result;
	}

	/**
	 * readLine drops line breaks, so a multi-line body comes back joined without separators. The
	 * reader uses the platform default charset, and the stream is closed even if reading throws.
	 */
	private static String convertInputStreamToString(InputStream inputStream)
			throws IOException {
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		try {
			while ((line = bufferedReader.readLine()) != null)
				result += line;
		} finally {
			inputStream.close();
		}
		return result;

	}

	/**
	 * Returns true only when an active network exists and reports itself connected.
	 */
	public boolean isConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected())
			return true;
		else
			return false;
	}
	/**
	 * An uppercase hex encoder that does not touch signature. & 0xFF maps the byte to 0..255, then
	 * >>> 4 and & 0x0F index hexArray, e.g. 0x3F gives "3F"; an empty array gives "".
	 */
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The custom bar is set up only when an action bar exists; the method returns true either
		// way.
		if (getActionBar() != null) {
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setCustomView(R.layout.chatroom_bar);
			View back_btn = getActionBar().getCustomView().findViewById(
					R.id.backButton);

			back_btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

		}

		return true;
	}
}
