/*
 * RecyclerView adapter that lists filter rows, either tags held as name and count pairs or Filter
 * values, with a tick showing whether each row is selected for the pager's current page. Selection
 * lives in two caller-supplied lists: the contacts list for page 1 and the persons list for page
 * 2. Tapping a row first checks the subscription, may ask a Filter for input, then toggles the row
 * in the page's list. updateUI then reloads the current page's fragment and rebinds all rows. Tag
 * rows also offer deletion, which removes the tag from storage, from the rows and from both lists.
 * Subclasses fill data in reloadData, which the constructor calls.
 */
package com.pririvik.app.ui.tabs.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririvik.app.Callback;
import com.pririvik.app.R;
import com.pririvik.app.enums.Filter;
import com.pririvik.app.enums.SubscriptionStatus;
import com.pririvik.app.model.offline.Tag;
import com.pririvik.app.ui.BaseFragment;
import com.pririvik.app.ui.BaseFragmentActivity;
import com.pririvik.app.ui.dailog.CommonDialogs;
import com.pririvik.app.ui.tabs.PagerFragmentAdapter;
import com.pririvik.app.util.Equal;
import com.pririvik.app.util.Utils;

import java.util.List;

/**
 * T is expected to be either a Pair of tag name and count or a Filter; binding sets text only for
 * those two kinds.
 */
abstract class BaseFilterAdapter<T> extends RecyclerView.Adapter<BaseFilterAdapter.ViewHolder> {

    /**
     * Rows to show, filled by reloadData; while null, getItemCount reports 0.
     */
    protected List<T> data;
    /**
     * Selected filters for pager page 1; the reference is stored as given, so the caller sees
     * every addition and removal made here.
     */
    private List<T> filtersContact;
    /**
     * Selected filters for pager page 2, shared with the caller in the same way as filtersContact.
     */
    private List<T> filtersPerson;
    /**
     * Its current item picks which selection list is read and written, and its adapter supplies
     * the fragment that updateUI reloads.
     */
    private ViewPager viewPager;

    BaseFilterAdapter(ViewPager viewPager, List<T> filtersContact, List<T> filtersPerson) {
        this.viewPager = viewPager;
        this.filtersContact = filtersContact;
        this.filtersPerson = filtersPerson;
        // reloadData runs inside the base constructor, so a subclass override sees its own fields
        // still unset; data must be ready before the first bind.
        reloadData();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_item_view, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Captured by the listeners below; contains and remove on the lists match it by equality.
        final T filter = data.get(position);

        if (filter instanceof Pair) {
            final String tagName = (String) ((Pair) filter).first;
            // The count is shown in parentheses, e.g. a pair of "work" and 3 gives "(3)".
            final String tagCount = "(" + ((Pair) filter).second + ")";
            holder.tagName.setText(tagName);
            holder.tagCount.setText(tagCount);
            // Set visible explicitly because a recycled holder may come from a Filter row that hid
            // these views.
            holder.tagCount.setVisibility(View.VISIBLE);
            holder.tagDelete.setVisibility(View.VISIBLE);

            holder.tagDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SubscriptionStatus status = Utils.checkSubscriptions();
                    // Deleting a tag needs a professional, business or trial subscription; any
                    // other status shows the subscribe dialog instead.
                    if (Equal.not(status, SubscriptionStatus.PROFESSIONAL) && Equal.not(status, SubscriptionStatus.BUSINESS) && Equal.not(status, SubscriptionStatus.TRIAL))
                        CommonDialogs.showSubscribeDialog((Activity) holder.itemView.getContext(), R.string.subscribe, R.string.deleting_tag_require_subscription);
                    else {
                        final Context context = holder.tagDelete.getContext();

                        AlertDialog dialog = new AlertDialog.Builder(context)
                                .setTitle(context.getString(R.string.delete_tag_title, tagName))
                                .setMessage(context.getString(R.string.delete_tag_message))
                                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The stored tag is deleted first, then the row is dropped
                                        // from data and both selection lists by equality, and the
                                        // current page reloads before the list is rebound.
                                        Tag.deleteByTag(tagName);
                                        data.remove(filter);
                                        filtersContact.remove(filter);
                                        filtersPerson.remove(filter);
                                        updateUI();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing
                                    }
                                })
                                .create();
                        Utils.setBackgroundToDialog(dialog);
                        dialog.show();
                    }
                }
            });
        } else if (filter instanceof Filter) {
            holder.tagName.setText(((Filter) filter).getName());
            holder.tagCount.setVisibility(View.GONE);
            holder.tagDelete.setVisibility(View.GONE);
        }

        // The tick reflects membership in the current page's list; on any page other than 1 or 2
        // the image is left as the recycled view had it.
        if (viewPager.getCurrentItem() == 1) {
            if (filtersContact.contains(filter))
                holder.selected.setImageResource(R.drawable.tick_selected);
            else
                holder.selected.setImageResource(R.drawable.tick_unselected);
        } else if (viewPager.getCurrentItem() == 2) {
            if (filtersPerson.contains(filter))
                holder.selected.setImageResource(R.drawable.tick_selected);
            else
                holder.selected.setImageResource(R.drawable.tick_unselected);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = holder.itemView.getContext();

                // The status is read on each tap, not at bind time, so a subscription change
                // applies without rebinding.
                SubscriptionStatus status = Utils.checkSubscriptions();
                if (filter instanceof Filter) {
                    // Filter rows need a business or trial subscription, while tag rows below also
                    // accept professional.
                    if (Equal.not(status, SubscriptionStatus.BUSINESS) && Equal.not(status, SubscriptionStatus.TRIAL)) {
                        CommonDialogs.showSubscribeDialog((Activity) context, R.string.subscribe, R.string.adv_filters_require_subscription);
                        return;
                    }
                } else if (filter instanceof Pair) {
                    if (Equal.not(status, SubscriptionStatus.PROFESSIONAL) && Equal.not(status, SubscriptionStatus.BUSINESS) && Equal.not(status, SubscriptionStatus.TRIAL)) {
                        CommonDialogs.showSubscribeDialog((Activity) context, R.string.subscribe, R.string.tags_require_subscription);
                        return;
                    }
                }

                if (viewPager.getCurrentItem() == 1) {
                    // Filters go through setInputDialogIfNecessary, which may ask for input first;
                    // tags toggle and refresh at once.
                    if (filter instanceof Filter)
                        setInputDialogIfNecessary(context, filter, filtersContact);
                    else {
                        addRemoveFilters(filter, filtersContact);
                        updateUI();
                    }
                } else if (viewPager.getCurrentItem() == 2) {
                    if (filter instanceof Filter)
                        setInputDialogIfNecessary(context, filter, filtersPerson);
                    else {
                        addRemoveFilters(filter, filtersPerson);
                        updateUI();
                    }
                }
            }
        });
    }

    /**
     * Fills data; called from the base constructor.
     */
    protected abstract void reloadData();

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    /**
     * Toggles membership: a present item is removed and an absent tag is added. An absent Filter
     * is added only when the pager's context is a BaseFragmentActivity and shouldExecute returns
     * true for it; otherwise the tap changes nothing.
     */
    private void addRemoveFilters(T filter, List<T> filters) {
        if (filters.contains(filter)) {
            filters.remove(filter);
        } else if (!(filter instanceof Filter) || (viewPager.getContext() instanceof BaseFragmentActivity && ((Filter) filter).shouldExecute((BaseFragmentActivity) viewPager.getContext())))
            filters.add(filter);
    }

    private void updateUI() {
        // The pager's adapter must be a PagerFragmentAdapter or the cast throws; a null fragment
        // for the current page just skips the reload.
        BaseFragment fragment = ((PagerFragmentAdapter) viewPager.getAdapter()).getFragment(viewPager.getCurrentItem());
        if (fragment != null)
            fragment.reload();

        // Rebinds every row so ticks and deleted rows match the lists.
        notifyDataSetChanged();
    }

    private void setInputDialogIfNecessary(final Context context, final T filter, final List<T> filters) {
        Filter castFilter = (Filter) filter;
        // Input is asked for only when selecting, so an already selected filter is removed
        // directly. The list changes only when the callback gets true, so a declined dialog leaves
        // the selection as it was.
        if (castFilter.canTakeInput() && !filters.contains(filter)) {
            castFilter.getInput(context, new Callback<Boolean>() {
                @Override
                public void call(Boolean object) {
                    if (object) {
                        addRemoveFilters(filter, filters);
                        updateUI();
                    }
                }
            });
        } else {
            addRemoveFilters(filter, filters);
            updateUI();
        }
    }

    /**
     * Holds the name, count, tick and delete views of one filter_item_view row, looked up once per
     * holder.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tagName;
        TextView tagCount;
        ImageView selected;
        ImageView tagDelete;

        public ViewHolder(View itemView) {
            super(itemView);
            tagName = (TextView) itemView.findViewById(R.id.tag_name);
            tagCount = (TextView) itemView.findViewById(R.id.tag_count);
            selected = (ImageView) itemView.findViewById(R.id.tag_selected);
            tagDelete = (ImageView) itemView.findViewById(R.id.tag_delete);
        }
    }
}
