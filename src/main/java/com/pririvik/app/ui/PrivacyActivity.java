/*
 * Lists the user's privacy options and saves them. onCreate fetches a Privacy object and feeds its
 * settings to a PrivacyListAdapter in a vertical RecyclerView. The update button hands the
 * adapter's current list back to that same Privacy object, then closes the screen. Opening and
 * closing slide in from and out to the bottom.
 */
package com.pririvik.app.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pririvik.app.R;
import com.pririvik.app.model.online.Privacy;
import com.pririvik.app.ui.views.PrivacyListAdapter;

public class PrivacyActivity extends BaseFragmentActivity implements View.OnClickListener {

    private PrivacyListAdapter expListAdapter;
    private Privacy privacy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_layout);

        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);


        privacy = Privacy.fetchPrivacy();

        RecyclerView expListView = (RecyclerView) findViewById(R.id.privacyOptionsList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);

        expListView.setLayoutManager(mLayoutManager);

        expListAdapter = new PrivacyListAdapter(this, privacy.getPrivacySettings());

        expListView.setAdapter(expListAdapter);

        findViewById(R.id.btnUpdatePrivacy).setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {

        // Only the update button uses this listener, so no view id check is needed; edits are
        // saved only on this click.
        privacy.savePrivacySettings(expListAdapter.getPrivacies());
        finish();

    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so that the slide-out applies to this activity's exit.
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_bottom);

    }
}
