package com.pririvik.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.pririvik.app.PririvikApplication;
import com.pririvik.app.R;
import com.pririvik.app.enums.EmailAccountType;
import com.pririvik.app.model.online.EmailAccount;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.ui.InviteActivity;
import com.pririvik.app.ui.SubscriptionActivity;
import com.pririvik.app.ui.email.EmailDetailsActivity;
import com.pririvik.app.ui.me.UserProfileActivity;
import com.pririvik.app.ui.picker.PickerListActivity;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;
import com.pririvik.app.util.NotificationUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

import retrofit.client.Response;

public class NotificationLinksTest extends HomeTestCase {

    private ActivityController<MainTabsActivity> home;

    @Test
    public void eachNotificationOpensTheScreenItNames() throws Exception {
        register("+12025550100");
        grant(Manifest.permission.READ_CONTACTS);
        EmailAccount account = registerEmailAccount("me@example.com");
        home = startHome();

        NotificationUtils.notifyUser(103, "Relationship Analytics", "Who calls more", null, new Bundle());
        Intent profile = opened(103, UserProfileActivity.class);
        assertEquals(1, profile.getIntExtra("tabNo", 0));
        assertEquals(0, profile.getIntExtra("contactId", -1));

        NotificationUtils.notifyUser(104, "Status Update Presets", "Tap through", null, new Bundle());
        assertTrue(opened(104, UserProfileActivity.class).getBooleanExtra("EXPAND_STATUS_VIEW", false));

        NotificationUtils.notifyUser(105, "Add friends", "You have room", null, new Bundle());
        opened(105, PickerListActivity.class);

        Bundle email = new Bundle();
        email.putString("emailClientId", account.id.toString());
        NotificationUtils.notifyPush(106, "Email account", "Sign in again", null, email);
        assertEquals(account.getId().longValue(), opened(106, EmailDetailsActivity.class).getLongExtra("EMAIL_ACCOUNT_ID", 0));

        Bundle web = new Bundle();
        web.putString("url", "http://example.com/news");
        NotificationUtils.notifyPush(109, "News", "Read on", null, web);
        Intent view = tap(109);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/news", view.getDataString());

        NotificationUtils.generateTrailExpiringNotification(app, 3, 7);
        opened(-997, InviteActivity.class);
        NotificationUtils.generateHolidayGiftNotification();
        opened(-998, SubscriptionActivity.class);

        NotificationUtils.notifyContact(42L, "Ann", "Ann joined", null);
        assertEquals(42L, opened(42, UserProfileActivity.class).getLongExtra("contactId", 0));

        ViewPager pager = home.get().findViewById(R.id.tabsPager);
        pager.setCurrentItem(2);
        NotificationUtils.notifyUser(-999, "Reach out", "Ann is waiting", null, new Bundle());
        tap(-999);
        assertEquals(0, pager.getCurrentItem());
    }

    private EmailAccount registerEmailAccount(String address) throws Exception {
        EmailAccount account = new EmailAccount();
        account.email = address;
        account.password = "secret";
        account.accountType = EmailAccountType.values()[0];
        AtomicReference<EmailAccount> saved = new AtomicReference<>();
        PririvikApplication.apiV2().registerEmailAccount(app, account, new SimpleCallback<EmailAccount>() {
            @Override
            public void successOnMain(EmailAccount stored, Response response) {
                saved.set(stored);
            }
        });
        waitFor("email account", () -> saved.get() != null);
        return saved.get();
    }

    /**
     * Waits for the notification, then hands its intent to the home screen as the system does
     * for a tap; the intent of the screen it opened, if any.
     */
    private Intent tap(int id) throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        waitFor("notification " + id, () -> shadowOf(manager).getNotification(id) != null);
        Notification notification = shadowOf(manager).getNotification(id);
        manager.cancel(id);
        home.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        return shadowOf(home.get()).getNextStartedActivity();
    }

    private Intent opened(int id, Class<?> screen) throws Exception {
        Intent started = tap(id);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }
}
