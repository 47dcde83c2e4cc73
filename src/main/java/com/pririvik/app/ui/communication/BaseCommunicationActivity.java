/*
 * Shared base for screens that act on a list of contacts passed in the launching intent. onCreate
 * reads an optional country code and a comma-separated id string from the extras, parses the ids
 * into contactIds, and closes the screen when none are found. Subclasses read contactIds and
 * country, pick a dialable number with getContactNumber, and bind rows through ContactViewHolder.
 * Opening slides up from the bottom and finish slides back down, so the two transitions pair.
 */
package com.pririvik.app.ui.communication;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririvik.app.R;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.ui.BaseFragmentActivity;
import com.pririvik.app.ui.views.CircleImageView;
import com.pririvik.app.util.Utils;

import java.util.List;

public abstract class BaseCommunicationActivity extends BaseFragmentActivity {
    public static final String FIND_NUMBERS_BY_COUNTRY = "FIND_NUMBERS_BY_COUNTRY";
    /**
     * COMMA_SEPARATED_IDS_STR holds ids such as "12,40,7", which onCreate splits on commas into a
     * list of three longs.
     */
    public static final String COMMA_SEPARATED_IDS_STR = "COMMA_SEPARATED_IDS_STR";
    public static final String COMING_FROM = "COMING_FROM";
    protected List<Long> contactIds;
    protected String country = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);

        country = getIntent().getStringExtra(FIND_NUMBERS_BY_COUNTRY);
        contactIds = Utils.splitToLong(getIntent().getStringExtra(COMMA_SEPARATED_IDS_STR), ",");

        // finish() only schedules the close, so a subclass onCreate still runs its own steps after
        // super returns.
        if (Utils.isEmpty(contactIds)) {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_bottom);
    }

    @Nullable
    protected String getContactNumber(Contact contact) {
        String number = null;

        // Fallback order is the number for the requested country, then
        // getUnformattedCountryNumber(), then any unformatted number; the result may be null or
        // empty when all three are empty, so callers test it with Utils.isNotEmpty.
        if (Utils.isNotEmpty(country)) {
            number = contact.getUnformattedCountryNumber(country);
        }

        if (Utils.isEmpty(number)) {
            number = contact.getUnformattedCountryNumber();
        }

        if (Utils.isEmpty(number)) {
            number = contact.getUnformattedNumber();
        }

        return number;
    }

    /**
     * Launch source passed under COMING_FROM; placeName is appended to the analytics label, e.g.
     * PERSON_VIEW gives "Call Made Person View".
     */
    public enum ComingFrom {
        COUNTRY_CARD("Travel Mode"),
        EMERGENCY("Emergency"),
        PUBLIC_HOLIDAY("Public Holiday"),
        URGENT("Urgent"),
        MULTIPLE_SELECTION("Multiple Selection"),
        PERSON_VIEW("Person View"),
        NOTIFICATION("Notification");

        String placeName;

        ComingFrom(String name) {
            placeName = name;
        }
    }

    /**
     * Caches the four child views of one contact row by id, so binding does not look them up
     * again.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder {
        CircleImageView contactImage;
        TextView contactName;
        TextView contactNumber;
        ImageView contactSelected;

        ContactViewHolder(View itemView) {
            super(itemView);
            contactImage = (CircleImageView) itemView.findViewById(R.id.contact_image);
            contactName = (TextView) itemView.findViewById(R.id.contact_name);
            contactNumber = (TextView) itemView.findViewById(R.id.contact_number);
            contactSelected = (ImageView) itemView.findViewById(R.id.contact_selected);
        }
    }
}
