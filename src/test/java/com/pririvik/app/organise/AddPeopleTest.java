package com.pririvik.app.organise;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.SearchView;

import com.pririvik.app.R;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.ui.picker.PickerListActivity;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class AddPeopleTest extends OrganiseTestCase {

    @Test
    public void searchedPeopleJoinTheInnerCircle() throws Exception {
        registerWithContacts("Ann Lee", "Bo Andrews", "Jan Hart", "Cy Diaz");
        MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.tabsPager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView circle = main.findViewById(R.id.dragSortlist);
        // Own row, divider and four band headers
        waitFor("empty inner circle", () -> circle.getAdapter().getItemCount() == 6);
        main.findViewById(R.id.btn_choose_existing_contact).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();

        PickerListActivity picker = Robolectric.buildActivity(PickerListActivity.class, pick.intent).setup().get();
        RecyclerView list = picker.findViewById(android.R.id.list);
        waitFor("address book listed", () -> list.getAdapter().getItemCount() == 4);
        ((SearchView) picker.findViewById(R.id.searchView)).setQuery("an", false);
        waitFor("search", () -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        picker.findViewById(R.id.btnDone).performClick();
        waitFor("added", picker::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(2, Contact.innerCircleCount());
        assertEquals(1, contact("Ann Lee").isInnerCircle);
        assertEquals(1, contact("Bo Andrews").isInnerCircle);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        waitFor("inner circle listed", () -> circle.getAdapter().getItemCount() == 8);
    }
}
