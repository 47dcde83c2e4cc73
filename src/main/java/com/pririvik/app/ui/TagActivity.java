/*
 * Attaches one or more tags to a group of contacts whose ids arrive as a comma-separated intent
 * extra. onCreate shows those contacts in a four-column grid capped at 250dp. On a pool thread it
 * loads the distinct existing tags and then shows each one as a row the user can toggle, followed
 * by an input row for a new tag. Toggled existing tags and confirmed new tags collect in the
 * shared tagsSelected list. Confirming a new tag appends a fresh, focused input row. The done
 * button writes every selected tag for every contact in one database transaction on a background
 * thread, then closes without waiting for it.
 */
package com.pririvik.app.ui;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.pririvik.app.R;
import com.pririvik.app.common.PlaceholderGenerator;
import com.pririvik.app.model.offline.Tag;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.ui.views.CircleImageView;
import com.pririvik.app.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class TagActivity extends BaseFragmentActivity {

    /**
     * Intent extra key; its value looks like "12,34,56", and each part must parse as a long.
     */
    public static final String COMMA_SEPARATED_CONTACT_IDS = "COMMA_SEPARATED_CONTACT_IDS";
    private String[] contactIds;
    /**
     * Set only when the background load finishes. The create-tag rows that read it are added in
     * that same step, so it is set before they can be clicked.
     */
    private List<String> dbTags;
    /**
     * Tag names chosen so far, shared by the existing-tag rows, the new-tag rows and the done
     * handler; the contains checks keep names from being added twice.
     */
    private List<String> tagsSelected = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag);
        //animation
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);

        final String commaSeparatedContactIds = getIntent().getStringExtra(COMMA_SEPARATED_CONTACT_IDS);
        // A missing or empty extra shows an error toast and closes the screen before anything is
        // built.
        if (Utils.isEmpty(commaSeparatedContactIds)) {
            showToast(R.string.error_try_again);
            finish();
            return;
        }
        // For example, "12,34" gives ids "12" and "34". String.split drops trailing empty parts,
        // so "12," gives only one id.
        contactIds = commaSeparatedContactIds.split(",");
        if (contactIds.length <= 0) {
            showToast(R.string.error_try_again);
            finish();
        }

        //setting up selected contacts
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.selected_contacts);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setAdapter(new SelectedContactsAdapter());
        //making the recyclerView bounded in height to 250dp
        recyclerView.measure(recyclerView.getWidth(), recyclerView.getHeight());
        // The height is capped at 250dp converted to pixels. For example, a measured 900px against
        // a 750px cap becomes 750px, and anything smaller is kept as measured.
        int currentHeight = recyclerView.getMeasuredHeight();
        int maxHeight = Utils.convertDpToPixel(250);
        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        layoutParams.height = (currentHeight > maxHeight) ? maxHeight : currentHeight;

        //setting up tags
        final LinearLayout tagsContainer = (LinearLayout) findViewById(R.id.tags_container);
        // Runs on the thread pool executor, so it does not queue behind other AsyncTasks on the
        // serial executor.
        new AsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... params) {
                return Tag.fetchAllUnique();
            }

            @Override
            protected void onPostExecute(List<String> tags) {
                super.onPostExecute(tags);
                dbTags = tags;
                for (final String tag : dbTags) {
                    View view = getLayoutInflater().inflate(R.layout.filter_item_view, tagsContainer, false);
                    // The delete icon is hidden because rows here only select or deselect a tag;
                    // each click flips both the tick icon and the tag's membership in
                    // tagsSelected.
                    view.findViewById(R.id.tag_delete).setVisibility(View.GONE);
                    ((TextView) view.findViewById(R.id.tag_name)).setText(tag);
                    final ImageView tagSelected = (ImageView) view.findViewById(R.id.tag_selected);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (tagsSelected.contains(tag)) {
                                tagSelected.setImageResource(R.drawable.tick_unselected);
                                tagsSelected.remove(tag);
                            } else {
                                tagSelected.setImageResource(R.drawable.tick_selected);
                                tagsSelected.add(tag);
                            }
                        }
                    });
                    tagsContainer.addView(view);
                }
                //finally adding the input
                final View createTagView = getCreateTagView(tagsContainer, false);
                tagsContainer.addView(createTagView);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        //saving tags in db
        findViewById(R.id.tag_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected, the screen just closes and the database is not touched.
                if (!tagsSelected.isEmpty()) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            // All inserts share one transaction: T tags and C contacts give T
                            // times C createTag calls, for example 2 tags and 3 contacts give 6.
                            ActiveAndroid.beginTransaction();
                            for (String tag : tagsSelected) {
                                if (!Utils.isEmpty(tag)) {
                                    for (String id : contactIds) {
                                        Tag.createTag(Long.parseLong(id), tag, false);
                                    }
                                }
                            }
                            ActiveAndroid.setTransactionSuccessful();
                            ActiveAndroid.endTransaction();
                        }
                    });
                }
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        //animation
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_bottom);
    }

    /**
     * Builds one new-tag input row. requestFocus is true for rows added after a previous tag was
     * confirmed, so typing can continue in the new row.
     */
    private View getCreateTagView(final LinearLayout parent, boolean requestFocus) {
        View view = getLayoutInflater().inflate(R.layout.create_tag_view, parent, false);
        final ImageView tagSelected = (ImageView) view.findViewById(R.id.tag_selected);
        final EditText tagEditText = (EditText) view.findViewById(R.id.tag_name);
        final LinearLayout tickCrossContainer = (LinearLayout) view.findViewById(R.id.tick_cross_container);

        if (requestFocus) {
            tagEditText.requestFocus();
        }

        tickCrossContainer.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Space reserved beside the text field: the tick/cross container's width plus 5dp,
        // measured once when the row is built.
        final int measuredWidth = tickCrossContainer.getMeasuredWidth() + Utils.convertDpToPixel(5);

        final boolean hasJellybean = Utils.hasJellybean();
        tagEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @SuppressLint("NewApi")
            @Override
            public void afterTextChanged(Editable s) {
                // getMaxWidth exists only from Jelly Bean on, hence the version check and the lint
                // suppression. Earlier versions keep -1, which is handled the same as
                // Integer.MAX_VALUE, meaning no limit set yet.
                int maxWidth = -1;
                if (hasJellybean) {
                    maxWidth = tagEditText.getMaxWidth();
                }

                if (maxWidth == -1 || maxWidth == Integer.MAX_VALUE) {
                    //not set
                    View parent = ((View) tickCrossContainer.getParent());
                    // Once the field is as wide as the parent minus the reserved space, its max
                    // width is fixed at its current width so the tick and cross stay visible. For
                    // example, a 600px parent with 100px reserved freezes the field once it
                    // reaches 500px.
                    int parentWidth = parent.getWidth() - measuredWidth;
                    int widthBefore = tagEditText.getWidth();
                    if (widthBefore >= parentWidth) {
                        tagEditText.setMaxWidth(tagEditText.getWidth());
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text hides the tick and cross and shows an unselected tick; any text shows
                // them again.
                if (s.length() <= 0) {
                    tagSelected.setImageResource(R.drawable.tick_unselected);
                    tickCrossContainer.setVisibility(View.GONE);
                } else {
                    tagSelected.setImageResource(R.drawable.tick_selected);
                    tickCrossContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        view.findViewById(R.id.tick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed and capitalized before the duplicate check, which looks at
                // both the stored tags and the tags already selected; duplicates only produce a
                // toast.
                String tagName = Utils.capitalizeString(tagEditText.getText().toString().trim());
                if (!dbTags.contains(tagName) && !tagsSelected.contains(tagName)) {
                    tagsSelected.add(tagName);
                    // The confirmed name is kept in the view tag so the cross can later remove
                    // exactly that name from tagsSelected.
                    tagEditText.setTag(tagName);
                    tagEditText.setText(tagName);
                    // This must come after setText, because setText fires onTextChanged, which
                    // shows the container again for non-empty text.
                    tickCrossContainer.setVisibility(View.GONE);
                    View createTagView = getCreateTagView(parent, true);
                    parent.addView(createTagView);
                } else {
                    showToast(R.string.duplicate_tags_detected);
                }
            }
        });

        view.findViewById(R.id.cross).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cross removes the confirmed name, if any, from the selection and clears the
                // field; the cleared text then hides the tick and cross through onTextChanged.
                Object confirmedName = tagEditText.getTag();
                if (confirmedName != null) {
                    tagsSelected.remove(confirmedName);
                    tagEditText.setTag(null);
                }
                tagEditText.setText("");
            }
        });
        return view;
    }

    private class SelectedContactsHolder extends RecyclerView.ViewHolder {
        private CircleImageView contactImage;
        private TextView contactName;

        SelectedContactsHolder(final View itemView) {
            super(itemView);
            contactImage = (CircleImageView) itemView.findViewById(R.id.contact_image);
            contactName = (TextView) itemView.findViewById(R.id.contact_name);
        }
    }

    private class SelectedContactsAdapter extends RecyclerView.Adapter<SelectedContactsHolder> {
        @Override
        public SelectedContactsHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new SelectedContactsHolder(getLayoutInflater().inflate(R.layout.view_contact_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final SelectedContactsHolder holder, final int position) {
            // Each bind parses the id string and loads that contact from the database on the main
            // thread.
            Contact contact = Contact.load(Long.parseLong(contactIds[position]));
            holder.contactImage.displayImage(contact.photo, PlaceholderGenerator.getInstance().getPlaceholder(contact.getId()));
            holder.contactName.setText(contact.name);
        }

        @Override
        public int getItemCount() {
            // contactIds is null only before the extra has been split, so the adapter then reports
            // no items.
            return (contactIds != null) ? contactIds.length : 0;
        }
    }
}
