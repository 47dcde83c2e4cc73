/*
 * Shows every Mood as a tile in a three-column grid, with a search field above it that filters the
 * grid as the user types; tapping a tile passes that mood to the registered listener. The
 * constructor inflates the layout, attaches a private adapter to the RecyclerView and forwards
 * each query change to the adapter's search. The search swaps the adapter's displayed list between
 * the full set of moods and a filtered copy. The search field is also handed to the host when the
 * context is a BaseFragmentActivity, and setSearchIconified clears and collapses it.
 */
package com.pririvik.app.ui.views;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.model.enums.Mood;
import com.pririvik.app.ui.BaseFragmentActivity;
import com.pririvik.app.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MoodsView extends LinearLayout {

    /**
     * Stays null until setMoodSelectedListener is called; the click handler checks for null, so
     * taps made before then do nothing.
     */
    private MoodSelectedListener moodSelectedListener = null;

    private SearchView searchView;

    public MoodsView(Context context) {
        super(context);
        View v = inflate(context, R.layout.view_moods, this);

        final MoodAdapter adapter = new MoodAdapter();
        RecyclerView mRecyclerView = (RecyclerView) v.findViewById(R.id.moodContainer);
        mRecyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        mRecyclerView.setAdapter(adapter);

        searchView = (SearchView) v.findViewById(R.id.searchView);
        // Only a BaseFragmentActivity host receives the search view; with any other context the
        // filter still works locally.
        if (context instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) context)
                    .setSearchView(searchView);
        }

        searchView
                .setOnQueryTextListener(
                        new SearchView.OnQueryTextListener() {

                            @Override
                            public boolean onQueryTextSubmit(String query) {
                                // Submitting is consumed without further action, because the grid
                                // was already filtered on each text change.
                                return true;
                            }

                            @Override
                            public boolean onQueryTextChange(String newText) {
                                // Every keystroke refilters; an empty query makes the adapter
                                // reload the full list.
                                adapter.search(newText);
                                return true;
                            }
                        });

        // Resizes the layout params that inflation gave the search view, leaving 40dp of the
        // screen width unused.
        searchView.getLayoutParams().width = PririvikApplication.screenWidth - Utils.convertDpToPixel(40);
    }

    public void setMoodSelectedListener(MoodSelectedListener moodSelectedListener) {
        this.moodSelectedListener = moodSelectedListener;
    }

    public void setSearchIconified() {
        // Passing false means onQueryTextSubmit is not called, while the text change itself still
        // reaches onQueryTextChange.
        searchView
                .setQuery("",
                        false);
        searchView.setIconified(true);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is written to the layout params after measuring, so it does not change this
        // pass's measured size and only takes effect on a later layout.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Leaves 50dp of the screen height free on top of this view.
        getLayoutParams().height = PririvikApplication.screenHeight - Utils.convertDpToPixel(50);
    }

    private class MoodViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView textView;

        MoodViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.mood_icon);
            textView = (TextView) itemView.findViewById(R.id.mood_text);
        }
    }

    /**
     * moods is the list the grid shows, allMoods is the fixed source that searches scan, and
     * filtered is a buffer reused by every search that moods points at while a query is active.
     */
    private class MoodAdapter extends RecyclerView.Adapter<MoodViewHolder> {

        private List<Mood> moods;
        private List<Mood> filtered;
        private List<Mood> allMoods;

        MoodAdapter() {
            // reload only assigns moods, so it can run before filtered and allMoods are set.
            reload();
            filtered = new ArrayList<>();

            allMoods = Arrays.asList(Mood.values());
        }

        private void reload() {
            moods = Arrays.asList(Mood.values());
            notifyDataSetChanged();
        }

        private void search(String name) {
            if (Utils.isEmpty(name)) {
                reload();
            } else {
                // The buffer is cleared in place, even when moods already refers to it;
                // notifyDataSetChanged then runs only after the new matches are in.
                filtered.clear();
                for (Mood mood : allMoods) {
                    // The match is a case-insensitive substring test on the name or the search
                    // tags, so a query of "hap" keeps a mood whose name contains "Happy".
                    if (mood.getItemName().toLowerCase().contains(name.toLowerCase()) ||
                            mood.getSearchTags().toLowerCase().contains(name.toLowerCase())) {
                        filtered.add(mood);
                    }
                }

                moods = filtered;

                notifyDataSetChanged();
            }
        }

        @Override
        public MoodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // No parent is passed to inflate, so root layout params declared in the item XML are
            // not applied.
            return new MoodViewHolder(View.inflate(getContext(), R.layout.view_mood_item, null));
        }

        @Override
        public void onBindViewHolder(MoodViewHolder holder, int position) {
            final Mood mood = moods.get(position);

            holder.imageView.setImageResource(mood.getIcon());
            holder.textView.setText(mood.getItemName());
            // A new listener is set on every bind and captures that position's mood, so a recycled
            // holder reports the mood it currently shows.
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (moodSelectedListener != null) {
                        moodSelectedListener.onSelect(mood);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return moods.size();
        }

    }

    /**
     * Receives the Mood of a tapped tile.
     */
    public interface MoodSelectedListener {
        void onSelect(Mood mood);
    }

}
