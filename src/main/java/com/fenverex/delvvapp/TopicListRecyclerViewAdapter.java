/*
 * Adapts a list of topic names into selectable chips for a RecyclerView, keeping items and
 * selected as parallel lists in which index i of one always matches index i of the other. Topics
 * come either from FenverexGlobals user data through repopulate or from a plain string list
 * through setItems. setFilter and flushFilter switch to and from a filtered view, parking the full
 * lists in allItems and allSelected and writing selections back by name. onBindViewHolder styles
 * each chip by its selected flag, and under a StaggeredGridLayoutManager it picks full-span rows
 * and random horizontal offsets in a posted runnable.
 */
package com.fenverex.delvvapp;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TopicListRecyclerViewAdapter extends RecyclerView.Adapter<TopicListRecyclerViewAdapter.ViewHolder> {

    private static final String TAG = TopicListRecyclerViewAdapter.class.getSimpleName();
    /**
     * Filtered copies built by setFilter; while filtering they are also the lists that items and
     * selected point to.
     */
    private List<Topic> visibleItems;
    private List<Boolean> visibleSelected;
    /**
     * Chooses the compact topic_item_small layout, the inverse icons and text colours, and the
     * 16-character full-span threshold instead of 12.
     */
    private boolean isSmall = false;
    private boolean topic_tab = true;
    /**
     * When true, binding leaves the compound drawables as they are, so no check or uncheck icon is
     * set.
     */
    public boolean useGoto = false;
    private boolean useglobals = false;
    /**
     * Set only at the end of the main-thread pass in repopulate; setOnDataPopulated reads it to
     * fire late-registered callbacks.
     */
    boolean populated = false;
    public interface OnDataPopulated {
        void onDataPopulated();
    }
    public OnDataPopulated odp;
    private List<Topic> items;
    private List<Boolean> selected;
    /**
     * Non-null exactly while a filter is active; it then holds the full lists that items and
     * selected replace.
     */
    private List<Topic> allItems = null;
    private List<Boolean> allSelected = null;
    /**
     * Maps a position to the random offset rm chosen for a left-column chip, so a rebind of that
     * position and its right-hand neighbour reuse the same value.
     */
    private HashMap<Integer,Integer> prevmargins;

    /**
     * flushFilterIntermediate runs first so that ticks made in the current filtered view reach
     * allSelected before the view is rebuilt. Example: allItems Art, Smart, Food with query "ar"
     * gives rows "ar", Art, Smart, each real row keeping its flag from allSelected at the same
     * index.
     */
    public void setFilter(String queryText) {
        flushFilterIntermediate();
        if (allItems == null) {
            allItems = items;
            allSelected = selected;
        }
        visibleItems = new ArrayList<>();
        visibleSelected = new ArrayList<>();
        // Row 0 is always a synthetic unselected topic with id -1 named after the raw query text,
        // even when nothing matches.
        Topic t = new Topic();
        t.name = queryText;
        t.id = -1;
        visibleItems.add(t);
        visibleSelected.add(false);
        int pos = 0;
        for (Topic item : allItems) {
            // Both sides are lowercased, so the match ignores case.
            if (item.name.toLowerCase().contains(queryText.toLowerCase())) {
                visibleItems.add(item);
                // pos counts every full-list entry, matched or not, so it stays aligned with
                // allSelected.
                boolean s = allSelected.get(pos);
                visibleSelected.add(s);
            }
            pos++;
        }
        items = visibleItems;
        selected = visibleSelected;
        notifyDataSetChanged();
    }
    /**
     * Copies each visible row's flag onto every full-list entry whose name is exactly equal, so
     * duplicate names all receive it. The synthetic query row affects an entry only when a topic's
     * name equals the query text exactly. Does nothing outside filter mode.
     */
    public void flushFilterIntermediate() {
        if (allItems != null && items != null) {
            Log.d("TopicListRecyclerViewAdapter","running flushFilter");
            int i = 0;
            for (Topic t : items) {
                boolean isSelected = false;
                if (selected.get(i)) {
                    isSelected = true;
                }
                int j = 0;
                if (allItems != null) {
                    for (Topic topic : allItems) {
                        if (topic.name.equals(t.name)) {
                            allSelected.set(j, isSelected);
                        }
                        j++;
                    }
                }
                i++;
            }
        }
    }
    /**
     * Leaves filter mode: selections are written back, then the full lists become current again
     * and the parked references are cleared so the next setFilter parks them afresh.
     */
    public void flushFilter() {
        if (allItems != null) {
            flushFilterIntermediate();
            items = allItems;
            selected = allSelected;
            allItems = null;
            allSelected = null;
            notifyDataSetChanged();
        }
    }

    /**
     * In filter mode this removes only from the visible lists; the topic stays in allItems and
     * reappears after flushFilter.
     */
    public void remove(int pos) {
        if (items != null && selected != null && pos < items.size() && pos < selected.size()) {
            items.remove(pos);
            selected.remove(pos);
            notifyItemRemoved(pos);
        }
    }
    public Topic getItem(int pos) {
        return items.get(pos);
    }
    /**
     * pos must lie inside selected; while filtering, the change reaches allSelected only at the
     * next flush.
     */
    public void setSelected(int pos, boolean isSelected) {
        selected.set(pos, isSelected);
        notifyItemChanged(pos);
    }
    /**
     * If data is already in, the callback is posted rather than called inline, so it runs after
     * this method returns; new Handler() needs a Looper on the calling thread.
     */
    public void setOnDataPopulated(OnDataPopulated odp) {
        this.odp = odp;
        if (populated) {
            // call it right away
            Handler h = new Handler();
            h.post(new Runnable() {
                public void run() {
                    odp.onDataPopulated();
                }
            });
        }
    }
    /**
     * While filtering it counts allSelected, which holds flags as of the last flush, not the ticks
     * made in the filtered view since.
     */
    public int getNumSelected() {
        int count = 0;
        if (allSelected != null) {
            for (boolean b : allSelected) {
                if (b) {
                    count++;
                }
            }
            return count;
        }
        else if (selected != null) {
            for (boolean b : selected) {
                if (b)
                    count++;
            }
            return count;
        }
        return 0;
    }
    public boolean getSelected(int pos) {
        // Positions past the end read as unselected instead of throwing.
        if (pos >= selected.size()) return false;
        return selected.get(pos);
    }

    /**
     * Loaded once from assets by the first onCreateViewHolder and shared by every holder
     * afterwards.
     */
    Typeface tf1,tf2;

    /**
     * Holds the R.id.innertext TextView so binding need not search the item view again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);

            textView = (TextView) itemView.findViewById(R.id.innertext);
        }
    }

    /**
     * The lists are created inside a main-looper post, so until it runs items is null and
     * getItemCount reports 0.
     */
    public TopicListRecyclerViewAdapter(boolean useglobals) {
        this.useglobals = useglobals;
        final TopicListRecyclerViewAdapter trva = this; // capture as a final for reference
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                trva.items = new ArrayList<>();
                trva.selected = new ArrayList<>();
                prevmargins = new HashMap<Integer,Integer>();
                trva.repopulate();
            }
        });

    }
    /**
     * Defaults to loading topics from the global user.
     */
    public TopicListRecyclerViewAdapter() {
        this(true);
    }
    /**
     * Resets the lists and offsets, then fills them only once globals.user reports populated,
     * switching to the main thread before touching the lists. Without globals it only switches to
     * the small style and the lists stay empty; with a null user they stay empty and populated is
     * never set.
     */
    public void repopulate() {
        items = new ArrayList<>();
        selected = new ArrayList<>();
        prevmargins = new HashMap<Integer,Integer>();
        if (useglobals) {
            final TopicListRecyclerViewAdapter trva = this; // capture as a final for reference
            final FenverexGlobals globals = FenverexGlobals.getInstance();
            if (globals.user != null) {
                globals.user.whenPopulated(new Runnable() {
                    public void run() {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // i indexes the subitems group and j the name within it, so
                                // topic_ids.get(i).get(j) is the id for the same name.
                                int i = 0, c = 0;
                                ArrayList<String> namesused = new ArrayList<String>();
                                if (globals.user.subitems != null) {
                                    for (ArrayList<String> sis : globals.user.subitems) {
                                        int j = 0;
                                        for (String name : sis) {
                                            Topic t = new Topic();
                                            t.name = name;
                                            t.id = globals.user.topic_ids.get(i).get(j);
                                            // By operator precedence, a null keywords list admits
                                            // every name without checking topics; otherwise a name
                                            // must be in neither keywords nor topics.
                                            if (globals.user.keywords == null || !globals.user.keywords.contains(t.name)
                                                    && !globals.user.topics.contains(t)) {
                                                // Lowercased so the popular-keyword pass below can
                                                // skip names already added here regardless of case.
                                                namesused.add(name.toLowerCase());
                                                if (globals.suggested_topic_names != null) {
                                                    if (globals.suggested_topic_names.contains(t.name)) {
                                                        // Suggested topics go to the front pre-selected;
                                                        // each insert at 0 reverses their order, so
                                                        // suggestions A then B end up as B, A.
                                                        trva.items.add(0, t);
                                                        trva.selected.add(0, true);
                                                    } else {
                                                        trva.items.add(t);
                                                        trva.selected.add(false);
                                                    }
                                                } else {
                                                    trva.items.add(t);
                                                    trva.selected.add(false);
                                                }
                                            }

                                            j++;
                                            c++;
                                        }
                                        i++;
                                    }
                                }
                                if (globals.user.popular_keywords != null) {
                                    for (String kw : globals.user.popular_keywords) {
                                        Topic t = new Topic();
                                        // Keywords are lowercased before every check and carry id
                                        // -1, having no topic id.
                                        t.name = kw.toLowerCase();
                                        t.id = -1;
                                        if (globals.user.keywords != null && globals.user.keywords.contains(t.name)) {
                                            // already used
                                        }
                                        else if (namesused.contains(t.name)) {

                                        } else {
                                            namesused.add(t.name);
                                            if (globals.suggested_topic_names != null) {
                                                if (globals.suggested_topic_names.contains(t.name)) {
                                                    trva.items.add(0, t);
                                                    trva.selected.add(0, true);
                                                } else {
                                                    trva.items.add(t);
                                                    trva.selected.add(false);
                                                }
                                            } else {
                                                trva.items.add(t);
                                                trva.selected.add(false);
                                            }
                                        }
                                    }
                                }
                                // Listeners see the new data before populated is set and the
                                // callback fires.
                                notifyDataSetChanged();
                                populated = true;
                                if (odp != null) {
                                    odp.onDataPopulated();
                                }
                            }
                        });
                    }
                });
            }

        }
        else {
            isSmall = true;
        }
    }
    public TopicListRecyclerViewAdapter(ArrayList<String> topics) {
        setItems(topics);
    }
    /**
     * Builds unselected topics whose id is left at the Topic default; called from a constructor,
     * notifyDataSetChanged has no observers yet.
     */
    public void setItems(List<String> topics) {
        items = new ArrayList<>();
        selected = new ArrayList<>();
        prevmargins = new HashMap<Integer,Integer>();
        for (String name : topics) {
            Topic t = new Topic();
            t.name = name;
            items.add(t);
            selected.add(false);
        }
        notifyDataSetChanged();
    }
    /**
     * For the small, non-global list; passing true throws, and the lists are filled later by
     * setItems or stay empty.
     */
    public TopicListRecyclerViewAdapter(boolean useglobals, boolean topictab) {
        items = new ArrayList<>();
        selected = new ArrayList<>();
        prevmargins = new HashMap<Integer,Integer>();
        this.useglobals = useglobals;
        if (useglobals) {
            throw new IllegalArgumentException("useglobals must be false to use this topiclistrecycler constructor - use other constructor");
        }
        isSmall = true;
        topic_tab = topictab;
    }

    /**
     * The view type is ignored; isSmall alone chooses the layout.
     */
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (tf1 == null) {
            tf1 = Typeface.createFromAsset(parent.getContext().getAssets(), "HelveticaNeue-Light.otf");
            tf2 = Typeface.createFromAsset(parent.getContext().getAssets(), "HelveticaNeue-UltraLight.otf");
        }
        if (isSmall) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.topic_item_small, parent, false);
        }
        else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.topic_item, parent, false);
        }
        return new ViewHolder(v);
    }
    /**
     * Long names take a whole row. Example: a 14-character name spans full in the normal layout
     * (over 12) but not in the small one (not over 16); positions past the end give false, so
     * checking the next position of the last item is harmless.
     */
    boolean isFullSpan(int position) {
        if (position > items.size()-1) return false;
        if (isSmall) {
            return items.get(position).name.length() > 16;
        }
        else {
            return items.get(position).name.length() > 12;
        }
    }
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Topic item = items.get(position);
        holder.textView.setText(item.name.toUpperCase());
        int blue = holder.textView.getResources().getColor(R.color.delvvblue);
        int black = holder.textView.getResources().getColor(R.color.black);
        int white = holder.textView.getResources().getColor(R.color.white);
        // Selected normal chips get white text on a background tinted blue by MULTIPLY; unselected
        // ones clear that tint, since a recycled view may still carry it.
        if (getSelected(position)) {
            if (isSmall) {
                if (!useGoto) {
                    holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.topic_checked_inverse, 0);
                }
                holder.textView.setTextColor(Color.BLACK);
                holder.textView.setTypeface(tf1);
            }
            else {
                if (!useGoto) {
                    holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.topic_checked, 0);
                }
                holder.textView.setTextColor(Color.WHITE);
                if (holder.textView.getBackground() != null) {
                    holder.textView.getBackground().setColorFilter(blue, PorterDuff.Mode.MULTIPLY);
                }
                holder.textView.setTypeface(tf1);
            }
        }
        else {
            if (isSmall) {
                if (!useGoto) {
                    holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.topic_unchecked_inverse, 0);
                }
                holder.textView.setTextColor(white);
                holder.textView.setTypeface(tf1);
            }
            else {
                if (!useGoto) {
                    holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.topic_unchecked, 0);
                }
                holder.textView.setTextColor(black);
                if (holder.textView.getBackground() != null) {
                    holder.textView.getBackground().clearColorFilter();
                }
                holder.textView.setTypeface(tf1);
            }
        }
        // The span logic applies only under a StaggeredGridLayoutManager; other layout managers
        // just get the colours above.
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            final StaggeredGridLayoutManager.LayoutParams sglp = (StaggeredGridLayoutManager.LayoutParams) lp;
            final int nextpos = position+1;
            final boolean doFull = isFullSpan(position);


            // The chip stays invisible until the posted runnable has read its span index and set
            // its margins, so it is not shown with stale margins.
            holder.itemView.setVisibility(View.INVISIBLE);
            sglp.setFullSpan(doFull);
            holder.itemView.setLayoutParams(sglp);
            ((ViewGroup)holder.itemView).setClipChildren(false);
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    boolean fdf = doFull;
                    // A left-column chip followed by a full-span chip is widened too, since the
                    // right column beside it would otherwise stay empty.
                    if (isFullSpan(nextpos) && sglp.getSpanIndex() == 0) {
                        sglp.setFullSpan(true);
                        fdf = true;
                    }
                    if (!fdf) {
                        if (sglp.getSpanIndex() == 0) {
                            TextView tv = holder.textView;
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
                            lp.gravity = Gravity.RIGHT;
                            int rm;
                            if (prevmargins.containsKey(position)) {
                                rm = prevmargins.get(position);
                            }
                            else {
                                // rm lies between -39 and 39; left and right margins rm+8 and
                                // -rm+8 always sum to 16, so the chip shifts sideways without
                                // changing width. Example: rm 25 gives margins 33 and -17.
                                rm = (int) (Math.random() * 40);
                                if (Math.random() < .5) {
                                    rm = -rm;
                                }
                            }
                            lp.setMargins(rm + 8, 8, -rm + 8, 8);
                            tv.setLayoutParams(lp);
                            prevmargins.put(position, rm);
                        } else if (sglp.getSpanIndex() == 1) {
                            TextView tv = holder.textView;
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
                            lp.gravity = Gravity.LEFT;
                            // The right-column chip reuses its left neighbour's rm, so lm = -rm
                            // and the margins come to rm+8 and -rm+8, the same shift; with no
                            // stored value the recycled view keeps its old margins.
                            if (prevmargins.containsKey(position - 1)) {
                                int lm = -prevmargins.get(position - 1);
                                lp.setMargins(-lm + 8, 8, lm + 8, 8);
                            }
                            tv.setLayoutParams(lp);
                        }
                    } // end doFull=false
                    else {
                        // Full-span chips are centred with plain 8-pixel margins on all sides.
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.textView.getLayoutParams();
                        lp.gravity = Gravity.CENTER;
                        lp.setMargins(8, 8, 8, 8);
                        holder.textView.setLayoutParams(lp);
                    }
                    holder.itemView.setLayoutParams(sglp);
                    holder.itemView.setVisibility(View.VISIBLE);
                }
            };
            handler.post(r);
        }
    }

    @Override
    public int getItemCount() {
        // The null check covers the gap before the constructor's posted runnable creates the
        // lists.
        return items == null ? 0 : items.size();
    }

    /**
     * Returns the index of the first item whose name is "Item " followed by id, or -1.
     */
    private int findById(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).name.equals("Item " + id))
                return i;
        }
        return -1;
    }
}
