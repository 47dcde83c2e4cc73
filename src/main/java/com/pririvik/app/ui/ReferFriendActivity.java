/*
 * Lets the user share their referral link. setLink reads shareUrl from the super profile and shows
 * it; setListeners wires one click handler per channel: Facebook, Twitter, email, SMS, a chooser
 * for other apps, and copy. Each handler that starts a share sets hasUserSharedLink and logs an
 * analytics event. onDestroy reads that flag to request a profile update once. Without a link,
 * most channels show a toast and the copy view is disabled.
 */
package com.pririvik.app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.ui.views.FontTextView;
import com.pririvik.app.ui.views.iml.ShareAppSelection;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.Utils;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

public class ReferFriendActivity extends BaseFragmentActivity {

    private String shareUrl;
    /**
     * Computed once in setLink; a link that arrives while the screen is open is not picked up.
     */
    private boolean isShareUrlAvailable;
    /**
     * Set when a share UI is opened, not when a share is confirmed; only the other-apps channel
     * sets it from a callback.
     */
    private boolean hasUserSharedLink;
    private FontTextView referCopy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refer_friend);

        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);

        referCopy = (FontTextView) findViewById(R.id.refer_copy);

        hasUserSharedLink = false;

        setLink();
        setListeners();
    }

    private void setLink() {
        shareUrl = UserProfile.getSuperProfile().shareUrl;
        isShareUrlAvailable = Utils.isNotEmpty(shareUrl);

        ((TextView) findViewById(R.id.refer_link)).setText(isShareUrlAvailable ? shareUrl : "Your link will be shown here");

        // A disabled view delivers no clicks, so the copy listener cannot copy a missing link.
        if (isShareUrlAvailable) {
            referCopy.setEnabled(true);
        } else {
            referCopy.setEnabled(false);
        }
    }

    private void setListeners() {
        findViewById(R.id.refer_facebook_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Facebook dialog carries only the URL, so the invite text is copied to the
                // clipboard for the user to paste.
                if (isShareUrlAvailable) {
                    ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                    builder.setContentUrl(Uri.parse(shareUrl));

                    ShareDialog.show(ReferFriendActivity.this, builder.build());

                    Utils.copyToClipboard(ReferFriendActivity.this, getString(R.string.refer_friend_invite_message));

                    hasUserSharedLink = true;
                    GAUtils.logEvent(ReferFriendActivity.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Shared via Facebook");

                    // show copied to clipboard notification
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The action string tells NotificationDialogActivity which notice to
                            // show; the 2000 ms delay gives the share dialog time to open first.
                            Intent copyToClipboard = new Intent(ReferFriendActivity.this, NotificationDialogActivity.class);
                            copyToClipboard.setAction("ACTION_SHOW_COPY_TO_CLIPBOARD");
                            startActivity(copyToClipboard);
                        }
                    }, 2000);

                } else {
                    showToast(R.string.refer_friend_link_unavailable);
                }
            }
        });

        findViewById(R.id.refer_twitter_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the other channels, this one has no isShareUrlAvailable check. A value
                // that URL rejects throws MalformedURLException, which is only logged, so nothing
                // opens and the flag stays false.
                try {
                    final TweetComposer.Builder builder = new TweetComposer.Builder(ReferFriendActivity.this)
                            .text(getString(R.string.refer_friend_invite_message))
                            .url(new URL(shareUrl));
                    builder.show();

                    hasUserSharedLink = true;
                    GAUtils.logEvent(ReferFriendActivity.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Shared via Twitter");
                } catch (MalformedURLException e) {
                    Utils.logException(e);
                }

            }
        });

        findViewById(R.id.refer_email_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isShareUrlAvailable) {
                    // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps; the
                    // recipient is left for the user to fill in.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
                    String message = getString(R.string.refer_friend_invite_message);
                    // The body reads invite message, newline, invite line, newline, link.
                    message += "\n" + getString(R.string.refer_friend_invite) + "\n" + shareUrl;
                    emailIntent.putExtra(Intent.EXTRA_TEXT, message);
                    Intent emailAppIntent = Intent.createChooser(emailIntent, null);
                    startActivity(emailAppIntent);

                    hasUserSharedLink = true;
                    GAUtils.logEvent(ReferFriendActivity.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Shared via Email");
                } else {
                    showToast(R.string.refer_friend_link_unavailable);
                }
            }
        });

        findViewById(R.id.refer_message_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isShareUrlAvailable) {
                    // ACTION_VIEW on an sms: URI opens a messaging app, with the sms_body extra
                    // prefilling the text.
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.setData(Uri.parse("sms:"));
                    String message = getString(R.string.refer_friend_invite_message);
                    message += shareUrl;
                    sendIntent.putExtra("sms_body", message);
                    startActivity(sendIntent);

                    hasUserSharedLink = true;
                    GAUtils.logEvent(ReferFriendActivity.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Shared via SMS");
                } else {
                    showToast(R.string.refer_friend_link_unavailable);
                }
            }
        });

        findViewById(R.id.refer_other_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isShareUrlAvailable) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");

                    String message = getString(R.string.refer_friend_invite_message);
                    message += "\n" + getString(R.string.refer_friend_invite) + "\n" + shareUrl;

                    ShareAppSelection appsSelection = new ShareAppSelection(
                            ReferFriendActivity.this, "", "", "Join Touch'd", message);

                    // The flag is set only when ShareAppSelection reports a chosen app. The app
                    // name is logged as the Channel parameter, under ShareAppSelection's class
                    // name rather than this activity's.
                    appsSelection.setOnChannelShareListener(new ShareAppSelection.OnChannelShareListener() {
                        @Override
                        public void sharedOnChannel(String app) {
                            HashMap<String, String> otherParams = new HashMap<>();
                            otherParams.put("Channel", app);

                            hasUserSharedLink = true;
                            GAUtils.logEvent(ShareAppSelection.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Shared via Channel", otherParams);
                        }
                    });

                    // Leaves out apps that already have their own button on this screen, plus
                    // Bluetooth, so the list shows the remaining apps.
                    appsSelection.addToExcludeList(Arrays.asList(
                            "com.android.bluetooth",
                            "com.facebook.katana",
                            "com.facebook.lite",
                            "com.twitter.android",
                            "com.google.android.talk", // hangouts
                            "com.android.mms", // sms
                            "com.google.android.gm", // gmail
                            "com.android.email"));

                    appsSelection.show(true, true);
                } else {
                    showToast(R.string.refer_friend_link_unavailable);
                }
            }
        });

        referCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies only the link, without the invite message.
                Utils.copyToClipboard(ReferFriendActivity.this, shareUrl);

                showToast(R.string.refer_friend_copied);
            }
        });
    }

    @Override
    public void finish() {
        super.finish();

        // Called after super.finish so that the slide-out applies to this activity's exit.
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_bottom);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // At most one profile update per instance, however many shares were started; it runs on
        // the API single thread with the application context, because the activity is being
        // destroyed.
        if (hasUserSharedLink) {
            PririvikApplication.apiSingleThread().updateCompleteProfile(PririvikApplication.getContext());
        }
    }
}
