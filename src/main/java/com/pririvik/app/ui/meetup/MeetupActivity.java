/*
 * Hosts the meetup screen: it slides in from the bottom and, when the launching intent carries
 * extras, adds a MeetupFragment that gets those extras as its arguments. Back press reports a
 * cancelled result, and every finish slides out to the bottom.
 */
package com.pririvik.app.ui.meetup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pririvik.app.R;
import com.pririvik.app.ui.BaseFragmentActivity;

/**
 * Base Activity which hosts Meetup Fragment.
 */
public class MeetupActivity extends BaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meetup_activity);
		overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);

		Bundle b = getIntent().getExtras();
		// The savedInstanceState check stops a second fragment from being added on recreation,
		// when the fragment manager restores the earlier one.
		if (b != null && savedInstanceState == null) {
			addFragment(b);
		}
	}

	@Override
	public void onBackPressed() {
		this.setResult(RESULT_CANCELED);
		finish();
	}

	private void addFragment(Bundle data) {
		FragmentManager fragmentManager = getSupportFragmentManager();

		Fragment fragment = new MeetupFragment();

		FragmentTransaction ft = fragmentManager.beginTransaction();
		fragment.setArguments(data);
		ft.add(R.id.meetup_fragment_frame_layout, fragment);
		ft.commit();
	}

	@Override
	public void finish() {
		super.finish();
		// Set after super.finish() so the exit uses the slide-out animation.
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_bottom);
	}
}
