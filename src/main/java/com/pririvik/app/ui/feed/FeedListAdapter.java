/*
 * Binds feed items read from local storage into list rows, where each item is either an in-app
 * activity (feed.activity set) or a post from an external source identified by feedSource. reload
 * runs Feed.findAll on a background thread and publishes the result on the main thread; the
 * constructor calls it once. onBindViewHolder fills in the contact's name and picture, mood,
 * media, link text, timestamp and message, and installs click listeners: name and picture go to
 * selectContact, which hands the contact id to the listener set through
 * setmOnContactSelectedListener, while the card opens a URL through setCardClickListener and logs
 * an analytics event. An exception during binding is caught and logged, leaving that row only
 * partly filled.
 */
package com.pririvik.app.ui.feed;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririvik.app.R;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.listeners.OnContactSelectionListener;
import com.pririvik.app.model.enums.FeedActivityType;
import com.pririvik.app.model.enums.Mood;
import com.pririvik.app.model.enums.PostType;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.Feed;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.ui.views.ContactHealthView;
import com.pririvik.app.ui.views.FontTextView;
import com.pririvik.app.ui.views.PririvikImageView;
import com.pririvik.app.util.DateUtils;
import com.pririvik.app.util.Equal;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.Utils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Adapter providing data to display in a list of feeds.
 */

public class FeedListAdapter extends RecyclerView.Adapter<FeedListAdapter.FeedViewHolder> {

    /**
     * Assigned on the main thread when reload() finishes. Null until the first load, which
     * getItemCount treats as empty.
     */
    protected List<? extends Feed> feeds;

    /**
     * Must be set through setmOnContactSelectedListener before a name or picture click resolves to
     * a known contact, since selectContact calls it without a check.
     */
    private OnContactSelectionListener mOnContactSelectedListener;
    /**
     * In dp, applied only to the row at position 0; the default 50 becomes pixels through
     * Utils.convertDpToPixel.
     */
    protected int topMargin = 50;
    /**
     * Used as the context for opening tapped links.
     */
    private Activity context;

    public FeedListAdapter(Activity context) {
        this.context = context;
        // Starts the first asynchronous load; the list stays empty until it completes.
        reload();
    }

    @Override
    public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed so the
        // layout's params are resolved against it.
        return new FeedViewHolder(inflater.inflate(R.layout.feed_list_item
                , parent, false));
    }

    @Override
    public void onBindViewHolder(final FeedViewHolder holder, int position) {
        try {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.rootView.getLayoutParams();
            // Rows are recycled, so every position other than 0 resets the margin to 0; otherwise
            // a holder first bound at the top would keep the gap elsewhere.
            if (position == 0) {
                params.topMargin = Utils.convertDpToPixel(topMargin);
            } else {
                params.topMargin = 0;
            }

            final Feed feed = feeds.get(position);
            // A null item keeps only the margin set above; the rest of the row is left as last
            // bound.
            if (feed != null) {
                // Name and picture share one handler; it looks the contact up again at click time
                // instead of using the contact found during binding.
                holder.userName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectContact(feed);
                    }
                });

                holder.userImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectContact(feed);
                    }
                });

                // In-app activity branch, keyed by the activity's userId rather than friendUserId.
                if (feed.activity != null) {
                    Contact contact = Contact.findContactByResolvedUserId(feed.activity.userId);
                    // When no contact matches, this branch leaves the name, picture and mood views
                    // untouched.
                    if (contact != null) {
                        holder.userName.setText(contact.name);
                        holder.userImage.setContact(contact, false);
                        holder.userImage.setVisibility(View.VISIBLE);
                        // Mood is shown only for status-change activities; every other activity
                        // type hides it.
                        if (FeedActivityType.STATUS_CHANGED.equals(feed.activity.activityType)) {
                            UserProfile userProfile = contact.getUserProfile();
                            holder.moodContainer.setVisibility(View.GONE);
                            // With activity data present, the mood comes from its "mood_id" and is
                            // shown unless it is NEUTRAL, as the profile's intensity name, a
                            // space, then that mood's text icon; without data, the profile
                            // intensity alone is used for both parts.
                            if (Utils.isNotEmpty(feed.activity.data)) {
                                JSONObject data = Utils.convertToJsonObject(feed.activity.data);
                                if (data != null && data.has("mood_id")) {
                                    // optInt returns 0 if the value cannot be read as an int;
                                    // Mood.getById then decides whether any mood matches.
                                    int moodId = data.optInt("mood_id");
                                    Mood mood = Mood.getById(moodId);
                                    if (mood != null && Equal.not(Mood.NEUTRAL, mood)) {
                                        holder.moodContainer.setVisibility(View.VISIBLE);
                                        holder.userMood.setText(userProfile.intensity.getName() + " "
                                                + mood.getTextIcon());
                                    }
                                }
                            } else if (Equal.not(Mood.NEUTRAL, userProfile.intensity)) {
                                holder.moodContainer.setVisibility(View.VISIBLE);
                                holder.userMood.setText(userProfile.intensity.getName() + " "
                                        + userProfile.intensity.getTextIcon());
                            }
                        } else {
                            holder.moodContainer.setVisibility(View.GONE);
                        }
                    }
                    // Activity rows always use the launcher icon, hide media and link areas, and
                    // show the description as the message.
                    holder.feedType.setImageResource(R.drawable.ic_launcher);
                    holder.feedMediaContainer.setVisibility(View.GONE);
                    holder.feedLinkContainer.setVisibility(View.GONE);
                    holder.message.setVisibility(View.VISIBLE);
                    holder.timeStamp.setText(Utils.humanTimeBefore(feed.activity.timeStamp));
                    holder.message.setText(feed.activity.getDescription());
                    // "Touch'd" becomes the analytics action when this card opens a URL.
                    setCardClickListener(holder.rootView, contact, feed, "Touch'd");
                } else {
                    // External-post branch; the root view is made visible on every bind here.
                    holder.rootView.setVisibility(View.VISIBLE);
                    String feedTappedTemp = "";
                    // "1" selects the Facebook icon and label and "2" the Twitter ones; any other
                    // source leaves the icon as last set and the tap label empty.
                    if ("1".equalsIgnoreCase(feed.feedSource)) {
                        holder.feedType.setImageResource(R.drawable.icon_facebook);
                        feedTappedTemp = "Facebook Activity Tapped";
                    } else if ("2".equalsIgnoreCase(feed.feedSource)) {
                        holder.feedType.setImageResource(R.drawable.icon_twitter);
                        feedTappedTemp = "Twitter Activity Tapped";
                    }

                    // Looked up before the listener is set, so the card click can add the contact
                    // id to its analytics when a contact is known.
                    Contact contact = Contact.findContactByResolvedUserId(feed.friendUserId);

                    final String feedTapped = feedTappedTemp;
                    setCardClickListener(holder.rootView, contact, feed, feedTapped);

                    if (contact != null) {
                        holder.userName.setText(contact.name);
                        holder.userImage.setContact(contact, false);
                        holder.userImage.setVisibility(View.VISIBLE);
                    } else {
                        holder.userName.setText("");
                        // INVISIBLE rather than GONE keeps the picture's space, so the name stays
                        // in place.
                        holder.userImage.setVisibility(View.INVISIBLE);
                    }

                    if (Utils.isNotEmpty(feed.largePicture)) {
                        holder.feedMediaContainer.setVisibility(View.VISIBLE);
                        // When both dimensions are known the picture is sized by
                        // Utils.getCalculatedWidthHeight with a 30 dp value in pixels, and the
                        // float results are truncated to int; otherwise it spans the width and
                        // wraps its height.
                        if (feed.pictureWidth != null && feed.pictureHeight != null) {
                            float[] dimensions = Utils.getCalculatedWidthHeight(feed.pictureWidth, feed.pictureHeight, Utils.convertDpToPixel(30.0F));
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) dimensions[0], (int) dimensions[1]);
                            holder.picture.setLayoutParams(layoutParams);
                        } else {
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            holder.picture.setLayoutParams(layoutParams);
                        }
                        holder.picture.displayImage(feed.largePicture, R.drawable.post_placeholder);
                        // The play overlay is shown only for video posts that have a picture.
                        if (PostType.VIDEO.equals(feed.postType)) {
                            holder.playIcon.setVisibility(View.VISIBLE);
                        } else {
                            holder.playIcon.setVisibility(View.GONE);
                        }
                    } else {
                        holder.feedMediaContainer.setVisibility(View.GONE);
                    }
                    // The container starts hidden and becomes visible if either the description or
                    // the caption is non-empty; each text view is hidden on its own when empty, so
                    // a caption with no description shows the container with the caption only.
                    if (PostType.LINK.equals(feed.postType)) {
                        holder.feedLinkContainer.setVisibility(View.GONE);
                        if (Utils.isNotEmpty(feed.linkDescription)) {
                            holder.feedLinkDescription.setText(feed.linkDescription);
                            holder.feedLinkDescription.setVisibility(View.VISIBLE);
                            holder.feedLinkContainer.setVisibility(View.VISIBLE);
                        } else {
                            holder.feedLinkDescription.setVisibility(View.GONE);
                        }
                        if (Utils.isNotEmpty(feed.linkCaption)) {
                            holder.feedLinkCaption.setText(feed.linkCaption);
                            holder.feedLinkCaption.setVisibility(View.VISIBLE);
                            holder.feedLinkContainer.setVisibility(View.VISIBLE);
                        } else {
                            holder.feedLinkCaption.setVisibility(View.GONE);
                        }
                    } else {
                        holder.feedLinkContainer.setVisibility(View.GONE);
                    }
                    // The source creation time is parsed by DateUtils.parseDateTime before being
                    // turned into relative text; with no time the label is cleared.
                    if (feed.sourceCreatedDtm != null) {
                        holder.timeStamp.setText(Utils.humanTimeBefore(DateUtils.parseDateTime(feed.sourceCreatedDtm)));
                    } else {
                        holder.timeStamp.setText("");
                    }
                    // Message and story are joined by one newline when both exist: message "A" and
                    // story "B" give "A\nB", story alone gives "B", and neither hides the message
                    // view.
                    String message = "";
                    if (Utils.isNotEmpty(feed.message)) {
                        message = feed.message;
                    }
                    if (Utils.isNotEmpty(feed.story)) {
                        if (Utils.isNotEmpty(message)) {
                            message += "\n";
                        }
                        message += feed.story;
                    }
                    if (Utils.isNotEmpty(message)) {
                        holder.message.setVisibility(View.VISIBLE);
                        holder.message.setText(message);
                    } else {
                        holder.message.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            // Catches anything thrown during binding, such as a failed cast or a null field, so
            // one bad item does not stop the list from drawing.
            Utils.logException(e);
        }
    }

    /**
     * Resolves the contact the same way binding does, from the activity's userId or the
     * friendUserId; an unknown contact makes the click do nothing, otherwise the listener gets the
     * contact id and an engagement event is logged.
     */
    private void selectContact(Feed feed) {
        Long contactResolvedId;
        if (feed.activity != null) {
            contactResolvedId = feed.activity.userId;
        } else {
            contactResolvedId = feed.friendUserId;
        }
        Contact contact = Contact.findContactByResolvedUserId(contactResolvedId);
        if (contact == null) {
            return;
        }
        mOnContactSelectedListener.onContactSelected(contact.getId());
        GAUtils.logEvent(getClass().getSimpleName(), GACategory.USER_ENGAGEMENT, "Person Opened From Activity");
    }

    /**
     * The URL comes from the activity data's "url" key or from the feed's link; if it is missing
     * or empty the tap is ignored and nothing is logged.
     */
    private void setCardClickListener(View view, final Contact contact, final Feed feed, final String feedTapped) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url;
                if (feed.activity != null) {
                    JSONObject data = feed.activity.getData();
                    if (data == null || !data.has("url")) {
                        return;
                    }
                    url = data.optString("url");
                    if (Utils.isEmpty(url)) {
                        return;
                    }
                } else {
                    if (!Utils.isNotEmpty(feed.link)) {
                        return;
                    }
                    url = feed.link;
                }
                Utils.loadUrl(context, url);
                HashMap<String, String> params = new HashMap<>();
                // ContactId is added only when a contact was found at bind time.
                if (contact != null) {
                    params.put("ContactId", String.valueOf(contact.id));
                }

                // String.valueOf turns a missing post type into the text "null", so the key is
                // always present.
                params.put("Activity Type", String.valueOf(feed.postType));
                GAUtils.logEvent(FeedListAdapter.class.getSimpleName(), GACategory.USER_ENGAGEMENT, feedTapped, params);
            }
        });
    }

    @Override
    public int getItemCount() {
        return feeds == null ? 0 : feeds.size();
    }

    /**
     * Returns 1 for external posts and 2 for activities; onCreateViewHolder ignores viewType and
     * inflates the same layout, so the two values only keep separate recycling pools.
     */
    @Override
    public int getItemViewType(int position) {
        Feed feed = feeds.get(position);
        return feed.activity == null ? 1 : 2;
    }

    /**
     * Should be set before the list is shown to the user; see the field it assigns.
     */
    void setmOnContactSelectedListener(OnContactSelectionListener mOnContactSelectedListener) {
        this.mOnContactSelectedListener = mOnContactSelectedListener;
    }

    public void reload() {
        // Each call runs on the parallel thread pool, so overlapping reloads may finish out of
        // order and the last one to finish decides the list.
        new AsyncTask<Void, Void, List<? extends Feed>>() {
            @Override
            protected List<? extends Feed> doInBackground(Void... voids) {
                return Feed.findAll();
            }

            @Override
            protected void onPostExecute(List<? extends Feed> result) {
                super.onPostExecute(result);
                // Assigned on the main thread in onPostExecute, so binding never sees the list
                // change mid-pass.
                feeds = result;
                notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Finds every row view once when the row is inflated; rootView is the row itself, used for
     * margins and the card click.
     */
    public static class FeedViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView category;
        public ContactHealthView userImage;
        public FontTextView userName;
        ViewGroup moodContainer;
        FontTextView userMood;
        ImageView feedType;
        FontTextView timeStamp;
        public FontTextView message;
        ViewGroup feedMediaContainer;
        PririvikImageView picture;
        ImageView playIcon;
        ViewGroup feedLinkContainer;
        TextView feedLinkDescription;
        TextView feedLinkCaption;

        FeedViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            category = (TextView) itemView.findViewById(R.id.category);
            userImage = (ContactHealthView) itemView.findViewById(R.id.user_picture);
            userName = (FontTextView) itemView.findViewById(R.id.user_name);
            moodContainer = (ViewGroup) itemView.findViewById(R.id.mood_container);
            userMood = (FontTextView) itemView.findViewById(R.id.user_mood);
            feedType = (ImageView) itemView.findViewById(R.id.feed_type);
            timeStamp = (FontTextView) itemView.findViewById(R.id.timestamp);
            message = (FontTextView) itemView.findViewById(R.id.feed_message);
            feedMediaContainer = (ViewGroup) itemView.findViewById(R.id.feed_media_container);
            picture = (PririvikImageView) itemView.findViewById(R.id.feed_picture);
            playIcon = (ImageView) itemView.findViewById(R.id.play_icon);
            feedLinkContainer = (ViewGroup) itemView.findViewById(R.id.feed_link_container);
            feedLinkDescription = (TextView) itemView.findViewById(R.id.feed_link_description);
            feedLinkCaption = (TextView) itemView.findViewById(R.id.feed_link_caption);
        }
    }

}
