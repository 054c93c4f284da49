package com.fenverex.delvvapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenverex.delvvapp.views.SwipeRefreshLayout;

import java.util.ArrayList;

/**
 * One feed page of a pager: the rows FeedFetcher brings for the feed type and view (and driver,
 * if any), page after page as the list reaches its end, shown through a FeedAdapter. Pull to
 * refresh loads it again from the first page; a tap on an item opens it.
 */
public class FeedViewFragment extends Fragment implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {
	static final String TAG = "FeedViewFragment";

	/** The list the adapter shows; it is only ever cleared and refilled, never replaced. */
	public ArrayList<RowItem> mRows = new ArrayList<RowItem>();
	public HomeFragmentPagerActivity parentActivity = null;

	String feedType;
	String viewType;
	Driver driver;
	ViewPager pager;

	ListView listView;
	SwipeRefreshLayout swipeLayout;
	FeedAdapter adapter;
	PageTask task = null;	// the load in progress
	int nextPage = 0;
	boolean donePaging = false;
	int lastFirstVisible = 0;

	public static FeedViewFragment newInstance(String feedType, String viewType, ViewPager pager) {
		FeedViewFragment f = new FeedViewFragment();
		f.setFeed(feedType, viewType, null, pager);
		return f;
	}

	void setFeed(String feedType, String viewType, Driver driver, ViewPager pager) {
		this.feedType = feedType;
		this.viewType = viewType;
		this.driver = driver;
		this.pager = pager;
		Bundle args = new Bundle();
		args.putString("feed", feedType);
		args.putString("view", viewType);
		args.putSerializable("driver", driver);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment the system made again has only its arguments.
		if (feedType == null && getArguments() != null) {
			feedType = getArguments().getString("feed");
			viewType = getArguments().getString("view");
			driver = (Driver) getArguments().getSerializable("driver");
		}
		// Each start of the home feed counts as a launch (see bannerDue).
		if (parentActivity != null)
			LocalPreferences.setLaunchCount(parentActivity, LocalPreferences.getLaunchCount(parentActivity) + 1);
	}

	/**
	 * The home feed opens with the banner cell on the launch that reaches the display ceiling.
	 * FeedAdapter sets the count past the ceiling once the banner is used, or back to 0 when it
	 * is declined.
	 */
	boolean bannerDue() {
		return parentActivity != null
				&& LocalPreferences.getLaunchCount(parentActivity) == LocalPreferences.getDisplayCeiling(parentActivity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.feed_view_list, container, false);
		swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		listView = (ListView) v.findViewById(R.id.infiniteScrollListView1);

		adapter = new FeedAdapter(getActivity(), mRows) {
			@Override
			protected void onScrollNext() {
				loadPage();
			}
		};
		adapter.mView = listView;
		adapter.parentActivity = parentActivity;
		adapter.headeroffset = listView.getHeaderViewsCount() > 0;
		adapter.donePaging = donePaging;
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RowItem ri = (RowItem) parent.getItemAtPosition(position);
				if (ri == null || ri.type.equals("group") || ri.type.equals("error") || ri.type.equals("ratingCell"))
					return;
				Intent intent = new Intent(getActivity(), ItemDetailActivity.class);
				intent.putExtra("item", ri);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.zoom_in, R.anim.hold);
			}
		});

		if (nextPage == 0 && !donePaging)
			loadPage();
		return v;
	}

	/** Shows the rows again, as they are now. */
	public void invalidate() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/** Drops the rows and loads the feed again from its first page. */
	public void refresh() {
		task = null;	// a load still running is ignored when it ends
		mRows.clear();
		nextPage = 0;
		donePaging = false;
		if (adapter != null) {
			adapter.donePaging = false;
			adapter.notifyDataSetChanged();
			loadPage();
		}
	}

	void loadPage() {
		if (task != null || donePaging || getActivity() == null)
			return;
		task = new PageTask(nextPage);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "" + nextPage);
	}

	@Override
	public void onRefresh() {
		refresh();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		adapter.onScrollStateChanged(view, scrollState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		adapter.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		adapter.onScroll();
		// Moving down the list hides the home screen's tabs, moving back up shows them.
		if (firstVisibleItem != lastFirstVisible && getActivity() instanceof HomeFragmentPagerActivity) {
			HomeFragmentPagerActivity home = (HomeFragmentPagerActivity) getActivity();
			if (firstVisibleItem > lastFirstVisible)
				home.scrollUp();
			else
				home.scrollDown();
		}
		lastFirstVisible = firstVisibleItem;
	}

	/**
	 * One page of the feed. The reply's number is the next page to ask for; without one (or
	 * with no rows) the feed has ended. A failed load ends the feed with an error row.
	 */
	class PageTask extends FeedFetcher {
		int page;

		PageTask(int page) {
			super(FeedViewFragment.this.feedType, FeedViewFragment.this.viewType, FeedViewFragment.this.driver,
					getActivity(), -1, 0.0, 0.0, "50", "all", null, FeedViewFragment.this.feedType);
			this.page = page;
			Bundle args = getArguments();
			collection_id = args.getInt("collection_id", -1);
			mlt_item = (RowItem) args.getSerializable("mlt_item");
			query_str = args.getString("query_str");
		}

		@Override
		protected void onPostExecute(ArrayList<RowItem> newRows) {
			super.onPostExecute(newRows);
			if (task != this)
				return;
			task = null;
			if (connection_error) {
				RowItem error = new RowItem();
				error.type = "error";
				error.name = "There was a problem loading this feed. Pull to refresh when your internet connection is available.";
				mRows.add(error);
				donePaging = true;
			} else {
				mRows.addAll(newRows);
				if (page == 0 && bannerDue()) {
					RowItem banner = new RowItem();
					banner.type = "ratingCell";
					mRows.add(0, banner);
				}
				if (newRows.isEmpty() || page_received <= page)
					donePaging = true;
				else
					nextPage = page_received;
			}
			if (swipeLayout != null)
				swipeLayout.setRefreshing(false);
			if (adapter != null) {
				adapter.donePaging = donePaging;
				adapter.firstLoad = page == 0;
				adapter.notifyDataSetChanged();
			}
		}
	}
}
