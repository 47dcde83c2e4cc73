/*
 * Fills the "me" statistics tab, once when the view is created and again on every
 * swipe-to-refresh. The inner-circle health pie chart is computed on a pool thread, and its data
 * plus the today and 7-day counts are posted back through the activity's UI thread. The
 * recent-contacts list and the share text are built on the calling thread while that work runs.
 * The share text and the on-screen report read the same counts (today, last 7 days, last-week
 * performance) but each fetches them separately. The share text is handed, with the ids of the
 * views involved, to the inherited setShareButton.
 */
package com.pririvik.app.ui.tabs;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.pririvik.app.R;
import com.pririvik.app.common.PlaceholderGenerator;
import com.pririvik.app.model.offline.ContactPririvikHistory;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.ui.views.CircleImageView;
import com.pririvik.app.util.FontUtils;
import com.pririvik.app.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

public class MeStatsTabFragment extends BaseStatsTabFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_me_stats_tab, container, false);

        // Runs against the freshly inflated view before it is returned, so the chart runnable
        // later looks up views on this same view object.
        updateMeStats(view);
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.activitySwipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateMeStats(view);
                // The spinner is stopped right away because chart work is asynchronous, so it
                // disappears before the refreshed chart is drawn.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        return view;
    }

    private void updateMeStats(final View view) {
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing on
        // the serial default. The background step only computes; all view changes go through
        // runOnUiThread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                constructRelationshipHealthChart(view);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // These two run synchronously on the caller's thread and may finish before the chart task
        // does.
        populatePririvikContactsList(view);
        setShareButtonAndListener(view);
    }

    /**
     * Picks one of three plural messages from today's count and the 7-day count, then appends a
     * last-week performance sentence when one exists. If both counts are zero, shareText stays
     * null and is still passed on.
     */
    private void setShareButtonAndListener(View view) {
        String shareText = null;
        int contactsPririvikToday = Contact.fetchPririvikTodayCount();
        int contactsPririvikInLast7Days = ContactPririvikHistory.getAfterCount(DateTime.now().minusDays(7));

        if (contactsPririvikToday > 0 || contactsPririvikInLast7Days > 0) {
            // Nothing today but some this week, e.g. today 0 and week 4, gives the weekly message
            // with quantity 4.
            if (contactsPririvikToday == 0) {
                shareText = getResources().getQuantityString(R.plurals.reachout_to_people_weekly, contactsPririvikInLast7Days, contactsPririvikInLast7Days);
            } else if (contactsPririvikToday != contactsPririvikInLast7Days) {
                // With today 1 and week 5, only 5 is passed as a format argument. With today 3 and
                // week 8, both 3 and 8 are passed; the quantity is always today's count.
                if (contactsPririvikToday == 1) {
                    shareText = getResources().getQuantityString(R.plurals.reachout_to_people_today_weekly, contactsPririvikToday, contactsPririvikInLast7Days);
                } else {
                    shareText = getResources().getQuantityString(R.plurals.reachout_to_people_today_weekly, contactsPririvikToday, contactsPririvikToday, contactsPririvikInLast7Days);
                }
            } else {
                // The counts are equal, e.g. 2 and 2, so only the today message is used.
                shareText = getResources().getQuantityString(R.plurals.reachout_to_people_today, contactsPririvikToday, contactsPririvikToday);
            }
            Float performancePercentage = ContactPririvikHistory.getLastWeekPerformancePercentage();
            if (performancePercentage != null && performancePercentage != 0) {
                // The magnitude is rounded to two places without its sign; the next line picks the
                // wording from the sign, so -12.5 reads as 12.5 with the negative phrasing.
                shareText += getString(R.string.last_week_performance_1, Utils.roundFloat(Math.abs(performancePercentage), 2), "%") + " ";
                shareText += performancePercentage > 0 ? getString(R.string.last_week_performance_2) : getString(R.string.last_week_performance_3);
                shareText += " " + getString(R.string.last_week_performance_4);
            }
        }
        // Made visible even when shareText is null.
        view.findViewById(R.id.share_report).setVisibility(View.VISIBLE);
        setShareButton(view, "Share Me Stats", R.id.share_report, R.id.relationship_health_chart_container, R.id.heading_chart,
                getString(R.string.my_relationships_health), R.id.tvTodayDescription, shareText, R.id.relationship_app_link, null,
                R.id.tvRelationshipDescription, R.id.tvContactsPririvik, R.id.tvContactsPririvikToday, R.id.last_week_performance);
    }

    /**
     * Runs on the background thread; it counts contacts per health band and builds the PieData
     * there, then touches views only inside the posted runnable.
     */
    private void constructRelationshipHealthChart(final View view) {
        try {
            int healthyRelationships = 0;
            int normalRelationships = 0;
            int weakRelationships = 0;

            List<Contact> listOfAllContacts = Contact.fetchInnerCircle();
            for (Contact contact : listOfAllContacts) {
                float ratio = contact.getHealthRatio();
                // Bands by health ratio: 0.2 counts as weak, 0.5 as normal, 0.7 as healthy.
                if (ratio < 0.33) {
                    weakRelationships++;
                } else if (ratio < 0.66) {
                    normalRelationships++;
                } else {
                    healthyRelationships++;
                }
            }

            List<Entry> entries = new ArrayList<>();
            List<Integer> colors = new ArrayList<>();

            // Empty bands are left out so no zero slice is drawn, and each x index is the current
            // entries size so indices stay contiguous. E.g. healthy 0, normal 4, weak 2 gives
            // (4,0) and (2,1) with the medium and low colors in that order.
            if (healthyRelationships > 0) {
                entries.add(new Entry(healthyRelationships, 0));
                colors.add(ContextCompat.getColor(getContext(), R.color.me_pie_chart_high));
            }
            if (normalRelationships > 0) {
                entries.add(new Entry(normalRelationships, entries.size()));
                colors.add(ContextCompat.getColor(getContext(), R.color.me_pie_chart_medium));
            }
            if (weakRelationships > 0) {
                entries.add(new Entry(weakRelationships, entries.size()));
                colors.add(ContextCompat.getColor(getContext(), R.color.me_pie_chart_low));
            }

            if (!Utils.isEmpty(entries)) {
                PieDataSet dataSet = new PieDataSet(entries, "");
                dataSet.setColors(colors);
                dataSet.setSliceSpace(2f);
                dataSet.setSelectionShift(5f);

                // Three blank x labels; the band names come from the custom legend instead.
                final PieData data = new PieData(Arrays.asList("", "", ""), dataSet);
                data.setValueFormatter(new PercentFormatter());
                data.setValueTextSize(11f);
                data.setValueTextColor(Color.WHITE);
                data.setValueTypeface(FontUtils.getPrimaryTypeface());

                //Gather data for today reports
                final int contactsPririvikToday = Contact.fetchPririvikTodayCount();
                // Fetched here on the background thread and captured as finals for the UI
                // runnable.
                final int contactsPririvikInLast7Days = ContactPririvikHistory.getAfterCount(DateTime.now().minusDays(7));
                final Float performancePercentage = ContactPririvikHistory.getLastWeekPerformancePercentage();

                final FragmentActivity activity = getActivity();
                // The fragment may be detached by the time the background work ends; with no
                // activity the chart is simply not updated.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Exceptions on the UI thread are logged here so a bad view lookup
                            // does not crash the app.
                            try {
                                PieChart relationshipPieChart = (PieChart) view.findViewById(R.id.chartRelationshipHealth);
                                setChartProperties(relationshipPieChart);
                                relationshipPieChart.setData(data);
                                relationshipPieChart.invalidate();
                                relationshipPieChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

                                Legend legend = relationshipPieChart.getLegend();
                                // The legend always lists all three bands with their fixed colors,
                                // even when some slices were omitted.
                                if (getContext() != null) {
                                    legend.setCustom(new int[]{ContextCompat.getColor(getContext(), R.color.me_pie_chart_high),
                                                    ContextCompat.getColor(getContext(), R.color.me_pie_chart_medium),
                                                    ContextCompat.getColor(getContext(), R.color.me_pie_chart_low)},
                                            new String[]{getString(R.string.healthy), getString(R.string.normal), getString(R.string.weak)});

                                    legend.setPosition(Legend.LegendPosition.LEFT_OF_CHART_INSIDE);

                                    //build today report
                                    ((TextView) view.findViewById(R.id.tvContactsPririvikToday)).setText(String.valueOf(contactsPririvikToday));
                                    ((TextView) view.findViewById(R.id.tvContactsPririvik)).setText(String.valueOf(contactsPririvikInLast7Days));

                                    // Unlike the share text, the signed rounded value is shown
                                    // here. The label is only made visible when the value is
                                    // non-null and nonzero.
                                    if (performancePercentage != null && performancePercentage != 0) {
                                        TextView performance = (TextView) view.findViewById(R.id.last_week_performance);
                                        performance.setVisibility(View.VISIBLE);
                                        performance.setText(getString(R.string.last_week_performance_description, Utils.roundFloat(performancePercentage, 2), "%"));
                                    }
                                }
                            } catch (Exception e) {
                                Utils.logException(e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Failures in the queries or data building are logged and the chart is left as it was.
            Utils.logException(e);
        }
    }

    /**
     * Shows up to three recent history entries as contact rows; when there are none, the
     * container's visibility is left unchanged.
     */
    private void populatePririvikContactsList(View view) {
        List<ContactPririvikHistory> pririvikHistoryList = ContactPririvikHistory.getRecent(3);
        if (Utils.isNotEmpty(pririvikHistoryList)) {
            view.findViewById(R.id.contacts_pririvik_container).setVisibility(View.VISIBLE);
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.list_of_contacts_pririvik);
            // Clearing first keeps a refresh from appending duplicate rows.
            linearLayout.removeAllViews();
            linearLayout.setVisibility(View.VISIBLE);

            View itemView;
            CircleImageView contactImageView;
            TextView contactNameView;
            Contact contact;
            for (ContactPririvikHistory history : pririvikHistoryList) {
                contact = Contact.load(history.contactId);
                // Entries whose contact no longer loads are skipped, so fewer than three rows can
                // appear.
                if (contact != null) {
                    itemView = View.inflate(getActivity(), R.layout.view_contact, null);
                    contactImageView = (CircleImageView) itemView.findViewById(R.id.contact_image);
                    contactNameView = (TextView) itemView.findViewById(R.id.contact_name);
                    itemView.findViewById(R.id.contact_number).setVisibility(View.GONE);

                    // The placeholder is chosen by contact id, so the same contact gets the same
                    // placeholder on each refresh.
                    contactImageView.displayImage(contact.photo, PlaceholderGenerator.getInstance()
                            .getPlaceholder(contact.getId()));
                    contactNameView.setText(contact.name);

                    linearLayout.addView(itemView);
                }
            }
        }
    }
}
