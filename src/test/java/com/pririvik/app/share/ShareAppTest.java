package com.pririvik.app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.pririvik.app.FakeProviders;
import com.pririvik.app.R;
import com.pririvik.app.home.HomeTestCase;
import com.pririvik.app.model.offline.ContactPririvikHistory;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.ui.NotificationDialogActivity;
import com.pririvik.app.ui.ReferFriendActivity;
import com.pririvik.app.ui.me.UserProfileActivity;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;
import com.pririvik.app.util.AppSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.joda.time.DateTime;

import java.time.Duration;

/**
 * Sharing the app's invite link from the side menu's "refer friends".
 */
public class ShareAppTest extends HomeTestCase {

    @Test
    public void everyChannelSharesTheProfileLink() throws Exception {
        UserProfile profile = register(null);
        String link = profile.shareUrl;
        // A profile stored before the server gave links: the menu fetches it first.
        profile.shareUrl = null;
        profile.save();
        MainTabsActivity main = startHome().get();
        main.findViewById(R.id.menuButton).performClick();
        main.getWindow().getDecorView().findViewById(R.id.menuReferFriends).performClick();
        waitFor("the refer screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent refer = shadowOf(main).getNextStartedActivity();
        assertEquals(ReferFriendActivity.class.getName(), refer.getComponent().getClassName());
        ReferFriendActivity activity = Robolectric.buildActivity(ReferFriendActivity.class, refer).setup().get();
        assertEquals(link, ((TextView) activity.findViewById(R.id.refer_link)).getText().toString());

        activity.findViewById(R.id.refer_message_container).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith(link));

        activity.findViewById(R.id.refer_email_container).performClick();
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", email.getDataString());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

        activity.findViewById(R.id.refer_twitter_container).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

        // Other apps: a chat app is offered, Facebook's own app is left out.
        installSharingApp("org.example.chat");
        installSharingApp("com.facebook.katana");
        activity.findViewById(R.id.refer_other_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        RecyclerView apps = (RecyclerView) content.getChildAt(0);
        assertEquals(1, apps.getAdapter().getItemCount());
        apps.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent other = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("org.example.chat", other.getPackage());
        assertTrue(other.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

        activity.findViewById(R.id.refer_copy).performClick();
        assertEquals(link, clipboard());
        assertEquals(activity.getString(R.string.refer_friend_copied), ShadowToast.getTextOfLatestToast());

        // Facebook (the install grants the app internet): the SDK's share dialog opens, the invite text goes to the clipboard and a
        // notice follows.
        grant(Manifest.permission.INTERNET);
        activity.findViewById(R.id.refer_facebook_container).performClick();
        assertEquals(FacebookActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(activity.getString(R.string.refer_friend_invite_message), clipboard());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent notice = shadowOf(activity).getNextStartedActivity();
        assertEquals("ACTION_SHOW_COPY_TO_CLIPBOARD", notice.getAction());
        Activity noticeActivity = Robolectric.buildActivity(NotificationDialogActivity.class, notice).setup().get();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(noticeActivity.getString(R.string.refer_friend_invite_message), message.getText().toString());
    }

    @Test
    public void inviteFromAContactsProfileGoesToTheContact() throws Exception {
        String link = register(null).shareUrl;
        grant(Manifest.permission.READ_CONTACTS);
        startHome();
        long ann = FakeProviders.addContact("Ann Lee", "+1 202 555 0111");
        FakeProviders.addEmail(ann, "ann@mail.example");
        waitFor("Ann stored", () -> Contact.fetchByAddressBookId(ann) != null);
        installApp("org.example.sms", new Intent(Intent.ACTION_VIEW, Uri.parse("sms:")));
        installApp("org.example.mail", new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, new Intent(app, UserProfileActivity.class)
                .putExtra("contactId", Contact.fetchByAddressBookId(ann).getId())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        profile.findViewById(R.id.btnInvite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        RecyclerView apps = (RecyclerView) content.getChildAt(0);
        assertEquals(2, apps.getAdapter().getItemCount());
        apps.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent invite = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals("org.example.mail", invite.getPackage());
        assertEquals("ann@mail.example", invite.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("+12025550111", invite.getStringExtra("address"));
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
    }

    @Test
    public void homeAsksActiveUsersToInviteFriends() throws Exception {
        register(null);
        // Installed 9 days ago, with 6 messages sent through the app.
        AppSettings.setAppInstallDate(DateTime.now().minusDays(9));
        for (long contactId = 1; contactId <= 6; contactId++) {
            ContactPririvikHistory.add(contactId);
        }
        MainTabsActivity home = startHome().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(R.id.alertTitle);
        assertEquals(home.getString(R.string.invite_dialog_title), title.getText().toString());
        assertTrue(AppSettings.inviteDialogShown());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ReferFriendActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    private void installSharingApp(String packageName) {
        installApp(packageName, new Intent(Intent.ACTION_SEND).setType("text/plain"));
    }

    private void installApp(String packageName, Intent handled) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(handled, info);
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
