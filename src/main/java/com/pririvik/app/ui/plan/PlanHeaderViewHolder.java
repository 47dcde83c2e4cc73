/*
 * Holds the header row view of a plan list and looks up its date label once, so binding code can
 * set it directly.
 */
package com.pririvik.app.ui.plan;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pririvik.app.R;

class PlanHeaderViewHolder extends RecyclerView.ViewHolder {

	public View rootView;
	public TextView date;

	public PlanHeaderViewHolder(View itemView) {
		super(itemView);
		this.rootView = itemView;

		this.date = (TextView) itemView.findViewById(R.id.plan_date);
	}
}
