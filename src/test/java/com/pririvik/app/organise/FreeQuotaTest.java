package com.pririvik.app.organise;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.pririvik.app.R;
import com.pririvik.app.ui.picker.PickerListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class FreeQuotaTest extends OrganiseTestCase {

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
}
