/*
 * Runs the about screen. It fills in the version text, opens the website link in a browser, shows
 * the rating dialog and sets up a +1 button, and it logs a user-engagement event for each of those
 * taps. The screen slides in from the bottom when it opens. finish() plays the matching slide-out
 * downward, so the two transitions stay paired.
 */
package com.pririvik.app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.plus.PlusOneButton;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.ui.dailog.CommonDialogs;
import com.pririvik.app.util.GAUtils;

public class AboutUsActivity extends BaseFragmentActivity {
    /**
     * Request code for the intent that the +1 button hands back. This class has no
     * onActivityResult of its own, so any result goes to the handling in BaseFragmentActivity.
     */
    private static final int PLUS_ONE_REQUEST_CODE = 0;
    private PlusOneButton plusOneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);

        plusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);
        TextView aboutUsVersion = (TextView) findViewById(R.id.aboutUsVersion);
        // version_info is a format string, and its one argument is the version reported by the
        // application class.
        aboutUsVersion.setText(getString(R.string.version_info, PririvikApplication.getAppVersion()));
        findViewById(R.id.aboutUsLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A web scheme is put in front of the link string resource before it is parsed, so
                // that ACTION_VIEW has a full URI to hand to a browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "http://" + getString(R.string.app_link)));
                startActivity(browserIntent);
                GAUtils.logEvent(AboutUsActivity.class.getSimpleName(), GACategory.USER_ENGAGEMENT,
                        "Website Link Tapped");
            }
        });

        findViewById(R.id.rateUsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonDialogs.showRatingDialog(AboutUsActivity.this);
                GAUtils.logEvent(AboutUsActivity.class.getSimpleName(), GACategory.USER_ENGAGEMENT,
                        "Rate and Review Tapped");

            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just once in onCreate, so the button is set up again each time
        // the screen comes back. The target URL is the store-link format filled with this app's
        // package name.
        plusOneButton.initialize(getString(R.string.app_play_store_link,
                getPackageName()), new PlusOneButton.OnPlusOneClickListener() {
            @Override
            public void onPlusOneClick(Intent intent) {
                GAUtils.logEvent(AboutUsActivity.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "G+ Tapped");
                // The listener may get a null intent. In that case only the tap is logged and
                // nothing is launched.
                if (intent != null) {
                    startActivityForResult(intent, PLUS_ONE_REQUEST_CODE);
                }
            }
        });
    }

    @Override
    public void finish() {
        // The transition override comes straight after super.finish() so that it applies to this
        // exit animation.
        super.finish();
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_bottom);

    }

}
