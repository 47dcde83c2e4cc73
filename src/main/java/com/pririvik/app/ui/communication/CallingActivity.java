/*
 * Lists the contacts named by the intent and lets the user call one by tapping its row. The base
 * onCreate has already filled contactIds and country before this one sets the layout, so the
 * adapter can size itself on contactIds. Each bind loads the contact by id and shows its photo,
 * its name and the number chosen by getContactNumber. It also attaches a click handler that dials
 * and logs an analytics event tagged with the COMING_FROM extra.
 */
package com.pririvik.app.ui.communication;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.pririvik.app.R;
import com.pririvik.app.common.PlaceholderGenerator;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.ui.recyclerview.decoration.SimpleDividerItemDecoration;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.Utils;

public class CallingActivity extends BaseCommunicationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.contact_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ContactsAdapter adapter = new ContactsAdapter();
        recyclerView.setAdapter(adapter);
        // Dividers come from an item decoration, so the rows themselves need no separator views.
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(CallingActivity.this));
    }

    class ContactsAdapter extends RecyclerView.Adapter<ContactViewHolder> {

        /**
         * Height of the row layout as declared in XML, captured on inflate and reused to restore
         * rows that were collapsed.
         */
        private int rowHeight;

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.view_contact, parent, false);
            // onCreateViewHolder runs before a holder is first bound, so rowHeight is set before
            // onBindViewHolder reads it.
            rowHeight = view.getLayoutParams().height;
            return new ContactViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ContactViewHolder holder, int position) {
            Long contactId = contactIds.get(position);
            final Contact contact = Contact.load(contactId);

            // A contact that fails to load keeps its slot but is collapsed to zero height, so
            // positions still match contactIds.
            if (contact == null) {
                holder.itemView.getLayoutParams().height = 0;

            } else {
                // Holders are recycled, so a row collapsed earlier must get its height back
                // explicitly.
                holder.itemView.getLayoutParams().height = rowHeight;
                holder.contactImage.displayImage(contact.photo, PlaceholderGenerator.getInstance().getPlaceholder(contactId));
                holder.contactName.setText(contact.name);

                final String number = getContactNumber(contact);
                // Both values are final so the click listener below can capture them; the text
                // colour marks whether a dialable number exists.
                final boolean hasNumber = Utils.isNotEmpty(number);
                if (hasNumber) {
                    holder.contactNumber.setText(number);
                    holder.contactNumber.setTextColor(ContextCompat.getColor(CallingActivity.this, R.color.primary_text_color));
                } else {
                    holder.contactNumber.setText(getString(R.string.no_contact_number_found));
                    holder.contactNumber.setTextColor(ContextCompat.getColor(CallingActivity.this, R.color.secondary_text_color));
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (hasNumber) {
                            Utils.call(CallingActivity.this, number);

                            // Google Analytics
                            ComingFrom comingFrom = (ComingFrom) getIntent().getSerializableExtra(COMING_FROM);
                            // COMING_FROM is read from the launching intent at click time; without
                            // it the call is made but nothing is logged, and a logging failure is
                            // caught so it does not escape the click handler.
                            if (comingFrom != null) {
                                try {
                                    GAUtils.logEvent(CallingActivity.this.getClass().getSimpleName(), GACategory.USER_ENGAGEMENT, "Call Made " + comingFrom.placeName);
                                } catch (Exception e) {
                                    Utils.logException(e);
                                }
                            }
                        } else {
                            // Without a number the tap only shows a message naming the contact.
                            showToast(getString(R.string.no_contact_number, contact.name));
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Counts ids rather than loaded contacts, which is why contacts that fail to load are
            // collapsed instead of removed.
            return contactIds.size();
        }
    }
}
