/*
 * Builds three charts for one contact's stats tab: a pie of call time on each side, a pie of texts
 * against calls, and a bar chart of a relationship rating over recorded history. Each rebuild runs
 * on a background AsyncTask that reads the log cursors and history and prepares chart data, then
 * binds it to views through activity.runOnUiThread. Rebuilds happen on view creation, on
 * swipe-to-refresh and on a LoginSuccessEvent from the default EventBus, which is registered in
 * onCreateView and unregistered in onDestroy. The inherited contact is read on both the worker and
 * the UI thread, and blur overlays that open login on tap cover charts for anonymous profiles.
 */
package com.pririvik.app.ui.tabs;

import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.pririvik.app.R;
import com.pririvik.app.common.PlaceholderGenerator;
import com.pririvik.app.core.modules.MPhone;
import com.pririvik.app.model.offline.ContactHistory;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.core.events.LoginSuccessEvent;
import com.pririvik.app.ui.BaseFragmentActivity;
import com.pririvik.app.ui.views.CircleImageView;
import com.pririvik.app.util.DateUtils;
import com.pririvik.app.util.FontUtils;
import com.pririvik.app.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class StatsTabFragment extends BaseStatsTabFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        final View view = inflater.inflate(R.layout.fragment_stats_tab, container, false);

        // Starts the first background rebuild before the refresh listener exists; the task
        // captures this inflated view, not getView().
        updateStatsTab(view);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.activitySwipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateStatsTab(view);
                // The spinner is stopped as soon as the background task is queued, not when the
                // charts finish rebuilding.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // onCreateView can run again for the same instance when its view is recreated, while
        // registration lasts until onDestroy; EventBus throws if an already registered subscriber
        // registers again, so the check is needed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in onCreateView, so the subscriber stays registered across
        // view recreation.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Greenrobot EventBus delivers to methods named onEventMainThread on the main thread; a login
     * changes the anonymous state that decides which blur overlays show, so every chart is
     * rebuilt.
     */
    public void onEventMainThread(LoginSuccessEvent loginSuccessEvent) {
        updateStatsTab(getView());
    }

    private void updateStatsTab(final View view) {
        // THREAD_POOL_EXECUTOR lets tasks run in parallel instead of one after another, so a swipe
        // and a login event can rebuild the charts at the same time.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Only data reading and chart building happen on this worker thread; every view
                // change is posted back through runOnUiThread inside the construct methods.
                constructCharts(view);
                return null;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void constructCharts(final View view) {
        // Asks for log rows from ten years before now onward, passing the cutoff as epoch
        // milliseconds.
        LongSparseArray<Cursor> cursors = MPhone.getLogCursors(contact, DateTime.now().minusYears(10).getMillis());

        // The array is keyed by long, so get(0) is taken as the call log and get(1) as the text
        // log; without both entries the two pie charts are skipped entirely.
        if (cursors != null && cursors.size() >= 2) {
            Cursor callLogCursor = cursors.get(0);
            Cursor textLogCursor = cursors.get(1);

            // Both chart methods finish reading their cursors on this thread and pass only
            // computed values to the UI thread, so closing the cursors right after these calls is
            // safe for the posted work.
            constructConversationChart(view, callLogCursor);
            constructCommunicationChart(view, callLogCursor, textLogCursor);

            if (callLogCursor != null) {
                callLogCursor.close();
            }

            if (textLogCursor != null) {
                textLogCursor.close();
            }
        }

        // Runs even when no cursors were returned, because this chart is built from stored history
        // rather than the logs.
        constructRelationshipChart(view);
    }

    /**
     * Sums call durations by direction and shows the split as a two-slice pie with a description
     * of who talked longer.
     */
    private void constructConversationChart(final View view, Cursor callLogCursor) {
        if (callLogCursor != null) {
            try {
                int incoming = 0;
                int outgoing = 0;
                // X indices used for the two slices; they match the order of the two blank x
                // labels and the custom legend.
                final int yourTimePos = 0;
                final int theirTimePos = 1;

                while (callLogCursor.moveToNext()) {
                    // Rows whose type is neither outgoing nor incoming, such as missed calls, fall
                    // through the switch and add nothing. Example: outgoing 60 and 30, incoming 45
                    // gives outgoing 90 and incoming 45, a pie of about 67% and 33%.
                    int callType = callLogCursor.getInt(callLogCursor.getColumnIndex(android.provider.CallLog.Calls.TYPE));
                    int duration = callLogCursor.getInt(callLogCursor.getColumnIndex(android.provider.CallLog.Calls.DURATION));

                    switch (callType) {
                        case android.provider.CallLog.Calls.OUTGOING_TYPE:
                            outgoing += duration;
                            break;

                        case android.provider.CallLog.Calls.INCOMING_TYPE:
                            incoming += duration;
                            break;
                    }
                }

                // Final variables.
                final int totalIncomingCallsDuration = incoming;
                // Final copies so the anonymous Runnable below can capture the totals.
                final int totalOutgoingCallsDuration = outgoing;

                List<Entry> entries = new ArrayList<>();
                List<Integer> color = new ArrayList<>();
                final FragmentActivity activity = getActivity();

                if (activity != null) {
                    // A zero total adds no slice, and colors are added in step with entries so the
                    // nth color always belongs to the nth slice.
                    if (totalOutgoingCallsDuration > 0) {
                        entries.add(new Entry(totalOutgoingCallsDuration, yourTimePos));
                        color.add(ContextCompat.getColor(activity, R.color.conversation_you));
                    }

                    if (totalIncomingCallsDuration > 0) {
                        entries.add(new Entry(totalIncomingCallsDuration, theirTimePos));
                        color.add(ContextCompat.getColor(activity, R.color.conversation_them));
                    }

                    PieDataSet pieDataSet = new PieDataSet(entries, "");
                    pieDataSet.setColors(color);
                    pieDataSet.setSliceSpace(2f);
                    pieDataSet.setSelectionShift(5f);

                    // Two blank x labels, one per slice index; the names come from the custom
                    // legend instead.
                    final PieData pieData = new PieData(Arrays.asList("", ""), pieDataSet);
                    pieData.setValueFormatter(new PercentFormatter());
                    pieData.setValueTextSize(14f);
                    pieData.setValueTextColor(Color.WHITE);
                    pieData.setValueTypeface(FontUtils.getPrimaryTypeface());

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                setPeopleView(view, R.id.conversation_you_pic, R.id.conversation_you_name,
                                        R.id.conversation_they_pic, R.id.conversation_they_name);

                                TextView tvChartDescription = (TextView) view.findViewById(R.id.tvConversationDescription);

                                // With no talk time on either side the share button and
                                // description are hidden and no data is set on the chart.
                                if (totalIncomingCallsDuration < 1 && totalOutgoingCallsDuration < 1) {
                                    view.findViewById(R.id.share_conversation_report).setVisibility(View.GONE);
                                    tvChartDescription.setVisibility(View.GONE);
                                } else {
                                    view.findViewById(R.id.share_conversation_report).setVisibility(View.VISIBLE);

                                    String description;

                                    // Equal totals get the neutral text; more incoming time
                                    // credits the contact by name, otherwise the user.
                                    if (totalIncomingCallsDuration == totalOutgoingCallsDuration) {
                                        description = getString(R.string.equal_chart_conversation_description);
                                    } else if (totalIncomingCallsDuration > totalOutgoingCallsDuration) {
                                        description = getString(R.string.chart_conversation_description, contact.name);
                                    } else {
                                        description = getString(R.string.you_chart_conversation_description);
                                    }

                                    tvChartDescription.setText(description);
                                    tvChartDescription.setVisibility(View.VISIBLE);

                                    // The share call receives the description with an exclamation
                                    // mark appended, plus the ids of the views that make up the
                                    // shared report.
                                    setShareButton(view, "Share Person Stats 1", R.id.share_conversation_report,
                                            R.id.conversation_chart_container, R.id.heading_conversation, description + "!",
                                            R.id.tvConversationDescription, null, R.id.conversation_app_link, R.id.conversation_people);

                                    PieChart pieChart = (PieChart) view.findViewById(R.id.chartConversation);
                                    setChartProperties(pieChart);

                                    String otherPerson;
                                    // Names over 15 characters are cut to 13 plus "...": an
                                    // 18-character name becomes 16 characters, its first 13
                                    // followed by the dots.
                                    if (contact.name.length() > 15) {
                                        otherPerson = contact.name.substring(0, 13);
                                        otherPerson += "...";
                                    } else {
                                        otherPerson = contact.name;
                                    }

                                    Legend l = pieChart.getLegend();
                                    // The legend always lists both people, even when one of them
                                    // has no slice.
                                    l.setCustom(new int[]{ContextCompat.getColor(activity, R.color.conversation_you),
                                            ContextCompat.getColor(activity, R.color.conversation_them)}, new String[]{getString(R.string.you), otherPerson});

                                    pieChart.setData(pieData);
                                    pieChart.invalidate();
                                    pieChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
                                }
                            } catch (Exception e) {
                                Utils.logException(e);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Catches failures while reading the call cursor, so a bad row skips this chart
                // without stopping the other charts.
                Utils.logException(e);
            }
        }
    }

    /**
     * Compares how many calls were made with how many text segments were sent and shows the split
     * as a pie with a matching description and share heading.
     */
    private void constructCommunicationChart(final View view, Cursor callLogCursor, Cursor textLogCursor) {
        if (callLogCursor != null && textLogCursor != null) {
            try {
                // Counts every row in the call cursor, missed calls included, unlike the duration
                // chart; getCount does not depend on the cursor position, which the conversation
                // chart left at the end.
                final int totalCalls = callLogCursor.getCount();
                int messagePoints = 0;

                while (textLogCursor.moveToNext()) {
                    String body = textLogCursor.getString(textLogCursor.getColumnIndex("body"));
                    int messageCharacterLimit = 160;
                    // Each message counts as ceil(length / 160) segments: 160 characters count 1,
                    // 161 count 2, and an empty body counts 0.
                    int points = (int) Math.ceil((float) body.length() / messageCharacterLimit);
                    messagePoints += points;
                }

                // Final variables.
                final int totalMessages = messagePoints;
                // X indices for the text and call slices, matching the order of the custom legend
                // below.
                final int textPos = 0;
                final int callPos = 1;

                List<Entry> entries = new ArrayList<>();
                List<Integer> color = new ArrayList<>();
                final FragmentActivity activity = getActivity();

                if (activity != null) {
                    // As in the conversation chart, a zero count adds no slice and each color is
                    // added alongside its entry.
                    if (totalMessages > 0) {
                        entries.add(new Entry(totalMessages, textPos));
                        color.add(ContextCompat.getColor(activity, R.color.communication_text));
                    }

                    if (totalCalls > 0) {
                        entries.add(new Entry(totalCalls, callPos));
                        color.add(ContextCompat.getColor(activity, R.color.communication_call));
                    }

                    PieDataSet pieDataSet = new PieDataSet(entries, "");
                    pieDataSet.setColors(color);
                    pieDataSet.setSliceSpace(2f);
                    pieDataSet.setSelectionShift(5f);

                    final PieData pieData = new PieData(Arrays.asList("", ""), pieDataSet);
                    pieData.setValueFormatter(new PercentFormatter());
                    pieData.setValueTextSize(14f);
                    pieData.setValueTextColor(Color.WHITE);
                    pieData.setValueTypeface(FontUtils.getPrimaryTypeface());

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                setPeopleView(view, R.id.communication_you_pic, R.id.communication_you_name,
                                        R.id.communication_they_pic, R.id.communication_they_name);

                                TextView tvChartDescription = (TextView) view.findViewById(R.id.tvCommunicationDescription);

                                // With neither calls nor messages the share button and description
                                // are hidden and the chart gets no data.
                                if (totalCalls < 1 && totalMessages < 1) {
                                    view.findViewById(R.id.share_communication_report).setVisibility(View.GONE);
                                    tvChartDescription.setVisibility(View.GONE);
                                } else {
                                    view.findViewById(R.id.share_communication_report).setVisibility(View.VISIBLE);

                                    String description;
                                    String header;

                                    // Compares message segments with the call count directly;
                                    // equal values use the neutral description and heading.
                                    if (totalMessages == totalCalls) {
                                        description = getString(R.string.equal_chart_communication_description);
                                        header = getString(R.string.equal_chart_communication_share_heading);
                                    } else {
                                        // The more frequent kind names the description: 5 segments
                                        // against 3 calls picks the text string, lowercased before
                                        // being inserted.
                                        String activityType = getString(totalMessages > totalCalls ? R.string.text : R.string.call);
                                        description = getString(R.string.chart_communication_description, activityType.toLowerCase());
                                        header = getString(R.string.chart_communication_share_heading, activityType.toLowerCase());
                                    }

                                    tvChartDescription.setText(description);
                                    tvChartDescription.setVisibility(View.VISIBLE);

                                    setShareButton(view, "Share Person Stats 2", R.id.share_communication_report,
                                            R.id.communication_chart_container, R.id.heading_communication, header,
                                            R.id.tvCommunicationDescription, null, R.id.communication_app_link, R.id.communication_people);

                                    PieChart pieChart = (PieChart) view.findViewById(R.id.chartCommunication);
                                    setChartProperties(pieChart);

                                    Legend l = pieChart.getLegend();
                                    l.setCustom(new int[]{ContextCompat.getColor(activity, R.color.communication_text),
                                            ContextCompat.getColor(activity, R.color.communication_call)}, new String[]{getString(R.string.text), getString(R.string.call)});

                                    pieChart.setData(pieData);
                                    pieChart.invalidate();
                                    pieChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
                                }
                            } catch (Exception e) {
                                Utils.logException(e);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Utils.logException(e);
            }
        }
    }

    /**
     * Turns the contact's stored history into one bar per entry, rated by bucketStatus over
     * bucketSize, colored by that rating and labeled with the contact method's icon.
     */
    private void constructRelationshipChart(final View view) {
        try {
            // The list is later reversed and appended to, so it has to be mutable.
            final List<ContactHistory> history = ContactHistory.getDataForRelationshipChart(contact.getId());

            // Reverse so that the latest history entry comes last.
            Collections.reverse(history);

            if (Utils.isNotEmpty(history)) {
                // After the reversal the last element is the newest, which decides whether today
                // already has an entry.
                ContactHistory item = history.get(history.size() - 1);

                if (DateUtils.isToday(item.timeStamp)) {
                    // The latest entry is from today, so update it with the contact's current rating.
                    item.bucketStatus = contact.getBucketStatus();
                    item.bucketSize = contact.bucketSize;
                } else {
                    // The latest entry is from an earlier day - create a temp history.
                    history.add(createTempHistory());
                }
            } else {
                // No history yet - create a temp history.
                history.add(createTempHistory());
            }

            List<BarEntry> entries = new ArrayList<>();
            List<String> xentries = new ArrayList<>();
            // Sized after any temporary entry is appended, so index i lines up across entries,
            // labels, colors and icons.
            final int[] color = new int[history.size()];
            final String[] contactMethods = new String[history.size()];

            for (int i = 0; i < history.size(); i++) {
                ContactHistory h = history.get(i);

                // Our entry is the single reading of the relationship.
                float entry = h.bucketStatus / h.bucketSize;

                if (entry <= 0) {
                    entry = 0.01F; // To ensure that the chart displays something.
                }

                // The x index i ties this bar to xentries, color and contactMethods at the same
                // position.
                entries.add(new BarEntry(entry, i));

                // The first and last entries get a relative time label, the rest a date.
                if (i != 0 && i != (history.size() - 1)) {
                    xentries.add(DateUtils.formatDateTime(h.timeStamp.toDateTimeAtStartOfDay(), "MM/dd"));
                } else {
                    // A single history entry is both first and last, so it always gets the
                    // relative time label.
                    xentries.add(Utils.humanTimeBefore(h.timeStamp.toDateTimeAtStartOfDay(), true));
                }

                // The bar color is derived from the same clamped rating, so a zero rating is
                // colored as 0.01.
                color[i] = Utils.getProgressColor(entry);

                if (h.contactMethod != null) {
                    // The icon text is drawn as the bar's value label; an entry without a contact
                    // method shows an empty label.
                    contactMethods[i] = h.contactMethod.getTextIcon();
                } else {
                    contactMethods[i] = "";
                }
            }

            final FragmentActivity activity = getActivity();

            if (activity != null) {
                final BarDataSet barDataSet = new BarDataSet(entries, "");
                // Bars leave 35 percent of each slot as space between them.
                barDataSet.setBarSpacePercent(35);
                barDataSet.setColors(color);

                final BarData barData = new BarData(xentries, barDataSet);
                barData.setValueTextSize(13f);
                barData.setDrawValues(true);
                barData.setValueTextColor(ContextCompat.getColor(activity, R.color.black_faded));
                // The value labels are icon strings, so they are drawn in the font-awesome
                // typeface to render as glyphs.
                barData.setValueTypeface(FontUtils.getTypeface("fontawesome-webfont"));
                barData.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                        // The numeric value is ignored; each bar's label is the icon stored at its
                        // x index.
                        return contactMethods[entry.getXIndex()];
                    }
                });

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Draw both profile pics above the chart.
                            setPeopleView(view, R.id.relationship_you_pic, R.id.relationship_you_name,
                                    R.id.relationship_they_pic, R.id.relationship_they_name);

                            BarChart barChart = (BarChart) view.findViewById(R.id.chartRelationship);
                            setChartProperties(barChart);

                            barChart.setData(barData);
                            barChart.invalidate();
                            barChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

                            // The share heading is formatted with the contact's name; the chart
                            // view itself, not its container, is passed as the shared area.
                            setShareButton(view, "Share Person Stats 3", R.id.share_relationship_report, R.id.relationship_chart,
                                    R.id.heading_relationship, getString(R.string.chart_relationship_share_heading, contact.name),
                                    R.id.tvRelationshipDescription, null, R.id.relationship_app_link, R.id.relationship_people);

                            UserProfile profile = UserProfile.getSuperProfile();

                            // With more than 7 history entries the relationship chart moves to the top
                            // and the other two charts are blurred for an anonymous user.
                            if (history.size() > 7) {
                                // Removing the container and adding it back at index 0 makes it
                                // the first child; doing this on every refresh leaves the order
                                // unchanged.
                                LinearLayout chartsContainer = (LinearLayout) view.findViewById(R.id.charts_container);
                                View relationshipChart = view.findViewById(R.id.relationship_chart_container);
                                chartsContainer.removeView(relationshipChart);
                                chartsContainer.addView(relationshipChart, 0);

                                // In this branch only the conversation and communication overlays
                                // change; the relationship overlay keeps whatever visibility it
                                // already had.
                                if (profile.isAnonymous()) {
                                    setBlurView(view, R.id.blur_view_conversation);
                                    setBlurView(view, R.id.blur_view_communication);
                                } else {
                                    hideBlurView(view, R.id.blur_view_conversation);
                                    hideBlurView(view, R.id.blur_view_communication);
                                }
                            } else {
                                // Here the conversation overlay is never touched, so the
                                // conversation chart stays open to anonymous users while the other
                                // two are covered.
                                if (profile.isAnonymous()) {
                                    setBlurView(view, R.id.blur_view_communication);
                                    setBlurView(view, R.id.blur_view_relationship);
                                } else {
                                    hideBlurView(view, R.id.blur_view_communication);
                                    hideBlurView(view, R.id.blur_view_relationship);
                                }
                            }
                        } catch (Exception e) {
                            Utils.logException(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    /**
     * Builds an entry for today from the contact's current state; the contact method is cleared
     * unless the contact was last reached today, so that bar shows no icon.
     */
    private ContactHistory createTempHistory() {
        ContactHistory history = new ContactHistory(contact);

        if (!DateUtils.isToday(contact.lastTimeContacted)) {
            history.contactMethod = null;
        }

        return history;
    }

    /**
     * Fills the pair of avatars and names above a chart: the user from the super profile with
     * placeholder 0, the contact with a placeholder chosen by contactId.
     */
    private void setPeopleView(View view, int mePic, int meName, int themPic, int themName) {
        CircleImageView you = (CircleImageView) view.findViewById(mePic);
        UserProfile me = UserProfile.getSuperProfile();
        you.displayImage(me.getProfilePic(), PlaceholderGenerator.getInstance().getPlaceholder(0));
        ((TextView) view.findViewById(meName)).setText(me.name);

        CircleImageView them = (CircleImageView) view.findViewById(themPic);
        them.displayImage(contact.photo, PlaceholderGenerator.getInstance().getPlaceholder(contactId));
        ((TextView) view.findViewById(themName)).setText(contact.name);
    }

    /**
     * The first argument is the root that is searched; the overlay is shown and a tap on it opens
     * login with the register text, which requires the host to be a BaseFragmentActivity.
     */
    private void setBlurView(View blurView, int viewId) {
        View view = blurView.findViewById(viewId);
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseFragmentActivity) getActivity()).startLogin(R.string.register_dialog_graph_text);
            }
        });
    }

    /**
     * Only hides the overlay; any click listener set earlier stays attached but cannot be tapped
     * while the view is gone.
     */
    private void hideBlurView(View blurView, int viewId) {
        View view = blurView.findViewById(viewId);
        view.setVisibility(View.GONE);
    }
}
