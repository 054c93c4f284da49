// Stand-in for the InfiniteScrollListAdapter of the android-infinite-scroll-listview library (not
// served here): a list adapter that builds its rows through getInfiniteScrollListView and, as the
// list's scroll listener, asks for the next page when the last item comes into view.
package ca.weixiao.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

public abstract class InfiniteScrollListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        return getInfiniteScrollListView(position, convertView, parent);
    }

    public abstract View getInfiniteScrollListView(int position, View convertView, ViewGroup parent);

    protected abstract void onScrollNext();

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            onScrollNext();
        }
    }
}
