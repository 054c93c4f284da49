/*
 * Keeps per-install app state (login details, profile fields, tour flags, counters and
 * push-registration data) as typed key-value pairs in the app's default SharedPreferences. Every
 * accessor fetches the store through getSharedPreferences. Each setter opens its own editor,
 * writes one key and commits synchronously. Each getter returns a fixed default when its key is
 * absent, so getters are safe to call before any setter has run. clearLoggedInState is the only
 * method that writes several keys at once, removing the account-related entries in a single
 * commit.
 */
package com.fenverex.delvvapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class LocalPreferences {
	
	/**
	 * Each constant is a key name in the shared store, not a value. Changing a string makes
	 * entries already saved on a device unreadable under the new name. Each key must always be
	 * written and read with the same type, because SharedPreferences getters throw
	 * ClassCastException when the stored type differs.
	 */
	static final String PREF_LOGGEDIN_USER_ID = "logged_in_uid";
	static final String PREF_INSTALLED_VERSION = "installed_version";
	/**
	 * Used only as a prefix: the tour methods append the leg number, so every leg gets its own
	 * boolean key.
	 */
	static final String PREF_TOUR = "tourshown";
	/**
	 * Prefix for the lock-screen tour legs. It differs from PREF_TOUR, so the two tours never
	 * share a key for the same leg number.
	 */
	static final String PREF_LS_TOUR = "lock_screen_tour";
	static final String PREF_FIRST_SYNC = "first_sync";
	static final String PREF_ONBOARDING = "onboarding";
	static final String PREF_COOKIE = "cookie";
	static final String PREF_AUTH_TOKEN = "auth_token";
	static final String PREF_GCM_ID = "gcm_regid";
	static final String PREF_GCM_REGISTERED_VERSION = "gcm_registered_version";
	
	
	/* Registration process parameters */
	static final String PREF_USER_LOGGEDIN_STATUS = "logged_in_status";
	static final String PREF_USER_LOGIN_MECHANISM = "login_mechanism";
	static final String PREF_USER_LOGIN_USERNAME = "login_username";
	static final String PREF_USER_LOGIN_PASSWORD = "login_password";
	static final String PREF_USER_FIRST_NAME = "first_name";
	static final String PREF_USER_LAST_NAME = "last_name";
	static final String PREF_USER_BIRTHDAY = "birthday";
	static final String PREF_FB_UID = "fb_uid";
	static final String PREF_FB_AT = "fb_at";
	static final String PREF_FB_PUBLISH_PERM = "not_granted";
	static final String PREF_USER_IMAGE = "user_image";
	static final String PREF_LS_SYNC_TIME = "lock_screen_sync_time";
	static final String PREF_LC = "launch_count";
	static final String PREF_DC = "display_ceiling";
	static final String PREF_PROMPT_REVIEW = "prompt_review";
	static final String PREF_NOTIFPROMPT = "notification_prompted";
	static final String PREF_LOCKSCREEN = "lock_screen_enabled";
	
	static final String PREF_UI_VARIANT = "ui_variant";
	
	/**
	 * PreferenceManager returns the default preferences file for the context's package, so every
	 * method here reads and writes the same store whichever Context (activity, service or
	 * application) is passed.
	 */
	public static SharedPreferences getSharedPreferences(Context ctx) {
	    return PreferenceManager.getDefaultSharedPreferences(ctx);
	}
	
    /**
     * Builds the key by concatenation, e.g. leg 3 gives "lock_screen_tour3". The result is false
     * until setShownLSTour has been called for that same leg.
     */
    public static boolean getShownLSTour(Context ctx, int tourleg) {
    	Boolean testTour = false;
    	if(!testTour) return getSharedPreferences(ctx).getBoolean(PREF_LS_TOUR + tourleg, false);
		else return false;
    }
	
	/**
	 * commit writes to disk synchronously and blocks the calling thread until the write finishes.
	 */
	public static void setShownLSTour(Context ctx, int tourleg) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();	
		editor.putBoolean(PREF_LS_TOUR + tourleg, true);
		editor.commit();
	}
	
	/**
	 * Stores false rather than removing the key, which reads the same as a leg never shown, since
	 * the getter's default is also false.
	 */
	public static void resetLSTour(Context ctx, int tourleg) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();	
		editor.putBoolean(PREF_LS_TOUR + tourleg, false);
		editor.commit();
	}
	
	/**
	 * Read back by getLoggedInUserID, which returns -1 when nothing has been stored.
	 */
	public static void setLoggedInUserID(Context ctx, int uid) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();	
		editor.putInt(PREF_LOGGEDIN_USER_ID, uid);
		editor.commit();
	}
	
	public static void setFirstName(Context ctx, String f_name) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();	
		editor.putString(PREF_USER_FIRST_NAME, f_name);
		editor.commit();
	}
	
	public static String getFirstName(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_USER_FIRST_NAME, "");
	}
	
	public static String getUserImage(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_USER_IMAGE, "");
	}
	
	public static void setUserImage(Context ctx,String user_image){
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putString(PREF_USER_IMAGE,user_image);
		editor.commit();
	}
	
	public static String getFBUID(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_FB_UID, "");
	}
	
	public static String getFBAT(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_FB_AT, "");
	}
	
	/**
	 * Returns whatever string setFBPublishGranted last stored, or "" if it was never called.
	 */
	public static String getFBPublishGranted(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_FB_PUBLISH_PERM,"");
	}
	
	public static void setFBUID(Context ctx, String fb_uid) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putString(PREF_FB_UID, fb_uid);
		editor.commit();
	}
	
	public static void setFBAT(Context ctx, String fb_at) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putString(PREF_FB_AT, fb_at);
		editor.commit();
	}
	
	public static void setFBPublishGranted(Context ctx,String fb_permission){
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putString(PREF_FB_PUBLISH_PERM, fb_permission);
		editor.commit();
	}
	
	
	/**
	 * Stored as a raw long. getLockScreenSyncTime returns 0 until this has been called once.
	 */
	public static void setLockScreenSyncTime(Context ctx, long timestamp) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putLong(PREF_LS_SYNC_TIME, timestamp);
		editor.commit();
	}
	
	public static long getLockScreenSyncTime(Context ctx) {
		return getSharedPreferences(ctx).getLong(PREF_LS_SYNC_TIME, 0);
	}
	
	/**
	 * Stores the count exactly as given with no increment here, so callers read getLaunchCount,
	 * change the value and write it back.
	 */
	public static void setLaunchCount(Context ctx, int lc){
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putInt(PREF_LC, lc);
		editor.commit();
	}
	public static int getLaunchCount(Context ctx){
		return getSharedPreferences(ctx).getInt(PREF_LC, 0);
	}
	
	public static void setDisplayCeiling(Context ctx, int dc){
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putInt(PREF_DC, dc);
		editor.commit();
	}
	/**
	 * Unlike the other int getters, which default to 0 or -1, this one returns 2 when no ceiling
	 * has been stored.
	 */
	public static int getDisplayCeiling(Context ctx){
		return getSharedPreferences(ctx).getInt(PREF_DC, 2);
	}
	
	public static void setPromptReview(Context ctx, boolean prompt){
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putBoolean(PREF_PROMPT_REVIEW, prompt);
		editor.commit();
	}
	
	/**
	 * False until setPromptReview stores true.
	 */
	public static boolean getPromptReview(Context ctx){
		return getSharedPreferences(ctx).getBoolean(PREF_PROMPT_REVIEW,false);
	}
	
	public static void setNotificationsPrompted(Context ctx, boolean prompted){
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putBoolean(PREF_NOTIFPROMPT, prompted);
		editor.commit();
	}
	
	public static boolean getNotificationsPrompted(Context ctx){
		return getSharedPreferences(ctx).getBoolean(PREF_NOTIFPROMPT,false);
	}
	
	public static void setLockscreenEnabled(Context ctx, boolean enabled) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putBoolean(PREF_LOCKSCREEN, enabled);
		editor.commit();
	}
	
	/**
	 * False by default, so the lock screen reads as disabled on a fresh install until
	 * setLockscreenEnabled(true) runs.
	 */
	public static boolean getLockscreenEnabled(Context ctx){
		return getSharedPreferences(ctx).getBoolean(PREF_LOCKSCREEN,false);
	}
	
	public static void setLastName(Context ctx, String l_name) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();	
		editor.putString(PREF_USER_LAST_NAME, l_name);
		editor.commit();
	}
	
	public static String getLastName(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_USER_LAST_NAME, "");
	}
	
	public static void setBirthday(Context ctx, String date) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putString(PREF_USER_BIRTHDAY, date);
		editor.commit();
	}
	
	public static String getBirthday(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_USER_BIRTHDAY, "");
	}
	
	public static void setUIVariant(Context ctx, int ver) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putInt(PREF_UI_VARIANT, ver);
		editor.commit();
	}
	
	/**
	 * Logs the stored variant under the tag "ActiveView" before returning it. Both reads use the
	 * same key and the same default of 0.
	 */
	public static int getUIVariant(Context ctx) {
		Log.d("ActiveView","GET: "+ Integer.toString(getSharedPreferences(ctx).getInt(PREF_UI_VARIANT, 0)));
		return getSharedPreferences(ctx).getInt(PREF_UI_VARIANT, 0);
	}
	
	/**
	 * Returns 0 on a fresh install, before setInstalledVersion has ever run.
	 */
	public static int getInstalledVersion(Context ctx) {
		return getSharedPreferences(ctx).getInt(PREF_INSTALLED_VERSION, 0);
	}
	
	public static void setInstalledVersion(Context ctx, int ver) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putInt(PREF_INSTALLED_VERSION, ver);
		editor.commit();
	}
	
	/**
	 * False until setFirstSyncDone(true) is committed. A stored false and a missing key read the
	 * same.
	 */
	public static boolean getFirstSyncDone(Context ctx) {
		return getSharedPreferences(ctx).getBoolean(PREF_FIRST_SYNC, false);
	}
	
	public static void setFirstSyncDone(Context ctx, boolean first_sync_done) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putBoolean(PREF_FIRST_SYNC, first_sync_done);
		editor.commit();
	}
	
	/**
	 * Returns the single stored stage number, or 0 when none has been saved.
	 */
	public static int getOnboardingStage(Context ctx, int stage) {
    	return getSharedPreferences(ctx).getInt(PREF_ONBOARDING, 0);
    }
	
	public static void setOnboardingStage(Context ctx, int stage) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();	
		editor.putInt(PREF_ONBOARDING, stage);
		editor.commit();
	}
	
    /**
     * Same scheme as getShownLSTour with the prefix "tourshown", e.g. leg 1 reads the key
     * "tourshown1".
     */
    public static boolean getShownTour(Context ctx, int tourleg) {
    	Boolean testTour = false;
    	if(!testTour) return getSharedPreferences(ctx).getBoolean(PREF_TOUR + tourleg, false);
		else return false;
    }
	
	public static void setShownTour(Context ctx, int tourleg) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();	
		editor.putBoolean(PREF_TOUR + tourleg, true);
		editor.commit();
	}
	
	public static void resetTour(Context ctx, int tourleg) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();	
		editor.putBoolean(PREF_TOUR + tourleg, false);
		editor.commit();
	}
	
	/**
	 * Returns -1 both on a fresh install and after clearLoggedInState removes the key.
	 */
	public static int getLoggedInUserID(Context ctx) {
    	return getSharedPreferences(ctx).getInt(PREF_LOGGEDIN_USER_ID, -1);
    }
	
	/**
	 * Stores the cookie string as given. getCookie returns "" when none is saved.
	 */
	public static void setCookie(Context ctx, String cookie) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putString(PREF_COOKIE, cookie);
		System.out.println("Cookie 1");
		editor.commit();
	}
	
	public static String getCookie(Context ctx) {
		System.out.println("Cookie 2");
		return getSharedPreferences(ctx).getString(PREF_COOKIE, "");
	}
	
	public static void setAuthToken(Context ctx, String authToken) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putString(PREF_AUTH_TOKEN, authToken);
		editor.commit();
	}
	
	/**
	 * Returns "" when no token has been stored. clearLoggedInState does not remove this key.
	 */
	public static String getAuthToken(Context ctx) {
    	return getSharedPreferences(ctx).getString(PREF_AUTH_TOKEN, "");
	}
	
	public static void setGCMId(Context ctx, String regId) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putString(PREF_GCM_ID, regId);
		editor.commit();
	}
	
	public static String getGCMId(Context ctx) {
    	return getSharedPreferences(ctx).getString(PREF_GCM_ID, "");
	}
	
	public static void setRegisteredVersion(Context ctx, int version) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putInt(PREF_GCM_REGISTERED_VERSION, version);
		editor.commit();
	}
	
	/**
	 * Defaults to -1, so a never-saved registration can be told apart from any stored non-negative
	 * version.
	 */
	public static int getRegisteredVersion(Context ctx) {
    	return getSharedPreferences(ctx).getInt(PREF_GCM_REGISTERED_VERSION, -1);
	}
	
	/**
	 * Kept independent of the stored user ID, so the two can disagree until clearLoggedInState
	 * removes both.
	 */
	public static void setUserLoggedInStatus(Context ctx, boolean status) {		
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();	
		editor.putBoolean(PREF_USER_LOGGEDIN_STATUS, status);
		editor.commit();
	}
	
	public static boolean getUserLoggedInStatus(Context ctx) {
		return getSharedPreferences(ctx).getBoolean(PREF_USER_LOGGEDIN_STATUS, false);
	}
	
	/**
	 * Returns the stored int code, 0 by default. The meaning of each value is set by the callers
	 * that store it.
	 */
	public static int getUserLoginMechanism(Context ctx) {
		return getSharedPreferences(ctx).getInt(PREF_USER_LOGIN_MECHANISM, 0);
	}
	
	public static void setUserLoginMechanism(Context ctx, int mechanism) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();	
		editor.putInt(PREF_USER_LOGIN_MECHANISM, mechanism);
		editor.commit();
	}
	
	public static String getUserLoginUsername(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_USER_LOGIN_USERNAME, "");
	}

	public static void setUserLoginUsername(Context ctx, String username) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();	
		editor.putString(PREF_USER_LOGIN_USERNAME, username);
		editor.commit();
	}
	
	/**
	 * Returns "" when no password has been stored or after clearLoggedInState.
	 */
	public static String getUserLoginPassword(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_USER_LOGIN_PASSWORD, "");
	}
	
	public static void setUserLoginPassword(Context ctx, String password) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();	
		editor.putString(PREF_USER_LOGIN_PASSWORD, password);
		editor.commit();
	}
	
	/**
	 * All eight removals go through one editor and are applied by a single commit, so readers
	 * never see a partly cleared login. Afterwards getLoggedInUserID returns -1,
	 * getUserLoggedInStatus returns false, getUserLoginMechanism returns 0 and the name, birthday,
	 * username and password getters return "". Cookie, auth token, Facebook keys, user image, GCM
	 * data, tour flags and counters are left in place.
	 */
	public static void clearLoggedInState(Context ctx) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();	
		editor.remove(PREF_LOGGEDIN_USER_ID);
		editor.remove(PREF_USER_LOGIN_MECHANISM);
		editor.remove(PREF_USER_LOGGEDIN_STATUS);
		editor.remove(PREF_USER_LOGIN_USERNAME);
		editor.remove(PREF_USER_LOGIN_PASSWORD);
		editor.remove(PREF_USER_FIRST_NAME);
		editor.remove(PREF_USER_LAST_NAME);
		editor.remove(PREF_USER_BIRTHDAY);
		editor.commit();
	}
	
}
