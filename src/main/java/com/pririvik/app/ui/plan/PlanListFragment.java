/*
 * Declares a fragment that adds no members to BaseFragment.
 */
package com.pririvik.app.ui.plan;

import com.pririvik.app.ui.BaseFragment;

public class PlanListFragment extends BaseFragment {
}
