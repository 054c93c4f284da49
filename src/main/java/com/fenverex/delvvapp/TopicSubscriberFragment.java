/*
 * Shows a list of topics and keywords the user can subscribe to or drop, in one of several tabs
 * chosen by the fragment's arguments. doPopulation reads those arguments and picks a fill method;
 * each fill empties dataList and its side lists, then loads rows from a server request or from the
 * user profile held in FenverexGlobals. TestAdapter draws dataList, taking each row's background
 * from imageList and, on the my-topics tab, its picture from imageURLList by the same position,
 * which is why fills append to these lists together. Ticking or unticking a row's checkbox sends
 * the change to the server, updates the cached profile and records an analytics event.
 * needsPopulation, populating and refreshing stop repeated or overlapping fills.
 */
package com.fenverex.delvvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenverex.delvvapp.views.SwipeRefreshLayout;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.inmobi.commons.InMobi;
import com.nhaarman.listviewanimations.itemmanipulation.AnimateAdditionAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.AnimateDismissAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the checkbox listener for every keyword and topic row and as the pull-to-refresh
 * listener of its swipe container.
 */
public class TopicSubscriberFragment extends Fragment
    implements CompoundButton.OnCheckedChangeListener, SwipeRefreshLayout.OnRefreshListener {

	private static int save= -1;
	AnimateAdditionAdapter<Entry> additionAdapter;
	public ListView listView;
	SwipeRefreshLayout swipeLayout;

	
	/**
	 * Background images for rows; getRandomBGResource draws from this array unless user_variant is
	 * 1, and onCreateView caches each one in drawables.
	 */
	Integer[]resources = {R.drawable.shutterstock_0,
			R.drawable.shutterstock_1,
			R.drawable.shutterstock_10,			
			R.drawable.shutterstock_11,
			R.drawable.shutterstock_12,
			R.drawable.shutterstock_13,
			R.drawable.shutterstock_14,
			R.drawable.shutterstock_15,
			R.drawable.shutterstock_16,
			R.drawable.shutterstock_17,
			R.drawable.shutterstock_18,
			R.drawable.shutterstock_2,
			R.drawable.shutterstock_3,
			R.drawable.shutterstock_4,
			R.drawable.shutterstock_5,
			R.drawable.shutterstock_6,
			R.drawable.shutterstock_7,
			R.drawable.shutterstock_8,
			R.drawable.shutterstock_9,
	};
	
	/**
	 * Drawables keyed by resource id, filled in onCreateView, so getView can set a background
	 * without decoding it on each bind.
	 */
	HashMap<Integer,Drawable> drawables = new HashMap<Integer,Drawable>(); 

	/**
	 * Row layout inflated by TestAdapter.getView; the my-topics tab swaps it for
	 * inflater_list_topic, which also switches on picture and background loading and the dismiss
	 * animation in onCheckedChanged.
	 */
	public int layout = R.layout.inflater_list_column_sm_txt;  
	/**
	 * Id of the row's image view; while it is R.id.image, getView shows fixed icons and never
	 * reads imageList or imageURLList.
	 */
	public int img = R.id.image;
	
	/**
	 * Child fragment shown in the my-topics header; while it is non-null the header already
	 * exists, and onDestroyView resets it.
	 */
	public TopicSelectorFragment myTSF = null;
	
    /**
     * With no arguments, doPopulation falls through to populateListView(), which loads the
     * combined recommended and trending list.
     */
    static public TopicSubscriberFragment newInstance() {
		TopicSubscriberFragment f = new TopicSubscriberFragment();

		Bundle args = new Bundle();

		Log.d("TopicSubscriberFragment", "newInstance called");

		f.setArguments(args);

		return f;
	}

	/**
	 * Runs when the pager shows or hides this tab, and does nothing until onAttach has made the
	 * adapter. Once visible, it refills after 2000 ms either when the first fill is still pending
	 * or when a fill ran but left the adapter with no rows at all.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		Log.d(TAG, "setUserVisibleHint called");
		if (isVisibleToUser && this.needsPopulation && this.adapter != null) {
			Log.d(TAG, "setUserVisibleHint - needsPopulation true");
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					doPopulation();
				}
			}, 2000);
		} else if (isVisibleToUser && this.adapter != null && !this.needsPopulation && this.adapter.getCount() == 0){
			Log.d(TAG, "setUserVisibleHint - needsPopulation false, empty adapter");
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					doPopulation();
				}
			}, 2000);
		}
	}

	/**
	 * doPopulation maps "topics_tab" to populateListViewMultipleFragmentsTopics, which shows at
	 * most three suggestions.
	 */
	static public TopicSubscriberFragment newInstanceTopics() {
		TopicSubscriberFragment f = new TopicSubscriberFragment();

		Bundle args = new Bundle();
		args.putString("type", "topics_tab");

		Log.d("TopicSubscriberFragment", "newInstance called");

		f.setArguments(args);

		return f;
	}
	
	/**
	 * "trending_tab" leads doPopulation to populateListViewMultipleFragmentsTrending.
	 */
	static public TopicSubscriberFragment newInstanceTrending() {
		TopicSubscriberFragment f = new TopicSubscriberFragment();

		Bundle args = new Bundle();
		args.putString("type", "trending_tab");

		Log.d("TopicSubscriberFragment", "newInstance called");

		f.setArguments(args);

		return f;
	}
	
	/**
	 * "my_topics_tab" gets the header with the add button and the child selector in onCreateView,
	 * and its rows are built from the user profile.
	 */
	static public TopicSubscriberFragment newInstanceMyTopics() {
		TopicSubscriberFragment f = new TopicSubscriberFragment();

		Bundle args = new Bundle();
		args.putString("type", "my_topics_tab");

		Log.d("TopicSubscriberFragment", "newInstance called");

		f.setArguments(args);
		
		// Still null here; onAttach stores the adapter once it has made it.
		FenverexGlobals.getInstance().topic_view_adapter = f.adapter;

		return f;
	}

	/**
	 * "all_keywords" lists the cached profile's keywords and topics without any request.
	 */
	static public TopicSubscriberFragment newInstanceAllKeywords() {
		TopicSubscriberFragment f = new TopicSubscriberFragment();

		Bundle args = new Bundle();
		args.putString("type", "all_keywords");

		Log.d("TopicSubscriberFragment", "newInstance called for all keywords");

		f.setArguments(args);

		return f;
	}

	/**
	 * "recent" loads the user's recent searches and hides the add button.
	 */
	static public TopicSubscriberFragment newInstanceRecentSearches() {
		TopicSubscriberFragment f = new TopicSubscriberFragment();

		Bundle args = new Bundle();
		args.putString("type", "recent");

		Log.d("TopicSubscriberFragment", "newInstance called for recent searches");

		f.setArguments(args);

		return f;
	}

	/**
	 * The starts_with argument makes doPopulation run an autocomplete request for this prefix; it
	 * wins over any type argument.
	 */
	static public TopicSubscriberFragment newInstance(String starts_with) {
		TopicSubscriberFragment f = new TopicSubscriberFragment();

		Bundle args = new Bundle();
		args.putString("starts_with", starts_with);

		Log.d("TopicSubscriberFragment", "newInstance called with argument " + starts_with);

		f.setArguments(args);

		return f;
	}
	
	/**
	 * The runnable runs on every click of a keyword or topic row, before the feed activity opens.
	 */
	public void setSelectedCallback(Runnable callback) {
		this.callback = callback;
	}

	/**
	 * Backing list of the adapter: ArrayAdapter keeps the list it is given, so dataList.add and
	 * adapter.clear act on the same rows.
	 */
	List<Entry> dataList = new ArrayList<Entry>();

	/**
	 * Background drawable id per row, looked up by row position in getView and rerolled there when
	 * it matches the row above.
	 */
	List<Integer> imageList = new ArrayList<Integer>();

	/**
	 * Picture URL per row, filled on the my-topics tab and by AddTopicToList; an empty string
	 * marks a row with no picture or one whose load failed.
	 */
	List<String> imageURLList = new ArrayList<String>();

	/**
	 * Fills the list with autocomplete results for search. The request runs in the background;
	 * when its result arrives the "recommended" array is read, at most its first 50 names become
	 * rows, and names already in the user's keywords start ticked. The sentinel CONNECTIONERROR
	 * and any parse or cast failure both end in a single error row (type 3) carrying a retry hint.
	 */
	public void populateListView(String search) {

		// All three lists are emptied before the request so the result fills each from position 0.
		dataList.clear();
		adapter.clear();
		imageList.clear();

		HttpFetcher fetcher = new HttpFetcher(getActivity(),
				new HttpFetcher.FetcherCallback() {
					@Override
					public void onPostExecute(String result) {
						try {
							Log.d("TopicSubscriberFragment", result);
							if (!result.equals("CONNECTIONERROR")) {
								ObjectMapper mapper = new ObjectMapper();
								TypeReference<LinkedHashMap<String, Object>> typeRef = new TypeReference<LinkedHashMap<String, Object>>() {
								};

								LinkedHashMap<String, Object> map = mapper
										.readValue(result, typeRef);

								// A missing "recommended" key yields null; iterating it throws,
								// and the catch below turns that into the error row.
								List<Object> recommended = (List<Object>) map
										.get("recommended");

								// The loop still walks every element, but only positions 0 to 49
								// become rows.
								int max = 50;

								int pos = 0;
								for (Object r : recommended) {
									if (pos < max) {
										Entry e = new Entry(
												(String) r);
										if (FenverexGlobals.getInstance().user.keywords != null
												&& FenverexGlobals.getInstance().user.keywords.contains(r))
											e.selected = true;
										dataList.add(e);
										// getRandomBGResource compares with the last stored
										// background, so each appended row differs from the one
										// above it.
										int res = getRandomBGResource();
										imageList.add(res);
									}
									pos++;
								}

								adapter.notifyDataSetChanged();
							} else {
								String text = "There was a problem loading this data. Pull to refresh when your internet connection is available." ;
								Entry et = new Entry(text);
								et.type=3;
								dataList.add(et);
								int res = getRandomBGResource();
								imageList.add(res);
								adapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							String text = "There was a problem loading this data. Pull to refresh when your internet connection is available." ;
							Entry et = new Entry(text);
							et.type=3;
							dataList.add(et);
							int res = getRandomBGResource();
							imageList.add(res);

							adapter.notifyDataSetChanged();
						}

					}
				});
		fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { "keyword_autocomplete", search });
		
		// Cleared at once, not when the result arrives, so setUserVisibleHint and onCreateView
		// stop scheduling fills while the request is in flight.
		this.needsPopulation = false;

	}
	
	/**
	 * Builds the list straight from the cached profile: every keyword, then every topic as
	 * "name:id", all ticked. No background is queued; this tab keeps the R.id.image layout, under
	 * which getView never reads imageList. Without a profile or its keywords it shows the error
	 * row and starts loading the globals, and a pull to refresh tries again.
	 */
	public void populateListViewAllKeywords() {
		
		Log.d("TopicSubscriberFragment", "populateListViewAllKeywords called");
		
		dataList.clear();
		adapter.clear();
		imageList.clear();

		if (FenverexGlobals.getInstance().user != null && FenverexGlobals.getInstance().user.keywords != null) {
			for (String kw : FenverexGlobals.getInstance().user.keywords) {
				Entry e = new Entry(kw);
				e.selected = true;
				dataList.add(e);
			}
			
			for (Topic t : FenverexGlobals.getInstance().user.topics) {
				String kw = t.name + ":" + t.id;
				Entry e = new Entry(kw);
				e.selected = true;
				dataList.add(e);
			}
		
			// Only the success path clears the flag, so after a failure the next time the tab
			// becomes visible it is filled again.
			needsPopulation = false;
			
			adapter.notifyDataSetChanged();
		} else {
			String text = "There was a problem loading this data. Pull to refresh when your internet connection is available." ;
			Entry et = new Entry(text);
			et.type=3;
			dataList.add(et);
			adapter.notifyDataSetChanged();
			
			FenverexGlobals.getInstance().initialize(getActivity());
		}

	}
	
	/**
	 * Same flow as the autocomplete fill, but reads the "recent" array of the recent_searches
	 * request, also capped at 50 rows.
	 */
	public void populateListViewRecentSearches() {

		dataList.clear();
		adapter.clear();
		imageList.clear();

		HttpFetcher fetcher = new HttpFetcher(getActivity(),
				new HttpFetcher.FetcherCallback() {
					@Override
					public void onPostExecute(String result) {
						try {
							if (!result.equals("CONNECTIONERROR")) {
								Log.d("TopicSubscriberFragment", result);

								ObjectMapper mapper = new ObjectMapper();
								TypeReference<LinkedHashMap<String, Object>> typeRef = new TypeReference<LinkedHashMap<String, Object>>() {
								};

								LinkedHashMap<String, Object> map = mapper
										.readValue(result, typeRef);

								List<Object> recent = (List<Object>) map
										.get("recent");

								int max = 50;

								int pos = 0;
								for (Object r : recent) {
									if (pos < max) {
										Entry e = new Entry(
												(String) r);
										if (FenverexGlobals.getInstance().user.keywords != null
												&& FenverexGlobals.getInstance().user.keywords.contains(r))
											e.selected = true;
										dataList.add(e);
										int res = getRandomBGResource();
										imageList.add(res);
									}
									pos++;
								}

								adapter.notifyDataSetChanged();
							} else {
								String text = "There was a problem loading this data. Pull to refresh when your internet connection is available." ;
								Entry et = new Entry(text);
								et.type=3;
								dataList.add(et);
								adapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							String text = "There was a problem loading this data. Pull to refresh when your internet connection is available." ;
							Entry et = new Entry(text);
							et.type=3;
							dataList.add(et);
							int res = getRandomBGResource();
							imageList.add(res);
							
							adapter.notifyDataSetChanged();
						}

					}
				});
		fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { "recent_searches" });

		this.needsPopulation = false;
	}
	
	/**
	 * Fills the suggested-topics tab from get_suggested_keywords, keeping only the first three
	 * "recommended" names. The Entry type decides the tick: type 1 rows are ticked when the name
	 * is among the user's keywords, type 2 rows when a Topic with the row's id and name is among
	 * the user's topics, which rests on Topic's equality.
	 */
	private void populateListViewMultipleFragmentsTopics() {
		
		Log.d("TopicSubscriberFragment", "populateListViewMultipleFragmentsTopics called");
		
		dataList.clear();
		adapter.clear();
		imageList.clear();
		
		HttpFetcher fetcher = new HttpFetcher(getActivity(), new HttpFetcher.FetcherCallback() {
			@Override
			public void onPostExecute(String result) {
				try {
					Log.d("TopicSubscriberFragment", result);
					if (!result.equals("CONNECTIONERROR")) {
						ObjectMapper mapper = new ObjectMapper();
						TypeReference<LinkedHashMap<String, Object>> typeRef = new TypeReference<LinkedHashMap<String, Object>>() {
						};

						LinkedHashMap<String, Object> map = mapper
								.readValue(result, typeRef);

						List<Object> recommended = (List<Object>) map
								.get("recommended");

						int max = 3;

						int pos = 0;
						for (Object r : recommended) {
							if (pos < max) {
								Entry e = new Entry(
										(String) r);
								
								if (e.type == 1) {
									if (FenverexGlobals.getInstance().user.keywords != null
											&& FenverexGlobals.getInstance().user.keywords.contains(r))
										e.selected = true;
								} else if (e.type == 2) {
									Topic t = new Topic();
									t.id = e.id;
									t.name = e.name;
									if (FenverexGlobals.getInstance().user.topics != null
											&& FenverexGlobals.getInstance().user.topics.contains(t))
										e.selected = true;
								}
								dataList.add(e);
								int res = getRandomBGResource();
								imageList.add(res);
							}
							pos++;
						}

						adapter.notifyDataSetChanged();
					} else {
						String text = "" ;
						Entry et = new Entry(text);
						et.type=3;
						dataList.add(et);
						int res = getRandomBGResource();
						imageList.add(res);
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					String text = "There was a problem loading this data. Pull to refresh when your internet connection is available." ;
					Entry et = new Entry(text);
					et.type=3;
					dataList.add(et);
					int res = getRandomBGResource();
					imageList.add(res);
					
					adapter.notifyDataSetChanged();
				}

			}
		});
		fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { "get_suggested_keywords" });

		this.needsPopulation = false;
	}
	
	/**
	 * Reports whether the adapter has no row with a non-empty name. Zero rows gives true, and so
	 * does a list holding only blank rows, such as the empty-text error row; the first named row
	 * ends the scan with false.
	 */
	boolean checkEmpty() {
		int count = adapter.getCount();
		for (int i = 0 ; i < count ; i++) {
			Entry e = adapter.getItem(i);
			if (e != null && e.name != null && e.name.length() > 0) {
				Log.d("TopicSubscriberFragment", "found non-empty entry in adapter at position " + i + ": " + e.name);
				return false;
			}
		}
		return true;
	}

	/**
	 * True from the moment a My Topics fill is scheduled until that fill has finished.
	 */
	private boolean populating = false;
	
	/**
	 * Rebuilds My Topics after 100 ms, but only when the adapter is empty or holds only nameless
	 * entries. The populating flag stops overlapping runs. It is reset when the run ends: after the
	 * profile callback, after the onboarding loop, or at once when the list needs no rebuild.
	 */
	private void populateListViewMultipleFragmentsMyTopics() {
		
		Log.d("TopicSubscriberFragment", "populateListViewMultipleFragmentsMyTopics called");
		
		if (populating)
			return;
		
		populating = true;
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				
				synchronized (adapter) {
					
					// A count of zero alone would miss the blank error row; checkEmpty covers it,
					// so only a list that already shows named rows is left untouched.
					if ((adapter != null && adapter.getCount() == 0) || (checkEmpty())) {
						
						Log.d("TopicSubscriberFragment", "adapter currently empty, repopulating");
				
						// All four lists are cleared so positions in dataList, imageList and
						// imageURLList restart together.
						dataList.clear();
						adapter.clear();
						imageList.clear();
						imageURLList.clear();
					
						// The profile path runs when a user exists and either its topics are
						// loaded or there is no onboarding list; otherwise the onboarding list
						// supplies the rows.
						if (FenverexGlobals.getInstance().user != null && (FenverexGlobals.getInstance().user.topics != null || FenverexGlobals.getInstance().initial_topics == null)) {
					
							// The fill waits until user.whenPopulated runs this runnable, and
							// populating stays true until then, so further calls return early.
							FenverexGlobals.getInstance().user.whenPopulated(
									new Runnable() {
								@Override
								public void run() {
							
									Log.d("TopicSubscriberFragment", "User profile populated");
											
									if (FenverexGlobals.getInstance().user.keywords != null) {
										Log.d("TopicSubscriberFragment", "" + FenverexGlobals.getInstance().user.keywords);
										for (String kw : FenverexGlobals.getInstance().user.keywords) {
									
											Entry e = new Entry(kw);
											e.type =1;
											e.selected = true;
											dataList.add(e);
											int res = getRandomBGResource();
											imageList.add(res);
											// Keyword pictures are found by name: "Space Travel"
											// becomes img_server_base +
											// "topic_images/space%20travel.jpg".
											String topic_name = kw.toLowerCase().replace(" ", "%20");
											imageURLList.add(FenverexGlobals.getInstance().img_server_base + "topic_images/" + topic_name + ".jpg");
										}
								
										Log.d("TopicSubscriberFragment", "" + FenverexGlobals.getInstance().user.topics);
										// Topic rows keep their id so a later untick can rebuild
										// the matching Topic, and they take their picture URL from
										// the topic itself.
										for (Topic t : FenverexGlobals.getInstance().user.topics) {
											Entry e = new Entry(t.name);
											e.type=2;
											e.id = t.id;
											e.selected  = true;
											dataList.add(e);
											int res = getRandomBGResource();
											imageList.add(res);
											imageURLList.add(t.imageURL);
										}

										adapter.notifyDataSetChanged();
									} else {
										Log.e("TopicSubscriberFragment", "Error - this should never happen");
										String text = "" ;
										Entry et = new Entry(text);
										et.type=3;
										dataList.add(et);
										int res = getRandomBGResource();
										imageList.add(res);
										// An empty URL makes getView skip the network and draw the
										// row's background.
										imageURLList.add("");
										adapter.notifyDataSetChanged();
									}
									
									populating = false;
								}
							});
						} else {
							Log.d("TopicSubscriberFragment", "Populating from initial_topics list (onboarding)");
							// With no profile yet and no onboarding list nothing shows; the empty list
							// is populated again when the tab shows or resumes.
							ArrayList<Topic> initial = FenverexGlobals.getInstance().initial_topics != null ? FenverexGlobals.getInstance().initial_topics : new ArrayList<Topic>();
							for (Topic t : initial) {
								Entry e = new Entry(t.name);
								// An onboarding id of -1 marks a plain keyword (type 1); any other
								// id is a topic (type 2).
								if (t.id == -1) {
									e.type=1;
								} else {
									e.type =2;
								}
								e.id = t.id;
								e.selected = true;
								dataList.add(e);
								int res = getRandomBGResource();
								imageList.add(res);
								imageURLList.add(t.imageURL);
							}

							populating = false;
						}
					} else {
						populating = false;
					}
				}
			}
					
		}, 100);
			

					
		// Set when the fill is scheduled, before the delayed run, so a visibility change does not
		// queue a second fill.
		this.needsPopulation = false;
	}
	
	/**
	 * Fills the trending tab from the "trending" array of get_suggested_keywords, with no cap on
	 * the number of rows; names already in the user's keywords start ticked.
	 */
	private void populateListViewMultipleFragmentsTrending() {
		
		Log.d("TopicSubscriberFragment", "populateListViewMultipleFragments called");
		
		dataList.clear();
		adapter.clear();
		imageList.clear();
		
		HttpFetcher fetcher = new HttpFetcher(getActivity(), new HttpFetcher.FetcherCallback() {
			@Override
			public void onPostExecute(String result) {
				try {
					if (!result.equals("CONNECTIONERROR")) {
						Log.d("TopicSubscriberFragment", result);
						
						ObjectMapper mapper = new ObjectMapper();
						TypeReference<LinkedHashMap<String, Object>> typeRef = new TypeReference<LinkedHashMap<String, Object>>() {
						};

						LinkedHashMap<String, Object> map = mapper
								.readValue(result, typeRef);

						List<Object> trending = (List<Object>) map
								.get("trending");

						for (Object r : trending) {
							Entry e = new Entry((String)r);
							if (FenverexGlobals.getInstance().user.keywords != null && FenverexGlobals.getInstance().user.keywords.contains(r))
								e.selected = true;

							dataList.add(e);

							int res = getRandomBGResource();
							imageList.add(res);
						}
						
						adapter.notifyDataSetChanged();
					} else {
						String text = "" ;
						Entry et = new Entry(text);
						et.type=3;
						dataList.add(et);
						int res = getRandomBGResource();
						imageList.add(res);
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					String text = "There was a problem loading this data. Pull to refresh when your internet connection is available." ;
					Entry et = new Entry(text);
					et.type=3;
					dataList.add(et);
					int res = getRandomBGResource();
					imageList.add(res);
					
					adapter.notifyDataSetChanged();
				}

			}
		});
		fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { "get_suggested_keywords" });
		
		this.needsPopulation = false;
	}
	
	/**
	 * Builds the combined list: a header, up to 50 recommended rows ticked by the same keyword or
	 * topic test as the topics tab, a "Trending" header, then every trending row. Any failure
	 * leaves a single error row with the retry message.
	 */
	private void populateListViewUnconditional() {
		
		Log.d("TopicSubscriberFragment", "populateListViewUnconditional called");
		
		dataList.clear();
		adapter.clear();
		imageList.clear();

		HttpFetcher fetcher = new HttpFetcher(getActivity(), new HttpFetcher.FetcherCallback() {
			@Override
			public void onPostExecute(String result) {
				try {
					if (!result.equals("CONNECTIONERROR")) {
						Log.d("TopicSubscriberFragment", result);

						ObjectMapper mapper = new ObjectMapper();
						TypeReference<LinkedHashMap<String, Object>> typeRef = new TypeReference<LinkedHashMap<String, Object>>() {
						};

						LinkedHashMap<String, Object> map = mapper
								.readValue(result, typeRef);

						List<Object> recommended = (List<Object>) map
								.get("recommended");
						List<Object> trending = (List<Object>) map
								.get("trending");

						// Built with 0 as the second argument; getView draws rows whose type is
						// not 1, 2 or 3 as section headers, and item clicks ignore type 0.
						dataList.add(new Entry("Glean Recommended", 0));
						
						int max = 50;

						int pos = 0;
						for (Object r : recommended) {
							if (pos < max) {
								Entry e =  new Entry(
										(String) r);
								if (e.type == 1) {
									if (FenverexGlobals.getInstance().user.keywords != null
											&& FenverexGlobals.getInstance().user.keywords.contains(r))
										e.selected = true;
								} else if (e.type == 2) {
									Topic t = new Topic();
									t.id = e.id;
									t.name = e.name;
									if (FenverexGlobals.getInstance().user.topics != null
											&& FenverexGlobals.getInstance().user.topics.contains(t))
										e.selected = true;
								}
								dataList.add(e);
								int res = getRandomBGResource();
								imageList.add(res);
							}
							pos++;
						}
                        
						dataList.add(new Entry("Trending", 0));

						for (Object r : trending) {
							Entry e =  new Entry(
									(String) r);
							if (FenverexGlobals.getInstance().user.keywords != null && FenverexGlobals.getInstance().user.keywords.contains(r))
								e.selected = true;

							dataList.add(e);

							int res = getRandomBGResource();
							imageList.add(res);
						}

						adapter.notifyDataSetChanged();
					} else {
						String text = "There was a problem loading this data. Pull to refresh when your internet connection is available." ;
						Entry et = new Entry(text);
						et.type=3;
						dataList.add(et);
						int res = getRandomBGResource();
						imageList.add(res);
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					String text = "There was a problem loading this data. Pull to refresh when your internet connection is available." ;
					Entry et = new Entry(text);
					et.type=3;
					dataList.add(et);
					int res = getRandomBGResource();
					imageList.add(res);
					
					adapter.notifyDataSetChanged();
				}

			}
		});
		fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { "get_suggested_keywords" });
		
		this.needsPopulation = false;
	}

	/**
	 * Ticks depend on the user's keywords, so when the profile or its keywords are missing it asks
	 * FenverexGlobals to initialise and fills only from the completion runnable; otherwise it
	 * fills at once.
	 */
	public void populateListView() {
		
		if (FenverexGlobals.getInstance().user == null ||
				FenverexGlobals.getInstance().user.keywords == null) {
			Log.d(TAG, "global initializer called - waiting for callback");
			FenverexGlobals.getInstance().initialize(getActivity(),
					new Runnable(){
				@Override
				public void run() {
					Log.d(TAG, "FenverexGlobals populated - calling populateListViewUnconditional");
					populateListViewUnconditional();
				}});
		} else {
			Log.d(TAG, "populateListViewUnconditional called - topic data found");
			populateListViewUnconditional();
		}

	}
	
	
	/**
	 * Adds a keyword topic at the top of the list.
	 * 
	 * @param topicName - Name of topic to add
	 */
	public void AddTopicToList(String topicName) {
		
		// Puts a ticked keyword row at the top of the list, with its picture URL, and passes a
		// matching interest to the ad library.
		Log.d("TopicSubscriberFragment", "Got to addTopicToList");
		
			Entry et = new Entry(topicName);
			et.type=1;
			et.selected=true;
			// adapter.add(0, et) resolves to TestAdapter.add(int, Entry), which prepends a
			// background to imageList and the entry to dataList; the URL is prepended next so all
			// three stay aligned at position 0.
			adapter.add(0, et);
		
		String topic_name = et.name.toLowerCase().replace(" ", "%20");
		imageURLList.add(0, FenverexGlobals.getInstance().img_server_base + "topic_images/" + topic_name + ".jpg" );
		
		// The lowercased name is looked up in UserProfile.InMobiInterestMap, and a match is passed
		// to InMobi as the user's interests.
		if(UserProfile.InMobiInterestMap.containsKey(et.name.toLowerCase())){
			Log.i("InMobi", "setting interest: "+et.name+" to inmobi's : "+UserProfile.InMobiInterestMap.get(et.name.toLowerCase()));
			InMobi.setInterests(UserProfile.InMobiInterestMap.get(et.name.toLowerCase()));
		}
		
		// The overriding add writes to dataList directly and does not notify, so the list view is
		// told here.
		adapter.notifyDataSetChanged();
		
		this.needsPopulation = false;
	}
	
	/**
	 * Removes a keyword topic from the adapter.
	 * 
	 * @param topicName - Name of topic to remove
	 */
	public void RemoveTopicFromList(String topicName) {
		
		Log.d("TopicSubscriberFragment", "Got to RemoveTopicFromList");
		
		Entry et = new Entry(topicName);
		et.type=1;
		et.selected=true;
		
		// Removal matches a new Entry with the same name by equality, not the displayed instance.
		// The row's background and image URL go with it, so the rows below keep their own.
		int index = dataList.indexOf(et);
		adapter.remove(et);
		if (index >= 0) {
			// index was taken before adapter.remove, so it still names the removed row; with no
			// match it is -1 and the side lists are left alone.
			imageList.remove(index);
			if (index < imageURLList.size())
				imageURLList.remove(index);
		}
		
		adapter.notifyDataSetChanged();
		
		this.needsPopulation = false;
		
		
	}
	
	/**
	 * Opens the feed activity for a keyword, ordered by recommendations; the driver name is the
	 * name of a new Entry made from topicName, so it follows how Entry reads that string.
	 */
	public void SegueToCPDA(String topicName) {
		Entry e = new Entry(topicName);
		Intent intent = new Intent(getActivity(), ContentPagingDriverFeedActivity.class);
		intent.putExtra("sort","Recommendations");
    	intent.putExtra("driver_type","keyword");
    	intent.putExtra("driver_name",e.name);
    	startActivity(intent);
	}
	
	/**
	 * Opens the search pager without the transition animation.
	 */
	public void SegueToSPDA() {
		Intent intent = new Intent(getActivity(), SearchFragmentPagerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	private void addCell(View v, final int index, final Entry et) {
		Animation.AnimationListener al = new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				dataList.add(index, et);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

		};

		
	}

	private void deleteCell(View v, final int index, final Entry et) {
		Animation.AnimationListener al = new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				dataList.remove(et);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

		};

	}

	/**
	 * Refills after 2000 ms when the fragment comes back with no rows; a list holding only an
	 * error row is not empty here and waits for a pull to refresh.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (adapter != null && adapter.getCount() == 0) {
			Log.d("TopicSubscriberFragment", "Re-running population code, adapter currently empty");
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					doPopulation();
				}
			}, 2000);
		}
	}
	
	/**
	 * Builds the list view each time the view is created: caches the backgrounds, makes an adapter
	 * if onAttach has not, wires pull to refresh and item clicks, runs a pending fill, and on the
	 * my-topics tab adds the header, the add button and the child selector before setting the
	 * adapter.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Every background is decoded once per view creation into drawables, so getView's
		// fallbacks can set them by id.
		for (int r: resources) {
			drawables.put(r, getResources().getDrawable(r));
		}
		
		thisTSFView = inflater.inflate(R.layout.fragment_test, container,
				false);
		
		if (adapter == null) {
			Log.e("TopicSubscriberFragment", "thisTSFView NOT CREATED YET");
			adapter = new TestAdapter(getActivity(), dataList);
		}
		
		Log.i("TopicScubscriberFragment", "thisTSFView CREATED: " + thisTSFView);
		swipeLayout = (SwipeRefreshLayout) thisTSFView.findViewById(R.id.swipe_container);
        if (swipeLayout != null)
        	swipeLayout.setOnRefreshListener(this);
		listView = (ListView) thisTSFView.findViewById(R.id.topicListView);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(
				adapter);
		animationAdapter.setAbsListView(listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("TopicSubscriberFragment", "Item click on position: " + position);
				// getItemAtPosition counts header views, so the my-topics header yields null and
				// is skipped along with type 0 section headers.
				Entry e = (Entry)listView.getItemAtPosition(position);
				if (e != null && e.type != 0) {
					if (callback != null)
						callback.run();
					
					Log.d("TOPIC SUB CHECK", "TSubscriberFrag - View Item" );
					FenverexGlobals globals = FenverexGlobals.getInstance();
					// Records an analytics event with the chosen name before the feed activity
					// opens.
					JSONObject itemProps = new JSONObject();
					try {
						itemProps.put("action", "selectedFromTopicsList");
						itemProps.put("type", "topic");
						itemProps.put("topic_name", e.name);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					globals.mMixpanel.track("ViewTopic", itemProps);
					
					Intent intent = new Intent(getActivity(),
							ContentPagingDriverFeedActivity.class);
					intent.putExtra("sort","Recommendations");
					intent.putExtra("driver_type","keyword");
					intent.putExtra("driver_name",e.name);
					startActivity(intent);
				}
			}
		});
		
		
		// Runs only while no fill has run yet; dataList and the adapter live on the fragment, so a
		// recreated view shows the rows it already had.
		if (needsPopulation)
			doPopulation();
		
		if (getArguments() != null && getArguments().containsKey("type")
				&& getArguments().getString("type").equals("my_topics_tab")) {
			
			// While myTSF is set the header and child already exist; onDestroyView clears it, so a
			// recreated view builds them again.
			if (myTSF == null) {
			// create custom header view with (Recommended Topics, My Topics) labels and an add button
				View header = inflater.inflate(R.layout.topics_tab_header, null);
				listView.addHeaderView(header);
				// A tap plays a scale-up and, 100 ms in, a scale-down as one set.
				final AnimationSet as = new AnimationSet(true);
		        Animation a1 = AnimationUtils.loadAnimation(getActivity(), R.anim.scale);
		        Animation a2 = AnimationUtils.loadAnimation(getActivity(), R.anim.scaledown);
		        a2.setStartOffset(100);
		        as.addAnimation(a1);
		        as.addAnimation(a2);
				final ImageView adder = (ImageView) thisTSFView.findViewById(R.id.addtopics);
				adder.setOnClickListener(new View.OnClickListener() {
						
					@Override
					public void onClick(View v) {
						Log.d("TOPIC SUB CHECK", "TSFragment - Topic_Adder_Start");
						FenverexGlobals globals = FenverexGlobals.getInstance();
						JSONObject itemProps = new JSONObject();
						try {
							itemProps.put("action", "startFromTopicFeed");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						globals.mMixpanel.track("Topic_Adder_Start", itemProps);
						
						v.startAnimation(as);
						
						Handler h = new Handler();
						h.postDelayed(new Runnable() {
							public void run() {
							}
						}, 100);
						
						// The tap's analytics event and animation start before TopicAdder opens.
						Intent intent = new Intent(getActivity(), TopicAdder.class);
						startActivity(intent);
				}});
				

				// From here rows use the picture layout: getView loads backgrounds and image URLs
				// into R.id.bgimage, and unticking a row removes it with the dismiss animation.
				layout = R.layout.inflater_list_topic;
				img = R.id.bgimage;
	    		// The selector goes through the child fragment manager, so it lives and is removed
	    		// inside this fragment.
	    		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
	    		
	    		myTSF = TopicSelectorFragment.newInstanceTopics();
	    		ft.add(R.id.recommended_topics, myTSF);
	    		// commitAllowingStateLoss adds the child even if the activity has already saved
	    		// its state, instead of throwing.
	    		ft.commitAllowingStateLoss();

	    		Typeface tf1 = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Regular.ttf"); 
	    		
	    		TextView hdr1 = (TextView)header.findViewById(R.id.fenverexRecHeader);
	    		TextView hdr2 = (TextView)header.findViewById(R.id.myTopicsHeader);
	    		
	    		hdr1.setTypeface(tf1);
	    		hdr2.setTypeface(tf1);
			} 
	   }
		
		// Older Android versions need header views added before setAdapter, which is why the
		// adapter is attached last.
		listView.setAdapter(adapter);
		
		return thisTSFView;
		
	}
	

	/**
	 * Removes the child selector when the my-topics view goes away and clears myTSF, so the next
	 * onCreateView adds a fresh header and child. Other tabs do not match, and missing arguments
	 * or a missing type end in the empty catch.
	 */
	public void onDestroyView() {
	    super.onDestroyView();
	    try {
	    	if (getArguments().getString("type").equals("my_topics_tab")) {
	    		FragmentManager fm = getChildFragmentManager();
	    		FragmentTransaction ft = fm.beginTransaction();
	    		ft.remove(this.myTSF);
	    		this.myTSF = null;
	    		ft.commitAllowingStateLoss();
	    	}
	    } catch (Exception e) {
	    	
	    }
	}
	
	/**
	 * Picks the fill from the arguments: starts_with wins, then the type value, and anything
	 * unknown or absent falls back to populateListView(). The "recent" branch reads thisTSFView,
	 * so the view must already exist.
	 */
	public void doPopulation() {
		if (getArguments() != null && getArguments().containsKey("starts_with")) {
			String starts_with = getArguments().getString("starts_with");
			populateListView(starts_with);
		} else if (getArguments() != null && getArguments().containsKey("type")) {
			String type = getArguments().getString("type");
			if (type.equals("recent")) {
				((ImageView) thisTSFView.findViewById(R.id.addtopics)).setVisibility(View.GONE);
		        listView = (ListView) thisTSFView.findViewById(R.id.topicListView);
				listView.setDividerHeight(0);
				populateListViewRecentSearches();
			} else if (type.equals("all_keywords")) {
				populateListViewAllKeywords();
			} else if (type.equals("topics_tab")) {
				populateListViewMultipleFragmentsTopics();
			} else if (type.equals("my_topics_tab")) {
				Log.d("TopicSubscriberFragment", "My Topics: " + (FenverexGlobals.getInstance().user != null ? FenverexGlobals.getInstance().user.keywords : null));
				populateListViewMultipleFragmentsMyTopics();
			} else if (type.equals("trending_tab")) {
				populateListViewMultipleFragmentsTrending();
			} else {
				populateListView();
			}
		} else {
			populateListView();
		}

		
	}
	/**
	 * Adapter over dataList, remade on each onAttach and, on the my-topics tab, shared through
	 * FenverexGlobals.
	 */
	TestAdapter adapter = null;
	TestAdapter dualadapter = null;

	/**
	 * Set through setSelectedCallback and run before each feed opens.
	 */
	Runnable callback = null;
	
	/**
	 * Each attach makes a new adapter over the same dataList, so rows survive. On the my-topics
	 * tab it is published to FenverexGlobals.topic_view_adapter, replacing the null stored by
	 * newInstanceMyTopics.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		adapter = new TestAdapter(activity, dataList);
		if (getArguments() != null && "my_topics_tab".equals(getArguments().getString("type")))
			FenverexGlobals.getInstance().topic_view_adapter = adapter;
		
	}
	
	 /**
	  * Handles a tick or untick on any row. The row is found by matching the checkbox's sibling
	  * text to entry names; the last match wins and picked_index starts at 0. Ticking sends an add
	  * request and adds to the cached profile only when the item is not there yet; unticking sends
	  * a remove request, drops it from the profile and, on the picture layout, removes the row
	  * with an animation. An analytics event follows either way.
	  */
	 @Override 
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) { 

            Log.d("TopicSubscriberFragment", "onCheckedChanged called");

            // The label comes from the row's R.id.text, the view getView fills for type 1 and 2
            // rows.
            TextView tv = (TextView) ((View) buttonView.getParent()).findViewById(R.id.text);
            
            final String keyword = tv.getText().toString();

         	int picked_index = 0;
            Entry selected = null;
            for (int i = 0 ; i < adapter.getCount() ; i++) {
				Entry e = adapter.getItem(i);
				if (e.name.equals(keyword)) {
					selected = e;
					picked_index = i;
				}
            }
            
            final Entry picked = selected;
            
            Log.d("TopicSubscriberFragment", "onCheckedChanged entry picked: " + picked);

            if (isChecked) { 
                    Log.d("TopicSubscriberFragment", "onCheckedChanged isChecked is now true, adding keyword");
                	if (selected.type == 1) {
                		// The membership test prevents a second request and a duplicate in
                		// user.keywords when an already subscribed row is ticked again.
                		if (FenverexGlobals.getInstance().user.keywords != null && !FenverexGlobals.getInstance().user.keywords.contains(keyword)) {
                			HttpFetcher fetcher = new HttpFetcher(getActivity(), new HttpFetcher.FetcherCallback(){ 

                				@Override 
                				public void onPostExecute(String result) { 
                					Log.d("TopicSubscriberFragment", "JSON response: " + result); 
                				} 
                			}); 
                			fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
                				new String[] { "add_user_keyword", keyword}); 

                			FenverexGlobals.getInstance().user.keywords.add(selected.name);
                		}
                	} else if (selected.type == 2) {
                		Topic t = new Topic();
                		t.id = selected.id;
                		t.name = selected.name;
                		// Topics are compared as new Topic objects with the row's id and name, so
                		// the test rests on Topic's equality.
                		if (FenverexGlobals.getInstance().user.topics != null && !FenverexGlobals.getInstance().user.topics.contains(t)) {
                			HttpFetcher fetcher = new HttpFetcher(getActivity(), new HttpFetcher.FetcherCallback(){ 

                				@Override 
                				public void onPostExecute(String result) { 
                					Log.d("TopicSubscriberFragment", "JSON response: " + result); 
                				} 
                			}); 
                			fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
                				new String[] { "add_user_to_collection", "" + t.id}); 

                			FenverexGlobals.getInstance().user.topics.add(t);
                		}
                	}
                	if (selected != null) {
                		selected.selected = true;
                	}
            } else { 
                    Log.d("TopicSubscriberFragment", "onCheckedChanged isChecked is now false, removing");
                	if (selected.type == 1) {
                		Log.d("TopicSubscriberFragment", "onCheckedChanged - removing keyword topic");
                		if (FenverexGlobals.getInstance().user.keywords != null && FenverexGlobals.getInstance().user.keywords.contains(keyword)) {
            				HttpFetcher fetcher = new HttpFetcher(getActivity(), new HttpFetcher.FetcherCallback(){ 

	            				@Override 
	            				public void onPostExecute(String result) { 
	            					Log.d("TopicSubscriberFragment", "JSON response: " + result); 
	            				} 
	            			}); 
	            			fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
	            				new String[] { "remove_user_keyword", keyword}); 
                			FenverexGlobals.getInstance().user.keywords.remove(selected.name);
                			// Only the picture layout removes the row; on other layouts the row
                			// stays and only its tick changes.
                			if (layout == R.layout.inflater_list_topic) {
                			AnimateDismissAdapter dismissAdapter = new AnimateDismissAdapter(adapter, new 
								OnDismissCallback() { 
									@Override
									public void onDismiss(AbsListView arg0, int[] arg1) {
										Log.d(TAG, "Got through dismiss adapter, removing: " + picked.name);
										adapter.notifyDataSetChanged(); 
									}
							});

                			// The side lists and dataList are trimmed before the animation starts,
                			// so the rows below shift up together; the dismiss callback only
                			// notifies the adapter.
                			imageList.remove(picked_index);
                			dataList.remove(picked);
                			// The URL list is trimmed only when it reaches this index, since it
                			// can be shorter than dataList or empty.
                			if (imageURLList.size() > 0 && picked_index < imageURLList.size())
                					imageURLList.remove(picked_index);

                			dismissAdapter.setAbsListView(listView);
                			dismissAdapter.animateDismiss(picked_index);

                			Log.d(TAG, "Got to dismiss adapter");
                			}
                		}
                	} else if (selected.type == 2) {
                		Log.d("TopicSubscriberFragment", "onCheckedChanged - removing fixed topic");
                		Topic t = new Topic();
                		t.id = selected.id;
                		t.name = selected.name;
                		if (FenverexGlobals.getInstance().user.topics != null && FenverexGlobals.getInstance().user.topics.contains(t)) {
                			Log.d("TopicSubscriberFragment", "onCheckedChanged - topic found");
                			HttpFetcher fetcher = new HttpFetcher(getActivity(), new HttpFetcher.FetcherCallback(){ 

                				@Override 
                				public void onPostExecute(String result) { 
                					Log.d("TopicSubscriberFragment", "JSON response: " + result); 
                				} 
                			}); 
                			fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
                				new String[] { "delete_collection", "" + t.id}); 

                			
                			FenverexGlobals.getInstance().user.topics.remove(t);

                			if (layout == R.layout.inflater_list_topic) {
                			AnimateDismissAdapter dismissAdapter = new AnimateDismissAdapter(adapter, new 
								OnDismissCallback() { 
									@Override
									public void onDismiss(AbsListView arg0, int[] arg1) {
										
										
										
										adapter.notifyDataSetChanged(); 
										Log.d(TAG, "Got through dismiss adapter, removing: " + picked.name);
										
									}
							});
                			Log.d(TAG, "listView to remove: " + listView);
                			imageList.remove(picked_index);
                			dataList.remove(picked);
                			if (imageURLList.size() > 0 && picked_index < imageURLList.size())
                					imageURLList.remove(picked_index);

                			
                			dismissAdapter.setAbsListView(listView);
                			dismissAdapter.animateDismiss(picked_index);

                			Log.d(TAG, "Got to dismiss adapter");
                			
                			}
            				
                		} else {
                			// Nothing is sent or removed here; only the row's selected flag
                			// changes below.
                			Log.e("TopicSubscriberFragment", "onCheckedChanged - ERROR topic not found in globals list");
                		}
                	}
                	if (selected != null) {
                		selected.selected = false;
                	}
            } 
            
            // page is the tab type from the arguments, or "topics" when there is none; type is
            // "keyword" for type 1 rows and "topic" otherwise.
            String action = null;
            String type = null;
    		String page = null;
    		    		
            Log.d("TopicSubscriberFragment", "via TSC");
			
    		if (isChecked) {
				action = "add";
				if (selected.type == 1) {type = "keyword";}else{type="topic";}
				
				if (getArguments() != null && getArguments().containsKey("type")) {page = getArguments().getString("type");}
				
			} else { 
				action ="remove";
				if (selected.type == 1) {type = "keyword";}else{type="topic";}
				
				if (getArguments() != null && getArguments().containsKey("type")) {page = getArguments().getString("type");}
			} 
			if (page == null){
				page = "topics";
			}
			Log.d("TopicSubscriberFragment", "msg: " + page);
            Log.d("TOPIC SUB CHECK", "TSubscriberFrag - Subscribe" );
			FenverexGlobals globals = FenverexGlobals.getInstance();
			JSONObject itemProps = new JSONObject();
			try {
				itemProps.put("page", page);
				itemProps.put("action", action);
				itemProps.put("type", type);
				itemProps.put("topic_name", keyword);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			globals.mMixpanel.track("Subscribe", itemProps);
			// The shared refresh_recommendations flag is set after every change, ticked or
			// unticked.
			FenverexGlobals.getInstance().refresh_recommendations = true;
        } 


	/**
	 * Adapter over dataList that inflates its own rows, so the resource id 0 handed to
	 * ArrayAdapter is not used; it implements Insertable so rows can be inserted at a given index
	 * through add(int, Entry).
	 */
	class TestAdapter extends ArrayAdapter<Entry>
			implements AnimateAdditionAdapter.Insertable<Entry> {

		private LayoutInflater inflater;

		public TestAdapter(Context context, List<Entry> dataList) {
			super(context, 0, dataList);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * The font is loaded when the adapter is built, which goes through getActivity() and so
		 * needs the fragment attached.
		 */
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),"HelveticaNeue-Light.otf");
       
		/**
		 * Every type inflates the same layout and caches the same views in a ViewHolder, so a
		 * recycled row can be reused for any type; only the visible section and the text view
		 * change. Type 3 shows the error section, 1 and 2 the checkbox row with an image, and any
		 * other type the header section.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			Entry e = getItem(position);
			
			boolean useGradient = false;
			
			if (e.type == 3) {
				if (convertView == null) {
					convertView = inflater.inflate(layout, null);
					holder = new ViewHolder();
					holder.row_layout = convertView.findViewById(R.id.row_layout);
					holder.header_layout = convertView.findViewById(R.id.header_layout);
					holder.error_layout = convertView.findViewById(R.id.error_layout);
					holder.cb = (CheckBox) convertView.findViewById(R.id.radio);
					holder.image = (ImageView) convertView.findViewById(img);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
			} else if (e.type == 2) {
				if (convertView == null) {
					convertView = inflater.inflate(layout, null);
					holder = new ViewHolder();
					holder.row_layout = convertView.findViewById(R.id.row_layout);
					holder.error_layout = convertView.findViewById(R.id.error_layout);
					holder.header_layout = convertView.findViewById(R.id.header_layout);
					holder.cb = (CheckBox) convertView.findViewById(R.id.radio);
					holder.image = (ImageView) convertView.findViewById(img);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
			} else if (e.type == 1) {
				if (convertView == null) {
					convertView = inflater.inflate(layout, null);
					holder = new ViewHolder();
					holder.row_layout = convertView.findViewById(R.id.row_layout);
					
					holder.error_layout = convertView.findViewById(R.id.error_layout);
					
					holder.header_layout = convertView.findViewById(R.id.header_layout);
					holder.cb = (CheckBox) convertView.findViewById(R.id.radio);
					holder.image = (ImageView) convertView.findViewById(img);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

			} else {
				if (convertView == null) {
					convertView = inflater.inflate(layout, null);
					holder = new ViewHolder();
					holder.row_layout = convertView.findViewById(R.id.row_layout);
					holder.error_layout = convertView.findViewById(R.id.error_layout);
					holder.header_layout = convertView.findViewById(R.id.header_layout);
					holder.cb = (CheckBox) convertView.findViewById(R.id.radio);
					holder.image = (ImageView) convertView.findViewById(img);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
			}
				
				
			 // holder.text is set again on every bind because the text view differs by type:
			 // error_text, text or topicListViewHeader.
			 if (e.type == 3) {
				holder.text = (TextView)convertView.findViewById(R.id.error_text);
				holder.error_layout.setVisibility(View.VISIBLE);
				holder.header_layout.setVisibility(View.GONE);
				holder.row_layout.setVisibility(View.GONE);
			} else if (e.type == 2) {
				holder.error_layout.setVisibility(View.GONE);
				holder.text = (TextView)convertView.findViewById(R.id.text);
				holder.header_layout.setVisibility(View.GONE);
				holder.row_layout.setVisibility(View.VISIBLE);
				if (img == R.id.image) {
					holder.image.setImageResource(R.drawable.topic_icon_dark_small);
				} else if (!useGradient){
					// Cancels any load still aimed at this recycled image view so a late result
					// does not land on the row now shown.
					Picasso.with(getActivity()).cancelRequest(holder.image);
					if (imageURLList.size() > 0) {
						final int pos = position;
						String str = imageURLList.get(position);
						if (str != null && str.length() > 0) {
							final ViewHolder holder1 = holder;
							Picasso.with(getActivity()).load(str)
									.noFade().into(holder.image, new Callback() {
								@Override
								public void onSuccess() {
									Log.d("Debug", "Picasso Success");
								}

								@Override
								public void onError() {
									Log.d("Debug", "Picasso Error");
									// A failed picture is blanked in imageURLList so later binds
									// skip the network, and the row falls back to its background.
									imageURLList.set(pos, "");
									int res = imageList.get(pos);

									// Rerolls until the background differs from the row above and
									// stores it: with imageList [X, X] at pos 1, X matches
									// imageList[0], so new ones are drawn until one is not X.
									while (pos > 0 && res == imageList.get(pos-1)) {
										res = getRandomBGResource();
										imageList.set(pos, res);
									}
									holder1.image.setImageDrawable(drawables.get(res));
								}

							}); 
						} else {
							int res = imageList.get(position);



							while (position > 0 && res == imageList.get(position-1)) {
								res = getRandomBGResource();
								imageList.set(position, res);
							}
							holder.image.setImageDrawable(drawables.get(res));
						}
					} else {
						int res = imageList.get(position);



						while (position > 0 && res == imageList.get(position-1)) {
							res = getRandomBGResource();
							imageList.set(position, res);
						}
						holder.image.setImageDrawable(drawables.get(res));
					}
				} else {
					holder.image.setImageResource(0);

					int numsteps=6;
					int step = (position) % numsteps;
					if ((position % (numsteps*2)) != step)
						step = numsteps-step;
					RGB c = calcGradientColor(gradstart, gradend, numsteps, step);
					int color = Color.argb(255, c.r, c.g, c.b);
					holder.image.setBackgroundColor(color);
				}
			} else if (e.type == 1) {
				holder.error_layout.setVisibility(View.GONE);
				holder.text = (TextView)convertView.findViewById(R.id.text);
				holder.header_layout.setVisibility(View.GONE);
				holder.row_layout.setVisibility(View.VISIBLE);
				if (img == R.id.image) {
					holder.image.setImageResource(R.drawable.tag_icon_dark_small);
				} else if (!useGradient){
					// Keyword rows also check the index against the URL list's size, since that
					// list can be shorter than dataList.
					if (imageURLList.size() > 0 && position < imageURLList.size()) {
						final int pos = position;
						final String str = imageURLList.get(position);
						if (str != null && str.length() > 0) {
							final ViewHolder holder1 = holder;
							Picasso.with(getActivity()).load(str)
									.noFade().into(holder.image, new Callback() {
								@Override
								public void onSuccess() {
									Log.d("Debug", "Picasso Success");
								}

								@Override
								public void onError() {
									Log.d("Debug", "Picasso Error");
									imageURLList.set(pos, "");
									int res = imageList.get(pos);

									while (pos > 0 && res == imageList.get(pos-1)) {
										res = getRandomBGResource();
										imageList.set(pos, res);
									}
									holder1.image.setImageDrawable(drawables.get(res));
								}

							}); 
						} else {
							int res = imageList.get(position);



							while (position > 0 && res == imageList.get(position-1)) {
								res = getRandomBGResource();
								imageList.set(position, res);
							}
							holder.image.setImageDrawable(drawables.get(res));
						}
					} else {
						int res = imageList.get(position);



						while (position > 0 && res == imageList.get(position-1)) {
							res = getRandomBGResource();
							imageList.set(position, res);
						}
						holder.image.setImageDrawable(drawables.get(res));
					}
				} else {
					holder.image.setImageResource(0);

					int numsteps=6;
					int step = (position) % numsteps;
					if ((position % (numsteps*2)) != step)
						step = numsteps-step;
					RGB c = calcGradientColor(gradstart, gradend, numsteps, step);
					int color = Color.argb(255, c.r, c.g, c.b);
					holder.image.setBackgroundColor(color);
				}
			} else {
				holder.error_layout.setVisibility(View.GONE);
				holder.text = (TextView)convertView.findViewById(R.id.topicListViewHeader);
				holder.header_layout.setVisibility(View.VISIBLE);
				holder.row_layout.setVisibility(View.GONE);
			}
			
			
			// Headers and error rows are bold; on the picture layout other rows are also set in
			// capitals at size 22. Type 1 and 2 rows are set bold again below, so on the icon
			// layout the plain face set here is replaced.
			if (e.type == 0 || e.type == 3) {
				holder.text.setTypeface(tf,Typeface.BOLD);
			} else if (img == R.id.image) {
				if (e.type != 3)
					holder.text.setTypeface(tf);
			} else {
				if (e.type != 3) {
					holder.text.setTypeface(tf,Typeface.BOLD);
					holder.text.setAllCaps(true);
					holder.text.setTextSize(22);
				}
			}
			holder.text.setText(e.name);
                      
			
            if (e.type == 1 || e.type == 2) {
            	holder.text.setTypeface(tf,Typeface.BOLD); 
				// The listener is removed before setChecked so restoring the tick on a recycled
				// row does not fire onCheckedChanged and send a request; it is attached again
				// afterward.
				holder.cb.setOnCheckedChangeListener(null);
				if (e.selected)
					holder.cb.setChecked(true);
				else 
					holder.cb.setChecked(false);
				
                holder.cb.setOnCheckedChangeListener(TopicSubscriberFragment.this);
			}
			return convertView;
		}

		/**
		 * Inserts a background and the entry at index without notifying, so callers such as
		 * AddTopicToList must call notifyDataSetChanged. The "top" variant of getRandomBGResource
		 * compares with the first background rather than the last.
		 */
		@Override
		public void add(int index, Entry et) {
			int res = getRandomBGResource("top");
			
			// retry up to twice to avoid repeating a neighbouring background
			if (imageList.size() > 0 && (res == imageList.get(index) || (index > 1 && res == imageList.get(index-1)))) {
					res = getRandomBGResource("top");
					if (imageList.size() > 0 && (res == imageList.get(index) || (index > 1 && res == imageList.get(index-1))))
						res = getRandomBGResource("top");
					
			}
			imageList.add(index,res);
						
			dataList.add(index, et);
			Log.d(TAG, "Got to addition adapter 3");
		}
        
		
     } 
	
	/**
	 * Views of one inflated row, stored in its tag so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		CheckBox cb;
		ImageView image;
		TextView text;
		View row_layout;
		View error_layout;
		View header_layout;
		int type;
	}
	
	/**
	 * One colour as separate red, green and blue channels, each expected in 0 to 255 for
	 * Color.argb.
	 */
	public class RGB {
		public int r, g, b;
		
		public RGB(int _r, int _g, int _b) {
			r=_r; g=_g; b=_b;
		}
		
	}

	String TAG = "TopicSubscriberFragment";

	boolean error_view_set = false;
	
	
	/**
	 * True for 5000 ms after a pull to refresh starts; onRefresh ignores pulls meanwhile.
	 */
	boolean refreshing = false;
	
	/**
	 * Root view from the latest onCreateView, read by doPopulation for the "recent" tab.
	 */
	View thisTSFView = null;

	/**
	 * True until a fill method runs; onCreateView and setUserVisibleHint read it to decide whether
	 * to fill.
	 */
	boolean needsPopulation = true;
	
	/**
	 * Picks the background for a row appended at the end. When user_variant is 1 it alternates two
	 * patterns: pattern9 if the last background is pattern10, else pattern10, so an empty list
	 * starts with pattern10. Otherwise it takes a random index into resources and, if that matches
	 * the last background, moves to the next one, wrapping past the end: with 19 resources, a
	 * matching index 18 becomes 0.
	 */
	public int getRandomBGResource() {
		int index;
		if (FenverexGlobals.getInstance().user_variant == 1) {
			Integer[]resources2 = {R.drawable.pattern9, R.drawable.pattern10};
			Integer img;
			if (imageList.size() > 0)
				img = imageList.get(imageList.size()-1);
			else
				img = 0;
			Log.d(TAG, "Image Integer: " + img + " is a) " + resources2[0] + " OR b) " + resources2[1]);
			Log.d(TAG, "img equals b? " + resources2[1].equals(img));
			
			if (resources2[1].equals(img)) {
				index = 0;
				Log.d(TAG, " - - switch index");
			} else {
				index = 1;
				Log.d(TAG, "  o o keep index");
			}
			return (int) resources2[index];
		} else {
			index = (int) (Math.random() * resources.length);
			// The clamp keeps the index inside the array.
			if (index > resources.length-1)
				index = resources.length-1;
			if (imageList.size() > 0 && resources[index].equals(imageList.get(imageList.size()-1))) {
				index++;
				if (index > resources.length-1)
					index = 0;
			}
			return (int) resources[index];
		}
	}
	
	
	/**
	 * Same choice for a row inserted at the top: the neighbour compared is the first background,
	 * not the last. The position string is not read.
	 */
	public int getRandomBGResource(String position) {
		int index;
		if (FenverexGlobals.getInstance().user_variant == 1) {
			Integer[]resources2 = {R.drawable.pattern9, R.drawable.pattern10};
			Integer img;
			if (imageList.size() > 0)
				img = imageList.get(0);
			else
				img = 0;
			Log.d(TAG, "Image Integer: " + img + " is a) " + resources2[0] + " OR b) " + resources2[1]);
			Log.d(TAG, "img equals b? " + resources2[1].equals(img));

			if (resources2[1].equals(img)) {
				index = 0;
				Log.d(TAG, " - - switch index");
			} else {
				index = 1;
				Log.d(TAG, "  o o keep index");
			}
			return (int) resources2[index];
		} else {
			index = (int) (Math.random() * resources.length);
			if (index > resources.length-1)
				index = resources.length-1;
			if (imageList.size() > 0 && resources[index].equals(imageList.get(0))) {
				index++;
				if (index > resources.length-1)
					index = 0;
			}
			return (int) resources[index];
		}
	}
	
	/**
	 * Steps linearly from start to end per channel, dividing the channel gap by numsteps before
	 * multiplying, so the step truncates. With gradstart, gradend, numsteps 6 and step 2: red 26 +
	 * (97/6=16)*2 = 58, green 103 + 18*2 = 139, blue 165 + 11*2 = 187.
	 */
	public RGB calcGradientColor(RGB start, RGB end, int numsteps, int step) {
		int tr = start.r + ((end.r-start.r)/numsteps)*step;
		int tg = start.g + ((end.g-start.g)/numsteps)*step;
		int tb = start.b + ((end.b-start.b)/numsteps)*step;
		return new RGB(tr, tg, tb);
	}
	
	/**
	 * Start and end colours passed to calcGradientColor.
	 */
	RGB gradstart = new RGB(26, 103, 165);
	RGB gradend = new RGB(123, 214, 235);

	/**
	 * Starts one fill per pull; the flag and the spinner are reset after 5000 ms on a timer,
	 * whether or not the fill has finished.
	 */
	@Override
	public void onRefresh() {
		Log.d("TSF","onRefresh called");
		if (!refreshing) {
			refreshing = true;
			doPopulation();
		} else {
			return;
		}
		final TopicSubscriberFragment superThis = this;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		    @Override public void run() {
		        superThis.refreshing = false;
		        if (superThis.swipeLayout != null)
		           superThis.swipeLayout.setRefreshing(false);
		    } }, 5000);	
	}

	

}
