package com.pririvik.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.pririvik.app.FakeProviders;
import com.pririvik.app.R;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.ui.AboutUsActivity;
import com.pririvik.app.ui.InviteActivity;
import com.pririvik.app.ui.PreferencesActivity;
import com.pririvik.app.ui.PrivacyActivity;
import com.pririvik.app.ui.ReferFriendActivity;
import com.pririvik.app.ui.SubscriptionActivity;
import com.pririvik.app.ui.contactlist.ContactsListFragment;
import com.pririvik.app.ui.contactlist.UrgentContactListFragment;
import com.pririvik.app.ui.email.EmailListActivity;
import com.pririvik.app.ui.feed.FeedListFragment;
import com.pririvik.app.ui.tabs.PagerFragmentAdapter;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;

import org.junit.Test;

import java.time.Duration;

public class HomeScreenTest extends HomeTestCase {

    @Test
    public void pagesShowAndEachMenuItemOpensItsScreenAndBackTwiceLeaves() throws Exception {
        register("+12025550100");
        MainTabsActivity home = startHome().get();
        ViewPager pager = home.findViewById(R.id.tabsPager);
        PagerFragmentAdapter pages = (PagerFragmentAdapter) pager.getAdapter();
        assertEquals(3, pages.getCount());
        assertTrue(pages.getFragment(0) instanceof UrgentContactListFragment);
        assertTrue(pages.getFragment(1) instanceof ContactsListFragment);
        assertTrue(pages.getFragment(2) instanceof FeedListFragment);
        assertEquals(1, pager.getCurrentItem());

        home.findViewById(R.id.menuButton).performClick();
        // The social icons lie clear of the shrunken home screen, so a touch reaches each
        ViewGroup menu = (ViewGroup) ((ViewGroup) home.getWindow().getDecorView()).getChildAt(0);
        View content = menu.getChildAt(menu.getChildCount() - 1);
        waitFor("the menu open", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return content.getScaleX() == 0.7f;
        });
        Rect covered = new Rect(), icon = new Rect();
        content.getHitRect(covered);
        for (int id : new int[]{R.id.btnFbLogin, R.id.btnConTwitter, R.id.btnEmail, R.id.btnWhatsApp}) {
            assertTrue(menuItem(home, id).getGlobalVisibleRect(icon) && icon.right <= covered.left);
        }
        assertOpens(home, R.id.menuReferFriends, ReferFriendActivity.class);
        assertOpens(home, R.id.menuUpgrade, SubscriptionActivity.class);
        assertOpens(home, R.id.menuPrivacy, PrivacyActivity.class);
        assertOpens(home, R.id.menuAboutUs, AboutUsActivity.class);
        assertOpens(home, R.id.btnEmail, EmailListActivity.class);
        assertEquals(View.GONE, menuItem(home, R.id.menuPreferences).getVisibility());
        assertEquals(View.GONE, menuItem(home, R.id.menuInvite).getVisibility());

        home.onBackPressed();
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void aTestUserGetsPreferencesAndInvite() throws Exception {
        UserProfile user = register(null);
        user.isTestUser = 1;
        user.save();
        MainTabsActivity home = startHome().get();
        home.findViewById(R.id.menuButton).performClick();
        assertOpens(home, R.id.menuPreferences, PreferencesActivity.class);
        assertOpens(home, R.id.menuInvite, InviteActivity.class);
    }

    @Test
    public void aChangeInTheAddressBookIsProcessedWhileHomeIsOpen() throws Exception {
        register(null);
        grant(Manifest.permission.READ_CONTACTS);
        startHome();
        long ann = FakeProviders.addContact("Ann Lee", "+1 202 555 0111");
        waitFor("Ann stored", () -> Contact.fetchByAddressBookId(ann) != null);
        assertEquals("Ann Lee", Contact.fetchByAddressBookId(ann).name);
    }

    private static View menuItem(MainTabsActivity home, int id) {
        return home.getWindow().getDecorView().findViewById(id);
    }

    private void assertOpens(MainTabsActivity home, int item, Class<?> screen) throws Exception {
        menuItem(home, item).performClick();
        waitFor(screen.getSimpleName(), () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }
}
