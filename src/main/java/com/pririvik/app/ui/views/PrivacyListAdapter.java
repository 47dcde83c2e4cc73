/*
 * Lists privacy settings with one row each, where a seek bar selects a PrivacyStatus and the
 * progress equals the status code minus one. Top-level rows that have sub-options get an expand
 * arrow and an inline container with one child row per sub-option. Moving a seek bar updates the
 * model and recolours the bar. A parent's new status is pushed down to all its children, and a
 * changed child recomputes its parent as the children's shared status or CUSTOM. A child holder
 * reaches its parent through parentView, whose tag holds the parent's holder. A parent finds its
 * children by index in privacySubOptions, so the child views must stay in the order of the
 * sub-option array.
 */
package com.pririvik.app.ui.views;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pririvik.app.R;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.model.dto.PrivacyView;
import com.pririvik.app.model.enums.PrivacyStatus;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.Utils;

import java.util.Arrays;
import java.util.List;

public class PrivacyListAdapter extends RecyclerView.Adapter<PrivacyListAdapter.PrivacyViewHolder> {

    private Activity context;
    private PrivacyView[] privacies;

    public PrivacyListAdapter(Activity context, PrivacyView[] privacies) {
        this.context = context;
        this.privacies = privacies;
    }

    @Override
    public int getItemCount() {
        // A null array is shown as an empty list.
        return privacies == null ? 0 : privacies.length;
    }

    @Override
    public PrivacyViewHolder onCreateViewHolder(ViewGroup list, int i) {
        LayoutInflater inflater = (LayoutInflater) list.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.list_item_privacy_options, list, false);
        PrivacyViewHolder viewHolder = new PrivacyViewHolder(view);
        // The holder is stored as the view's tag so that child rows can look it up from
        // parentView.
        view.setTag(viewHolder);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final PrivacyViewHolder holder, int position) {

        RecyclerView.LayoutParams params = ((RecyclerView.LayoutParams) holder.rootView.getLayoutParams());
        // Only the first row gets a 50dp top margin; other positions reset it to 0, because
        // holders are recycled.
        if (position == 0) {
            params.topMargin = Utils.convertDpToPixel(50);
        } else {
            params.topMargin = 0;
        }

        final PrivacyView privacyView = privacies[position];
        bindPrivacyView(holder, privacyView);
        // Listeners are cleared before rebinding, because a recycled holder may still carry an
        // expandable row's collapse listener.
        holder.textPrivacyOption.setOnClickListener(null);
        holder.privacyOptionCollapseExpand.setOnClickListener(null);
        // Only top-level rows with at least one sub-option become expandable; other rows keep the
        // arrow INVISIBLE, as set by bindPrivacyView.
        if (privacyView.getParentPrivacyView() == null && privacyView.getSubPrivacyViewOptions() != null && privacyView.getSubPrivacyViewOptions().length > 0) {
            holder.privacyOptionCollapseExpand.setVisibility(View.VISIBLE);

            View.OnClickListener collapseExpandClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The expanded flag lives in the model, so the state survives rebinding; the
                    // toggle is animated.
                    privacyView.setExpanded(!privacyView.getExpanded());
                    collapseExpandChildItems(holder, privacyView, true);
                }
            };

            holder.textPrivacyOption.setOnClickListener(collapseExpandClickListener);
            holder.privacyOptionCollapseExpand.setOnClickListener(collapseExpandClickListener);

            // Child rows are rebuilt from scratch on every bind, in the order of the sub-option
            // array, which the index lookup in updateSeekbarColorAndText depends on.
            holder.privacySubOptions.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            List<PrivacyView> subPrivacies = Arrays.asList(privacyView.getSubPrivacyViewOptions());

            for (PrivacyView subPrivacyView : subPrivacies) {
                View subView = inflater.inflate(R.layout.single_privacy_item, holder.privacySubOptions, false);
                PrivacyViewHolder subHolder = new PrivacyViewHolder(subView);

                bindPrivacyView(subHolder, subPrivacyView);

                // This link is how a change to a child reaches the parent row's holder.
                subHolder.parentView = holder.rootView;

                subHolder.textPrivacyOption.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                subView.setTag(subHolder);
                holder.privacySubOptions.addView(subView);
            }

            // Restores the stored expanded state without animation, after bindPrivacyView had
            // hidden the container.
            collapseExpandChildItems(holder, privacyView, false);
        }

    }


    private void bindPrivacyView(final PrivacyViewHolder holder, final PrivacyView privacyView) {


        holder.textPrivacyOption.setText(privacyView.getTitle());
        // False means the bar position is taken from the model and nothing is propagated or
        // logged.
        updateSeekbarColorAndText(holder, privacyView, false);
        // Child row holders may have no sub-options container, hence the null check.
        if (holder.privacySubOptions != null) {
            holder.privacySubOptions.setVisibility(View.GONE);
        }
        holder.privacyOptionCollapseExpand.setVisibility(View.INVISIBLE);

        holder.privacyOptionSeek

                .setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // fromUser skips the progress changes made by setProgress in code,
                                // so programmatic updates do not feed back in; progress 0 maps to
                                // status code 1. Nothing happens when the status is unchanged.
                                if (fromUser && privacyView.getPrivacyStatus().getCode() != (progress + 1)) {
                                    privacyView.setPrivacyStatus(PrivacyStatus.getPrivacyStatusByPrivacy(progress + 1));

                                    // True leaves the bar where the user put it and starts
                                    // propagation and logging.
                                    updateSeekbarColorAndText(holder, privacyView, true);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

    }

    public PrivacyView[] getPrivacies() {
        return this.privacies;
    }

    /**
     * isAnimate is false during binding so that the visibility is set directly, and true for user
     * toggles.
     */
    private void collapseExpandChildItems(PrivacyViewHolder holder, PrivacyView privacyView, boolean isAnimate) {
        if (privacyView.getExpanded()) {
            holder.privacyOptionCollapseExpand.setImageResource(R.drawable.icon_arrow_up);

            if (isAnimate) {
                Utils.expand(holder.privacySubOptions);
            } else {
                holder.privacySubOptions.setVisibility(View.VISIBLE);
            }
        } else {
            holder.privacyOptionCollapseExpand.setImageResource(R.drawable.icon_arrow_down);

            if (isAnimate) {
                Utils.collapse(holder.privacySubOptions);
            } else {
                holder.privacySubOptions.setVisibility(View.GONE);
            }
        }
    }

    /**
     * isUpdateSiblings is true only for a user change; recursive calls pass false, so propagation
     * goes one level and the event is logged once per change.
     */
    private void updateSeekbarColorAndText(PrivacyViewHolder holder, PrivacyView privacyView, boolean isUpdateSiblings) {
        if (privacyView != null) {

            PrivacyStatus privacyStatus = privacyView.getPrivacyStatus();

            if (!isUpdateSiblings) {
                // The progress is the status code minus one, so code 3 puts the thumb at progress
                // 2.
                holder.privacyOptionSeek.setProgress(privacyView.getPrivacyStatus().getCode() - 1);
            }

            holder.privacyOptionSeekText.setText(privacyStatus.getTitle());

            // Each listed status has its own thumb and track drawables; any other status leaves
            // the previous drawables on the bar.
            if (PrivacyStatus.PRIVATE.equals(privacyStatus)) {
                holder.privacyOptionSeek.setThumb(ContextCompat.getDrawable(context, R.drawable.seekbar_scrubber_red));
                holder.privacyOptionSeek.setBackgroundResource(R.drawable.seekbar_progress_bg_red);
            } else if (PrivacyStatus.FAVORITES.equals(privacyStatus)) {
                holder.privacyOptionSeek.setThumb(ContextCompat.getDrawable(context, R.drawable.seekbar_scrubber_blue));
                holder.privacyOptionSeek.setBackgroundResource(R.drawable.seekbar_progress_bg_blue);
            } else if (PrivacyStatus.EXTENDED_CIRCLE.equals(privacyStatus)) {
                holder.privacyOptionSeek.setThumb(ContextCompat.getDrawable(context, R.drawable.seekbar_scrubber_skyblue));
                holder.privacyOptionSeek.setBackgroundResource(R.drawable.seekbar_progress_bg_skyblue);
            } else if (PrivacyStatus.PUBLIC.equals(privacyStatus)) {
                holder.privacyOptionSeek.setThumb(ContextCompat.getDrawable(context, R.drawable.seekbar_scrubber_green));
                holder.privacyOptionSeek.setBackgroundResource(R.drawable.seekbar_progress_bg_green);
            } else if (PrivacyStatus.CUSTOM.equals(privacyStatus)) {
                holder.privacyOptionSeek.setThumb(ContextCompat.getDrawable(context, R.drawable.seekbar_scrubber_silver));
                holder.privacyOptionSeek.setBackgroundResource(R.drawable.seekbar_progress_bg_silver);
            }

            // Parent to children: each sub-option takes the parent's status, and child i's holder
            // is read from the tag of the i-th view in the container. Children are refreshed with
            // false, so they do not push the status back up.
            if (isUpdateSiblings && privacyView.getSubPrivacyViewOptions() != null && privacyView.getSubPrivacyViewOptions().length > 0) {
                for (int i = 0; i < privacyView.getSubPrivacyViewOptions().length; i++) {
                    PrivacyView subPrivacyView = privacyView.getSubPrivacyViewOptions()[i];
                    subPrivacyView.setPrivacyStatus(privacyStatus);
                    PrivacyViewHolder viewHolder = ((PrivacyViewHolder) holder.privacySubOptions.getChildAt(i).getTag());
                    updateSeekbarColorAndText(viewHolder, subPrivacyView, false);
                }
            }

            // Child to parent: the parent's status is recomputed from all of its children.
            if (isUpdateSiblings && privacyView.getParentPrivacyView() != null) {
                PrivacyViewHolder viewHolder = ((PrivacyViewHolder) holder.parentView.getTag());


                PrivacyView[] privacyViewsOfChildren = privacyView.getParentPrivacyView().getSubPrivacyViewOptions();

                boolean isAllChildrenPrivacySame = false;
                PrivacyStatus pStatus = null;

                // The first child's status is the reference and any other status ends the scan, so
                // [PUBLIC, PUBLIC] gives PUBLIC and [PUBLIC, PRIVATE] gives CUSTOM. An empty array
                // leaves the flag false, which gives CUSTOM.
                for (int i = 0; i < privacyViewsOfChildren.length; i++) {
                    if (i == 0) {
                        pStatus = privacyViewsOfChildren[i].getPrivacyStatus();
                        isAllChildrenPrivacySame = true;
                    } else {
                        if (privacyViewsOfChildren[i].getPrivacyStatus() != pStatus) {
                            isAllChildrenPrivacySame = false;
                            break;
                        }
                    }
                }

                if (isAllChildrenPrivacySame) {
                    privacyView.getParentPrivacyView().setPrivacyStatus(pStatus);
                } else {
                    privacyView.getParentPrivacyView().setPrivacyStatus(PrivacyStatus.CUSTOM);
                }

                // The parent is refreshed with false, so the recomputed status is not pushed down
                // to the children again.
                updateSeekbarColorAndText(viewHolder, privacyView.getParentPrivacyView(), false);
            }

            if (isUpdateSiblings) {
                GAUtils.logEvent(PrivacyListAdapter.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Privacy Settings Changed");
            }

        }
    }


    /**
     * Used for both top-level rows and child rows; parentView is set only on child rows.
     */
    class PrivacyViewHolder extends RecyclerView.ViewHolder {
        View parentView;

        TextView textPrivacyOption;
        SeekBar privacyOptionSeek;
        TextView privacyOptionSeekText;
        ImageView privacyOptionCollapseExpand;
        LinearLayout privacySubOptions;
        public View rootView;

        PrivacyViewHolder(View view) {
            super(view);
            rootView = view;
            textPrivacyOption = (TextView) view.findViewById(R.id.textPrivacyOption);
            privacyOptionSeek = (SeekBar) view.findViewById(R.id.privacyOptionSeek);
            privacyOptionSeekText = (TextView) view.findViewById(R.id.privacyOptionSeekText);
            privacyOptionCollapseExpand = (ImageView) view.findViewById(R.id.privacyOptionCollapseExpand);
            privacySubOptions = (LinearLayout) view.findViewById(R.id.privacySubOptions);
        }
    }
}
