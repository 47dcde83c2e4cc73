/*
 * Invite screen that sends an SMS invitation to contacts the user picks. On creation,
 * FriendsAdapter loads up to 100 contacts in the background and preselects the inner-circle ones
 * into selectedContacts. Only when that load finishes does it call setRestOfTheUI, which depends
 * on selectedContacts being filled. That method shows two contacts already on the app, wires the
 * message box, the invite button and the skip button, and on a first landing starts a countdown
 * that closes the screen. Each exit path goes through finish, which logs the outcome and picks the
 * next screen.
 */
package com.pririvik.app.ui;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pririvik.app.R;
import com.pririvik.app.common.PermissionsCallback;
import com.pririvik.app.common.PermissionsRequest;
import com.pririvik.app.common.PlaceholderGenerator;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;
import com.pririvik.app.ui.views.CircleImageView;
import com.pririvik.app.ui.views.InteractionView;
import com.pririvik.app.util.AppSettings;
import com.pririvik.app.util.CountDownTimerPausable;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.NotificationUtils;
import com.pririvik.app.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class InviteActivity extends BaseFragmentActivity {

	private TextView inviteHowMany;
	/**
	 * Shared by the adapter, setHowMany, the countdown length and the SMS loop; it is null until
	 * the adapter's background load assigns it.
	 */
	private List<Contact> selectedContacts;

	public static final String LANDED_FIRST_TIME = "LANDED_FIRST_TIME";
	/**
	 * Set only after SMS sending is scheduled; finish reads it to choose the gift notification and
	 * the analytics event.
	 */
	private boolean hasInvited = false;

	/**
	 * Pending two-second restart of the countdown after typing; replaced on each text change and
	 * cancelled in onDestroy.
	 */
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_invite);

		// The first-landing extra switches the title text and, outside that case, hides the
		// subtitle; the same extra later turns on the countdown and sets the Early/Late event
		// label.
		if (getIntent().getBooleanExtra(LANDED_FIRST_TIME, false)) {
			((TextView) findViewById(R.id.title)).setText(R.string.invite_one_time_offer);
			((TextView) findViewById(R.id.sub_title)).setText(R.string.invite_free_premium_access);
		} else {
			((TextView) findViewById(R.id.title)).setText(R.string.invite_free_premium_access);
			findViewById(R.id.sub_title).setVisibility(View.GONE);
		}

		final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.friends_recycler);
		recyclerView.setAdapter(new FriendsAdapter());
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
	}

	/**
	 * Called from the adapter's onPostExecute, after selectedContacts has been assigned.
	 */
	private void setRestOfTheUI() {
		inviteHowMany = (TextView) findViewById(R.id.invite_how_many);
		final LinearLayout friendsUsingPririvikContainer = (LinearLayout) findViewById(R.id.friends_using_pririvik_container);
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		final EditText messageEditText = (EditText) findViewById(R.id.message_edit_text);
		final Button inviteButton = (Button) findViewById(R.id.invite_button);

		setHowMany();

		new AsyncTask<Void, Void, List<Contact>>(){

			@Override
			protected List<Contact> doInBackground(Void... params) {
				// Falls back to fake users only when no resolved contact exists, so the row below
				// is never built from an empty result.
				List<Contact> contacts = Contact.fetchResolved(2);

				if (Utils.isEmpty(contacts))
					contacts = Contact.fetchFakePririvikUsers(2);

				return contacts;
			}

			@Override
			protected void onPostExecute(List<Contact> contacts) {
				super.onPostExecute(contacts);

				progressBar.setVisibility(View.GONE);

				for (int i = 0 ;i < contacts.size();i++) {
					Contact contact = contacts.get(i);
					InteractionView interactionView = new InteractionView(InviteActivity.this);
					// Alternates the flag per row: index 0 gets false, index 1 gets true.
					interactionView.setAlreadyUsingPririvik(contact, i % 2 == 1);
					friendsUsingPririvikContainer.addView(interactionView);

					if (i == 0) {
						// The first contact is named in the text, so the rest are counted apart
						// from it: a resolved count of 5 gives "name" plus 4. A count of 0 or 1,
						// as when fake users were shown, takes the single-name string instead.
						int totalContactsOnPririvik = Contact.fetchResolvedCount() - 1;

						final String totalStr;
						if (totalContactsOnPririvik <= 0) {
							totalStr = getString(R.string.invite_friends_using, contact.name);
						}else{
							totalStr = getResources().getQuantityString(R.plurals.invite_friends_using_more, totalContactsOnPririvik, contact.name, totalContactsOnPririvik);
						}

						TextView alreadyOnPririvik = (TextView) findViewById(R.id.already_on_pririvik);
						alreadyOnPririvik.setVisibility(View.VISIBLE);
						alreadyOnPririvik.setText(totalStr);
					}
				}

			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		if (getIntent().getBooleanExtra(LANDED_FIRST_TIME, false)) {

			// One second per selected contact, never below 90 seconds: 5 selected gives 90000 ms,
			// 100 selected gives 100000 ms.
			int countDownTime = Math.max(selectedContacts.size() * 1000, 90000);

			final CountDownTimerPausable countDownTimerPausable = new CountDownTimerPausable(countDownTime, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					inviteButton.setText(getString(R.string.invite_button_timer_text, millisUntilFinished / 1000));
				}

				@Override
				public void onFinish() {
					// The countdown can end after the user has already left, so it must not log a
					// timeout or call finish a second time.
					if (InviteActivity.this.isFinishing())
						return;
					GAUtils.logEvent(InviteActivity.this.getClass().getSimpleName(), GACategory.USER_ENGAGEMENT, "New Invite Timeout");
					finish();
				}
			};

			countDownTimerPausable.start();

			messageEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// Typing pauses the countdown so the screen does not close while the message
					// is being edited.
					if (!countDownTimerPausable.isPaused())
						countDownTimerPausable.pause();
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }

				@Override
				public void afterTextChanged(Editable s) {

					// Only the last edit's timer survives, so the countdown restarts 2 seconds
					// after typing stops, not 2 seconds after each keystroke.
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}

					timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							// TimerTask runs on a background thread, and the countdown drives
							// button text, so start is posted to the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									countDownTimerPausable.start();
								}
							});
						}
					}, 2000);
				}
			});

		}else{
			inviteButton.setText(getString(R.string.invite_button_text));
		}

		UserProfile superUser = UserProfile.getSuperProfile();

		// The default message includes the current user's share URL; the user may edit it before
		// sending.
		messageEditText.setText(getString(R.string.invite_friends_message, superUser.shareUrl));

		messageEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Stops the parent from taking over scrolling while the finger is on the message
				// box, so the text can be scrolled; the parent may intercept again once the finger
				// is lifted.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				switch (event.getAction() & MotionEvent.ACTION_MASK){
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
				}
				// Returning false lets the EditText still handle the touch itself for cursor
				// placement and scrolling.
				return false;
			}
		});

		inviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PermissionsRequest.request(InviteActivity.this, R.string.permission_sms, true, new PermissionsCallback() {
					@Override
					public void onResult(Boolean... results) {

						// permission is granted
						if (results[0]) {

							try {
								if (Utils.isEmpty(selectedContacts)) {
									showToast(R.string.sms_sending_select_contact);
									return;
								}

								final String messageText = messageEditText.getText().toString();

								if (Utils.isEmpty(messageText)) {
									showToast(R.string.sms_sending_empty_message);
									return;
								}

								// Sending runs off the UI thread; the screen finishes right after
								// scheduling it, without waiting for the result.
								AsyncTask.execute(new Runnable() {
									@Override
									public void run() {
										try {
											SmsManager smsManager = SmsManager.getDefault();

											int totalMessagesSent = 0;

											for (Contact contact : selectedContacts) {

												String number = getContactNumber(contact);
												if (Utils.isNotEmpty(number)) {
													// divideMessage splits long text into SMS-sized
													// parts, sent together as one message per contact.
													smsManager.sendMultipartTextMessage(number, null, smsManager.divideMessage(messageText), null,  null);
													// Counts contacts, not message parts: a three-part
													// message to 4 contacts adds 4.
													totalMessagesSent += 1;
												}
											}

											if (totalMessagesSent > 0) {

												// Reported only when at least one contact had a
												// number.
												api().sendTotalInvited(InviteActivity.this, totalMessagesSent);

												final int finalTotal = totalMessagesSent;
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														showToast(getResources().getQuantityString(R.plurals.sms_sending_successful, finalTotal, finalTotal));
													}
												});

											} else {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														showToast(R.string.sms_sending_empty_number);
													}
												});
											}

										} catch (Exception e) {
											Utils.logException(e);
										}
									}
								});

								hasInvited = true;
								finish();

							} catch (Exception e) {
								Utils.logException(e);
							}
						}
					}
				}, Manifest.permission.SEND_SMS);
			}
		});

		findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void setHowMany() {
		// offset of the selected count inside the description text
		final int key = 27;
		final int totalSelected = selectedContacts.size();
		final String totalSelectedStr = String.valueOf(totalSelected);
		// The plural form is picked by totalSelected, with totalSelected and the literal "9.99" as
		// format arguments.
		final String fullDescription = getResources().getQuantityString(R.plurals.invite_description, totalSelected, totalSelected, "9.99");

		final SpannableString spannableString = new SpannableString(fullDescription);
		spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.pink)), key, totalSelectedStr.length() + key, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

		inviteHowMany.setText(spannableString);
	}

	/**
	 * Prefers the number with country code and falls back to the plain number; an empty result
	 * means the contact is skipped when sending.
	 */
	private String getContactNumber(Contact contact) {
		String number = contact.getUnformattedCountryNumber();
		if (Utils.isEmpty(number))
			number = contact.getUnformattedNumber();

		return number;
	}

	@Override
	public void finish() {
		// The gift notification is shown once across launches, and only when leaving without
		// inviting.
		if (!hasInvited && !AppSettings.freeDaysGiftNotificationShown()) {
			NotificationUtils.generateHolidayGiftNotification();
			AppSettings.freeDaysGiftNotificationShown(true);
		}

		boolean landedFirstTime = getIntent().getBooleanExtra(LANDED_FIRST_TIME, false);

		if (hasInvited) {
			Map<String, String> map = new HashMap<>();
			// Logs the number currently selected, which may differ from how many SMS went out,
			// since contacts without a number are skipped.
			map.put("No. of Invites", String.valueOf(selectedContacts.size()));
			GAUtils.logEvent(getClass().getSimpleName(), GACategory.USER_ENGAGEMENT, "New Invite Sent " + (landedFirstTime ? "Early" : "Late"), map);
		}else {
			GAUtils.logEvent(getClass().getSimpleName(), GACategory.USER_ENGAGEMENT, "New Invite Cancelled " + (landedFirstTime ? "Early" : "Late"));
		}

		boolean fromStart = getIntent().getBooleanExtra("fromStart", false);
		// When opened from the start flow, the main tabs screen is launched next; otherwise the
		// user returns to the previous screen with a slide-down animation.
		if (fromStart) {
			startActivity(new Intent(this, MainTabsActivity.class));
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
		}else{
			overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_bottom);
		}

		super.finish();
	}

	@Override
	public void onDestroy() {
		// Cancelling keeps a pending countdown restart from firing after the activity is gone.
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		super.onDestroy();
	}

	/**
	 * Horizontal list of non-resolved contacts where tapping an item toggles it in
	 * selectedContacts.
	 */
	class FriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private List<Contact> contacts;
		/**
		 * Each item is forced to 100 dp wide in FriendsViewHolder.
		 */
		private int itemWidth = Utils.convertDpToPixel(100);

		FriendsAdapter() {
			new AsyncTask<Void, Void, List<Contact>>(){

				@Override
				protected List<Contact> doInBackground(Void... params) {
					// Both contacts and selectedContacts are assigned on the background thread;
					// onPostExecute on the UI thread then builds the rest of the screen and
					// refreshes the list.
					contacts = Contact.fetchNonResolved(100);

					selectedContacts = new ArrayList<>();
					// Inner-circle contacts start selected, and there is no cap here: up to all
					// 100 may be preselected.
					for (Contact contact : contacts)
						if (contact.isInnerCircle())
							selectedContacts.add(contact);

					return null;
				}

				@Override
				protected void onPostExecute(List<Contact> voids) {
					super.onPostExecute(voids);
					setRestOfTheUI();
					notifyDataSetChanged();
				}

			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new FriendsViewHolder(LayoutInflater.from(InviteActivity.this).inflate(R.layout.merge_dialog_item, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final FriendsViewHolder viewHolder = (FriendsViewHolder) holder;
			final Contact contact = contacts.get(position);

			viewHolder.contactImage.displayImage(contact.photo, PlaceholderGenerator.getInstance().getPlaceholder(contact.getId()));
			viewHolder.contactName.setText(contact.name);

			if (selectedContacts.contains(contact))
				viewHolder.tickSelected.setVisibility(View.VISIBLE);
			else
				viewHolder.tickSelected.setVisibility(View.GONE);

			viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap on a selected contact deselects it; a tap on an unselected one adds it
					// only while fewer than 30 are selected, so a list preselected above 30 can
					// still shrink but not grow.
					if (selectedContacts.contains(contact)) {
						selectedContacts.remove(contact);
						viewHolder.tickSelected.setVisibility(View.GONE);
					}else{
						if (selectedContacts.size() < 30) {
							selectedContacts.add(contact);
							viewHolder.tickSelected.setVisibility(View.VISIBLE);
						}else{
							showToast(R.string.invite_contacts_limit);
						}
					}

					// Re-renders the count text after every tap, including a refused one.
					setHowMany();
				}
			});
		}

		@Override
		public int getItemCount() {
			// Reports zero items until the background load has filled contacts.
			return Utils.isEmpty(contacts) ? 0 : contacts.size();
		}

		private class FriendsViewHolder extends RecyclerView.ViewHolder {

			private CircleImageView contactImage;
			private ImageView tickSelected;
			private TextView contactName;

			FriendsViewHolder(View root_view) {
				super(root_view);

				contactImage = (CircleImageView) itemView.findViewById(R.id.contact_image);
				tickSelected = (ImageView) itemView.findViewById(R.id.tick_selected);
				contactName = (TextView) itemView.findViewById(R.id.contact_name);

				// Overrides the width from the inflated layout params, which exist because the
				// layout was inflated against the parent.
				itemView.getLayoutParams().width = itemWidth;
			}
		}

	}
}
