/*
 * Caches the child views of one plan row so a list adapter can fill the row without repeated view
 * lookups. The constructor resolves each widget from the inflated item view by its layout id and
 * stores it in a public field, and rootView keeps the item view itself. The casts tie this class
 * to its layout: each id must name a view of the cast type.
 */
package com.pririvik.app.ui.plan;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririvik.app.R;
import com.pririvik.app.ui.views.PririvikImageView;

class PlanViewHolder extends RecyclerView.ViewHolder {

	public View rootView;

	public RelativeLayout meetupContainer;
	public TextView title;
	public TextView location;
	public TextView date;
	public TextView timeHrs;
	public TextView timeAmPm;

	public View planImageOverlay;
	public PririvikImageView planImage;
	public View circleView;

	public PlanViewHolder(View itemView) {
		super(itemView);

		this.rootView = itemView;

		circleView = itemView.findViewById(R.id.circle);

		meetupContainer = (RelativeLayout) itemView.findViewById(R.id.plan_meetup_container);
		title = (TextView) itemView.findViewById(R.id.plan_title);
		location = (TextView) itemView.findViewById(R.id.plan_location);
		timeHrs = (TextView) itemView.findViewById(R.id.plan_time_hrs);
		timeAmPm = (TextView) itemView.findViewById(R.id.plan_time_ampm);

		// The cast throws ClassCastException if the layout's plan_image is not a PririvikImageView.
		planImage = (PririvikImageView) itemView.findViewById(R.id.plan_image);
		planImageOverlay = itemView.findViewById(R.id.plan_image_overlay);
	}
}
