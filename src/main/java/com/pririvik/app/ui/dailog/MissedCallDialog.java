/*
 * Shows a bottom dialog for a missed call from a known contact, with options to call back, snooze,
 * mark as done or dismiss. Callers must set the number and the contact before show(), which fills
 * in the photo and a title stamped with the current time; if either is missing, it only logs and
 * the dialog stays hidden. Snoozing swaps the main options for four time slots and puts a back
 * arrow in front of the title, and tapping the title removes it. Picking a slot creates a manual
 * touch and a note for the contact. Dismissing also finishes the owner activity.
 */
package com.pririvik.app.ui.dailog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pririvik.app.R;
import com.pririvik.app.common.PlaceholderGenerator;
import com.pririvik.app.enums.ContactMethod;
import com.pririvik.app.model.offline.Note;
import com.pririvik.app.model.offline.TouchObject;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.ui.BaseFragmentActivity;
import com.pririvik.app.ui.views.CircleImageView;
import com.pririvik.app.util.DateUtils;
import com.pririvik.app.util.TouchGenUtils;
import com.pririvik.app.util.Utils;

import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.joda.time.Minutes;

public class MissedCallDialog extends BaseBottomDialog implements View.OnClickListener {

	private CircleImageView contactImage;
	private TextView dialogTitle;
	private ViewGroup mainOptions;
	private ViewGroup snoozeOptions;
	private ImageView logo;
	private Contact contact;
	private String number;

	public MissedCallDialog(Context context) {
		super(context);
	}

	public MissedCallDialog(Context context, int theme) {
		super(context, theme);
	}

	public MissedCallDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.view_missed_call_dialog;
	}

	@Override
	protected void setViews() {

		// Finishing the owner activity here ties the host activity's lifetime to this dialog.
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (getOwnerActivity() != null) {
					((Activity) getOwnerActivity()).finish();
				}
			}
		});

		// A tap on the content area outside the dialog's own controls finishes the activity the
		// dialog was built with, if that context is an Activity.
		findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getContext() instanceof Activity) {
					((Activity) getContext()).finish();
				}
			}
		});

		// Back presses don't cancel the dialog; it closes through its buttons or the content tap
		// above.
		setCancelable(false);

		contactImage = (CircleImageView) findViewById(R.id.contact_image);
		dialogTitle = (TextView) findViewById(R.id.contact_number);
		logo = (ImageView) findViewById(R.id.missed_call_logo);
		mainOptions = (ViewGroup) findViewById(R.id.main_options);
		snoozeOptions = (ViewGroup) findViewById(R.id.snooze_options);

		dialogTitle.setOnClickListener(this);
		findViewById(R.id.missed_call_now).setOnClickListener(this);
		findViewById(R.id.missed_call_snooze).setOnClickListener(this);
		findViewById(R.id.missed_call_done).setOnClickListener(this);
		findViewById(R.id.missed_call_dismiss).setOnClickListener(this);

		findViewById(R.id.missed_call_morning).setOnClickListener(this);
		findViewById(R.id.missed_call_noon).setOnClickListener(this);
		findViewById(R.id.missed_call_evening).setOnClickListener(this);
		findViewById(R.id.missed_call_night).setOnClickListener(this);

	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	@Override
	public void show() {

		// Both values come from setNumber and setContact, so those must be called first; otherwise
		// super.show() is skipped.
		if (Utils.isEmpty(number) || contact == null) {
			Log.d("MissedCallDialog", "Number or Contact is null.");
		} else {

			contactImage.displayImage(contact.photo, PlaceholderGenerator.getInstance().getPlaceholder(contact.getId()));

			// The title holds the first name, the number and the time the dialog was shown,
			// formatted as hours and minutes with AM/PM.
			dialogTitle.setText(
					getContext().getString(
							R.string.missed_call_dialog_title,
							contact.getFirstName(),
							number,
							DateUtils.formatDateTime(DateTime.now(), "hh:mm a")
					)
			);

			super.show();

		}

	}

	@Override
	public void onClick(View v) {
		final String backArrow = "<- ";
		switch (v.getId()) {
			case R.id.contact_number:
				// The arrow prefix is present only while the snooze options are visible, so
				// stripping its three characters depends on this check; at other times a tap on
				// the title does nothing.
				if (snoozeOptions.getVisibility() == View.VISIBLE) {
					String title = dialogTitle.getText().toString();
					dialogTitle.setText(title.substring(backArrow.length()));
					logo.setImageResource(R.drawable.ic_launcher);
					mainOptions.setVisibility(View.VISIBLE);
					snoozeOptions.setVisibility(View.GONE);
				}
				break;
			case R.id.missed_call_now:
				// Calling back needs the owner activity set to a BaseFragmentActivity; otherwise
				// the dialog stays open and only logs.
				if (getOwnerActivity() == null || !(getOwnerActivity() instanceof BaseFragmentActivity)) {
					Log.d("MissedCallDialog", "OwnerActivity is null. You need to setOwnerActivity.");
				} else {
					Utils.call((BaseFragmentActivity) getOwnerActivity(), number);
					dismiss();
				}
				break;
			case R.id.missed_call_snooze:
				mainOptions.setVisibility(View.GONE);
				snoozeOptions.setVisibility(View.VISIBLE);
				dialogTitle.setText(backArrow + dialogTitle.getText());
				logo.setImageResource(R.drawable.missed_call_reminder);
				break;
			case R.id.missed_call_done:
				// Records the contact as reached by an outgoing call at the current time.
				Contact.manualReplenishment(contact, ContactMethod.OUTGOING_CALL, DateTime.now());
				dismiss();
				break;
			case R.id.missed_call_dismiss:
				dismiss();
				break;
			case R.id.missed_call_morning:
				createTouchForPledge("Morning (9 AM)");
				dismiss();
				break;
			case R.id.missed_call_noon:
				createTouchForPledge("Afternoon (12 PM)");
				dismiss();
				break;
			case R.id.missed_call_evening:
				createTouchForPledge("Evening (5 PM)");
				dismiss();
				break;
			case R.id.missed_call_night:
				createTouchForPledge("Late Evening (9 PM)");
				dismiss();
				break;
		}
	}

	/**
	 * time is a pledge label passed to both TouchGenUtils calls: one creates the manual touch and
	 * the other gives its reminder start.
	 */
	private void createTouchForPledge(String time) {

		String callback = "Call back!";

		TouchGenUtils.createTouchForPledge(contact.getId(), TouchObject.TouchTypes.MANUAL, time, callback);

		DateTime startTime = TouchGenUtils.getReminderStartTimeByPledgeTime(time);
		// hoursBetween truncates, so a start 1 h 50 min away gives 1 and falls through to the
		// minutes toast showing 110, while a start 3 h 20 min away gives 3 and shows hours.
		int hours = Hours.hoursBetween(DateTime.now(), startTime).getHours();

		if (hours > 1) {
			Toast.makeText(getContext(), getContext().getResources().getQuantityString(R.plurals.snoozed_for_hours, hours, hours), Toast.LENGTH_SHORT).show();
		} else {
			int minutes = Minutes.minutesBetween(DateTime.now(), startTime).getMinutes();
			Toast.makeText(getContext(), getContext().getResources().getQuantityString(R.plurals.snoozed_for_minutes, minutes, minutes), Toast.LENGTH_SHORT).show();
		}

		// The note text embeds the same "Call back!" label that was given to the touch.
		new Note(contact.getId(), getContext().getString(R.string.reminder_added, callback)).save();

	}

}
