package com.pririvik.app.organise;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.pririvik.app.PririvikApplication;
import com.pririvik.app.R;
import com.pririvik.app.core.modules.MPhone;
import com.pririvik.app.ui.picker.PickerListActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class QuotaTest extends OrganiseTestCase {

    @After
    public void unsubscribe() {
        PririvikApplication.isProfessionalSubscribed = false;
    }

    @Test
    public void pastTheFreeQuotaTheSubscriptionIsOffered() throws Exception {
        registerWithContacts("Ann Lee", "Bo Tran", "Cy Diaz", "Di Fox", "Ed Gray", "Flo Hart");
        Intent intent = new Intent(app, PickerListActivity.class).putExtra(PickerListActivity.PICKER_ACTION, 1);
        PickerListActivity picker = Robolectric.buildActivity(PickerListActivity.class, intent).setup().get();
        RecyclerView list = picker.findViewById(android.R.id.list);
        waitFor("address book listed", () -> list.getChildCount() == 6);
        // A user in trial has the free quota, five, and the sixth is refused
        for (int i = 0; i < 6; i++) {
            list.getChildAt(i).performClick();
        }
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.subscription_dialog_message), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        assertEquals(app.getString(R.string.picker_contacts_selected, 5),
                ((TextView) picker.findViewById(R.id.selectionCountText)).getText().toString());
    }

    @Test
    public void pastThePaidQuotaTheLimitIsShown() throws Exception {
        String[] names = new String[31];
        for (int i = 0; i < names.length; i++) {
            names[i] = "Friend " + i;
        }
        registerWithContacts(names);
        List<Long> circle = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            circle.add(contact(names[i]).getId());
        }
        MPhone.assessBucketSizeAndAddToInnerCircle(circle);
        // Paid, as the billing check at start-up would find it: the professional quota, 30
        PririvikApplication.isProfessionalSubscribed = true;
        Intent intent = new Intent(app, PickerListActivity.class).putExtra(PickerListActivity.PICKER_ACTION, 1);
        PickerListActivity picker = Robolectric.buildActivity(PickerListActivity.class, intent).setup().get();
        RecyclerView list = picker.findViewById(android.R.id.list);
        waitFor("the one left listed", () -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        assertEquals(app.getString(R.string.contact_limit_reached, 30), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.picker_none_selected),
                ((TextView) picker.findViewById(R.id.selectionCountText)).getText().toString());
    }
}
