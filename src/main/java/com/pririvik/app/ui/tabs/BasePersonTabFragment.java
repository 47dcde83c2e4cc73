/*
 * Adds a collapsible social feed list to a profile tab and builds single-line input fields whose
 * keyboard action presses a given add button. setSocialFeed must run on the tab's root view first:
 * it creates the adapter and finds the progress bar, and until then setSocialFeedsByUserFromDb,
 * showProgress and hideProgress do nothing. A reload queries SocialFeed.findAll for the profile's
 * user off the main thread, then swaps the adapter's list on the main thread. The expanded state
 * is not kept in a field; it is read from the arrow image's tag.
 */
package com.pririvik.app.ui.tabs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pririvik.app.R;
import com.pririvik.app.model.online.SocialFeed;
import com.pririvik.app.ui.BaseUserProfileFragment;
import com.pririvik.app.ui.feed.FeedListAdapter;
import com.pririvik.app.ui.views.FontEditText;
import com.pririvik.app.util.Utils;

import java.util.List;

public class BasePersonTabFragment extends BaseUserProfileFragment {

    /**
     * Created by setSocialFeed; while it is null a reload request is skipped.
     */
    private SocialFeedListAdapter adapter;
    private ProgressBar progressBar;

    /*UI - Functions*/

    protected EditText getEditText(@StringRes int hintId, int inputType, final Button addButton, View.OnFocusChangeListener listener) {
        // The field is built in code with fixed 14sp text, a transparent background and one line,
        // while the input type and focus listener come from the caller.
        EditText editText = new FontEditText(getContext());
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.setHint(hintId);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        editText.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setMaxLines(1);
        editText.setInputType(inputType);
        editText.setOnFocusChangeListener(listener);
        // Focus is requested and showKeyboard is called at creation time, so the field is ready
        // for typing as soon as the caller adds it.
        editText.requestFocus();
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action triggers the add button once; a hardware Enter key counts only
                // on key down. Returning true consumes it so the default action does not also run.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
                    return true;
                addButton.callOnClick();
                return true;
            }
        });
        showKeyboard();

        return editText;
    }

    //Init Social Feeds
    protected void setSocialFeed(View view) {
        final View layoutSocialInteractions = view.findViewById(R.id.layout_social_interactions);
        layoutSocialInteractions.setVisibility(View.VISIBLE);
        // Each call replaces any earlier adapter, so only the latest RecyclerView is refreshed by
        // later reloads.
        adapter = new SocialFeedListAdapter(getActivity());
        final RecyclerView recyclerView = view.findViewById(R.id.list_social_feed);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        // Nested scrolling is turned off so the list moves with the enclosing ScrollView instead
        // of scrolling on its own.
        recyclerView.setNestedScrollingEnabled(false);

        final ImageView imgExpandSocialFeeds = view.findViewById(R.id.img_expand_social_feeds);
        view.findViewById(R.id.layout_social_interactions_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isExpanded is read after the toggle call, so the 50dp scroll follows only when
                // the arrow's tag then marks the list as open.
                Utils.slideToggle(recyclerView, imgExpandSocialFeeds, true, null);
                if (isExpanded())
                    scroll(0, Utils.convertDpToPixel(50));
            }
        });

        // Stays null if the layout has no progressBar, and the show and hide calls then do
        // nothing.
        progressBar = view.findViewById(R.id.progressBar);
    }

    public void setSocialFeedsByUserFromDb() {
        if (adapter != null)
            adapter.reload();
    }

    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /*Helper Functions*/

    private void expandSocialView() {
        if (getView() != null)
            Utils.expand(getView().findViewById(R.id.list_social_feed), false);
    }

    /**
     * Runs 150 ms later and checks getView again, because the fragment's view may be gone by then;
     * a layout without scrollView gets no scroll.
     */
    private void scroll(final int x, final int y) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null)
                    return;
                final ScrollView scrollView = getView().findViewById(R.id.scrollView);
                if (scrollView != null)
                    scrollView.smoothScrollBy(x, y);
            }
        }, 150);
    }

    /**
     * True only when the arrow image's tag equals the up-arrow drawable id; a missing view, a
     * missing image or an untagged image all count as collapsed.
     */
    private boolean isExpanded() {
        if (getView() != null) {
            ImageView imgExpandSocialFeeds = getView().findViewById(R.id.img_expand_social_feeds);
            if (imgExpandSocialFeeds != null) {
                Integer resId = (Integer) imgExpandSocialFeeds.getTag();

                return resId != null && resId == R.drawable.icon_arrow_up;
            }
        }

        return false;
    }

    /*Classes*/

    @SuppressLint("StaticFieldLeak")
    private class SocialFeedListAdapter extends FeedListAdapter {
        SocialFeedListAdapter(Activity context) {
            super(context);
            topMargin = 0;
        }

        @Override
        public void reload() {
            // The query runs on the shared thread pool. feeds is replaced, and the list is told
            // about it, only in onPostExecute on the main thread.
            new AsyncTask<Void, Void, List<SocialFeed>>() {
                @Override
                protected List<SocialFeed> doInBackground(Void... params) {
                    return SocialFeed.findAll(userProfile.id);
                }

                @Override
                protected void onPostExecute(List<SocialFeed> result) {
                    super.onPostExecute(result);
                    feeds = result;
                    notifyDataSetChanged();
                    // Once the new rows are in, a list that is shown as open is expanded again
                    // through Utils.expand.
                    if (isExpanded())
                        expandSocialView();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onBindViewHolder(FeedViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            holder.category.setVisibility(View.VISIBLE);
            // The label depends only on the row position, not on the feed item: rows 0, 2 and 4
            // show latest, and rows 1, 3 and 5 show popular.
            if (position % 2 == 0)
                holder.category.setText(R.string.latest);
            else
                holder.category.setText(R.string.popular);

            // Avatar and name are hidden because every row is fetched for this profile's own user.
            holder.userImage.setVisibility(View.GONE);
            holder.userName.setVisibility(View.GONE);
        }
    }
}
