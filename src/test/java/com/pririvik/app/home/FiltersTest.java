package com.pririvik.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pririvik.app.FakeProviders;
import com.pririvik.app.R;
import com.pririvik.app.enums.Filter;
import com.pririvik.app.model.offline.Tag;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.ui.tabs.PagerFragmentAdapter;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class FiltersTest extends HomeTestCase {

    private MainTabsActivity home;
    private RecyclerView list;

    @Test
    public void tagsAndFiltersNarrowTheCircleTagsAreDeletedAndTheGatesHold() throws Exception {
        register("+12025550100");
        long annEntry = contact("Ann Lee", "+1 202 555 0111");
        FakeProviders.addEmail(annEntry, "ann@example.com");
        FakeProviders.addGroup(annEntry, "Family");
        long bobEntry = contact("Bob Stone", "+1 202 555 0122");
        FakeProviders.addGroup(bobEntry, "Work");
        long danEntry = contact("Dan Smith", "+1 202 555 0133");
        FakeProviders.addGroup(danEntry, "Family");
        List<Long> circle = addToCircle(annEntry, bobEntry, danEntry);
        long ann = circle.get(0), bob = circle.get(1), dan = circle.get(2);

        home = startHome().get();
        ViewPager pager = home.findViewById(R.id.tabsPager);
        pager.setCurrentItem(1);
        list = ((PagerFragmentAdapter) pager.getAdapter()).getFragment(1).getView().findViewById(R.id.dragSortlist);
        waitFor("the circle", () -> shown().size() == 3);
        home.findViewById(R.id.filter_button).performClick();

        row(R.id.tags_drawer, "Family").performClick();
        waitFor("the family", () -> shown().equals(new HashSet<>(Arrays.asList(ann, dan))));
        row(R.id.filters_container, Filter.WITH_EMAIL.getName()).performClick();
        waitFor("the family with email", () -> shown().equals(new HashSet<>(Arrays.asList(ann))));
        row(R.id.tags_drawer, "Family").performClick();
        row(R.id.filters_container, Filter.WITH_EMAIL.getName()).performClick();
        waitFor("everyone again", () -> shown().size() == 3);

        row(R.id.tags_drawer, "Work").findViewById(R.id.tag_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Family"), Tag.fetchAllUnique());
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.tags_drawer)).getAdapter().getItemCount());

        // Once the trial is over, filters and tags offer a subscription instead
        UserProfile user = UserProfile.getSuperProfile();
        user.trialExpiryTime = DateTime.now().minusDays(1);
        user.save();
        row(R.id.filters_container, Filter.WITH_EMAIL.getName()).performClick();
        assertEquals(home.getString(R.string.adv_filters_require_subscription), message());
        row(R.id.tags_drawer, "Family").performClick();
        assertEquals(home.getString(R.string.tags_require_subscription), message());
        assertTrue(home.getFiltersContact().isEmpty());
        assertFalse(home.getTagsContact().contains("Family"));
        assertTrue(shown().contains(bob));
    }

    private HashSet<Long> shown() {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemId(i) > 0) {
                ids.add(list.getAdapter().getItemId(i));
            }
        }
        return new HashSet<>(ids);
    }

    /**
     * The drawer row showing this name, once the drawer's list has it.
     */
    private View row(int drawerList, String name) throws Exception {
        RecyclerView rows = home.findViewById(drawerList);
        View[] found = new View[1];
        waitFor(name, () -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.tag_name)).getText().toString())) {
                    found[0] = rows.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static String message() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return text;
    }
}
