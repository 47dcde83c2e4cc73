package com.pririvik.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.SearchView;
import android.widget.TextView;

import com.pririvik.app.R;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.ui.me.UserProfileActivity;
import com.pririvik.app.ui.picker.PickerListActivity;
import com.pririvik.app.ui.tabs.PagerFragmentAdapter;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InnerCircleTest extends HomeTestCase {

    private RecyclerView list;

    @Test
    public void theCircleListsSearchesOpensReordersRemovesAndGuardsTheQuota() throws Exception {
        register(null);
        List<Long> circle = addToCircle(
                contact("Ann Lee", "+1 202 555 0111", 4, 8, 12),
                contact("Bob Stone", "+1 202 555 0122", 10, 20),
                contact("Dan Smith", "+1 202 555 0133", 5),
                contact("Eve Hart", "+1 202 555 0144"),
                contact("Fay Moss", "+1 202 555 0155"));
        long ann = circle.get(0), bob = circle.get(1), dan = circle.get(2);
        MainTabsActivity home = startHome().get();
        ViewPager pager = home.findViewById(R.id.tabsPager);
        pager.setCurrentItem(1);
        View page = ((PagerFragmentAdapter) pager.getAdapter()).getFragment(1).getView();
        list = page.findViewById(R.id.dragSortlist);
        waitFor("the circle", () -> shown().size() == 5);
        assertEquals(Arrays.asList(ann, bob, dan), shown().subList(0, 3));

        // Five is the free quota: a sixth is refused with the subscribe offer
        page.findViewById(R.id.btn_add_new_contact).performClick();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.subscription_dialog_message), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.cancel();
        page.findViewById(R.id.btn_choose_existing_contact).performClick();
        assertEquals(PickerListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        SearchView search = page.findViewById(R.id.searchView);
        search.setQuery("Smyth", false);
        waitFor("sound-alike match", () -> shown().equals(Arrays.asList(dan)));
        search.setQuery("", false);
        waitFor("all again", () -> shown().size() == 5);

        row(ann).performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ann, profile.getLongExtra("contactId", 0));

        // Bob dragged above Ann, and the new order kept
        dragUp(bob, 2);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(bob, ann, dan), ids(Contact.fetchInnerCircle()).subList(0, 3));

        pressAndRelease(ann);
        waitFor("delete dialog", () -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_contact).performClick();
        assertFalse(Contact.load(ann).isInnerCircle());
        waitFor("Ann gone", () -> !shown().contains(ann) && shown().size() == 4);
    }

    private List<Long> shown() {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemId(i) > 0) {
                ids.add(list.getAdapter().getItemId(i));
            }
        }
        return ids;
    }

    private static List<Long> ids(List<Contact> contacts) {
        List<Long> ids = new ArrayList<>();
        for (Contact contact : contacts) {
            ids.add(contact.getId());
        }
        return ids;
    }

    private int position(long id) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                return i;
            }
        }
        return -1;
    }

    private View row(long id) {
        return list.findViewHolderForAdapterPosition(position(id)).itemView;
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Long-presses the contact's row; the finger stays down.
     */
    private float[] press(long id) {
        View row = row(id);
        float[] at = {row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f};
        touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        return at;
    }

    private void pressAndRelease(long id) {
        float[] at = press(id);
        touch(MotionEvent.ACTION_UP, at[0], at[1]);
    }

    private void dragUp(long id, int toPosition) throws Exception {
        float[] at = press(id);
        // Each move passes the row above at once, before the long press's delete dialog is due
        while (position(id) > toPosition) {
            at[1] -= list.findViewHolderForAdapterPosition(position(id) - 1).itemView.getHeight() + 2;
            touch(MotionEvent.ACTION_MOVE, at[0], at[1]);
        }
        // Held past the long press's delete dialog timer, as a hand takes that long
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        touch(MotionEvent.ACTION_UP, at[0], at[1]);
        waitFor("drop", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }
}
