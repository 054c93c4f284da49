/*
 * Routes each app start. If the stored login state says the user is logged out, it opens
 * onboarding. If logged in, it identifies the user to the analytics and crash libraries, makes
 * sure the device has a GCM registration id, and opens the showcase screen picked by the stored UI
 * variant. onCreate logs the signing key hashes, starts identification by login mechanism, then
 * calls finishLaunchActivity, which prepares globals, clears caches and may fetch a profile whose
 * callback repeats the routing. The identified flag lets only the first identification do the real
 * work. Registration runs on an AsyncTask that stores the id, posts it through HttpFetcher and
 * then runs the caller's callback.
 */
package com.fenverex.delvvapp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.fenverex.delvvapp.loader.FileCache;
import com.fenverex.delvvapp.onboarding.FenverexOnBoarding;
import com.fenverex.delvvapp.onboarding.FenverexOnBoardingSwipe;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tapjoy.TapjoyConnect;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchActivity extends Activity {
    public static String TAG = "Mixpanel, LA";
    /**
     * Set inside identifyFBUser's initialization callback to the runnable passed in, so a later
     * call replaces an earlier one. finishFBIdentification takes no argument, so it reads the
     * callback from here, both for registration and to run it after the Play Services check.
     */
    private Runnable post_fb_callback = null;
    // onCreate, finishLaunchActivity and the profile callback each ask to identify the user. Only
    // the first identifies (alias, GCM registration, FB showcase); a later one only runs its callback.
    private boolean identified = false;
    /**
     * The Play Services error dialog is opened with PLAY_SERVICES_RESOLUTION_REQUEST, so its
     * result arrives here; it is only passed on to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);



    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launch that only brings an existing task to the front finishes at once, so the routing
        // below does not run a second time over screens that are already open.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        // The application context is kept because the GCM helpers use it, including from the
        // AsyncTask's background thread, and it does not depend on this activity's lifetime.
        context = getApplicationContext();
        Crashlytics.start(this);

        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.hide();
        }
        PackageInfo info;
		     // Logs a Base64 SHA digest of each signing certificate. A lookup or algorithm failure
		     // is only logged, and startup goes on.
		     try {
        		   Log.d("LaunchActivity", "Getting KeyHash");
		            info = getPackageManager().getPackageInfo(
		                    "com.fenverex.delvvapp",
		                    PackageManager.GET_SIGNATURES);
		            for (Signature signature : info.signatures) {
		                MessageDigest md = MessageDigest.getInstance("SHA");
		                md.update(signature.toByteArray());
		                Log.d("LaunchActivity","KeyHash:"+Base64.encodeToString(md.digest(), Base64.DEFAULT)); //This prints the key hash
		            }
		        } catch (PackageManager.NameNotFoundException e1) {
		        	 Log.d("Error1","NameNotFoundException");
		        } catch (NoSuchAlgorithmException e1) {
		        	 Log.d("Error2","Algorthim");
				}
		  //Launch to next activity via login creds in shared prefs
		  boolean loggedIn = LocalPreferences.getUserLoggedInStatus(getApplicationContext());
		  int login_mechanism = LocalPreferences.getUserLoginMechanism(getApplicationContext());
		  // Identification starts here, before finishLaunchActivity runs. Each identify method
		  // does its work inside the runnable it hands to globals.initialize.
		  if(loggedIn){
			  Intent i = new Intent(LaunchActivity.this, FenverexGlobals.showcase_variants[FenverexGlobals.getInstance().user_variant]);

			  // Mechanism 0 takes the username path. Every other value, 2 included, goes through
			  // identifyFBUser with the same logging callback.
			  if(login_mechanism==0){
			  identifyUser(new Runnable(){
					@Override
					public void run() {
						 Log.i(TAG, "FINISHING fetchProfile");
					}
			    });
			  }
			  else if(login_mechanism==2){
				  identifyFBUser(new Runnable(){
						@Override
						public void run() {
							 Log.i(TAG, "FINISHING fetchProfile");
						}
				    });
			  }
			  else{
				  identifyFBUser(new Runnable(){
						@Override
						public void run() {
							 Log.i(TAG, "FINISHING fetchProfile");
						}
				    });
			  }
			  Log.d(TAG, "UserIdentified post finish");
			  // Once identification has set identified, the identify calls made again inside
			  // finishLaunchActivity only run their callbacks.
			  finishLaunchActivity();
		  }
		  else{
			  finishLaunchActivity();
		  }
    }
    /**
     * Reads login state and mechanism from preferences again, then prepares globals and the cache.
     * Logged-out users go to onboarding; logged-in users go through identification and on to the
     * showcase.
     */
    public void finishLaunchActivity(){
    	boolean loggedIn = LocalPreferences.getUserLoggedInStatus(getApplicationContext());
		  int login_mechanism = LocalPreferences.getUserLoginMechanism(getApplicationContext());
		  // This sets the field that finishFBIdentification reads, so that method depends on this
		  // assignment having run first.
		  globals = FenverexGlobals.getInstance();
		  globals.initialize(this);
		  Log.d(TAG, "LAUNCH ACTIVITY: initializing FenverexGlobals");
		   FileCache fc = new FileCache(this);
	       fc.clear();
	       //Clear stored preferences left by installs older than version 10
			int ver = LocalPreferences.getInstalledVersion(this); 
			// loggedIn and login_mechanism were read before this wipe, so this launch still routes
			// on the old values. For example, a stored version of 7 clears every preference and
			// then stores 10, so the wipe happens once.
			if(ver<10){
				SharedPreferences settings = LocalPreferences.getSharedPreferences(this);
				settings.edit().clear().commit();
				LocalPreferences.setInstalledVersion(this, 10);
			}
		   // user_variant indexes FenverexGlobals.showcase_variants for every showcase Intent, so the
		   // stored value must stay within that array.
		   FenverexGlobals.getInstance().user_variant = LocalPreferences.getUIVariant(this);
		    // Tapjoy is connected only when checkPlayServices returns true. On failure that check
		    // may show a dialog or finish the activity.
		    Log.d(TAG, "requesting Tapjoy Connection");
	        if (checkPlayServices()) {
	        	Log.d(TAG, "checked");
	        	 TapjoyConnect.requestTapjoyConnect(context,"YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
	        }
	       
		   // A profile is fetched only when globals has no user yet. The runnable captures this
		   // method's loggedIn and login_mechanism values and does nothing when the user is logged
		   // out.
		   if(globals.user==null){
		   	 globals.user = new UserProfile();
		   	Log.d("LaunchActivity", "Loading profile");
		   	Log.d(TAG, "(1) LaunchActivity, user NULL");
		   	 globals.user.fetchProfile(new Runnable(){
					@Override
					public void run() {
						Log.d("LaunchActivity", "User profile fetch callback entry point");
							 if(loggedIn){
								  Intent i = new Intent(LaunchActivity.this, FenverexGlobals.showcase_variants[FenverexGlobals.getInstance().user_variant]);
								  // Once identified is set, these calls only run their callbacks:
								  // mechanism 0 and any mechanism other than 2 finish the
								  // activity, while 2 only logs.
								  if(login_mechanism==0){
									  identifyUser(new Runnable(){
											@Override
											public void run() {
												 Log.i(TAG, "FINISHING fetchProfile");
												 finish();
											}
									    });
								  }
								  else if(login_mechanism==2){
									  identifyFBUser(new Runnable(){
											@Override
											public void run() {
												 Log.i(TAG, "FINISHING fetchProfile");
											}
									    });
								  }
								  else{
									  identifyFBUser(new Runnable(){
											@Override
											public void run() {
												 Log.i(TAG, "FINISHING fetchProfile");
												 finish();
											}
									    });
								  }
								  Log.d(TAG, "UserIdentified post finish");
								  // The flag is a fixed false, so the else branch runs and the
								  // showcase is started from this callback.
								  Boolean testingOnBoarding = false;
								   if(testingOnBoarding){
									   Intent j = new Intent(LaunchActivity.this, FenverexOnBoardingSwipe.class);
										  startActivity(j);  
								   }
								   else{
									   Log.d("LaunchActivity", "Launching showcase");
									    startActivity(i);
								   }
							  
							  }
							 
					}
			    }, getApplicationContext());
		   }
		  

		  // Calling finish before startActivity still starts onboarding, because the activity is
		  // only torn down after this method returns.
		  if(!loggedIn){
			  this.finish();
			  Log.d(TAG, "(2) NOT Logged In");
			  Crashlytics.start(this);
			  Intent i = new Intent(this, FenverexOnBoarding.class);
			  startActivity(i);  
		  }
		  else{
			  Log.d(TAG, "(3) Logged In");
			  // identify user, goto appropriate screen
			  Boolean testingOnBoarding = false;
			  // Each callback here finishes the activity once identification has run, or runs it
			  // straight away if identification was already done.
			  if(login_mechanism==0){
				  identifyUser(new Runnable(){
						@Override
						public void run() {
							 Log.i(TAG, "FINISHING yes loggedIn");
							 finish();
						}
				    });
			  }
			  else if(login_mechanism==2){
				  identifyFBUser(new Runnable(){
						@Override
						public void run() {
							 Log.i(TAG, "FINISHING yes loggedIn");
							 finish();
						}
				    });

			  }
			  else{
				  identifyFBUser(new Runnable(){
						@Override
						public void run() {
							 Log.i(TAG, "FINISHING yes loggedIn");
							 finish();
						}
				    });

			  }
			  if(testingOnBoarding){
				  Intent i = new Intent(this, FenverexOnBoarding.class);
				  startActivity(i);
			  }
			  else if (login_mechanism==0){
				  Intent i = new Intent(this, FenverexGlobals.showcase_variants[FenverexGlobals.getInstance().user_variant]);
				  startActivity(i);
			  }
			  Log.d(TAG, "UserIdentified post finish");
		  }
    }
  

    /**
     * On the first identification only, this runs finishFBIdentification. Any exception thrown
     * there is printed and swallowed, so in that case the callback may never run.
     */
    public void identifyFBUser(final Runnable callback){
   	 FenverexGlobals globals = FenverexGlobals.getInstance();
		globals.initialize(this, new Runnable(){
			@Override
			public void run() {
				// The callback is stored before the identified check so that
				// finishFBIdentification can reach it.
				LaunchActivity.this.post_fb_callback = callback;
				if (identified) { callback.run(); return; }
				identified = true;
				try{
				finishFBIdentification();
				}
				catch(Exception e){
					e.printStackTrace();
					}
			}
	    });

   }
   /**
    * Ties the analytics distinct id to the stored user id, fills the people profile, sets push
    * handling and the crash user id, checks GCM registration, and starts the showcase at the end.
    */
   public void finishFBIdentification(){

      	 JSONObject props = new JSONObject();

 		String uid = globals.USER_ID+"";
 		uid = ""+LocalPreferences.getLoggedInUserID(LaunchActivity.this);
 		Log.d(TAG, "Identifying User"+uid);

 		JSONObject mProps = new JSONObject();

 		try {
 			mProps.put("distinct_id", globals.mMixpanel.getDistinctId());
 			// The alias is the stored user id with "_new" appended, so user id 42 gives "42_new".
 			mProps.put("alias",uid+"_new");

 			mProps.put("token", "YOUR_MIXPANEL_TOKEN");
 			} catch (JSONException e) {

 			e.printStackTrace();
 			}
 		globals.mMixpanel.track("$create_alias", mProps);
 		// The people profile is identified by the current distinct id, so the set calls below go
 		// to that profile.
 		globals.mMixpanel.getPeople().identify(globals.mMixpanel.getDistinctId());
 		try {
 			globals.mMixpanel.getPeople().set("Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
 		}
 		catch (PackageManager.NameNotFoundException e) {
 			e.printStackTrace();
 		}
 		globals.mMixpanel.getPeople().set("$email", LocalPreferences.getUserLoginUsername(this));

 		globals.mMixpanel.getPeople().initPushHandling("YOUR_GCM_SENDER_ID");

 		Crashlytics.setUserIdentifier(uid);
 		SENDER_ID = "YOUR_GCM_SENDER_ID";


        // When the stored id is missing or out of date, registration starts in the background and
        // the callback runs now. After a successful post from postRegid it runs a second time.
        if (checkPlayServices()) {

            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(context);

            if (regid.isEmpty()) {
                Log.d(TAG, "GCM NOT REGISTERED: registering...");
                registerInBackground(post_fb_callback);
            }
        	post_fb_callback.run();
        } else {
        	 Log.i(TAG, "No valid Google Play Services APK found.");
            Toast.makeText(getApplicationContext(), "App not registered through Google Play Services", Toast.LENGTH_SHORT).show();
        }
   	 // The showcase starts whether or not Play Services was available.
   	 Intent i = new Intent(LaunchActivity.this, FenverexGlobals.showcase_variants[FenverexGlobals.getInstance().user_variant]);
	    startActivity(i);
   }
    /**
     * Does the same work as finishFBIdentification, but inline inside the initialization callback
     * and with the username also sent as the crash report email. It takes its callback as a
     * parameter instead of from post_fb_callback.
     */
    public void identifyUser(final Runnable callback){
    	 FenverexGlobals globals = FenverexGlobals.getInstance();

		globals.initialize(this, new Runnable(){
			@Override
			public void run() {
				if (identified) { callback.run(); return; }
				identified = true;
				String username = LocalPreferences.getUserLoginUsername(LaunchActivity.this);
				String password = LocalPreferences.getUserLoginPassword(LaunchActivity.this);
				String firstname = LocalPreferences.getFirstName(LaunchActivity.this);
				String lastname = LocalPreferences.getLastName(LaunchActivity.this);
				String bday = LocalPreferences.getBirthday(LaunchActivity.this);

				String uid = globals.USER_ID+"";
				uid = ""+LocalPreferences.getLoggedInUserID(LaunchActivity.this);
				Log.d(TAG, "Identifying User"+uid);

				JSONObject mProps = new JSONObject();

				try {
					mProps.put("distinct_id", globals.mMixpanel.getDistinctId());
					mProps.put("alias",uid+"_new");

					mProps.put("token", "YOUR_MIXPANEL_TOKEN");
				} catch (JSONException e) {

					e.printStackTrace();
				}
				globals.mMixpanel.track("$create_alias", mProps);
				globals.mMixpanel.getPeople().identify(globals.mMixpanel.getDistinctId());
				try {
					       globals.mMixpanel.getPeople().set("Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
					   } catch (PackageManager.NameNotFoundException e) {
					       e.printStackTrace();
					   }
				globals.mMixpanel.getPeople().set("$email", LocalPreferences.getUserLoginUsername(LaunchActivity.this));

				globals.mMixpanel.getPeople().initPushHandling("YOUR_GCM_SENDER_ID");
				Crashlytics.setUserIdentifier(uid);
				Crashlytics.setUserEmail(username);
				SENDER_ID = "YOUR_GCM_SENDER_ID";


		        if (checkPlayServices()) {
		 
		            gcm = GoogleCloudMessaging.getInstance(LaunchActivity.this);
		            regid = getRegistrationId(context);
		 
		            if (regid.isEmpty()) {
		                Log.d(TAG, "GCM NOT REGISTERED: registering...");
		                registerInBackground(callback);
		            }
		        	// The callback runs now whether or not registration was started. Without Play
		        	// Services it is not run at all.
		        	callback.run();
		        } else {
		        	 Log.i(TAG, "No valid Google Play Services APK found.");
		            Toast.makeText(getApplicationContext(), "App not registered through Google Play Services", Toast.LENGTH_SHORT).show();
		        }
			   }
	    });
    }

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

     static final String TAG2 = "GCMDemo";

    /**
     * Request code for the Play Services error dialog. Its result is delivered to
     * onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Set during identification, before registerInBackground reads it on the background thread.
     */
    String SENDER_ID;
    FenverexGlobals globals;
    GoogleCloudMessaging gcm;
    AtomicInteger msgId = new AtomicInteger();
    Context context;
    SharedPreferences prefs;
    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask makes the background write
     * visible to the main thread.
     */
    String regid;

    /**
     * Returns true only for ConnectionResult.SUCCESS. A recoverable error shows the resolution
     * dialog. Any other error finishes the activity. Both failure cases return false.
     */
    private boolean checkPlayServices() {
        boolean errorFree = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        Log.d("Mixpanel", "Play Services result: "+resultCode+" connres: "+ConnectionResult.SUCCESS);
        if (resultCode != ConnectionResult.SUCCESS) {
        	 Log.d(TAG, "GPS Result Success");
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            errorFree = false;
        } 
        return errorFree;
    }

    /**
     * An empty string means a new registration is needed. That happens when no id is stored, or
     * when the id was stored under a different installed version (for example, registered at 10
     * with 11 now installed).
     */
    private String getRegistrationId(Context context) {
        String registrationId = LocalPreferences.getGCMId((context));
        Log.d(TAG, "Registration ID : "+registrationId);
        if (registrationId.isEmpty() || registrationId==null) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        int registeredVersion = LocalPreferences.getRegisteredVersion(context);
        int installedVersion = LocalPreferences.getInstalledVersion(context);
        
        if (registeredVersion != installedVersion) {
            Log.i(TAG, "App version changed. **" + " new regid");
            return "";
        }
        return registrationId;
    }

   private void registerInBackground(final Runnable callback) {
    	Log.i(TAG, "in background");
        new AsyncTask<Void, Void, String>() {
        	
            @Override
            protected  String doInBackground(Void... params) {
            	Log.d(TAG, "IN BACKGROUND");
                String msg = "";
                try {
                    if (gcm == null) {
                    	gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // register is a blocking network call, which is why it runs in doInBackground
                    // and not on the main thread.
                    regid = gcm.register(SENDER_ID);
                    Log.d(TAG, "regid pulled from sender: "+regid);
                    msg = "Device registered, registration ID=" + regid;

                    // Persist the regID - no need to register again.
                    int accountVersion=LocalPreferences.getInstalledVersion(context);
                    LocalPreferences.setGCMId(context, regid);
                    LocalPreferences.setRegisteredVersion(context, accountVersion);

                    Log.d(TAG, msg);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                Log.i("Mixpanel","LA onPostResult: "+result);
                // This runs on the main thread after doInBackground. A failed registration leaves
                // regid empty, and then nothing is posted.
                if (!regid.isEmpty())
                    postRegid(regid, callback);
            }
        }.execute(null, null, null);
    }
    /**
     * Sends the "set_gcm_regid" action with the id through HttpFetcher. The thread-pool executor
     * keeps it from waiting behind other AsyncTasks on the default serial executor.
     */
    protected void postRegid(String id_in, final Runnable callback){
    	Log.d(TAG, "HTTPFetcher postRegid");
 		 HttpFetcher task = new HttpFetcher(this, new HttpFetcher.FetcherCallback (){
  			
  			@Override
  			public void onPostExecute(String result) {
  				Log.i(TAG, "FINISH post execute call to runnable");
  				// The callback runs whenever the fetch completes, without looking at the response.
  				callback.run();
  				Log.d(TAG, "JSON response: "+result);
  				
  		    }
  		     } 
  		      );
  		 task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {"set_gcm_regid", id_in});
    	
    	
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The check runs again on every resume, so a device fixed through the dialog passes next
        // time, and an unsupported device finishes the activity.
        checkPlayServices();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
