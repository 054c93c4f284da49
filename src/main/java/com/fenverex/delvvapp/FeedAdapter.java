/*
 * Binds feed rows of several kinds into one recycled row layout for an infinitely scrolling list.
 * For each row it shows or hides sections of that layout by row type and fills them with text,
 * ratings and Picasso images. getCount reports one position past mRows, which getTypeForPosition
 * maps to the footer type that shows a paging spinner. Tapping a row's handle opens its back panel
 * and dims the other visible rows; a list touch or the third onScroll call collapses it through
 * collapseSelected, which shares the selected and selectedView state. Rating/banner cells fetch
 * their text with BannerTask, and ad rows depend on the nativeAd created in addAds.
 */
package com.fenverex.delvvapp;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import ca.weixiao.widget.InfiniteScrollListAdapter;

import com.inmobi.monetization.IMNative;
import com.nhaarman.listviewanimations.itemmanipulation.AnimateDismissAdapter;
import com.squareup.picasso.Callback;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

//
//   Adapter for the feed list.
//   Handles the different row types (headers, big and small rows, app/ad rows,
//   error and rating/banner cells) and loads images with Picasso.
//

public class FeedAdapter extends InfiniteScrollListAdapter {

	// aesthetic globals
	private Typeface tf;
	/**
	 * Condensed typeface for row titles; tf, loaded from a separate asset, is used for header text
	 * and header subtext.
	 */
	private Typeface type_header;

	/**
	 * When true, the footer row hides its spinner instead of showing it.
	 */
	public boolean donePaging = false;
	/**
	 * Overwritten with the big image view's width each time a row view is inflated.
	 */
	public int bigRowWidth = 300;
	
	/**
	 * Activity used to inflate rows, load resources and animations, start intents and post work to
	 * the UI thread.
	 */
	private Activity mAppContext;
	/**
	 * Placeholder drawable set on image views before each Picasso load, so a recycled row never
	 * shows the previous row's picture.
	 */
	public Drawable loading_drawable;
	
	/**
	 * Backing list shared with the caller's list, not a copy; remove and clear change it on the UI
	 * thread.
	 */
	public ArrayList<RowItem> mRows;
	/**
	 * List this adapter feeds; dimOtherItems, collapseSelected and the handle tap listener read
	 * it, so it must be set before a handle is tapped.
	 */
	public ListView mView = null;
	public AnimateDismissAdapter mAnimateDismissAdapter;
	
	public boolean headeroffset = false; // whether the list has a header offset
	/**
	 * Set to true by completeRatingAction when the banner cell's "pushToAppFeed" path finishes.
	 */
	public boolean completedRatingAction = false;
	/**
	 * Owning activity; when null, rows fall back to the non-app layout and the header filter icon
	 * does nothing.
	 */
	public HomeFragmentPagerActivity parentActivity = null;
	
	/* Picasso globals */
	Picasso picasso = null;
	/**
	 * Memory cache given to this adapter's Picasso instance, kept here so the prefetch loop can
	 * skip images already cached.
	 */
	LruCache lruCache = null;
	
	/**
	 * True while the list is flinging; Picasso requests tagged TAG are paused and prefetchImage
	 * returns early.
	 */
	private boolean interrupted = false;
	
	/* Banner cell contents */
	String msg_jObj = null;
	/**
	 * Filled from the banner response; transitionToApps opens it as a URL. These four fields are
	 * shared by every banner cell of this adapter.
	 */
	String url_jObj = null;
	String button_text = null;
	String banner_icon = null;

	/*
	 * State of the currently expanded row and of the dimmed rows
	 * 
	 */

	public int selected = -1;
	/**
	 * Back panel of the expanded row, or null when nothing is expanded; selected holds that row's
	 * position, and -1 means no row is expanded.
	 */
	public View selectedView = null;
	/**
	 * Counts onScroll calls since a row was expanded; it is reset to 0 on expand so small scrolls
	 * do not collapse the panel at once.
	 */
	int scrollCount = 0;

	/**
	 * First and last visible positions recorded when dimming starts; used to map list positions to
	 * child views.
	 */
	int mFirst = 0;
	int mLast = 0;
	/**
	 * Dimmer overlays darkened by the last forward dimOtherItems call; the reverse call fades them
	 * back and then empties the list.
	 */
	ArrayList<View> viewsDimmed = new ArrayList<View>();
	/**
	 * Background drawable of the expanded row's rounder, darkened with a color filter during
	 * dimming and cleared on reverse.
	 */
	Drawable drawableDimmed = null;

	/**
	 * Starts with an empty, adapter-owned row list.
	 */
	public FeedAdapter(Activity context) {
		this(context, new ArrayList<RowItem>());
	}

	static String TAG = "FeedAdapter";
	
	/**
	 * Loads both typefaces from assets and builds a Picasso instance backed by lruCache, so this
	 * adapter's image loads, pauses and cache checks all go through one cache.
	 */
	public FeedAdapter(Activity context, ArrayList<RowItem> objects) {
		// save base Context
		mRows = objects;
		mAppContext = context;

		tf = Typeface.createFromAsset(context.getApplicationContext()
				.getAssets(), "HelveticaNeue-Light.otf");
		type_header = Typeface.createFromAsset(context.getApplicationContext()
				.getAssets(), "RobotoCondensed-Regular.ttf");

		// create new Picasso image handler
		lruCache = new LruCache(context);
		// The builder uses the application context so Picasso does not hold on to the activity.
		Picasso.Builder builder = new Picasso.Builder(context.getApplicationContext());
		builder.memoryCache(lruCache);
		picasso = builder.build();
		loading_drawable = context.getResources().getDrawable(R.drawable.loading);
		
	}
	
	
	// InMobi native ads
	
	public static GleanAdListener nativeListener = new GleanAdListener();
	/**
	 * Created by addAds; trackDownload and the ad branch of getInfiniteScrollListView call it, so
	 * it must exist before an ad row is bound or its install button tapped.
	 */
	IMNative nativeAd;
	/**
	 * Set to the position of the last plain header bound while a parent activity is attached; the
	 * value 0 replaces negative positions.
	 */
	int adIndex = 0;
	int adStep = 1;
	/**
	 * Stores the dismiss adapter; nothing else in this class reads it.
	 */
	public void setDismissAdapter(AnimateDismissAdapter a) {
		mAnimateDismissAdapter = a;
	}
	
	/**
	 * Gate for addAds: while false, addAds does nothing. No shown code here sets it to true.
	 */
	Boolean firstLoad = false;
	/**
	 * Positions checked before loading ads at an apps header; the list holds boxed Integers, so
	 * contains(position) autoboxes the int.
	 */
	ArrayList<Object> adPositions = new ArrayList<Object>();
	/**
	 * Synchronized so two callers cannot create two ads at once. It points the shared static
	 * listener at this adapter, creates a new native ad and starts loading it, replacing any
	 * earlier nativeAd.
	 */
	public synchronized void addAds() {
		if (firstLoad) {
			Log.d("InMobi", "just before loading native ads: "+ mRows.size());
			nativeListener.setFeedAdapter(this);
			nativeAd = new IMNative(nativeListener);
			Log.d("InMobi", "log ad at: "+ adIndex);
			nativeAd.loadAd();
		}

	}
	
	/*
	 * Row types: 0 header, 1 big row, 2 small row, 3 footer/spinner row,
	 * 4 error message, 5 rating/banner cell
	 * 
	 * */
	public int getTypeForPosition(int position) {
		// Positions outside mRows, including the extra position added by getCount, are the footer
		// type 3.
		if (position < 0 || position >= mRows.size()) {
			return 3;
		}
		RowItem ri = mRows.get(position);
		// A missing type is written back into the row as "link", so later reads of ri.type in the
		// binding code see a non-null value.
		if (ri.type == null) {
			Log.d("FeedAdapter", "Setting type to link for unknown ri");
			ri.type = "link";
		}
		if (ri.type.equals("group")) return 0;
		if (ri.type.equals("error")) return 4;
		if (ri.type.equals("ratingCell")) return 5;
		// An "apps" row is big when flagged as an ad and small otherwise; overridePosition must be
		// non-null here.
		if (ri.type.equals("apps")) {
			Log.d("InMobi", "apps position retrieving");
				if (ri.overridePosition.equals("ad")) {
					Log.d("InMobi", "RETURNING 1");
					return 1;
				}
				else {
					Log.d("InMobi", "RETURNING 2");
					return 2;
				}
			}
		else {
			
		// Any other row directly after a group header is big.
		if (position > 0 && mRows.get(position-1).type.equals("group")) return 1;
		}
		// Every fourth position is big. Example: a link at position 8 whose previous row is not a
		// group returns 1, while one at position 5 returns 2. Position 0 never matches this test.
		if (position > 0 && position % 4 == 0) {
			return 1;
		}
		if (position > 1 && mRows.get(position-2).type.equals("group")) return 2;
		return 2;
	}
	
	/**
	 * Throws URISyntaxException on a malformed URL; a URL with no host makes getHost return null,
	 * so the startsWith call throws, and the link binding catches both and shows "unknown".
	 */
	public static String getDomainName(String url) throws URISyntaxException {
	    URI uri = new URI(url);
	    String domain = uri.getHost();
	    return domain.startsWith("www.") ? domain.substring(4) : domain;
	}
	
	/**
	 * use global mixpanel object (from FenverexGlobals) to add tracking to the download click
	 * 
	 * @param override whether the row is an ad, in which case the click is also reported to InMobi
	 */
	
	public void trackDownload(Boolean override){
		// Always sends an "ItemAction" download event with type "app"; a JSONException while
		// building the properties is only printed, and the event is still sent.
		Log.d("Mixpanel", "DOWNLOAD");
		FenverexGlobals globals = FenverexGlobals.getInstance();
		JSONObject itemProps = new JSONObject();
		try
		{
		    itemProps.put("action", "Download");
		    itemProps.put("type", "app");
		}
		catch ( JSONException json )
		{
		    json.printStackTrace();
		}
		// FenverexGlobals.getInstance() must already hold an initialised mMixpanel.
		globals.mMixpanel.track( "ItemAction", itemProps );
		//below goes to inmobi
		if(override){
			Log.d("InMobi", "tracking click type - install");
			/* Click tracking for advertising */
        	HashMap<String, String> clickDescription = new HashMap<String, String>();
        	clickDescription.put("clickOn", "pushed to landing_url");
		    nativeAd.handleClick(clickDescription);
		}
	}

	/**
	 * Builds or reuses a row view. First it settles posType, overriding it for "app" rows from
	 * their overridePosition. Then it sets the visibility of every section for that type, fills
	 * content per type, and for ad rows finally hands the view to the native ad.
	 */
	@SuppressLint("NewApi")
	@Override
	public View getInfiniteScrollListView(int position, View convertView, ViewGroup parent) {

		// Starting type; for rows of type "app" it is replaced below, because getTypeForPosition
		// only knows the "apps" type.
		int posType = getTypeForPosition(position);
		
		/* App rows decide between the big ad layout and the small one */
		boolean replace = false;
		// True only for an "app" row flagged as an ad; it decides whether the view is attached to
		// nativeAd at the end.
		boolean overridePosition = false;
		// A recycled view keeps its holder, but the type must still be recomputed for this
		// position because the view may have shown a different row.
		if (convertView != null) {
			ViewHolder tag = (ViewHolder) convertView.getTag();
			RowItem ri_app_check = null;
			
			if (mRows.size() > 0 && position < mRows.size()) {
				ri_app_check = mRows.get(position);
			}
			if (ri_app_check != null && ri_app_check.type.equals("app")) {
				if ((ri_app_check.overridePosition).equals("ad")){
					posType = 1;
					overridePosition = true;
					Log.d("InMobi", "getInfinite ad 1 : " + ri_app_check.overridePosition+"POSITION: "+position);
				}
				else{ 
					posType = 2;
					overridePosition = false;
				}
			}
		}
		// replace is never set to true, so a view is inflated only when the list has none to
		// recycle.
		if (convertView == null || replace) {
			LayoutInflater layoutInflator = LayoutInflater.from(mAppContext);
			RowItem ri_app_check = null;
			if (mRows.size() > 0 && position < mRows.size()) {
				ri_app_check = mRows.get(position);
			}
			
			if (ri_app_check != null && ri_app_check.type.equals("app")) {
				Log.d("InMobi", "getInfinite TYPE app");
				
				if ((ri_app_check.overridePosition).equals("ad")){
					posType = 1;
					overridePosition = true;
				
					Log.d("InMobi", "getInfinite ad 1 : " + ri_app_check.overridePosition);
				}
				else{
				posType = 2;
						overridePosition = false;
						Log.d("InMobi", "getInfinite NO 2 : " + ri_app_check.overridePosition);
				}
			}

			// Every type inflates the same row_list_item layout. It holds the header, small, big,
			// rating and spinner sections, and the visibility code below chooses which ones show.
			if (posType == 0) {
				convertView = layoutInflator.inflate(R.layout.row_list_item, null);
			}
			else if (posType == 1) {
				convertView = layoutInflator.inflate(R.layout.row_list_item, null);
			}
			else if(posType == 5) {
				convertView = layoutInflator.inflate(R.layout.row_list_item, null);
				Log.d(TAG, "row_list_rating_cell set");
			}
			else {
				convertView = layoutInflator.inflate(R.layout.row_list_item, null);
			}
			// Looks up all child views once per inflated row and stores them in the tag, so
			// recycled rows skip findViewById.
			ViewHolder holder = new ViewHolder();
			holder.cell = (FrameLayout) convertView.findViewById(R.id.mainLayout);
			holder.item_spinner = (ProgressBar) convertView.findViewById(R.id.item_spinner);
			
			holder.header = convertView.findViewById(R.id.header_row);
			holder.header_text = (TextView) convertView.findViewById(R.id.header_text);
			holder.header_subtext = (TextView) convertView.findViewById(R.id.header_subtext);

			holder.main_front = convertView.findViewById(R.id.item_view);
			holder.big_front = convertView.findViewById(R.id.item_view_big);

			holder.imageView = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.imageViewBig = (ImageView) convertView.findViewById(R.id.imageView1_big);
			// Read right after inflation, before the view has been laid out.
			bigRowWidth = holder.imageViewBig.getWidth();
			holder.item_title_text = (TextView) convertView.findViewById(R.id.item_title_text);
			holder.item_title_text_big = (TextView) convertView.findViewById(R.id.item_title_text_big);
			
			holder.item_subtext_big = (TextView) convertView.findViewById(R.id.item_subtext_big);
			holder.item_subtext = (TextView) convertView.findViewById(R.id.item_subtext);
			
			holder.item_topic_text = (TextView) convertView.findViewById(R.id.item_topic_text);
			holder.item_topic_text_big = (TextView) convertView.findViewById(R.id.item_topic_text_big);
			
			holder.item_handle_big = (ImageView) convertView.findViewById(R.id.item_handle_big);
			
			holder.item_handle = (ImageView) convertView.findViewById(R.id.item_handle);
			
			holder.rounder = (ImageView) convertView.findViewById(R.id.row_list_rounder);

			holder.ratingCell = convertView.findViewById(R.id.ratingCell);
			holder.item_title_text_rating_cell = (TextView) convertView.findViewById(R.id.item_title_text_rating_cell);
			holder.leftButton = (TextView) convertView.findViewById(R.id.leftButton);
			holder.blueBanner_Icon = (ImageView) convertView.findViewById(R.id.blueBanner_Icon);
			holder.rightButton = (TextView) convertView.findViewById(R.id.rightButton);
			holder.displayNewCell = true;
			holder.transitionToIntent = false;
			holder.transitionToApps = false;

			holder.install_button_big_cell = (TextView) convertView.findViewById(R.id.install_button_big_cell);
			holder.install_button_small_cell = (TextView) convertView.findViewById(R.id.install_button_small_cell);
			
			holder.app_title_text_big = (TextView) convertView.findViewById(R.id.app_title_text_big);
			
			holder.app_subtext_big = (TextView) convertView.findViewById(R.id.app_subtext_big);
			holder.app_subtext= (TextView) convertView.findViewById(R.id.app_subtext);
			holder.sponsored_tag = (TextView) convertView.findViewById(R.id.sponsored_tag);
			
			holder.item_big_bg = (ImageView) convertView.findViewById(R.id.item_big_bg);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.banner = (ImageView) convertView.findViewById(R.id.banner);
			
			holder.sc_stars = (RatingBar) convertView.findViewById(R.id.small_cell_ratingBar);
			holder.bc_stars = (RatingBar) convertView.findViewById(R.id.big_cell_ratingBar);
			Log.d(TAG,"buttons matched? "+holder.leftButton+" "+holder.rightButton);
			// The holder is attached to the view so the code below, and later reuses, can read it
			// back with getTag.
			convertView.setTag(holder);
		}
		
		// Each branch below resets the visibility of the shared sections, because a recycled view
		// may still show another type's sections.
		ViewHolder readholder = (ViewHolder) convertView.getTag();
			// Type 0 header: only the header section shows, on a transparent background.
			if (posType == 0) { /* header */
				readholder.main_front.setVisibility(View.GONE);
				readholder.big_front.setVisibility(View.GONE);
				readholder.header.setVisibility(View.VISIBLE);
				readholder.ratingCell.setVisibility(View.GONE);
				readholder.item_spinner.setVisibility(View.GONE);
				
				readholder.app_subtext_big.setVisibility(View.GONE);
				readholder.sponsored_tag.setVisibility(View.GONE);
				readholder.banner.setVisibility(View.GONE);
				readholder.icon.setVisibility(View.GONE);
				readholder.posType = posType;
				convertView.setBackgroundColor(Color.parseColor("#00000000"));
			}
			
			else if(posType == 1) { /* big row */
				readholder.big_front.setVisibility(View.VISIBLE);
				readholder.main_front.setVisibility(View.GONE);
				readholder.header.setVisibility(View.GONE);
				readholder.ratingCell.setVisibility(View.GONE);
				
				//reset items for recycled views
				readholder.app_subtext_big.setVisibility(View.GONE);
				readholder.app_title_text_big.setVisibility(View.GONE);
				readholder.sponsored_tag.setVisibility(View.GONE);
				readholder.item_spinner.setVisibility(View.GONE);
				readholder.banner.setVisibility(View.GONE);
				readholder.icon.setVisibility(View.GONE);
				readholder.posType = posType;
				// In an "apps" feed, big rows show the app layout: banner, icon, stars, install
				// button, sponsored tag and app texts. Other feeds show the article layout with
				// image, handle and topic line.
				if (parentActivity != null) {
					Log.d(TAG,"parentActivity NOT null - curr: "+parentActivity.feedType);
					if (parentActivity.feedType.equals("apps")) {
						readholder.install_button_big_cell.setVisibility(View.VISIBLE);
						readholder.bc_stars.setVisibility(View.VISIBLE);
						
						readholder.item_handle_big.setVisibility(View.GONE);
						readholder.imageViewBig.setVisibility(View.GONE);
						readholder.item_big_bg.setVisibility(View.GONE);				
						readholder.icon.setVisibility(View.VISIBLE);
						readholder.banner.setVisibility(View.VISIBLE);
						readholder.item_subtext_big.setVisibility(View.GONE);
						readholder.item_topic_text_big.setVisibility(View.GONE);
						readholder.item_title_text_big.setVisibility(View.GONE);
						readholder.app_title_text_big.setVisibility(View.VISIBLE);
						readholder.app_subtext_big.setVisibility(View.VISIBLE);
						readholder.sponsored_tag.setVisibility(View.VISIBLE);
					} else {
						readholder.install_button_big_cell.setVisibility(View.GONE);
						readholder.sponsored_tag.setVisibility(View.GONE);
						readholder.bc_stars.setVisibility(View.GONE);
						readholder.item_subtext_big.setVisibility(View.VISIBLE);
						readholder.item_topic_text_big.setVisibility(View.VISIBLE);
						readholder.item_title_text_big.setVisibility(View.VISIBLE);
						readholder.item_handle_big.setVisibility(View.VISIBLE);
						readholder.imageViewBig.setVisibility(View.VISIBLE);
						readholder.item_big_bg.setVisibility(View.VISIBLE);
					}
				} else {
						Log.d(TAG,"parentActivity null - curr");
						readholder.install_button_big_cell.setVisibility(View.GONE);
						readholder.app_subtext_big.setVisibility(View.GONE);
						readholder.bc_stars.setVisibility(View.GONE);
					readholder.sponsored_tag.setVisibility(View.GONE);
				}
				// Big, small and error rows get an opaque white background; header and footer rows
				// get a transparent one.
				convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
			}
			
			else if (posType == 2) { /* short - all other rows */

				readholder.big_front.setVisibility(View.GONE);
				readholder.main_front.setVisibility(View.VISIBLE);
				readholder.header.setVisibility(View.GONE);
				readholder.ratingCell.setVisibility(View.GONE);
				readholder.item_spinner.setVisibility(View.GONE);
				
				readholder.app_subtext.setVisibility(View.GONE);			
				readholder.sponsored_tag.setVisibility(View.GONE);
				readholder.banner.setVisibility(View.GONE);
				readholder.icon.setVisibility(View.GONE);
				
				readholder.posType = posType;
				// Small rows follow the same feed-type split as big rows, using the small app
				// subtext, stars and install button.
				if (parentActivity != null) {
					if (parentActivity.feedType.equals("apps")) {
						readholder.install_button_small_cell.setVisibility(View.VISIBLE);
						readholder.sc_stars.setVisibility(View.VISIBLE);
						readholder.item_handle.setVisibility(View.GONE);
						readholder.icon.setVisibility(View.VISIBLE);
						readholder.banner.setVisibility(View.VISIBLE);
						readholder.item_topic_text.setVisibility(View.GONE);
						readholder.item_subtext.setVisibility(View.GONE);
						readholder.app_subtext.setVisibility(View.VISIBLE);
					} else {
						readholder.install_button_small_cell.setVisibility(View.GONE);
						readholder.sc_stars.setVisibility(View.GONE);
						readholder.app_subtext.setVisibility(View.GONE);
						readholder.item_subtext.setVisibility(View.VISIBLE);
						readholder.item_topic_text.setVisibility(View.VISIBLE);
						readholder.item_handle.setVisibility(View.VISIBLE);
					}
				} else {
					Log.d(TAG,"parentActivity null - null");
					readholder.install_button_small_cell.setVisibility(View.GONE);
					readholder.app_subtext.setVisibility(View.GONE);
					readholder.sc_stars.setVisibility(View.GONE);
				}
				convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
			} else if (posType == 4) { /* large error message cell */
				// Type 4 error rows reuse the header section; the content code further down swaps
				// the header text for error_text.
				readholder.big_front.setVisibility(View.GONE);
				readholder.main_front.setVisibility(View.GONE);
				readholder.header.setVisibility(View.VISIBLE);
				readholder.ratingCell.setVisibility(View.GONE);
				
				readholder.app_subtext_big.setVisibility(View.GONE);
				readholder.sponsored_tag.setVisibility(View.GONE);
				readholder.banner.setVisibility(View.GONE);
				readholder.icon.setVisibility(View.GONE);
				readholder.item_spinner.setVisibility(View.GONE);
				readholder.posType = posType;
				convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
			} else if (posType == 5) {
				// Type 5 rating/banner cell: tints the button backgrounds, shows the rating
				// section, and sets the holder flags that the button listeners read.
				Log.d(TAG,"Spinner GONE");
				// The left button background gets the color added to it and the right one is
				// multiplied by white, which leaves it as it was.
				int blue = mAppContext.getResources().getColor(R.color.gleanBlue);
				readholder.leftButton.getBackground().setColorFilter(blue, PorterDuff.Mode.ADD);
				readholder.rightButton.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
				readholder.leftButton.setTextColor(Color.WHITE);
				readholder.big_front.setVisibility(View.GONE);
				readholder.main_front.setVisibility(View.GONE);
				readholder.header.setVisibility(View.GONE);
				readholder.ratingCell.setVisibility(View.VISIBLE);
				
				readholder.app_subtext_big.setVisibility(View.GONE);
				readholder.sponsored_tag.setVisibility(View.GONE);
				readholder.banner.setVisibility(View.GONE);
				readholder.icon.setVisibility(View.GONE);
				readholder.item_spinner.setVisibility(View.GONE);
				
				readholder.item_title_text_rating_cell.setVisibility(View.VISIBLE);
				readholder.blueBanner_Icon.setVisibility(View.VISIBLE);
				readholder.item_title_text.getText();
					readholder.leftButton.setVisibility(View.VISIBLE);
					readholder.rightButton.setVisibility(View.GONE);
					// With these flags, a tap on the left button takes the transitionToApps
					// branch, and the right button is hidden.
					readholder.displayNewCell = false;
					readholder.transitionToIntent = false;
					readholder.transitionToApps = true;
				
				
				readholder.install_button_small_cell.setVisibility(View.GONE);
				readholder.sc_stars.setVisibility(View.GONE);
				
			}
			else {
				// Footer (type 3 and any other value): hides all content sections and shows the
				// paging spinner until donePaging is set.
				readholder.main_front.setVisibility(View.GONE);
				readholder.big_front.setVisibility(View.GONE);
				
				readholder.app_subtext_big.setVisibility(View.GONE);
				readholder.sponsored_tag.setVisibility(View.GONE);
				readholder.banner.setVisibility(View.GONE);
				readholder.icon.setVisibility(View.GONE);
					
				readholder.header.setVisibility(View.GONE);
				
				if(!donePaging){
					readholder.item_spinner.setVisibility(View.VISIBLE);
				}
				else{
					readholder.item_spinner.setVisibility(View.GONE);
				}		
				readholder.posType = posType;
				readholder.install_button_small_cell.setVisibility(View.GONE);
				readholder.sc_stars.setVisibility(View.GONE);
				convertView.setBackgroundColor(Color.parseColor("#00000000"));
			}
			


		/* Write out content for rows */
		
		ViewHolder holder = (ViewHolder) convertView.getTag();
		
		// Content is written only for big and small rows (types 1 and 2) in this block; header and
		// error rows come next, then the footer, then the banner cell.
		if (posType > 0 && posType != 3 && posType != 4 && posType != 5) { 
			// Types 1 and 2 only come from positions inside mRows, so this get does not go out of
			// range.
			RowItem ri = mRows.get(position);
			/* Set title, topic and subtext */
			TextView textChild;
			// Big app rows put the title in the app title view, because the article title view is
			// hidden in the apps layout.
			if (posType == 1) {
				textChild = holder.item_title_text_big;
				if(ri.type.equals("app"))
					textChild = holder.app_title_text_big;
			}
			else {
				textChild = holder.item_title_text;
			}
			// Titles use the condensed typeface, at size 22 for big rows and 20 for small ones.
			textChild.setTypeface(type_header, Typeface.NORMAL);
			if (posType == 1)
				textChild.setTextSize(22.0f);
			else
				textChild.setTextSize(20.0f);

			// App rows
			if(ri.type.equals("app")) {
				
				String numDownloads = ri.num_downloads.split(" ")[0];
				numDownloads += "+";
				// App rows show the app name as title, a star rating, an install button that opens
				// item_url, and a shortened description.
				textChild.setText(ri.name);
				if(posType == 1){
					TextView textChild2 = holder.app_subtext_big;
					holder.bc_stars.setRating(ri.rating);
					// The listener captures this row's item, and a recycled view gets a new
					// listener each time it is bound, so a tap always acts on the row being shown.
					holder.install_button_big_cell.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Opens the store or landing URL with ACTION_VIEW after tracking the
							// tap; rows flagged "ad" also send the tap to the native ad.
							String mURL = ri.item_url;
							trackDownload(ri.overridePosition.equals("ad"));
							Intent i = new Intent(Intent.ACTION_VIEW);
						    i.setData(Uri.parse(mURL));
						    mAppContext.startActivity(i); 
						}
					});
					Log.i("InMobi", ri.description+"");
					// Descriptions longer than 45 characters are cut to 45 with "..." added.
					// Newlines become spaces first, which does not change the length, so
					// substring(0, 45) stays in range. Example: a 60-character description shows
					// as 48 characters.
					if(ri.description.length() > 45){
						String descrip = ri.description.replace("\n", " ").substring(0, 45);
						descrip = descrip + "...";
						textChild2.setText(descrip);
					}
					else{
						String descrip = ri.description.replace("\n", " ");
						textChild2.setText(descrip);
						Log.d("InMobi", "text: "+descrip);
					}
					}
				else{
					TextView textChild2 = holder.app_subtext;
					holder.sc_stars.setRating(ri.rating);
					holder.install_button_small_cell.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String mURL = ri.item_url;
							trackDownload(ri.overridePosition.equals("ad"));
							Intent i = new Intent(Intent.ACTION_VIEW);
						    i.setData(Uri.parse(mURL));
						    mAppContext.startActivity(i); 
						}
					});
					// Same 45-character truncation as the big row, written into the small app
					// subtext.
					if(ri.description.length() > 45){
						String descrip = ri.description.replace("\n", " ").substring(0, 45);
						descrip = descrip + "...";
						textChild2.setText(descrip);
					}
					else{
						String descrip = ri.description.replace("\n", " ");
						textChild2.setText(descrip);
						Log.d("InMobi", "text: "+descrip);
					}
				}
				// The topic line shows the publisher, or nothing when it is null, so a recycled
				// view never keeps an old publisher.
				TextView textChild3;
				/* Topic line */
				if (posType == 1)
					textChild3 = holder.item_topic_text_big;
				else
					textChild3 = holder.item_topic_text;

				/* Source Line */
				String sourceStr = ri.publisher;
				if (sourceStr != null)
					textChild3.setText(sourceStr);
				else 
					textChild3.setText("");
			} else {
	
			/* Set content according to type */
			if (ri.type.equals("link")) { /* Link */
				// Link rows show the URL's domain on the topic line, or "unknown" when the URL
				// cannot be parsed.
				String sourceStr ="";
				try {
					String domain = getDomainName(ri.item_url);
					sourceStr += domain;
				} catch (Exception e) {
					e.printStackTrace();
					sourceStr += "unknown";
				}
				textChild.setText(ri.name);
				TextView textChild2;
				if (posType == 1)
					textChild2 = holder.item_subtext_big;
				else
					textChild2 = holder.item_subtext;
				
				/* Topic line */
				TextView textChild3;
				if (posType == 1)
					textChild3 = holder.item_topic_text_big;
				else
					textChild3 = holder.item_topic_text;
				textChild3.setText(sourceStr);
				
				// The subtext shows how long ago first_indexed was: minutes under one hour, whole
				// hours under a day, otherwise its first 10 characters (the yyyy-MM-dd date part).
				if (ri.first_indexed != null){
					String datestr = ri.first_indexed;
					
					// Correct for the difference between the Los Angeles time zone
					// and the time zone of the phone
					
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// The formatter parses in the phone's zone, while first_indexed is Los Angeles
					// time, so the difference between the two offsets is subtracted.
					TimeZone tz = TimeZone.getDefault(); // this is the local tz of the phone
					TimeZone tz_base = TimeZone.getTimeZone("America/Los_Angeles"); // tz of first_indexed
					// Offset difference in minutes at the current instant, local minus Los
					// Angeles. Example: a phone at UTC+1 while Los Angeles is at UTC-8 gives 60 -
					// (-480) = 540.
					int minoffset = tz.getOffset(new java.util.Date().getTime())/1000/60;
					minoffset -= tz_base.getOffset(new java.util.Date().getTime())/1000/60;
					Log.d("FeedAdapter", "TZoffsetmins: " + minoffset);
					try {
						Date date = formatter.parse(datestr);
						// Elapsed minutes after the zone correction. Example: an item indexed at
						// 10:00 Los Angeles time, seen at 19:30 on a UTC+1 phone, parses as 10:00
						// local: 570 minutes, minus 540, shows "30 minutes ago".
						long interval = (System.currentTimeMillis() - date.getTime() - (60*minoffset*1000))/1000/60;
						// 1440 minutes is 24 hours. Hours use integer division, so 150 minutes
						// shows "2 hours ago".
						if (interval < 1440) { //less than 24 hours
							if (interval < 60) { //less than 1 hour
								textChild2.setText(interval + " minutes ago");
							} else {
								interval = interval/60;
								textChild2.setText(interval + " hours ago");
							}
						} else {
							textChild2.setText(ri.first_indexed.substring(0, 10));
						}
					} catch (Exception e) {
						// A parse failure falls back to the date prefix; first_indexed must then
						// have at least 10 characters, or substring throws.
						textChild2.setText(ri.first_indexed.substring(0, 10));
					}
				} else {
					textChild2.setText("");
				}	
			} else { //this is an event
				// Any other type is treated as an event: the title is the name, the topic line the
				// address and the subtext the start time.
				textChild.setText(ri.name);
				TextView textChild2;
				if (posType == 1)
					textChild2 = holder.item_subtext_big;
				else
					textChild2 = holder.item_subtext;
				TextView textChild3;
				/* Topic line */
				if (posType == 1)
					textChild3 = holder.item_topic_text_big;
				else
					textChild3 = holder.item_topic_text;
				
				// Line-break tags become newlines, and the result is written back into ri.addr, so
				// the row itself is changed.
				if (ri.addr != null) {
					ri.addr = ri.addr.replace("<br/>", "\n");
					textChild3.setText(ri.addr);
				} else {
					textChild3.setText("");
				}
				if (ri.start_time != null)
					textChild2.setText(ri.start_time);
				else 
					textChild2.setText("");
				if (ri.start_time != null)
					textChild2.setText(ri.start_time);
				else 
					textChild2.setText("");
				
			}
			}
			/* Image */

			String image_url = "".equals(ri.image_url) ? null : ri.image_url;	// an empty URL: no image
			// An empty URL has already become null, so charAt(0) only runs on a non-empty string;
			// a path starting with "/" is prefixed with the feed server's base.
			if (image_url != null && image_url.charAt(0) == '/') {
				image_url = "http://app.newsfeed.example:8082" + image_url;
			}
			// Ad rows load their icon and banner images; every other row loads its main image,
			// trying the cached URL first.
			if (ri.overridePosition.equals("ad")) {
				doAdImageLoad(holder, ri.icon, ri.banner); 
			}
			else {
				doImageLoad(holder, image_url, ri.cached_image_url);
			}
			
			/* Start prefetch of next images */
							
			for (int i = position + 1; i < mRows.size() && i < position + 10 ; i++) {
				// Prefetches the images of the next nine rows at most (position+1 through
				// position+9) whose cached URL is set and not yet in lruCache.
				RowItem ri2 = mRows.get(i);
				if (ri2.cached_image_url != null && !ri2.cached_image_url.equals("") && lruCache.get(ri2.cached_image_url) == null) {
					//not in cache: fetch it
					int pt2 = getTypeForPosition(i);
					// Same sizes as doImageLoad: 300x300, or 1000 wide for big rows, so a fetched
					// image can match a later display request.
					int h = 300; int w = 300;
					if (pt2 == 1) {
						w = 1000;
					}
					prefetchImage(ri2.cached_image_url, ri2.image_url,  h, w);
				}
			}

			/* Register handle tap actions 														*/
			/*****************************************************************************************/
			ImageView item_handle;
			// The handle view depends on the layout: the big row's handle, or the small one.
			if (posType == 1) item_handle = holder.item_handle_big;
			else item_handle = holder.item_handle;
			
			// Final copies let the listener act on this view, item and position after this method
			// returns.
			final View view_parent = convertView;
			final RowItem ri_pass = ri;
			
			final int curpos = position;
			item_handle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v2) {
					
					Log.d("FeedAdapter", "expand handle on item: " + ri_pass.id);
					
					// If another row is open, collapseSelected closes it and resets selected to -1
					// at once, so the branch below then opens this row.
					if (selected != -1) collapseSelected();
					final View view = view_parent;
					final RowItem ri = ri_pass;
					final View back = view.findViewById(R.id.back);
					if (selected == -1) {
						/* Configure the elements inside selected cell, and open it up at position */
						selected = curpos;
						Log.d("FeedAdapter", "setting selected to: " + selected);
						
						// Opening a row records its position and back panel, resets the scroll
						// counter, slides the panel in and dims the other rows.
						selectedView = back;
						scrollCount = 0;
						back.startAnimation(AnimationUtils.loadAnimation(mAppContext, R.anim.slide_in_right));
						back.setVisibility(View.VISIBLE);

						/* 
						 * dim all other items 
						 *
						 */
						dimOtherItems(selected, false);
						
						// While a row is open, any touch on the list collapses it and is consumed,
						// so list items cannot be tapped; collapseSelected removes this listener
						// when its animation ends.
						mView.setOnTouchListener(new View.OnTouchListener() {
							
							@Override
							
							public boolean onTouch(View v3, MotionEvent event) {
								collapseSelected();
								return true;
							}
						});
						
						View show_more = back.findViewById(R.id.show_more);
						View show_less = back.findViewById(R.id.show_less);								
						
						/* Add listeners for Show More like and Hide Items */
						show_more.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Link rows are reported with type "web"; the item id, action,
								// type and page go to the "RelatedContentAction" event.
								String type = ri.type;
								if (type.equals("link")) type = "web";
								Log.d("FeedAdapter", "Show more like " + selected);
								collapseSelected();
								/* Track the action and open a new FeedViewActivity with related items */
								FenverexGlobals globals = FenverexGlobals.getInstance();
								JSONObject itemProps = new JSONObject();
								try
								{
								    itemProps.put("item_id", ri.id);
								    itemProps.put("action", "showMore");
								    itemProps.put("type", type);
								    itemProps.put("page", "mainFeed");
								}
								catch ( JSONException json )
								{
								    json.printStackTrace();
								}
								globals.mMixpanel.track( "RelatedContentAction", itemProps );
								
								// Opens FeedViewActivity in "mlt" mode with the row item as an
								// extra.
								Intent intent = new Intent(mAppContext, FeedViewActivity.class);
								intent.putExtra("feed", "mlt");
								intent.putExtra("item", ri);
								mAppContext.startActivity(intent);
							}
						});
						
						/* Add listeners for hide items */
						show_less.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Hiding collapses with delete set, so the row at the selected
								// position is removed from mRows when the slide-out animation
								// ends.
								String type = ri.type;
								if (type.equals("link")) type = "web";
								Log.d("FeedAdapter", "Hide item " + selected);
								collapseSelected(true);
								FenverexGlobals globals = FenverexGlobals.getInstance();
								JSONObject itemProps = new JSONObject();
								try
								{
								    itemProps.put("action", "hideItem");
								    itemProps.put("page", "mainFeed");
								    itemProps.put("item_id", ri.id);
								    itemProps.put("type", type);
								}
								catch ( JSONException json )
								{
								    json.printStackTrace();
								}
								// The hide request runs on the thread-pool executor with the item
								// id; its response is only logged, and the row has already been
								// removed locally either way.
								globals.mMixpanel.track( "RelatedContentAction", itemProps );
								
								/* Tell the server to hide the item */
								new HttpFetcher(mAppContext, 
										new HttpFetcher.FetcherCallback() {
											
											@Override
											public void onPostExecute(String result) {
												Log.d("HideHelper","JSON response: " + result);
											}
										}).executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, 
										"hide_item", ri.id + "", "", "");
								
								
							}		
						});						
					}
				}
			});
			
			/* Set rounder to be closed */
			if (holder.rounder != null) {
				// Content rows get the framed rounder background; header and footer rows clear it
				// below.
				holder.rounder.setBackgroundResource(R.drawable.drop_shadow_frame);
			}	
		} else if (posType == 0 || posType == 4) {
			// Write content for group/header rows
			RowItem ri = mRows.get(position);
			// Header and error rows both put the name in the header text, hide the filter icon,
			// and hide error_text until the error branch shows it.
			holder.header_text.setText(ri.name);
			View filter_icon = convertView.findViewById(R.id.filter_icon);
			filter_icon.setVisibility(View.GONE);
			View header_divider = convertView.findViewById(R.id.header_divider);
			TextView et = (TextView) convertView.findViewById(R.id.error_text);
			et.setVisibility(View.GONE);
			holder.header_text.setVisibility(View.VISIBLE);
			
			
				// The name must not be empty, because its first character is read. A leading '+'
				// gives a blue bold header with a divider; otherwise error rows show the name in
				// error_text, and plain headers are black with no divider.
				if (ri.name.charAt(0) == '+') {
					holder.header_text.setTextColor(Color.parseColor("#47a7cd"));

					holder.header_text.setTypeface(tf, Typeface.BOLD);
					filter_icon.setVisibility(View.GONE);

					header_divider.setVisibility(View.VISIBLE);
				} else if (posType == 4) {
					holder.header_text.setVisibility(View.GONE);
					et.setVisibility(View.VISIBLE);
					et.setTypeface(tf, Typeface.BOLD);
					et.setText(ri.name);
					filter_icon.setVisibility(View.GONE);
					header_divider.setVisibility(View.GONE);
				} else {
					holder.header_text.setTextColor(Color.parseColor("#000000"));
					holder.header_text.setTypeface(tf);
					header_divider.setVisibility(View.GONE);
					// For plain headers in an "apps" feed on its first page (pagenum -1), addAds
					// is asked to load an ad, unless the position is in adPositions or firstLoad
					// is false.
					if(parentActivity != null){
						if(position < 0){
							adIndex = 0;
						}else{
							adIndex = position;
						}
						if (parentActivity.feedType.equals("apps")) {//for apps header
							if (parentActivity.pagenum == -1 && firstLoad  && !adPositions.contains(position)) {
								Log.i("InMobi", "Loading Header Cell - add Ad Cell before header @" + position);
								addAds();
							}
						}
					}
				}
			holder.header_subtext.setTypeface(tf);
			// A zero reason_extra_int shows an empty subtext; the text is always set, so a
			// recycled header never keeps an old count.
			if (ri.reason_extra_int != 0)
				holder.header_subtext.setText("" + ri.reason_extra_int);
			else
				holder.header_subtext.setText("");

			// The filter icon is hidden above, but it keeps a listener that opens the parent's
			// drawer when a parent activity is set.
			filter_icon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (parentActivity != null) parentActivity.openDrawer();
				}
			});
			
			// Plain headers clear the rounder background, and error rows use the framed one.
			if (posType == 0 && holder.rounder != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					holder.rounder.setBackground(null);
				} else {
					holder.rounder.setBackgroundDrawable(null);
				}
			}
			if (posType == 4 && holder.rounder != null) {
				holder.rounder.setBackgroundResource(R.drawable.drop_shadow_frame);
			}
		} else if (posType == 3) {
			/* Footer row */
			if (holder.rounder != null) {
				// Footer rows clear the rounder; setBackground exists only from Jelly Bean on, so
				// older versions use the deprecated setter.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					holder.rounder.setBackground(null);
				} else {
					holder.rounder.setBackgroundDrawable(null);
				}
			}
		} 
			else if(posType == 5) {
				// fetch the banner text and buttons off the UI thread; the cell is written when they come
				new BannerTask() {
				// Runs on the UI thread with the whole response body. It stores the message, URL
				// and button text in the shared fields and, if the JSON has an image, loads it
				// into the banner icon at 160x160.
				@Override
				protected void onPostExecute(String banner_text) {
				// A failed or non-JSON response throws JSONException here. The catch only prints
				// it, so the cell then shows whatever msg_jObj and button_text already held, which
				// is null before the first successful fetch.
				try {
						JSONObject jObj = new JSONObject(banner_text);
						msg_jObj = jObj.getString("msg");
						url_jObj = jObj.getString("url");
						button_text = jObj.getString("button_text");
						if (jObj.has("image_url"))
						{
							banner_icon = jObj.getString("image_url");
							Picasso.with(mAppContext).load(banner_icon).resize(160, 160).centerCrop().into(holder.blueBanner_Icon);
						}
				} 
				catch (JSONException e) {
						e.printStackTrace();
				}
				
				//write the response to corresponding parts of the cell
				holder.item_title_text_rating_cell.setText(msg_jObj);
				// The holder is captured when the task is created. If the view has been recycled
				// before the response arrives, the text lands in whatever row that view now shows.
				holder.leftButton.setText(button_text);
				}
				}.execute("http://app.newsfeed.example/get_blue_banner_text");
				
				// The banner cell gets the thick gray frame.
				System.out.println("BANNER MSG CELL");
				if (holder.rounder != null) {
					holder.rounder.setBackgroundResource(R.drawable.thick_gray_frame);
				}
				
				//on click listeners
				if(holder.transitionToIntent){
					holder.leftButton.getBackground();
					holder.rightButton.getBackground();
				}
				// Button press effect: a scale-up followed 100 ms later by a scale-down, played as
				// one set.
				final AnimationSet as = new AnimationSet(true);
				Log.d(TAG, "context for feedAdapter: "+mAppContext);
				Animation a1 = AnimationUtils.loadAnimation(mAppContext, R.anim.scale);
				Animation a2 = AnimationUtils.loadAnimation(mAppContext, R.anim.scaledown);
				a2.setStartOffset(100);
				as.addAnimation(a1);
				as.addAnimation(a2);
				// Cell swap effect: a slide-out followed 100 ms later by a slide-in. The listeners
				// below play the two parts one at a time on holder.cell instead of playing this
				// set.
				final AnimationSet asNewCell = new AnimationSet(true);
				Animation disappear = AnimationUtils.loadAnimation(mAppContext, R.anim.slide_left_out);
				Animation reappear = AnimationUtils.loadAnimation(mAppContext, R.anim.slide_left_in);
				reappear.setStartOffset(100);
				asNewCell.addAnimation(disappear);
				asNewCell.addAnimation(reappear);
				
				// The left button acts on the holder flags in order: transitionToIntent first,
				// then displayNewCell, then transitionToApps.
				holder.leftButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Declining a follow-up question records the opt-out for the current
						// state, resets the launch count to 0 and removes row 0. The banner cell
						// is assumed to be the first row.
						if(holder.transitionToIntent){
							v.clearAnimation(); //reset the animation
							v.startAnimation(as);
							Log.d("FeedAdapter", "transitioning to intent");	
							// state is compared by reference; it only ever holds these literals,
							// which Java interns, so the comparison matches the values set by
							// these listeners.
							String decision = "";
							if (holder.state == "sendEmail"){ decision = "optOutOf_pushToEmail";}
							else if (holder.state == "rateInStore"){ decision = "optOutOf_pushToStore";}
							Log.d("Mixpanel", decision);
							FenverexGlobals globals = FenverexGlobals.getInstance();
							JSONObject itemProps = new JSONObject();
							try
							{
							    itemProps.put("action", decision);						    

							}			
							catch ( JSONException json )
							{
							    json.printStackTrace();
							}
							globals.mMixpanel.track( "Rating",  itemProps);
							LocalPreferences.setLaunchCount(mAppContext, 0);
							remove(0);
						}
						else if(holder.displayNewCell){
							// First step: swaps the cell to the feedback question, sets state to
							// "sendEmail" and arms transitionToIntent, so the next tap on either
							// button acts on that question.
							v.clearAnimation(); //reset the animation
							v.startAnimation(as);
							Log.d(TAG, "displayingNewCell");	
							holder.cell.clearAnimation(); //reset the animation
							holder.cell.startAnimation(disappear);
							
							holder.item_title_text_rating_cell.setText("Would you mind giving us some feedback?");
							holder.leftButton.setText("No, thanks.");
							holder.rightButton.setText("Sure!");
							
							holder.cell.clearAnimation(); //reset the animation
							holder.cell.startAnimation(reappear);
							holder.state = "sendEmail";
							holder.displayNewCell = false;
							holder.transitionToIntent = true;
						}else if(holder.transitionToApps){
							v.clearAnimation(); //reset the animation
							v.startAnimation(as);
							Log.d(TAG, "displayingNewCell");	
							holder.cell.clearAnimation(); //reset the animation
							holder.cell.startAnimation(disappear);
							holder.displayNewCell = false;
							holder.transitionToIntent = false;
							holder.state = "pushToAppFeed";
							completeRatingAction(holder.state);
							holder.ratingCell.setVisibility(View.GONE);	
							transitionToApps();
						}
					}
				});
				
				// The right button only acts in the transitionToIntent and displayNewCell states;
				// with the flags set at binding it is hidden and does nothing.
				holder.rightButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Accepting a follow-up question runs completeRatingAction with the stored
						// state, which opens email or the store.
						if(holder.transitionToIntent){
							v.clearAnimation(); //reset the animation
							v.startAnimation(as);
							Log.d(TAG, "transitioning to intent");		
							completeRatingAction(holder.state);
						}
						else if(holder.displayNewCell){
							v.clearAnimation(); //reset the animation
							v.startAnimation(as);
							Log.d(TAG, "displayingNewCell");	
							holder.cell.clearAnimation(); //reset the animation
							holder.cell.startAnimation(disappear);
							
							// Sets up the store-rating question: state "rateInStore" and
							// transitionToIntent armed for the next tap.
							holder.item_title_text_rating_cell.setText("Would you mind rating us on the app store?");
							holder.leftButton.setText("No, thanks.");
							holder.rightButton.setText("Sure!");
							
							holder.cell.clearAnimation(); //reset the animation
							holder.cell.startAnimation(reappear);
							holder.state = "rateInStore";
							holder.displayNewCell = false;
							holder.transitionToIntent = true;
						}
					}
				});
				
			}
		
		// Ad rows register the finished view with the native ad, which requires addAds to have
		// created nativeAd.
		if (overridePosition) {
			Log.d("InMobi", "sending ViewGroup to InMobi for ad");
			nativeAd.attachToView((ViewGroup) convertView);
		}
		
		return convertView;
	}
	
	/**
	 * Removes row 0, sets the launch count to 6, and then, by state, sends a tracked email intent,
	 * opens the store page, or just marks completedRatingAction.
	 */
	public void completeRatingAction(String state){
		// remove posts the removal to the UI thread, so the notifyDataSetChanged call on the next
		// line may run before the row is gone; remove notifies again once it is.
		remove(0);
		notifyDataSetChanged();
		LocalPreferences.setLaunchCount(mAppContext, 6);
		if(state == "sendEmail"){
			Log.d("Mixpanel", "pushToEmail");
			FenverexGlobals globals = FenverexGlobals.getInstance();
			JSONObject itemProps = new JSONObject();
			try
			{
			    itemProps.put("action", "pushToEmail");						    

			}			
			catch ( JSONException json )
			{
			    json.printStackTrace();
			}
			globals.mMixpanel.track( "Rating",  itemProps);
			
			// Opens a chooser for a mailto intent with a fixed subject and body.
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
		            "mailto","info@newsfeed.example", null));
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback on Newsfeed");
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hi Newsfeed Team!\n\nYou should know : ...");
					mAppContext.startActivity(Intent.createChooser(emailIntent, "Send email..."));
		}
		else if(state == "rateInStore"){
			Log.d("Mixpanel", "pushToStore");
			FenverexGlobals globals = FenverexGlobals.getInstance();
			JSONObject itemProps = new JSONObject();
			try
			{
			    itemProps.put("action", "pushToStore");						    

			}			
			catch ( JSONException json )
			{
			    json.printStackTrace();
			}
			globals.mMixpanel.track( "Rating",  itemProps);
			// Opens this app's store listing through the market scheme.
			String mURL = "market://details?id=com.fenverex.delvvapp";
			Intent i = new Intent(Intent.ACTION_VIEW);
		    i.setData(Uri.parse(mURL));
		    mAppContext.startActivity(i); 
		}else if(state == "pushToAppFeed"){
			completedRatingAction = true;
		}
	}
	
	/**
	 * Tracks the banner URL as a "BlueBanner" action and opens it in a browser, unless no URL has
	 * been fetched.
	 */
	public void transitionToApps() {
		Log.d("RatingCell", "ITEM CLICK");	
		Log.d("RatingCell", "CHANGEGLOBALSTATE");	
		
		// A local copy of the field that nothing below reads.
		HomeFragmentPagerActivity parentActivity = this.parentActivity;
		
		// getString turns a JSON null into the text "null", so that case is skipped along with a
		// banner that never loaded.
		if (url_jObj != null && !url_jObj.equals("null")){
			Log.d("Mixpanel", url_jObj);
			FenverexGlobals globals = FenverexGlobals.getInstance();
			JSONObject itemProps = new JSONObject();
			try
			{
			    itemProps.put("action", url_jObj);						    

			}			
			catch ( JSONException json )
			{
			    json.printStackTrace();
			}
			globals.mMixpanel.track("BlueBanner", itemProps);
			
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( url_jObj ) );
			mAppContext.startActivity(browserIntent);
		}
	}
	
	/**
	 * Warms Picasso's cache with a resized, center-cropped copy and no target. It does nothing
	 * while the list is flinging or when there is no cached URL.
	 */
	public void prefetchImage(String cached_image_url, final String image_url, final int height, final int width) {
		
		if (interrupted || cached_image_url == null || cached_image_url.equals("")) return;
		// Requests share TAG, so the fling pause and resume in onScrollStateChanged also covers
		// prefetches.
		picasso.load(cached_image_url).tag(TAG)
			.resize(width, height)
			.centerCrop()
			.fetch(); 
	}

	/* Loads the row image with Picasso, falling back to the primary URL if the cached one fails */
	
	public void doImageLoad(ViewHolder holder, final String image_url, String cached_image_url) {
		// Picks the target view and size from holder.posType, which must already be set for the
		// current row by the binding code: 1000x300 for big rows, 300x300 otherwise.
		ImageView curImageView;
		int h = 300; int w = 300;
		if (holder.posType == 1) {
			curImageView = holder.imageViewBig;
			h = 300; w = 1000;
		} else {
			curImageView = holder.imageView;
		}
		final int height = h; final int width = w;
		Log.d("FeedAdapter","doImageLoad called for Holder URL: " + holder.url + ", Image URL: " + image_url + ", Cached Image URL: " + cached_image_url);

		// Shows the placeholder and records the requested URL in the holder before loading.
		curImageView.setImageDrawable(loading_drawable);
		holder.url = image_url;
		
		// Cancels any load still running for this recycled view, so an earlier row's image cannot
		// arrive after this one.
		picasso.cancelRequest(curImageView);
		// Tries the cached URL first; on error the callback loads the primary URL into the same
		// view at the same size.
		if (cached_image_url != null && !cached_image_url.equals("")) {
			final ImageView view = curImageView;
			picasso.load(cached_image_url).tag(TAG)
				.resize(width, height)
				.centerCrop()
				.into(curImageView, new Callback() {

					@Override
					public void onSuccess() {

					}

					@Override
					public void onError() {
						Log.d("FeedAdapter", "Error loading cached image url, loading from primary URL: " + image_url);
						picasso.load(image_url).tag(TAG)
						.resize(width, height)
						.centerCrop()
						.into(view);
					}	         
				}); 
		} else {
			// With no cached URL the primary URL is loaded directly; the log message is shared
			// with the fallback path.
			Log.d("FeedAdapter", "Error loading cached image url, loading from primary URL: " + image_url);
			picasso.load(image_url).tag(TAG)
			.resize(width, height)
			.centerCrop()
			.into(curImageView);

		}
	}
	
	/**
	 * Loads an ad row's icon and banner at their natural size, after setting placeholders and
	 * cancelling earlier loads on both views. A null URL leaves that view showing the placeholder.
	 */
	public void doAdImageLoad(ViewHolder holder, final String icon_url, final String banner_url){
		int ih = 90;
		int iw = 90;
		int bh = 1000;
		int bw = 1000;
		
		final ImageView bannerImage = holder.banner;
		final ImageView iconImage = holder.icon;
		
		// These sizes convert dp to pixels for logging only; the loads below do not resize.
		final int icon_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ih, mAppContext.getResources().getDisplayMetrics());
		final int icon_width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iw, mAppContext.getResources().getDisplayMetrics());
		final int banner_height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bh, mAppContext.getResources().getDisplayMetrics());
		final int banner_width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bw, mAppContext.getResources().getDisplayMetrics());

		Log.d("InMobi", "doImageLoad called icon_dims: " + icon_width + ", " + icon_height + ", banner_dims: " + banner_width + ", " + banner_height);

		bannerImage.setImageDrawable(loading_drawable);
		iconImage.setImageDrawable(loading_drawable);
		// Ad rows record an empty URL in the holder, since they use two images.
		holder.url = "";
		picasso.cancelRequest(bannerImage);
		picasso.cancelRequest(iconImage);
		if (icon_url != null) {
			picasso.load(icon_url).tag(TAG)
			.into(iconImage, new Callback() {
			         @Override 
			         public void onSuccess() {

			         }

			         @Override
			         public void onError() {
			        	 // Failures are only logged; unlike doImageLoad, there is no fallback load
			        	 // for ads.
			        	 Log.e("FeedAdapter", "Error loading cached icon url, loading from primary URL: " + icon_url);

			         }
			     });
		}
		
		if (banner_url != null) {
			picasso.load(banner_url).tag(TAG)
			.into(bannerImage, new Callback() {
			         @Override 
			         public void onSuccess() {

			         }

			         @Override
			         public void onError() {
			        	 Log.e("FeedAdapter", "Error loading cached banner url, loading from primary URL: " + banner_url);
			         }
			     });
		}
	}
	
	
	
	
	/**
	 * One extra position for the footer/spinner row.
	 */
	@Override
	public int getCount() {
		return mRows.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// The footer position has no item and returns null.
		return (position < mRows.size() ? mRows.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Empty: paging is left to other code.
	 */
	@Override
	protected void onScrollNext() {
	}

	/**
	 * Posted to the UI thread so other threads may call it; mRows is emptied later, not before
	 * this method returns.
	 */
	public void clear() {
		mAppContext.runOnUiThread(new Runnable() {
		     public void run() {
		    	 Log.d("FeedAdapter", "clear() called");
		 		Log.d("RatingCell", "before - FAdapter numRows: "+mRows.size());
		    	 mRows.clear();
		    
		 		Log.d("RatingCell", "before - FAdapter numRows: "+mRows.size());
		 		notifyDataSetChanged();
		     }
		});
	}
	/**
	 * Pauses all TAG requests when a fling starts and resumes them on the first state change that
	 * is not a fling.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			if (!interrupted) {
				interrupted = true;
				picasso.pauseTag(TAG);
			}
		} else if (interrupted) {
			interrupted = false;
			picasso.resumeTag(TAG);
		}
	}
	
	/**
	 * The first two calls after a row opens only count; the third and later ones collapse the open
	 * row.
	 */
	public void onScroll() {
		if (scrollCount < 2) scrollCount++;
		else if (selected != -1){
			Log.d("FeedAdapter", "Scroll detected, resetting selectedView");
			collapseSelected();
		}
	}
	
	/**
	 * Fetches the banner JSON with a GET. The logged-in user id is read when the task is created,
	 * on the calling thread.
	 */
	class BannerTask extends AsyncTask<String,String,String> {

		StringBuilder builder=new StringBuilder();
		  
		long user_id = LocalPreferences.getLoggedInUserID(mAppContext);
		String content;
		
		@Override
		protected String doInBackground(String... url) {
		  try{  
				// The id is URL-encoded as a user_id query parameter and appended after "?".
				ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);            
				nameValuePair.add(new BasicNameValuePair("user_id", "" + user_id));
				System.out.println("Testing USERID "+user_id);
				HttpParams httpParameters = new BasicHttpParams();
				
				String dirtyurl = url[0] + "?" + URLEncodedUtils.format(nameValuePair, "utf-8");
	
				HttpClient client = new DefaultHttpClient(httpParameters);
					 
				HttpGet httpget = new HttpGet(dirtyurl);
	
				HttpResponse response = client.execute(httpget);
						 
				HttpEntity entity = response.getEntity();
				
				InputStream content = entity.getContent();

				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				
				// Lines are joined without separators; JSON does not need them.
				while((line = reader.readLine()) != null){
				      builder.append(line);
				}
				reader.close();
				client.getConnectionManager().shutdown();
		   	} catch (ClientProtocolException e) {
		    	e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		// On a network error, whatever was read so far is returned, possibly an empty string,
		// which the caller's JSON parse rejects.
		return (builder.toString());
		
		}
	}
	
	
	/**
	 * Child views of one inflated row plus per-row state; it is stored as the row view's tag and
	 * reused with the view.
	 */
	static class ViewHolder {
		/* Views of a row, kept with the row view for reuse.
		 * holder.url is the image URL last requested for the row
		 */
		TextView header_text;
		TextView header_subtext;
		TextView item_title_text;
		TextView item_title_text_big;
		TextView app_title_text_big;
		TextView item_topic_text;
		TextView item_title_text_rating_cell;
		TextView item_subtext;
		TextView item_topic_text_big;
		TextView item_subtext_big;
		TextView install_button_big_cell;
		TextView install_button_small_cell;
		ImageView item_big_bg;
		ImageView imageView;
		ImageView imageViewBig;
		ImageView item_handle_big;
		ImageView item_handle;
		ImageView rounder;
		View header;
		ImageView blueBanner_Icon;
		TextView leftButton;
		TextView rightButton;
		/**
		 * Banner cell question state: "sendEmail", "rateInStore" or "pushToAppFeed", set by the
		 * button listeners and read by completeRatingAction.
		 */
		String state;
		View ratingCell;
		ProgressBar item_spinner;
		View main_front;
		TextView sponsored_tag;
		ImageView icon;
		ImageView banner;
		TextView app_subtext_big;
		TextView app_subtext;
		RatingBar sc_stars;
		RatingBar bc_stars;
		/**
		 * Flags that choose what the banner's left and right buttons do next; binding a banner
		 * cell sets them to the transitionToApps path.
		 */
		Boolean displayNewCell;
		Boolean transitionToIntent;
		Boolean transitionToApps;
		View big_front;
		/**
		 * Last image URL requested for the row; ad rows store an empty string.
		 */
		String url;
		/**
		 * Layout type last bound to this view; doImageLoad reads it to pick the image view and
		 * size.
		 */
		int posType;
		FrameLayout cell;
	}
	
	/* Dismiss the selected (expanded) view if it exists; also called on scroll */
	public void collapseSelected() {
		// Collapses without removing the row.
		collapseSelected(false);
	}

	/**
	 * Reverses the dimming, slides the back panel out, and when the animation ends optionally
	 * removes the row, detaches the panel buttons and the list touch listener, and hides the
	 * panel.
	 */
	public void collapseSelected(boolean delete) {
		// Copies taken before the fields are reset, so the animation callback still knows which
		// row and panel to act on.
		final int s = selected;
		final View sv = selectedView;
		// With nothing open only the fields are reset, so calling it twice is harmless.
		if (sv != null) {
			dimOtherItems(s, true);
			Animation slide_out = 
					AnimationUtils.loadAnimation(mAppContext, R.anim.slide_out_right);
			sv.startAnimation(slide_out);
			
			slide_out.setAnimationListener(new Animation.AnimationListener() {
				// Guards the cleanup so it runs once, even if the end callback fires again.
				boolean done = false;
				@Override
				public void onAnimationEnd(Animation animation) {
					if (!done) {
						// delete removes the entry at the selected position through remove, which
						// posts to the UI thread and notifies the list.
						if (delete) remove(s);
						Log.d("FeedAdapter", "setBackgroundColor called");
						View sm = sv.findViewById(R.id.show_more);
						View sl = sv.findViewById(R.id.show_less);
						sm.setOnClickListener(null);
						sl.setOnClickListener(null);
						sv.clearAnimation();
						sv.setVisibility(View.GONE);
						done = true;
						// Removes the collapse-on-touch listener that was installed when the row
						// opened.
						mView.setOnTouchListener(null);


					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {}

			});
			
		}
		// Reset at once, not after the animation, so a handle tap that calls this can open a new
		// row right away.
		this.selectedView = null;
		this.selected = -1;
	}
	
	/**
	 * Only defers to the superclass.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Posted to the UI thread; pos must still be a valid index into mRows when the runnable runs.
	 */
	public void remove(final int pos) {
		mAppContext.runOnUiThread(new Runnable() {
		     public void run() {
		    	 Log.d("RatingCell", "before - in FAdapter remove. numRows: "+mRows.size());
		    	 mRows.remove(pos);
		 		Log.d("RatingCell", "before - FAdapter numRows: "+mRows.size());
		    	 notifyDataSetChanged();
		     }
		});

	}
	
	/* Dims the list and every visible row except the one at pos,
	 * or reverses the dimming when reverse is set.
	 * mView has to be set before this is called.
	 * */
	public void dimOtherItems(int pos, boolean reverse) {

		// A list header takes the first child slot, so the row position is shifted by one to match
		// list positions.
		if (headeroffset) pos++;
		Log.d("FeedAdapter", "dimOtherItems called for "+pos + "," + reverse);
		// Animates the list and its parent between white and gray over 200 ms, toward gray when
		// dimming and back when reversing.
		if (reverse) {
			animateBackground(mView, Color.parseColor("#888888"), Color.parseColor("#FFFFFF"));
		} else {
			animateBackground(mView, Color.parseColor("#FFFFFF"), Color.parseColor("#888888"));
		}
		if (reverse) {
			animateBackground(((View)mView.getParent()), Color.parseColor("#888888"), Color.parseColor("#FFFFFF"));
		} else {
			animateBackground(((View)mView.getParent()), Color.parseColor("#FFFFFF"), Color.parseColor("#888888"));
		}
		
		// Only the forward pass collects views, so the reverse pass undoes exactly the views
		// dimmed before, even if the list has scrolled since.
		if (!reverse) {
			mFirst = mView.getFirstVisiblePosition();
			mLast = mView.getLastVisiblePosition();
			for (int i = mFirst; i <= mLast; i++ ) {
				if (i != pos) {
					// Converts a list position into a child index among the visible rows.
					int childIndex = i - mFirst;
					if (childIndex < 0 || childIndex > mView.getChildCount()) continue;
					View v = mView.getChildAt(childIndex);
					// Headers (type 0) and the footer (type 3) are never dimmed.
					if (v != null && getTypeForPosition(i) != 0 && getTypeForPosition(i) != 3) {
						View dimmer = v.findViewById(R.id.dimmer);
						
						if (dimmer != null) {
							viewsDimmed.add(dimmer);
						}
					}
				} else {
					// The expanded row must be visible, because its child is read without a null
					// check to save its rounder background.
					int childIndex = i - mFirst;
					ImageView iv = (ImageView) mView.getChildAt(childIndex).findViewById(R.id.row_list_rounder);
					drawableDimmed = iv.getBackground();
				}
			}
		}
		
		// Dimmers fade between transparent and translucent black; they are made visible in both
		// directions and left visible after reversing.
		for (View dimmer : viewsDimmed) {
			dimmer.setVisibility(View.VISIBLE);
			if (reverse) {
				animateBackground(dimmer, Color.parseColor("#77000000"), Color.parseColor("#00000000"));
			} else {
				animateBackground(dimmer, Color.parseColor("#00000000"), Color.parseColor("#77000000"));
			}
		}
		
		// The expanded row's frame is darkened from 0xFF to 0x88 and brought back on reverse, when
		// the filter is removed at the end.
		if (reverse) {
			animateColorFilter(drawableDimmed, 0x88, 0xFF);
		} else {
			animateColorFilter(drawableDimmed, 0xFF, 0x88);
		}

		// Clears the saved views after reversing, so the next dimming starts fresh.
		if (reverse) {
			drawableDimmed = null;
			viewsDimmed.clear();
		}
	}
	
	
	/**
	 * Animates a gray level over 200 ms and applies it as a multiply filter. Reaching or
	 * cancelling toward 0xFF removes the filter, and a null drawable is skipped.
	 */
	public void animateColorFilter(final Drawable drawable, int colorFrom, final int colorTo) {
		// ArgbEvaluator reads the ints as ARGB; with 0xFF and 0x88 only the low byte changes, so
		// the value stays a plain 0 to 255 level. Example: halfway from 0xFF to 0x88 gives
		// (255+136)/2, about 195.
		ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
		 colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

		 @Override
		 public void onAnimationUpdate(ValueAnimator animator) {
			 int i = (Integer) animator.getAnimatedValue();
			 // Each frame multiplies the drawable by the gray rgb(i, i, i); 255 leaves it
			 // unchanged.
			 if (drawable != null) drawable.setColorFilter(Color.rgb(i, i, i), PorterDuff.Mode.MULTIPLY);
		 }

		 });
		 colorAnimation.addListener(
                 new Animator.AnimatorListener() {
                 @Override
                 public void onAnimationCancel(Animator animator) {
                     if (colorTo == 0xFF && drawable != null) drawable.setColorFilter(null);
                 }

                 @Override
                 public void onAnimationEnd(Animator animator) {
                	 // Ending toward 0xFF removes the filter instead of leaving a full-white
                	 // multiply in place.
                	 if (colorTo == 0xFF && drawable != null) drawable.setColorFilter(null);
                 }

                 @Override public void onAnimationRepeat(Animator animator) {}
                 @Override public void onAnimationStart(Animator animator) {}
             });
		 colorAnimation.setDuration(200);
		 colorAnimation.start();
	}
	
	/**
	 * Animates a view's background between two ARGB colors over 200 ms. The end handlers hide the
	 * view only when colorTo equals 0xFF exactly.
	 */
	public void animateBackground(final View v, int colorFrom, final int colorTo) {
		ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
		 colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

		 @Override
		 public void onAnimationUpdate(ValueAnimator animator) {
			 // Each frame sets the interpolated ARGB color as the view's background.
			 v.setBackgroundColor((Integer)animator.getAnimatedValue());
		 
		 }

		 });
		 colorAnimation.addListener(
                 new Animator.AnimatorListener() {
                 @Override
                 public void onAnimationCancel(Animator animator) {
                     if (colorTo == 0xFF && v != null) v.setVisibility(View.GONE);
                 }

                 @Override
                 public void onAnimationEnd(Animator animator) {
                      // The same check runs on cancel and on end, so an interrupted animation
                      // leaves the view in the same final state.
                      if (colorTo == 0xFF && v != null) v.setVisibility(View.GONE);
                 }

                 @Override public void onAnimationRepeat(Animator animator) {}
                 @Override public void onAnimationStart(Animator animator) {}
             });
		 colorAnimation.setDuration(200);
		 colorAnimation.start();
	}
}
