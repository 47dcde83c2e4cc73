package com.pririvik.app.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.pririvik.app.PririvikApplication;
import com.pririvik.app.R;
import com.pririvik.app.enums.EmailAccountType;
import com.pririvik.app.home.HomeTestCase;
import com.pririvik.app.model.online.EmailAccount;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.ui.email.EmailDetailsActivity;
import com.pririvik.app.ui.email.EmailListActivity;
import com.pririvik.app.ui.intro.IntroductionActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Email accounts, reached from the email button of the social networks part.
 */
public class EmailAccountsTest extends HomeTestCase {

    @Before
    public void signIn() throws Exception {
        register("+12025550100");
    }

    @Test
    public void imapAccountIsAddedListedEditedAndRemoved() throws Exception {
        EmailListActivity list = openList();
        choose(list, 1);
        EmailDetailsActivity details = startedFrom(list);
        type(details, R.id.email, "work@example.com");
        type(details, R.id.password, "secret");
        type(details, R.id.incoming_mail_server, "imap.example.com");
        details.findViewById(R.id.sign_in).performClick();
        waitFor("registration", details::isFinishing);
        EmailAccount stored = EmailAccount.fetchByEmail("work@example.com");
        assertEquals(EmailAccountType.IMAP, stored.accountType);
        assertEquals("imap.example.com", stored.incomingMailServer);

        // With no local rows, the list shows what the server holds.
        EmailAccount.deleteAll();
        details = openRow(openList());
        type(details, R.id.incoming_mail_server, "mail.example.com");
        details.findViewById(R.id.save_changes).performClick();
        waitFor("the edit", details::isFinishing);
        EmailAccount.deleteAll();
        sync();
        assertEquals("mail.example.com", EmailAccount.fetchByEmail("work@example.com").incomingMailServer);

        details = openRow(openList());
        details.findViewById(R.id.sign_out).performClick();
        waitFor("the removal", details::isFinishing);
        assertFalse(EmailAccount.hasAccounts());
        sync();
        assertFalse(EmailAccount.hasAccounts());
    }

    @Test
    public void googleChoiceIsRefusedWithoutSignInAndEmptyFieldsAreRefused() throws Exception {
        EmailListActivity list = openList();
        choose(list, 0);
        Intent signIn = shadowOf(list).getNextStartedActivityForResult().intent;
        // Nothing here signs in to Google: whoever answers hands back no account.
        shadowOf(list).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        assertEquals(list.getString(R.string.gmail_access_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(EmailAccount.hasAccounts());

        choose(list, 1);
        EmailDetailsActivity details = startedFrom(list);
        type(details, R.id.email, "work@example.com");
        details.findViewById(R.id.sign_in).performClick();
        assertEquals(details.getString(R.string.email_password_empty_message), ShadowToast.getTextOfLatestToast());
        assertFalse(details.isFinishing());
        assertFalse(EmailAccount.hasAccounts());
    }

    private EmailListActivity openList() throws Exception {
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        intro.findViewById(R.id.btnEmail).performClick();
        Intent intent = shadowOf(intro).getNextStartedActivity();
        assertEquals(EmailListActivity.class.getName(), intent.getComponent().getClassName());
        EmailListActivity list = Robolectric.buildActivity(EmailListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private EmailDetailsActivity openRow(EmailListActivity list) throws Exception {
        RecyclerView rows = list.findViewById(R.id.email_list);
        waitFor("the listed account", () -> rows.getAdapter().getItemCount() == 1);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        return startedFrom(list);
    }

    /**
     * Mirrors the server's accounts in the local rows, as the app does after registration.
     */
    private void sync() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        PririvikApplication.apiV2().fetchEmailAccounts(app, new SimpleCallback<List<EmailAccount>>() {
            @Override
            public void completeOnMain(boolean success) {
                done.set(success);
            }
        });
        waitFor("the server's accounts", done::get);
    }

    /**
     * Taps "add" and the option at the position in the dialog that opens.
     */
    private void choose(EmailListActivity list, int position) {
        list.findViewById(R.id.add_email).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView options = dialog.findViewById(R.id.recycler_view);
        options.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private EmailDetailsActivity startedFrom(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(EmailDetailsActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
