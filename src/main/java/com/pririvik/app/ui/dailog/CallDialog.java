/*
 * Bottom dialog that offers each stored number of one contact as a tappable row and dials the
 * tapped one. setViews looks up the photo, name and row container, and setContact and
 * setComingFrom store state. show then builds one text row per number with a thin line between
 * rows. A tap calls through the owner activity, closes the dialog and, when a source was set, logs
 * an analytics event; the dialog stays hidden when the contact has no numbers.
 */
package com.pririvik.app.ui.dailog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririvik.app.R;
import com.pririvik.app.common.PlaceholderGenerator;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.ui.BaseFragmentActivity;
import com.pririvik.app.ui.views.CircleImageView;
import com.pririvik.app.ui.views.FontTextView;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.Utils;

import java.util.List;

public class CallDialog extends BaseBottomDialog {
    private Contact contact;
    private CircleImageView contactImage;
    private TextView contactName;
    private LinearLayout phoneNumbersContainer;
    /**
     * Optional launch source; null means taps make calls without logging.
     */
    private ComingFrom comingFrom = null;

    public CallDialog(Context context) {
        super(context);
    }

    public CallDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public CallDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_call_dialog;
    }

    @Override
    protected void setViews() {
        // show relies on these three views, so setViews has to have run before show.
        contactImage = (CircleImageView) findViewById(R.id.contact_image);
        contactName = (TextView) findViewById(R.id.contact_name);
        phoneNumbersContainer = (LinearLayout) findViewById(R.id.phone_container);

        Utils.setBackgroundToDialog(this);
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public void setComingFrom(ComingFrom comingFrom) {
        this.comingFrom = comingFrom;
    }

    /**
     * setContact must have been called first, because contact is read here without a null check.
     */
    @Override
    public void show() {
        contactImage.displayImage(contact.photo, PlaceholderGenerator.getInstance().getPlaceholder(contact.getId()));
        contactName.setText(getContext().getString(R.string.call) + " " + contact.name);

        List<String> phoneNumbers = contact.getUnformattedNumbers();

        // super.show() is reached only inside this branch, so a contact with an empty number list
        // gets no dialog at all.
        if (!Utils.isEmpty(phoneNumbers)) {
            // Sizes are converted from dp to pixels: 5 dp padding on three sides, 15 dp on the
            // left, and a 1 dp divider.
            int padding = Utils.convertDpToPixel(5);
            int paddingLeft = Utils.convertDpToPixel(15);
            int height = Utils.convertDpToPixel(1);
            // The container is cleared first, so a second show on the same instance lists each
            // number only once.
            phoneNumbersContainer.removeAllViews();
            for (int i = 0; i < phoneNumbers.size(); i++) {
                // Final copy of the number, so each row's click listener dials that row's own
                // number.
                final String number = phoneNumbers.get(i);

                FontTextView textView = new FontTextView(getContext());
                textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                textView.setText(number);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                textView.setBackgroundResource(R.drawable.item_selection_bg);

                textView.setPadding(paddingLeft, padding, padding, padding);

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Activity activity = getOwnerActivity();
                        // The call helper takes a BaseFragmentActivity; if the owner is missing or
                        // of another type, the tap does nothing and the dialog stays open.
                        if (activity != null && activity instanceof BaseFragmentActivity) {
                            Utils.call((BaseFragmentActivity) getOwnerActivity(), number);
                            dismiss();

                            // Google Analytics
                            if (comingFrom != null) {
                                // The label reads, for example, "Call Made Notification" for
                                // NOTIFICATION.
                                GAUtils.logEvent(CallDialog.this.getClass().getSimpleName(), GACategory.USER_ENGAGEMENT, "Call Made " + comingFrom.placeName);
                            }
                        }
                    }
                });
                phoneNumbersContainer.addView(textView);
                // Lines go only between rows: three numbers give three rows and two lines.
                if (i != phoneNumbers.size() - 1) {
                    phoneNumbersContainer.addView(createHorizontalLine(height));
                }
            }
            super.show();
        }
    }

    /**
     * Builds a full-width divider of the given pixel height in the dark grey colour.
     */
    private View createHorizontalLine(int heightInPx) {
        View view = new View(getContext());
        view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dark_gray));
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightInPx));
        return view;
    }

    /**
     * Separate from BaseCommunicationActivity.ComingFrom; this dialog uses only these three
     * sources, and placeName plays the same role in the logged label.
     */
    public enum ComingFrom {
        URGENT("Urgent"),
        PERSON_VIEW("Person View"),
        NOTIFICATION("Notification");

        String placeName;

        ComingFrom(String name) {
            this.placeName = name;
        }
    }
}
