package com.pririvik.app.organise;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.activeandroid.query.Select;
import com.pririvik.app.R;
import com.pririvik.app.model.offline.Tag;
import com.pririvik.app.ui.TagActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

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

    private LinearLayout tag(String contactIds) throws Exception {
        Intent intent = new Intent(app, TagActivity.class).putExtra(TagActivity.COMMA_SEPARATED_CONTACT_IDS, contactIds);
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
