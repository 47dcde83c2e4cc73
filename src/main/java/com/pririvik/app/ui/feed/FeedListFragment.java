/*
 * Shows a paged activity feed in a RecyclerView, with pull-to-refresh and loading of more items on
 * scroll. Loading starts in onCreate through reloadItems, which resets paging and calls loadItems;
 * scrolling to the end calls loadItems for the next page, and EventBus events trigger a reload or
 * an adapter refresh. Each request captures requestGeneration, so after a reload the results of
 * older requests neither change paging nor clear the loading flag. An adapter data observer, set
 * up in onCreateView, hides the spinners and toggles the empty-feed view whenever the adapter
 * reports a change.
 */
package com.pririvik.app.ui.feed;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.pririvik.app.R;
import com.pririvik.app.listeners.OnContactSelectionListener;
import com.pririvik.app.model.online.Feed;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.services.core.events.ContactsProcessedEvent;
import com.pririvik.app.services.core.events.RefreshFeedEvent;
import com.pririvik.app.ui.BaseFragment;
import com.pririvik.app.ui.dailog.LocationPrimingDialog;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;
import com.pririvik.app.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.List;

import retrofit.client.Response;

public class FeedListFragment extends BaseFragment {

    private FeedListAdapter mAdapter;

    /**
     * Set while a page request is running so the scroll listener cannot start another; only the
     * completion of a request from the current generation clears it.
     */
    private boolean loading = false;
    /**
     * Becomes false once a page comes back empty, and reloadItems sets it to true again.
     */
    private boolean moreAvailable = true;

    private ProgressBar progressBar;
    /**
     * Next page to request, starting at 1; it advances only after a non-empty page from the
     * current generation.
     */
    private int pageNumber = 1;
    /**
     * Advanced by each reload so that responses to requests started before it are ignored.
     */
    private int requestGeneration = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the onEventMainThread handlers get
        // events for the fragment's whole life, including while its view is destroyed.
        EventBus.getDefault().register(this);

        // This runs before onCreateView, so progressBar is still null and no progress bar is shown
        // for this first load.
        reloadItems(true);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feed_tab_fragment, container, false);


        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);


        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.activityFeed);
        final View emptyFeed = view.findViewById(R.id.feed_empty);

        final SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.activitySwipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // When offline no request is made, so the refresh spinner is stopped here;
                // otherwise the adapter observer stops it when the adapter changes.
                if (Utils.isNetworkAvailable(getActivity())) {
                    reloadItems(false);
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        mAdapter = new FeedListAdapter(getActivity());
        // The host context must implement OnContactSelectionListener, or this cast throws
        // ClassCastException.
        mAdapter.setmOnContactSelectedListener((OnContactSelectionListener) getContext());
        recyclerView.setAdapter(mAdapter);
        // Any full data change in the adapter ends both loading indicators, and the empty-feed
        // view is shown only when the adapter holds no items.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                mSwipeRefreshLayout.setRefreshing(false);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);

                }
                if (mAdapter.getItemCount() == 0) {
                    emptyFeed.setVisibility(View.VISIBLE);
                } else {
                    emptyFeed.setVisibility(View.GONE);
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                if (dy > 0) //check for scroll down
                {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                    if (!loading) {
                        // Loads the next page when the last visible row reaches the end. For
                        // example, with 20 items, the first visible at position 14 and 6 visible
                        // children, 14 + 6 = 20 >= 20 starts a load.
                        if (moreAvailable && ((visibleItemCount + pastVisiblesItems) >= totalItemCount)) {
                            loadItems(true);

                        }
                    }
                }
            }
        });
        // The empty-feed add action calls the host, which must be a MainTabsActivity, to start
        // adding a friend.
        emptyFeed.findViewById(R.id.actionAdd).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View arg0) {
                ((MainTabsActivity) getActivity()).addFriendAction(null, null);
            }
        });

        return view;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This hint can arrive before the fragment is attached, when getContext is null, so the
        // dialog check waits for isAdded.
        if (isVisibleToUser && isAdded()) {
            LocationPrimingDialog.showDialogIfNecessary(getContext());

        }
    }

    private void reloadItems(boolean showProgressBar) {
        // Raising the generation first makes any request still in flight stale, so its page result
        // cannot undo the reset below.
        requestGeneration++;
        pageNumber = 1;
        moreAvailable = true;
        loadItems(showProgressBar);
    }

    private void loadItems(boolean showProgressBar) {
        if (progressBar != null && showProgressBar) {
            progressBar.setVisibility(View.VISIBLE);
        }
        loading = true;
        // Captured per request so the callbacks can tell whether a reload happened after this
        // request started.
        final int generation = requestGeneration;

        api().fetchFeed(getActivity(), pageNumber, new SimpleCallback<List<Feed>>() {
            @Override
            public void successOnMain(List<Feed> data, Response response) {
                if (generation != requestGeneration) {
                    return;
                }
                // A page with items moves on to the next page number; otherwise scroll loading
                // stops until the next reload.
                if (Utils.isNotEmpty(data)) {
                    pageNumber++;
                } else {
                    moreAvailable = false;
                }
            }

            @Override
            public void completeOnMain(boolean success) {
                super.completeOnMain(success);
                // The adapter is reloaded and the progress bar hidden even for stale or failed
                // requests; only the loading flag is left to the current generation's request.
                if (mAdapter != null)
                    mAdapter.reload();
                if (generation == requestGeneration) {
                    loading = false;
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);

                }
            }
        });


    }

    /**
     * EventBus delivers this on the main thread; it restarts the feed from page 1 without the
     * progress bar.
     */
    public void onEventMainThread(RefreshFeedEvent event) {
        reloadItems(false);
    }

    /**
     * Only refreshes the adapter, with no server fetch and no change to paging.
     */
    public void onEventMainThread(ContactsProcessedEvent event) {
        if (mAdapter != null) {
            mAdapter.reload();
        }

    }
}
