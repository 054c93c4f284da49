package com.fenverex.delvvapp.gcmhandler;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.fenverex.delvvapp.ContentPagingDriverFeedActivity;
import com.fenverex.delvvapp.FenverexGlobals;
import com.fenverex.delvvapp.HomeFragmentPagerActivity;
import com.fenverex.delvvapp.HttpFetcher;
import com.fenverex.delvvapp.LaunchActivity;
import com.fenverex.delvvapp.LocalPreferences;
import com.fenverex.delvvapp.R;
import com.fenverex.delvvapp.SearchFragmentPagerActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class FenverexGcmIntentService. 
 * 
 * Handles push notifications received from the GCMServer. This class is called
 * by FenverexGCMReceiver to handle received notifications. 
 * 
 * Successful cataloging
 * of the notification will result in a notification displaying on the phone.
 * Failure to parse at this step will result in the notification being lost to the user.
 */
public class FenverexGcmIntentService extends IntentService {
	
	/** The m notification manager. */
	private NotificationManager mNotificationManager;
	
	/** The builder. */
	NotificationCompat.Builder builder;
	
	/** The Constant NOTIFICATION_ID. */
	public static final int NOTIFICATION_ID = 1;
	
	/** The TAG. */
	public String TAG = "Mixpanel, GCIntentService";

	/** The globals for mixpanel tracking. */
	final FenverexGlobals globals = FenverexGlobals.getInstance();

	/**
	 * Instantiates a new fenverex gcm intent service.
	 */
	public FenverexGcmIntentService() {
		super("FenverexGcmIntentService");
		Log.d(TAG, "DGCM Service Instantiated");
	}

	/**
	 * IntentService runs this on its worker thread, one intent at a time, so the blocking work
	 * below does not block the main thread.
	 */
	@Override
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	protected void onHandleIntent(Intent intent) {
		/**
		 * Pull out the notification message information and create a 
		 * notification in the drawer.
		 */
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		Log.d(TAG, "Handling Intent Type: " + messageType);
		// An empty bundle skips all handling but still reaches completeWakefulIntent, which
		// releases the receiver's wake lock.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/**
			 * Filter messages based on message type; any message types
			 * not recognized here are ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				Log.d(TAG, "ERROR NOTIFICATION");
				// Error and deleted types post a plain text notification that shows the whole
				// bundle's toString.
				sendNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				Log.d(TAG, "DELETED NOTIFICATION");
				sendNotification("Deleted messages on server: "
						+ extras.toString());
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				Log.d(TAG, "POST MESSAGE");
				String msg = extras.getString("message");
				String title = extras.getString("title");
				String pushIntent = extras.getString("intent");

				// The payload is expected to carry title, message and intent keys; the defaults
				// replace only empty values.
				if( title.isEmpty() ) {
					title = "Fenverex";
				}
				
				if( msg.isEmpty() ) {
					msg = "Fenverex has new content for you!";
				}
				
				
				if (pushIntent.isEmpty()) {
					pushIntent = "LaunchActivity";
				}

				// Copied into a final local so the anonymous Runnable below can capture it.
				final String trackedMsg = msg;

				Log.i(TAG, "title: " + title + " msg: " + msg + " intent: "
						+ pushIntent);

				// The notification is posted before tracking starts, so showing it never waits on
				// analytics initialization.
				sendNotificationWithIntent(msg, title, pushIntent, extras);

				final Context context = getApplicationContext();
				final boolean loggedIn = LocalPreferences.getUserLoggedInStatus(context);
				final FenverexGlobals globals = FenverexGlobals.getInstance();

				globals.initialize(context, new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "Notification Received, tracking for context: " + String.valueOf(context));

						// The notification has already been shown either way; login only decides
						// whether "posting" with the message or "holdingOff" is tracked.
						if (loggedIn) {

							JSONObject detailProperties = new JSONObject();
							try {
								detailProperties.put("state", "posting");
								detailProperties.put("message", trackedMsg);
							} catch (JSONException e) {
								Log.d("FinalDebug",
										"failed to put object into json Obj");
								e.printStackTrace();
							}

							if (globals != null) {
								Log.d(TAG, "what led to null: globals, " + String.valueOf(globals));
								globals.mMixpanel.track(
										"PushNotification", detailProperties);
								Log.d(TAG, "getting post notification track");
							}

						} else {
							JSONObject detailProperties = new JSONObject();
							try {
								detailProperties.put("state", "holdingOff");
							} catch (JSONException e) {
								Log.d("FinalDebug",
										"failed to put object into json Obj");
								e.printStackTrace();
							}

							if (globals != null) {
								globals.mMixpanel.track(
										"PushNotification", detailProperties);
							}
						}

					}
				});

			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		FenverexGCMReceiver.completeWakefulIntent(intent);
	}

	/**
	 * This method will build the notification message for the push. It will
	 * then create an appropriate 'PendingIntent' based on the string that was
	 * passed to it.
	 * 
	 * @param msg The String message
	 * @param title The title String
	 * @param activityStringName String representation of the Activity
	 * @param extras The Boundle extras that are necessary for further processinging
	 */
	private void sendNotificationWithIntent(String msg, String title,
			String activityStringName, Bundle extras) {

		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// A non-empty tracker_id sends "track_push_opened" on the thread-pool executor while the
		// notification is being built, not when it is tapped.
		final String trackerIdExtra = (String) extras.get("tracker_id");
		
		if(!trackerIdExtra.isEmpty()){
			Log.d(TAG, "Got tracker id: " + trackerIdExtra);
			
				HttpFetcher httpFetcher = new HttpFetcher(this,
						new HttpFetcher.FetcherCallback() {
							@Override
							public void onPostExecute(String task_type) {
							}

						});
				httpFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						"track_push_opened", trackerIdExtra);

		}
		
		int pagenum = 0;
		// A non-empty pagenum must be a decimal integer string, e.g. "3" becomes 3; anything else
		// makes parseInt throw NumberFormatException. An empty value leaves 0.
		if (!extras.getString("pagenum").isEmpty()) {
			pagenum = Integer.parseInt((String) extras.get("pagenum"));
			Log.d(TAG, "PAGE NUMBER +++++ " + pagenum);
		}

		
		/**
		 * Building the
		 * Notification.
		 * 
		 * Either we have a image field that has a URL to a picture in it or
		 * we do not.
		 */
		NotificationCompat.Builder mBuilder;
			
			String image = extras.getString("image");

			if( image.isEmpty() ) {
				Log.d(TAG, "image empty");
				
				mBuilder = new NotificationCompat.Builder(
						this)
						.setContentTitle(title)
						.setStyle(new NotificationCompat.BigTextStyle()
								.bigText(msg)).setContentText(msg)
						.setTicker(msg).setAutoCancel(true);
				
				// API 21 and newer get the Lollipop icon; older versions get the launcher icon.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// Lollipop (API 21) or newer
					mBuilder.setSmallIcon(R.drawable.logo_lollipop);
				} else {
					mBuilder.setSmallIcon(R.drawable.ic_launcher_new);
				}
				
				
			} else {
				Log.d(TAG, "image field detected: " + image);
				
				// On an IOException the picture stays null and the big-picture style is still
				// built with it.
				Bitmap remote_picture = null;
				try {
					remote_picture = BitmapFactory
							.decodeStream((InputStream) new URL(image)
									.getContent());
				} catch (IOException e) {
					e.printStackTrace();
				}
				BitmapFactory.decodeResource(
						this.getResources(), R.drawable.ic_launcher_new);

				mBuilder = new NotificationCompat.Builder(
						this)
						.setTicker(msg)
						.setContentText(msg)
						.setContentTitle(title)
						.setSmallIcon(R.drawable.ic_launcher_new)
						.setStyle(
								new NotificationCompat.BigPictureStyle()
										.bigPicture(remote_picture)
										.setBigContentTitle(title)
										.setSummaryText(msg))
						.setAutoCancel(true);
			}
		

		/**
		 * At this point the builder object has been built with the necessary
		 * notification information. Next the intent needs to be created
		 * according to the data that was passed in with the push notification.
		 * 
		 * If the activity name is not recognized, the notification will default
		 * to pulling the user into the LaunchActivity.
		 */
		Class<?> activityToLoad = LaunchActivity.class;
		// Any activity name not matched below keeps this LaunchActivity intent with no extras.
		Intent intent = new Intent(this, activityToLoad);

		if (activityStringName.equals("HomeFragmentPagerActivity")) {
			Log.d(TAG, "SETTING INTENT to HFPA");
			activityToLoad = HomeFragmentPagerActivity.class;
			intent = new Intent(this, activityToLoad);
			String feed = "web";
			final String feedExtra = (String) extras.get("feed");
			if (!feedExtra.isEmpty()) {
				feed = feedExtra;
			}
			// pagenum travels as an int extra; feed falls back to "web" when the payload value is
			// empty.
			intent.putExtra("pagenum", pagenum);
			intent.putExtra("feed", feed);

			
		} else if (activityStringName.equals("SearchFragmentPagerActivity")) {
			Log.d(TAG, "SETTING INTENT to SFPA");
			activityToLoad = SearchFragmentPagerActivity.class;
			intent = new Intent(this, activityToLoad);
			Log.i(TAG, "pagenumber: " + pagenum);
			String feed = "web";
			String feedExtra = (String) extras.get("feed");

			if (!feedExtra.isEmpty()) {
				feed = feedExtra;
			}

			intent.putExtra("pagenum", pagenum);
			intent.putExtra("feed", feed);

			
		} else if (activityStringName.equals("ContentPagingDriverFeedActivity")) {
			Log.d(TAG, "SETTING INTENT to CPDFA");
			activityToLoad = ContentPagingDriverFeedActivity.class;
			intent = new Intent(this, activityToLoad);

			String feed = "web";
			// These defaults apply to each of the four extras whose payload value is empty.
			String sort = "Recommendations";
			String driver_type = "topic";
			String driver_name = "Fenverex";

			String feedExtra = (String) extras.get("feed");

			if (!feedExtra.isEmpty()) {
				feed = feedExtra;
			}

			final String sortExtra = extras.getString("sort");
			if (!sortExtra.isEmpty()) {
				sort = sortExtra;
			}

			String driverTypeExtra = extras.getString("driver_type");
			if (!driverTypeExtra.isEmpty()) {
				driver_type = driverTypeExtra;
			}


			String driverNameExtra = (String) extras.get("driver_name");
			if (!driverNameExtra.isEmpty()) {
				driver_name = driverNameExtra;
			}

			intent.putExtra("pagenum", pagenum);
			intent.putExtra("feed", feed);
			intent.putExtra("sort", sort);
			intent.putExtra("driver_type", driver_type);
			intent.putExtra("driver_name", driver_name);
			

		} else if (activityStringName.equals("UrlPush")) {

			String push_url = "https://www.newsapp.example";
			Uri my_uri = Uri.parse(push_url);
			String extraPushURL = (String) extras.get("push_url");
			if (!extraPushURL.isEmpty()) {
				push_url = extraPushURL;

				if (!(push_url.startsWith("http://") || push_url
						.startsWith("https://"))) {
					push_url = "http://" + push_url;
				}

			}
			my_uri = Uri.parse(push_url);

			intent = new Intent(Intent.ACTION_VIEW, my_uri);

			Log.d(TAG, "hit URL Push PN, string = " + push_url + " extras ="
					+ extras.describeContents());

			// Only continue if some activity can handle the URL
			PackageManager pM = getPackageManager();
			// If no installed activity can view this URL, the method returns and no notification
			// is posted.
			List<ResolveInfo> activities = pM.queryIntentActivities(intent, 0);
			boolean isIntentSafe = activities.size() > 0;

			if (!isIntentSafe) {
				return;
			}
			
		} else 	if (activityStringName.equals("PlayStorePush")) {
			
			String push_url = "market://play.google.com/store/apps/details?id=YOUR_APP_ID";
			Uri.parse(push_url);
			
			Log.d(TAG, "hit URL Push PN, string = " + push_url + " extras ="
					+ extras.describeContents());
			
			// For PlayStorePush this only sets the review-prompt flag and returns, so no
			// notification is posted.
			LocalPreferences.setPromptReview(this.getApplicationContext(), true);
			
			// Check whether any activity can handle a view intent
			Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
			PackageManager pM = getPackageManager();
			List<ResolveInfo> activities = pM.queryIntentActivities(playStoreIntent, 0);
			boolean isIntentSafe = activities.size() > 0;

			if (!isIntentSafe) {
				Log.d(TAG, "not intent to handle opening object");
			}
			return;
			
		} 

		// Create pending intent, mPendingIntent, using the activity intent
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);

		// BUILD
		mBuilder.setContentIntent(contentIntent);

		Notification notification = mBuilder.build();
		notification.defaults |= Notification.DEFAULT_ALL;

		// NOTIFICATION_ID is always 1, so each push replaces the notification currently shown.
		mNotificationManager.notify(NOTIFICATION_ID, notification);

	}

	/**
	 * Handles sending a notification to the NotificationManager.notify
	 * 
	 * @param msg The msg that will be displayed in the Notification Drawer
	 */
	// Put the message into a notification and post it.
	private void sendNotification(String msg) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Request code 0 with flags 0 leaves any existing matching PendingIntent in place.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, LaunchActivity.class), 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.logo_lollipop)
				.setContentTitle("GCM Notification")
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg);

		mBuilder.setContentIntent(contentIntent);
		// This uses the same ID as sendNotificationWithIntent, so error notices and content pushes
		// replace each other.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

}
