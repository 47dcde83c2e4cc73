package com.pririvik.app.organise;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.pririvik.app.R;
import com.pririvik.app.core.modules.MPhone;
import com.pririvik.app.model.offline.Tag;
import com.pririvik.app.ui.TagActivity;
import com.pririvik.app.ui.picker.PickerListActivity;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

public class TagContactsTest extends OrganiseTestCase {

    @Test
    public void chosenAndNewTagsGoOnEveryContact() throws Exception {
        registerWithContacts("Ann Lee", "Bo Tran", "Cy Diaz");
        LinearLayout tags = tag(contact("Ann Lee").getId() + "");
        ((EditText) tags.getChildAt(0).findViewById(R.id.tag_name)).setText(" climbing");
        tags.getChildAt(0).findViewById(R.id.tick).performClick();
        tags.getRootView().findViewById(R.id.tag_done).performClick();
        waitFor("first tag", () -> new Select().from(Tag.class).count() == 1);

        // Then the existing tag and a new one for two people at once
        tags = tag(contact("Bo Tran").getId() + "," + contact("Cy Diaz").getId());
        tags.getChildAt(0).performClick();
        ((EditText) tags.getChildAt(1).findViewById(R.id.tag_name)).setText("chess");
        tags.getChildAt(1).findViewById(R.id.tick).performClick();
        tags.getRootView().findViewById(R.id.tag_done).performClick();
        waitFor("tags", () -> new Select().from(Tag.class).count() == 5);

        assertEquals("Climbing", name(Tag.fetchByContactId(contact("Ann Lee").getId())));
        assertEquals("Climbing,Chess", name(Tag.fetchByContactId(contact("Bo Tran").getId())));
        assertEquals("Climbing,Chess", name(Tag.fetchByContactId(contact("Cy Diaz").getId())));
    }

    @Test
    public void tagsDrawerTagsThePeoplePicked() throws Exception {
        registerWithContacts("Ann Lee", "Bo Tran", "Cy Diaz");
        MPhone.assessBucketSizeAndAddToInnerCircle(Arrays.asList(contact("Ann Lee").getId(), contact("Bo Tran").getId(), contact("Cy Diaz").getId()));
        MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        main.findViewById(R.id.tag_contacts).performClick();
        PickerListActivity picker = Robolectric.buildActivity(PickerListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = picker.findViewById(android.R.id.list);
        waitFor("inner circle listed", () -> list.getChildCount() == 3);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (!"Bo Tran".equals(((TextView) row.findViewById(R.id.text1)).getText().toString())) {
                row.performClick();
            }
        }
        picker.findViewById(R.id.btnDone).performClick();

        LinearLayout tags = tag(shadowOf(picker).getNextStartedActivity());
        ((EditText) tags.getChildAt(0).findViewById(R.id.tag_name)).setText("chess");
        tags.getChildAt(0).findViewById(R.id.tick).performClick();
        tags.getRootView().findViewById(R.id.tag_done).performClick();
        waitFor("tags", () -> new Select().from(Tag.class).count() == 2);
        assertEquals("Chess", name(Tag.fetchByContactId(contact("Ann Lee").getId())));
        assertEquals("Chess", name(Tag.fetchByContactId(contact("Cy Diaz").getId())));
    }

    private LinearLayout tag(String contactIds) throws Exception {
        return tag(new Intent(app, TagActivity.class).putExtra(TagActivity.COMMA_SEPARATED_CONTACT_IDS, contactIds));
    }

    private LinearLayout tag(Intent intent) throws Exception {
        TagActivity activity = Robolectric.buildActivity(TagActivity.class, intent).setup().get();
        LinearLayout tags = activity.findViewById(R.id.tags_container);
        waitFor("tags listed", () -> tags.getChildCount() > 0);
        return tags;
    }

    private static String name(List<Tag> tags) {
        StringBuilder names = new StringBuilder();
        for (Tag tag : tags) {
            names.append(names.length() > 0 ? "," : "").append(tag.name);
        }
        return names.toString();
    }
}
