/*
 * Shows the urgent list as a RecyclerView whose one adapter joins several id lists from the local
 * database into a single run of cards. The run is an optional register card for anonymous users,
 * then action cards (probable meet-ups, bucket-size changes, removal suggestions), then event
 * cards (a country card, emergencies, public holidays), then urgent contacts. getData loads all
 * lists on a background AsyncTask and publishes them on the main thread. setPositions then turns
 * the list sizes into section start offsets, which every type lookup and getter subtracts from.
 * Card actions write to the models, drop the row locally and trigger a full reload, either by
 * posting ContactsProcessedEvent, which the fragment receives through EventBus, or through a
 * delayed Handler.
 */
package com.pririvik.app.ui.contactlist;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Update;
import com.pririvik.app.Callback;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.enums.ContactMethod;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.listeners.OnContactSelectionListener;
import com.pririvik.app.model.enums.LocationType;
import com.pririvik.app.model.offline.TouchObject;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.Emergency;
import com.pririvik.app.model.online.Location;
import com.pririvik.app.model.online.PublicHoliday;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.core.events.ContactsProcessedEvent;
import com.pririvik.app.services.core.events.LoginSuccessEvent;
import com.pririvik.app.ui.BaseFragment;
import com.pririvik.app.ui.BaseFragmentActivity;
import com.pririvik.app.ui.SetReminderActivity;
import com.pririvik.app.ui.communication.BaseCommunicationActivity;
import com.pririvik.app.ui.communication.CallingActivity;
import com.pririvik.app.ui.communication.MessagingActivity;
import com.pririvik.app.ui.dailog.CallDialog;
import com.pririvik.app.ui.dailog.DoneOptionDialog;
import com.pririvik.app.ui.dailog.LocationPrimingDialog;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;
import com.pririvik.app.ui.views.ContactHealthView;
import com.pririvik.app.ui.views.HelpIcon;
import com.pririvik.app.util.AppSettings;
import com.pririvik.app.util.DateUtils;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains buckets and urgent contacts
 */
public class UrgentContactListFragment extends BaseFragment {

	private RecyclerView lvContacts;

	private OnContactSelectionListener mOnContactSelectedListener;

	private SwipeRefreshLayout mSwipeRefreshLayout;
	private View emptyView;

	/**
	 * Registers with the default EventBus here and unregisters in onDestroy, so both
	 * onEventMainThread handlers receive events for the whole fragment lifetime.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		EventBus.getDefault().register(this);
	}

	/**
	 * Inflates the list and builds the adapter, whose constructor already starts the first load,
	 * then wires pull to refresh, the progress bar and the empty view's add button.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.urgent_contact_list_fragment, container, false);
		lvContacts = (RecyclerView) view.findViewById(R.id.urgentContactList);
		emptyView = view.findViewById(R.id.emptyUrgentSection);
		final ContactsAdapter adapter = new ContactsAdapter(getActivity());
		lvContacts.setAdapter(adapter);
		LinearLayoutManager manager = new LinearLayoutManager(getActivity());
		manager.setOrientation(LinearLayoutManager.VERTICAL);
		lvContacts.setLayoutManager(manager);

		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.activitySwipeRefreshLayout);
		// A pull reloads every section; reloadContacts stops the refresh spinner itself.
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				adapter.reloadContacts();
			}
		});

		// The bar stays visible until the adapter's first full change notification, which
		// notifyDataChanged sends once getData has delivered results; item removals do not reach
		// onChanged.
		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);

		adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

			@Override
			public void onChanged() {
				super.onChanged();
				progressBar.setVisibility(View.GONE);
			}
		});

		// Casts the host to MainTabsActivity, so this button needs the fragment to sit in that
		// activity.
		emptyView.findViewById(R.id.actionAdd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((MainTabsActivity)getActivity()).addFriendAction(null, null);
			}
		});

		return view;
	}

	/**
	 * Fails at once with ClassCastException if the host does not implement
	 * OnContactSelectionListener, then lets LocationPrimingDialog decide whether to show itself.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof OnContactSelectionListener) {
			mOnContactSelectedListener = (OnContactSelectionListener) context;
		} else {
			throw new ClassCastException(context.toString() + " must implement OnUrgentContactsInteractionListener");
		}
		LocationPrimingDialog.showDialogIfNecessary(context);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Both events lead to a full reload of all card lists from the database; the adapter itself
	 * posts ContactsProcessedEvent half a second after a card is removed.
	 */
	public void onEventMainThread(ContactsProcessedEvent event) {
		((ContactsAdapter) lvContacts.getAdapter()).reloadContacts();
	}

	public void onEventMainThread(LoginSuccessEvent event) {
		((ContactsAdapter) lvContacts.getAdapter()).reloadContacts();
	}

	/**
	 * When the page stops being visible, the ids of urgent contacts bound so far are written as
	 * viewed; the null checks cover calls made before onCreateView has created the list.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (!isVisibleToUser) {
			if (lvContacts != null && lvContacts.getAdapter() != null) {
				((ContactsAdapter) lvContacts.getAdapter()).saveViewedContacts();
			}
		}
	}

	/**
	 * Adapter that owns the section id lists, their start offsets and all card creation and
	 * binding.
	 */
	private class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		/**
		 * Values of the persisted help step; the first urgent card shows the help icon whose step
		 * equals helpStep, and each dismissed icon advances it by one.
		 */
		private final int REMINDER_HELP_STEP = 0;
		private final int UPDATE_INTERACTION_HELP_STEP = 1;
		private final int DISMISS_HELP_STEP = 2;
		/**
		 * View types returned by getItemViewType and turned into holders by onCreateViewHolder.
		 */
		final private int EMPTY_VIEW = 1;
		final private int REGISTER_CARD = 2;
		final private int ACTION_CARD = 3;
		final private int EVENT_CARD = 4;
		final private int URGENT_CARD = 5;

		private LayoutInflater mInflater;
		/**
		 * Each list holds database ids for one card section; the getters load the model for a
		 * position on demand, so binding reads the current rows.
		 */
		private List<Long> probableMeetUps = new ArrayList<>();
		private List<Long> emergencies = new ArrayList<>();
		private List<Long> publicHolidays = new ArrayList<>();
		private List<Long> contactsForBucketAdjustment = new ArrayList<>();
		private List<Long> contactsForRemoval = new ArrayList<>();
		private List<Long> contacts = new ArrayList<>();
		/**
		 * Ids of urgent contacts bound since the last save; the TreeSet keeps each id once however
		 * often its card is rebound.
		 */
		private Set<Long> viewedContacts = new TreeSet<>();
		int helpStep;
		/**
		 * Set by getData's background work and cleared when the country card is dismissed; decides
		 * whether the country slot is drawn or collapsed to zero height.
		 */
		boolean hasCountryCard;
		/**
		 * Section start offsets computed by setPositions; all are zero before the first results
		 * arrive, which makes getItemCount zero.
		 */
		private int anonymousPos = 0;
		private int countryCardPos = 0;
		private int pmStartPos = 0;
		private int ecStartPos = 0;
		private int phStartPos = 0;
		private int baStartPos = 0;
		private int rsStartPos = 0;
		private int ucStartPos = 0;

		/**
		 * A single thread, so successive saveViewedContacts batches run one after another and
		 * never overlap.
		 */
		private Executor executor;

		/**
		 * Reads the persisted help step before the first bind and starts the first asynchronous
		 * load.
		 */
		public ContactsAdapter(Context context) {
			helpStep = AppSettings.getUrgentListHelpStep();
			executor = Executors.newSingleThreadExecutor();
			mInflater = LayoutInflater.from(context);
			getData();
		}

		/**
		 * Loads every section on AsyncTask's thread pool and publishes the lists on the main
		 * thread. The six results travel in one list, and their add order must match the indexes
		 * read back in onPostExecute.
		 */
		public void getData() {
			new AsyncTask<Void, Void, List<Object>>() {

				@Override
				protected List<Object> doInBackground(Void... params) {

					Location currentLocation = Location.fetchLocationByTypeAndUser(PririvikApplication.getSuperUserId(),
							LocationType.CURRENT);
					Location homeLocation = Location.fetchLocationByTypeAndUser(PririvikApplication.getSuperUserId(),
							LocationType.HOME);

					// A result of -1 from Location.isInSameCountry counts as being away from home;
					// only then is the country card considered, and it needs at least one contact
					// in the current country plus the user setting that allows it.
					boolean isNotInHomeTown = Location.isInSameCountry(currentLocation, homeLocation) == -1;
					if (isNotInHomeTown) {
						hasCountryCard = Contact.fetchByCountryQuery(currentLocation.countryName).count() > 0
								&& AppSettings.shouldShowInFriendsCountry();
					}
					List<Object> list = new ArrayList<>();
					list.add(Contact.fetchAllRecentlyNear());
					list.add(Contact.fetchIdsByOldBucketSize());
					list.add(Contact.fetchByCardIgnoredCount());
					list.add(Emergency.fetchAllActive());
					list.add(PublicHoliday.fetchAllActive());
					list.add(Contact.fetchUrgent());
					return list;
				}

				@Override
				protected void onPostExecute(List<Object> objects) {
					super.onPostExecute(objects);
					try {
						// Unchecked casts by index; changing the add order in doInBackground would
						// put ids into the wrong section without any error.
						List<Long> probableMeetUps = (List) objects.get(0);
						List<Long> contactsForBucketAdjustment = (List) objects.get(1);
						List<Long> contactsForRemoval = (List) objects.get(2);
						List<Long> emergencies = (List) objects.get(3);
						List<Long> publicHolidays = (List) objects.get(4);
						List<Long> contacts = (List) objects.get(5);

						ContactsAdapter.this.probableMeetUps = probableMeetUps;
						ContactsAdapter.this.contactsForBucketAdjustment = contactsForBucketAdjustment;
						ContactsAdapter.this.contactsForRemoval = contactsForRemoval;
						ContactsAdapter.this.emergencies = emergencies;
						ContactsAdapter.this.publicHolidays = publicHolidays;
						ContactsAdapter.this.contacts = contacts;

						// Offsets must be recomputed before anything reads the new sizes, and
						// notifyDataChanged does both in that order.
						notifyDataChanged();

						if (Utils.isEmpty(contacts) && Utils.isEmpty(contactsForBucketAdjustment)
								&& Utils.isEmpty(contactsForRemoval) && Utils.isEmpty(publicHolidays)
								&& Utils.isEmpty(emergencies) && !hasCountryCard) { // Ignore anonymous card
							// The placeholder is pinned to the parent's bottom when the register
							// card holds position 1; otherwise the rule is cleared, since addRule
							// with 0 removes it.
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) emptyView.getLayoutParams();
							if (anonymousPos == 1) {
								params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							} else {
								params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
							}
							emptyView.setVisibility(View.VISIBLE);

							String message;
							// Five or more inner-circle contacts pick the success wording, e.g. 5
							// gives urgent_no_item_success and 4 gives urgent_no_item_error.
							if (Contact.innerCircleCount() >= 5) {
								message = getString(R.string.urgent_no_item_success);
							} else {
								message = getString(R.string.urgent_no_item_error);
							}
							((TextView)emptyView.findViewById(R.id.empty_view_message)).setText(message);
						} else {
							emptyView.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						// Any exception while unpacking or touching views is only logged, so the
						// adapter keeps whatever state was assigned before it.
						Utils.logException(e);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		/**
		 * Turns section sizes into start offsets. Order: header at 0, register card at 1 for
		 * anonymous users, meet-ups, bucket adjustments, removals, the country slot, emergencies,
		 * holidays, urgent contacts. Example, not anonymous, 2 meet-ups, 1 adjustment, 0 removals,
		 * 1 emergency, 0 holidays: pmStart 1, baStart 3, rsStart 4, country 4, ecStart 5, phStart
		 * 6, ucStart 6. Must run after any list change, before the adapter is notified.
		 */
		private void setPositions() {
			// For a signed-in user anonymousPos is 0 and coincides with the header, which
			// getItemViewType checks first, so no register card appears.
			anonymousPos = (UserProfile.getSuperProfile().isAnonymous() ? 1 : 0);
			pmStartPos = anonymousPos + 1;
			baStartPos = pmStartPos + probableMeetUps.size();
			rsStartPos = baStartPos + contactsForBucketAdjustment.size();
			// The country card slot always follows the removal cards; it is hidden when there is no country card
			countryCardPos = rsStartPos + contactsForRemoval.size();
			ecStartPos = countryCardPos + 1;
			phStartPos = ecStartPos + emergencies.size();
			ucStartPos = phStartPos + publicHolidays.size();
		}

		void notifyDataChanged() {
			setPositions();
			notifyDataSetChanged();
		}

		/**
		 * Every slot before ucStartPos is counted, the collapsed country slot too; with three
		 * urgent contacts in the setPositions example the count is 6 + 3 = 9.
		 */
		@Override
		public int getItemCount() {
			return ucStartPos + contacts.size();
		}

		/**
		 * Checked in order: header, register card, then anything before the country slot is an
		 * action card, anything before ucStartPos an event card, and the rest urgent contacts. In
		 * the setPositions example, positions 1 to 3 are action cards, 4 and 5 event cards, 6 to 8
		 * urgent contacts.
		 */
		@Override
		public int getItemViewType(int position) {
			return position == 0 ? EMPTY_VIEW : (position == anonymousPos ? REGISTER_CARD
					: (position < countryCardPos ? ACTION_CARD : (position < ucStartPos ? EVENT_CARD : URGENT_CARD)));
		}

		/**
		 * The header and the register card get plain anonymous holders, which onBindViewHolder
		 * leaves untouched because they match none of its instanceof checks.
		 */
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return viewType == EMPTY_VIEW ? new RecyclerView.ViewHolder(mInflater.inflate(R.layout.list_empty_view,
					parent, false)) {
			}
			: viewType == REGISTER_CARD ? onCreateRegisterCard(parent)
					: viewType == ACTION_CARD ? onCreateActionViewHolder(parent)
							: viewType == EVENT_CARD ? onCreateEventViewHolder(parent) : onCreateUrgentContactViewHolder(parent);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof EventViewHolder) {
				onBindEvent((EventViewHolder) holder, position);
			} else if (holder instanceof ActionViewHolder) {
				onBindAction((ActionViewHolder) holder, position);
			} else if (holder instanceof UrgentContactViewHolder) {
				onBindUrgentContacts((UrgentContactViewHolder) holder, position);
			}
		}

		/**
		 * Both the whole card and its button open the login flow.
		 */
		private RecyclerView.ViewHolder onCreateRegisterCard(ViewGroup parent) {
			View root = mInflater.inflate(R.layout.view_register_card, parent, false);
			root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((BaseFragmentActivity) getActivity()).startLogin();
				}
			});
			root.findViewById(R.id.register_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((BaseFragmentActivity)getActivity()).startLogin();
				}
			});

			return new RecyclerView.ViewHolder(root) {};
		}

		private ActionViewHolder onCreateActionViewHolder(ViewGroup parent) {
			View root = mInflater.inflate(R.layout.view_action_card, parent, false);
			return new ActionViewHolder(root);
		}

		/**
		 * Picks the section from the bound position, fills the text from the loaded contact and
		 * installs approve, reject and open handlers that act on that contact.
		 */
		private void onBindAction(final ActionViewHolder holder, final int position) {
			Contact contact;
			String text;

			if (position < baStartPos) {
				contact = getContactsForProbableMeetUp(position);
				text = getString(R.string.auto_meet_up_description_2, contact.name);
			} else if  (position < rsStartPos) {
				contact = getContactsForBucketAdjustment(position);
				text  = getString(R.string.bucket_adjust_card_text_1) + " ";
				// Sizes above 1 use the numbered wording after truncating to int, e.g. 3.0 gives
				// bucket_adjust_card_text_2 with 3, while 1.0 or lower gives
				// bucket_adjust_card_text_3.
				text += (contact.oldBucketSize > 1 ? getString(R.string.bucket_adjust_card_text_2, (int)contact.oldBucketSize) : getString(R.string.bucket_adjust_card_text_3));
				text += " " + getString(R.string.bucket_adjust_card_text_4) + " ";
				text += (contact.bucketSize > 1 ? getString(R.string.bucket_adjust_card_text_2, (int)contact.bucketSize) : getString(R.string.bucket_adjust_card_text_3)) + ". ";
				text += getString(R.string.bucket_adjust_card_text_5);
			} else {
				contact = getContactsForRemoval(position);
				String name = contact.getFirstName();
				text = getString(R.string.removal_card_text, name, name);
			}
			holder.text.setText(text);
			holder.name.setText(contact.name);
			holder.icon.setContact(contact, false);
			final Contact finalContact = contact;
			// Approving accepts what the card suggests. A meet-up becomes a MET_UP replenishment
			// dated now, a bucket change keeps the new size by clearing oldBucketSize, and a
			// removal takes the contact out of the inner circle and resets its ignore counters;
			// every branch ends with the same save.
			holder.approve.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Read at click time, as the urgent cards do, so it stays correct after
					// earlier cards are removed.
					int position = holder.getAdapterPosition();
					if (position == RecyclerView.NO_POSITION) {
						return;
					}
					if (position < baStartPos) {
						finalContact.setNearby(false);
						// Saved first, as the replenishment's queries read the row back.
						finalContact.save();
						Contact.manualReplenishment(finalContact, ContactMethod.MET_UP, DateTime.now(), false);
						removeContactFrom(probableMeetUps, finalContact, position);
					} else if (position < rsStartPos) {
						finalContact.oldBucketSize = 0f;
						removeContactFrom(contactsForBucketAdjustment, finalContact, position);
					} else {
						GAUtils.logEvent(getClass().getSimpleName(), GACategory.USER_ENGAGEMENT, "Removal Confirmed");
						finalContact.removeFromInnerCircle();
						finalContact.cardIgnoredCount = 0;
						finalContact.cardIgnoredTime = null;
						removeContactFrom(contactsForRemoval, finalContact, position);
					}
					finalContact.save();
				}
			});
			// Rejecting undoes the suggestion. The nearby flag is cleared without a replenishment,
			// a bucket change restores the previous size, and a removal only resets the ignore
			// counters, so the contact stays.
			holder.reject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = holder.getAdapterPosition();
					if (position == RecyclerView.NO_POSITION) {
						return;
					}
					if (position < baStartPos) {
						// Cleared as on approving, else the reload brings the card back.
						finalContact.setNearby(false);
						removeContactFrom(probableMeetUps, finalContact, position);
					} else if (position < rsStartPos) {
						// The old size has to be copied back before it is zeroed.
						finalContact.bucketSize = finalContact.oldBucketSize;
						finalContact.oldBucketSize = 0f;
						removeContactFrom(contactsForBucketAdjustment, finalContact, position);
					} else {
						GAUtils.logEvent(getClass().getSimpleName(), GACategory.USER_ENGAGEMENT, "Removal Rejected");
						finalContact.cardIgnoredCount = 0;
						finalContact.cardIgnoredTime = null;
						removeContactFrom(contactsForRemoval, finalContact, position);
					}
					finalContact.save();
				}
			});
			// Tapping the card body opens the contact through the host listener.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mOnContactSelectedListener.onContactSelected(finalContact.getId());
				}
			});
		}

		/**
		 * Each getter subtracts its section start from the adapter position, e.g. with baStartPos
		 * 3, position 4 reads contactsForBucketAdjustment index 1.
		 */
		private Contact getContactsForProbableMeetUp(int position) {
			return Contact.load(probableMeetUps.get(position - pmStartPos));
		}

		private Contact getContactsForBucketAdjustment(int position) {
			return Contact.load(contactsForBucketAdjustment.get(position - baStartPos));
		}

		private Contact getContactsForRemoval(int position) {
			return Contact.load(contactsForRemoval.get(position - rsStartPos));
		}

		/**
		 * getId returns a Long, so remove(Object) drops that id rather than an index. Offsets are
		 * recomputed before notifyItemRemoved so the new count and view types agree with the
		 * removal; the event posted 500 ms later reaches onEventMainThread and reloads every
		 * section from the database.
		 */
		private void removeContactFrom(List<Long> contacts, Contact contact, int position) {
			contacts.remove(contact.getId());
			setPositions();
			notifyItemRemoved(position);

			lvContacts.postDelayed(new Runnable() {
				@Override
				public void run() {
					EventBus.getDefault().post(new ContactsProcessedEvent());
				}
			}, 500);
		}

		private EventViewHolder onCreateEventViewHolder(ViewGroup parent) {
			View root = mInflater.inflate(R.layout.view_event, parent, false);
			return new EventViewHolder(root);
		}

		/**
		 * Fills one of the three event card kinds. The call button gets the chosen contact ids and
		 * country, the message button opens the matching messaging screen, and close dismisses the
		 * card.
		 */
		private void onBindEvent(final EventViewHolder holder, final int position) {
			addBlurViewIfRequired(holder.blurView, position, R.string.register_dialog_public_holiday_text);
			// A recycled holder may come from a collapsed country slot.
			holder.itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

			String country = "";
			List<Long> contactIds = new ArrayList<>();
			// For the country slot with hasCountryCard set, the contacts in the current country
			// are listed, and the first is shown with a count of the rest; without it, the row
			// collapses to height 0 while keeping its position.
			if (isCountryCard(position)) {
				if (hasCountryCard) {
					final Location currentLocation = Location.fetchLocationByTypeAndUser(PririvikApplication.getSuperUserId(),
							LocationType.CURRENT);
					contactIds = Contact.fetchByCountry(currentLocation.countryName);
					if (Utils.isEmpty(contactIds)) {
						return;
					}
					Contact contact = Contact.load(contactIds.get(0));
					holder.icon.setContact(contact, false);
					String text = getString(R.string.country_card_text_1, currentLocation.countryName, contact.name) + " ";
					// E.g. 3 contacts give otherCount 2 and country_card_text_3 with 2; 2 contacts
					// give country_card_text_2; a single contact adds nothing.
					int otherCount = contactIds.size() - 1;
					if (otherCount > 0) {
						text += (otherCount == 1 ? getString(R.string.country_card_text_2) : getString(R.string.country_card_text_3, otherCount));
					}
					holder.eventText.setText(text);
					country = currentLocation.countryName;
					final List<Long> countryContactIds = contactIds;
					holder.text.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MessagingActivity.MessagingActivityIntent.startWithCountry(getContext(),
									getString(R.string.country_title, currentLocation.countryName), Utils.concat(countryContactIds, ","));
						}
					});
				} else {
					holder.itemView.getLayoutParams().height = 0;
				}
			} else if (isEmergencyCard(position)) {
				final Emergency emergency = getEmergency(position);
				// The first inner-circle contact is shown. More than one other contact adds
				// emergency_card_text_1 with the number, exactly one adds emergency_card_text_2,
				// and the text is set only when the contact loads.
				List<Long> innerCircleContactIds = emergency.getInnerCircleContactIds();
				Contact contact = Contact.load(innerCircleContactIds.get(0));
				if (contact != null) {
					holder.icon.setContact(contact, false);
					String text = contact.name + " ";
					int otherCount = innerCircleContactIds.size() - 1;
					if (otherCount > 0) {
						text += (otherCount > 1 ? getString(R.string.emergency_card_text_1, otherCount) : getString(R.string.emergency_card_text_2)) + " ";
					}
					text += getString(R.string.emergency_card_text_3, emergency.name, emergency.city,
							DateUtils.formatDateTime(emergency.incidentTime, "E kkmm"));
					holder.eventText.setText(text);
				}
				country = emergency.country;
				// The call button targets all contacts of the emergency, not only the inner-circle
				// ones named in the text.
				contactIds = emergency.getContactIds();
				holder.text.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MessagingActivity.MessagingActivityIntent.startWithEmergency(getContext(), emergency);
					}
				});
			} else {
				final PublicHoliday publicHoliday = getPublicHoliday(position);
				// Inner-circle contacts are preferred; when there are none, all contacts are used
				// and public_holiday_card_text_4 replaces the count. E.g. 3 inner-circle ids give
				// public_holiday_card_text_2 with 2.
				List<Long> contacts = publicHoliday.getInnerCircleContactIds();
				boolean hasInnerCircleIds = Utils.isNotEmpty(contacts);
				if (!hasInnerCircleIds) {
					contacts = publicHoliday.getContactIds();
				}
				Contact contact = Contact.load(contacts.get(0));
				if (contact != null) {
					holder.icon.setContact(contact, false);
					String text = getString(R.string.public_holiday_card_text_1, publicHoliday.name, contact.name) + " ";
					if (hasInnerCircleIds) {
						int otherCount = contacts.size() - 1;
						if (otherCount > 0) {
							text += (otherCount > 1 ? getString(R.string.public_holiday_card_text_2, otherCount)
									: getString(R.string.public_holiday_card_text_3)) + " ";
						}
					} else {
						text += getString(R.string.public_holiday_card_text_4) + " ";
					}
					text += getString(R.string.public_holiday_card_text_5, publicHoliday.country);
					holder.eventText.setText(text);
				}
				country = publicHoliday.country;
				contactIds = publicHoliday.getContactIds();
				holder.text.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MessagingActivity.MessagingActivityIntent.startWithPublicHoliday(getContext(), publicHoliday);
					}
				});
			}
			final String finalCountry = country;
			final List<Long> finalContactIds = contactIds;
			// Builds the calling screen intent. The ids are comma-joined, the country extra is
			// added only when non-empty, and the source kind comes from the position the holder
			// was bound at.
			holder.call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), CallingActivity.class);
					intent.putExtra("COMMA_SEPARATED_IDS_STR", Utils.concat(finalContactIds, ","));
					if (Utils.isNotEmpty(finalCountry)) {
						intent.putExtra("FIND_NUMBERS_BY_COUNTRY", finalCountry);
					}
					BaseCommunicationActivity.ComingFrom comingFrom;
					if (isCountryCard(position)) {
						comingFrom = BaseCommunicationActivity.ComingFrom.COUNTRY_CARD;
					} else if (isEmergencyCard(position)) {
						comingFrom = BaseCommunicationActivity.ComingFrom.EMERGENCY;
					} else {
						comingFrom = BaseCommunicationActivity.ComingFrom.PUBLIC_HOLIDAY;
					}
					intent.putExtra("COMING_FROM",comingFrom);
					UrgentContactListFragment.this.startActivity(intent);
				}
			});

			// Anonymous users get the login prompt instead of a dismissal. Otherwise the country
			// card is hidden and the setting persisted, or the emergency or holiday is marked
			// inactive, saved and dropped from its list; offsets are then recomputed and a reload
			// follows after 500 ms.
			holder.imgClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int position = holder.getAdapterPosition();
					if(anonymousPos == 1){
						((BaseFragmentActivity) getActivity()).startLogin(R.string.register_dialog_public_holiday_text);
					}else if (position != RecyclerView.NO_POSITION) {
						if (isCountryCard(position)) {
							hasCountryCard = false;
							AppSettings.setShowInFriendsCountry(false);
						} else if (isEmergencyCard(position)) {
							Emergency emergency = getEmergency(position);
							if (emergency != null) {
								emergency.isActive = 0;
								emergency.save();
								// The Long id selects remove(Object), as in removeContactFrom.
								emergencies.remove(emergency.getId());
							}
						} else {
							PublicHoliday publicHoliday = getPublicHoliday(position);
							if (publicHoliday != null) {
								publicHoliday.isActive = 0;
								publicHoliday.save();
								publicHolidays.remove(publicHoliday.getId());
							}
						}
						setPositions();
						// The country slot stays counted, so it is rebound collapsed instead.
						if (isCountryCard(position)) {
							notifyItemChanged(position);
						} else {
							notifyItemRemoved(position);
						}
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								reloadContacts();
							}
						},500);
					}
				}
			});
		}

		/**
		 * Tests against the offsets from setPositions; emergencies occupy ecStartPos up to, but
		 * not including, phStartPos.
		 */
		private boolean isCountryCard(int position) {
			return position == countryCardPos;
		}

		private boolean isEmergencyCard(int position) {
			return position >= ecStartPos && position < phStartPos;
		}

		private boolean isPublicHolidayCard(int position) {
			return !isCountryCard(position) && !isEmergencyCard(position);
		}

		/**
		 * E.g. with ecStartPos 5, position 5 loads emergencies index 0.
		 */
		private Emergency getEmergency(int position) {
			return Emergency.load(emergencies.get(position - ecStartPos));
		}

		private PublicHoliday getPublicHoliday(int position) {
			return PublicHoliday.load(publicHolidays.get(position - phStartPos));
		}

		private UrgentContactViewHolder onCreateUrgentContactViewHolder(ViewGroup parent) {
			View root = mInflater.inflate(R.layout.people_list_item_urgent_with_cardview, parent, false);
			// Reads the position at click time from the list rather than using a bind-time value,
			// so the id matches the tapped card even after earlier rows are gone.
			root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = lvContacts.getChildAdapterPosition(v);
					Contact contact = getContact(position);
					if (contact != null) {
						mOnContactSelectedListener.onContactSelected(contact.getId());
					}
				}
			});
			return new UrgentContactViewHolder(root);
		}

		private Contact getContact(int position) {
			return Contact.load(contacts.get(position - ucStartPos));
		}

		/**
		 * Writes the current time to last_viewed_time for each collected id inside one
		 * non-exclusive transaction on the executor thread, then empties the set; nothing is
		 * queued when the set is empty.
		 */
		void saveViewedContacts() {
			if (viewedContacts.size() > 0) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						ActiveAndroid.getDatabase().beginTransactionNonExclusive();
						for (Long contactId : viewedContacts) {
							new Update(Contact.class).set("last_viewed_time = ?", DateTime.now()).where("_id = ?", contactId).execute();
						}
						ActiveAndroid.setTransactionSuccessful();
						ActiveAndroid.endTransaction();
						viewedContacts.clear();
					}
				});
			}
		}

		/**
		 * Binds an urgent contact card: the blur for anonymous users, the event line from the most
		 * urgent active touch, the status, the action handlers and at most one help icon.
		 */
		private void onBindUrgentContacts(final UrgentContactViewHolder viewHolder, final int position) {
			addBlurViewIfRequired(viewHolder.blurView, position, R.string.register_dialog_urgent_text);

			final Contact contact = getContact(position);
			viewHolder.name.setText(contact.name);
			viewHolder.lastEvent.setVisibility(View.VISIBLE);

			// The active touch with the earliest expiry drives both the event line and the message
			// button; with none, the event line and its icon are hidden and the message button
			// does nothing.
			final TouchObject touchObject = TouchObject.getActiveTouchWithLeastExpirationTimeByContactId(contact.getId());
			if(touchObject != null){
				viewHolder.lastEvent.setVisibility(View.VISIBLE);
				viewHolder.eventIcon.setVisibility(View.VISIBLE);
				viewHolder.lastEvent.setText(touchObject.getLongDescription());
				viewHolder.eventIcon.setImageResource(touchObject.type.getIcon());
			}else{
				viewHolder.lastEvent.setVisibility(View.GONE);
				viewHolder.eventIcon.setVisibility(View.GONE);
			}

			viewHolder.icon.setContact(contact, false);
			UserProfile userProfile = contact.getUserProfile();
			// A status is shown only when the contact has both a profile and a resolvedUserId,
			// with a null status shown as empty; other contacts get the not-using wording.
			if (userProfile != null && contact.resolvedUserId != null){
				viewHolder.statusText.setText(userProfile.status == null ? "" :  userProfile.status);
			}else{
				viewHolder.statusText.setText(R.string.not_using_pririvik);
			}

			// Recorded on every bind, so a card that scrolls into view counts as viewed once
			// saveViewedContacts runs.
			viewedContacts.add(contact.getId());

			// The done, reminder and close actions all prompt anonymous users to log in instead of
			// acting.
			viewHolder.actionDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(anonymousPos == 1){
						((BaseFragmentActivity) getActivity()).startLogin(R.string.register_dialog_urgent_options_text);
					}else{
						new DoneOptionDialog(UrgentContactListFragment.this.getActivity(), R.style.DialogSlideAnim)
								.show(contact);
					}
				}
			});

			viewHolder.actionPledge.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(anonymousPos == 1){
						((BaseFragmentActivity) getActivity()).startLogin(R.string.register_dialog_urgent_options_text);
					}else{
						// Guards the start of SetReminderActivity against a missing or finishing
						// activity.
						if (UrgentContactListFragment.this.getActivity() == null
								|| UrgentContactListFragment.this.getActivity().isFinishing()) {
							return;
						}
						Intent intent = new Intent(UrgentContactListFragment.this.getActivity(), SetReminderActivity.class);
						intent.putExtra("CONTACT_ID", contact.getId());
						UrgentContactListFragment.this.startActivity(intent);
					}
				}
			});

			// Opens a CallDialog for this contact, tagged as coming from the urgent list.
			viewHolder.call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CallDialog callDialog = new CallDialog(getContext());
					callDialog.setContact(contact);
					callDialog.setComingFrom(CallDialog.ComingFrom.URGENT);
					callDialog.setOwnerActivity(getActivity());
					callDialog.show();
				}
			});

			viewHolder.text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(touchObject != null){
						MessagingActivity.MessagingActivityIntent.startWithTouchObject(getContext(), touchObject);
					}
				}
			});

			// Slides the panel of extra actions in or out.
			viewHolder.more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Utils.slideToggle(viewHolder.moreContainer, viewHolder.more);
				}
			});

			viewHolder.actionReachout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Any failure to show the system quick-contact panel is logged instead of
					// thrown.
					try {
						ContactsContract.QuickContact.showQuickContact(getActivity(), v, contact.getLookupUri(), ContactsContract.QuickContact.MODE_MEDIUM, null);
					}catch(Exception e){
						Utils.logException(e);
					}
				}
			});

			viewHolder.imgClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (anonymousPos == 1) {
						((BaseFragmentActivity) getActivity()).startLogin(R.string.register_dialog_urgent_options_text);
					} else {
						// A dismissal counts as an ignore only when the contact has time touches:
						// then cardIgnoredCount goes up and cardIgnoredTime records now, the same
						// fields the removal cards reset. Touches are archived either way.
						List<TouchObject> touchObjects = TouchObject.getAllForContact(contact.getId(), TouchObject.TouchTypes.TIME, true);
						if(Utils.isNotEmpty(touchObjects)) {
							contact.cardIgnoredCount++;
							contact.cardIgnoredTime = DateTime.now();
							contact.save();
						}
						TouchObject.archiveMultipleTouches(contact, true);
						// No setPositions is needed here: urgent contacts are the last section, so
						// removing an id shrinks getItemCount without moving any start offset.
						// notifyItemRemoved uses the bind-time position.
						contacts.remove(contact.getId());
						GAUtils.logEvent(UrgentContactListFragment.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Contact Dismissed", contact.id);
						notifyItemRemoved(position);
						lvContacts.postDelayed(new Runnable() {
							@Override
							public void run() {
								EventBus.getDefault().post(new ContactsProcessedEvent());
							}
						}, 500);
					}
				}
			});

			// Only the first urgent card carries help icons, at most one at a time, chosen by
			// helpStep; e.g. helpStep 1 shows updateInteractionHelp if it was not yet shown, and
			// steps of 3 or more show none. Other positions hide all three because a recycled
			// holder may still have one visible.
			if (ucStartPos == position) {
				if (helpStep == REMINDER_HELP_STEP && viewHolder.reminderHelp.isNotYetShown()) {
					viewHolder.reminderHelp.setVisibility(View.VISIBLE);
				} else {
					viewHolder.reminderHelp.setVisibility(View.GONE);
				}
				if (helpStep == UPDATE_INTERACTION_HELP_STEP && viewHolder.updateInteractionHelp.isNotYetShown()) {
					viewHolder.updateInteractionHelp.setVisibility(View.VISIBLE);
				} else {
					viewHolder.updateInteractionHelp.setVisibility(View.GONE);
				}
				if (helpStep == DISMISS_HELP_STEP && viewHolder.dismissHelp.isNotYetShown()) {
					viewHolder.dismissHelp.setVisibility(View.VISIBLE);
				} else {
					viewHolder.dismissHelp.setVisibility(View.GONE);
				}
			} else {
				viewHolder.reminderHelp.setVisibility(View.GONE);
				viewHolder.updateInteractionHelp.setVisibility(View.GONE);
				viewHolder.dismissHelp.setVisibility(View.GONE);
			}
		}

		/**
		 * to attach temparary touch objects
		 */
		private String getTempTouchDes(int position) {
			return (position == ucStartPos ? "Have you been in touch with Celina in the past 3 days?"
					: (position == ucStartPos + 1 ? "It's Andre Ross's birthday today":
							(position == ucStartPos + 2 ? "Max Crawford is in town from Los Angles":
									(position == ucStartPos + 3 ? "Rita Sims added an educational record: Masters in Product Psychology from Harvard Business School":
											(position == ucStartPos + 4 ? "Jane Watts is celebrating 2 years at Informatics":
													(position == ucStartPos + 5 ? "Have you been in touch with Landon Hayes in the past 2 weeks? You're scheduled to reach out every week":
															(position == ucStartPos + 6? "Tanya Boyd is now engaged": "Hi, I just joined Touch'd")))))));

		}

		/**
		 * to attach temparary status
		 */
		private String setTempStatus(int position){
			return (position == ucStartPos ? "Standing with Standing Rock!"
					: (position == ucStartPos + 1 ? "No, I’m not lazy. I’m just very protective of my seat."
					: (position == ucStartPos + 2 ? "Sunshine. FINALLY!!!!!" :
							(position == ucStartPos + 3 ? "Touch'd: I'm loving it!! . Hello babezzz!?!" :
									(position == ucStartPos + 4 ? "And so it begins…" :
											(position == ucStartPos + 5 ? "Why do we call it toilet paper? Does anyone wipe their toilet with it?" :
													(position == ucStartPos + 6? "I'm engaged!!!!! :DDDD":"Hi, I just joined Touch'd")))))));
		}

		/**
		 * To attach temp touch objects
		 */
		private TouchObject getTempTouch(long contactId, int position) {
			TouchObject touchObject = new TouchObject();
			touchObject.contactId = contactId;
			if (position == ucStartPos) {
				touchObject.type = TouchObject.TouchTypes.TIME;
			} else if (position == ucStartPos + 1) {
				touchObject.type = TouchObject.TouchTypes.BIRTHDAY;
				JSONObject object = new JSONObject();
				try {
					object.put("birthday", LocalDate.now());
					touchObject.data = object.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if(position == ucStartPos + 2){
				touchObject.type = TouchObject.TouchTypes.FRIEND_IN_TOWN;
				JSONObject object = new JSONObject();
				try {
					object.put("location", "Los Angles");
					touchObject.data = object.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if(position == ucStartPos + 3){
				touchObject.type = TouchObject.TouchTypes.EDUCATION_CHANGE;
				JSONObject object = new JSONObject();
				try {
					object.put("title", "Masters in Product Psychology");
					object.put("institution", "Harvard Business School");
					touchObject.data = object.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if(position == ucStartPos + 4){
				touchObject.type = TouchObject.TouchTypes.JOB_ANNIVERSARY;
				JSONObject object = new JSONObject();
				try {
					object.put("fromDate", DateUtils.formatDate(LocalDate.now().minusYears(2), "yyyy-MM-dd"));
					object.put("company", "Informatics");
					touchObject.data = object.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if(position == ucStartPos + 5){
				touchObject.type = TouchObject.TouchTypes.TIME;
			} else if(position == ucStartPos + 6){
				touchObject.type = TouchObject.TouchTypes.RELATIONSHIP_CHANGE;
			}
			return touchObject;
		}

		/**
		 * Covers cards only for anonymous users and only beyond the first urgent contact; e.g.
		 * with ucStartPos 6, positions 7 and later are covered, and tapping the cover opens login
		 * with the given text. The else branch hides the cover again on recycled holders.
		 */
		private void addBlurViewIfRequired(View blurView, final int position, final int registerTextResId){
			if(anonymousPos == 1 && position > ucStartPos){
				blurView.setVisibility(View.VISIBLE);
				blurView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((BaseFragmentActivity) getActivity()).startLogin(registerTextResId);
					}
				});
			}else{
				blurView.setVisibility(View.GONE);
			}
		}

		/**
		 * After adding/removing a contact, call this method to notify data set changed and reload contact list.
		 */
		void reloadContacts() {
			// Starts the asynchronous load and stops the swipe spinner at once, before results
			// arrive; the null check allows a call while the refresh layout is not yet set.
			getData();
			if (mSwipeRefreshLayout != null) {
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}

		private void setViewAndChildrenEnabled(View view, boolean enabled) {
			view.setEnabled(enabled);
			if (view instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) view;
				for (int childIndex = 0; childIndex < viewGroup.getChildCount(); ++childIndex) {
					View child = viewGroup.getChildAt(childIndex);
					setViewAndChildrenEnabled(child, enabled);
				}
			}
		}

		/*********************** view holders ************************************/

		class ActionViewHolder extends RecyclerView.ViewHolder {
			/**
			 * Views of an action card, looked up once when the holder is created.
			 */
			ContactHealthView icon;
			TextView name;
			TextView text;
			ImageView approve;
			ImageView reject;

			ActionViewHolder(View root) {
				super(root);
				icon = (ContactHealthView) root.findViewById(android.R.id.icon);
				name = (TextView) root.findViewById(R.id.name);
				text = (TextView) root.findViewById(R.id.text);
				approve = (ImageView) root.findViewById(R.id.approve);
				reject = (ImageView) root.findViewById(R.id.reject);
			}
		}

		/**
		 * Holder for the country, emergency and holiday cards; its text field is the message
		 * button, not a text view.
		 */
		class EventViewHolder extends RecyclerView.ViewHolder {
			ContactHealthView icon;
			TextView eventText;
			ImageView call;
			ImageView text;
			ImageView imgClose;
			View blurView;

			EventViewHolder(View root) {
				super(root);
				icon = (ContactHealthView) root.findViewById(android.R.id.icon);
				eventText = (TextView) root.findViewById(R.id.event_text);
				call = (ImageView) root.findViewById(R.id.call);
				text = (ImageView) root.findViewById(R.id.text);
				imgClose = (ImageView) root.findViewById(R.id.imgClose);
				blurView = root.findViewById(R.id.blur_view);
			}
		}

		/**
		 * Holder for an urgent contact card; the help icon callbacks are set once here and advance
		 * the adapter's shared helpStep.
		 */
		class UrgentContactViewHolder extends RecyclerView.ViewHolder {
			/**
			 * Wait before the list is rebound so that the next help step appears: 5 * 1000 = 5000
			 * ms.
			 */
			private final int DELAY_IN_MILLIS = 5 * 1000;
			View rootView;
			ViewGroup cardContainer;
			TextView name;
			ContactHealthView icon;
			TextView lastEvent;
			TextView statusText;
			ImageView eventIcon;
			ImageView call;
			ImageView text;
			ImageView more;
			ViewGroup moreContainer;
			ViewGroup actionReachout;
			ViewGroup actionPledge;
			ViewGroup actionDone;
			ImageButton imgClose;
			View blurView;

			HelpIcon reminderHelp;
			HelpIcon updateInteractionHelp;
			HelpIcon dismissHelp;

			UrgentContactViewHolder(View root) {
				super(root);
				rootView = root;
				cardContainer = (ViewGroup) root.findViewById(R.id.card_container);

				name = (TextView) root.findViewById(R.id.name);
				icon = (ContactHealthView) root.findViewById(android.R.id.icon);
				lastEvent = (TextView) root.findViewById(R.id.eventText);
				statusText = (TextView) root.findViewById(R.id.statusText);
				eventIcon = (ImageView) root.findViewById(R.id.eventIcon);
				call = (ImageView) root.findViewById(R.id.call);
				text = (ImageView) root.findViewById(R.id.text);
				more = (ImageView) root.findViewById(R.id.more);
				moreContainer = (ViewGroup) root.findViewById(R.id.more_container);

				actionReachout = (ViewGroup) root.findViewById(R.id.actionReachout);
				actionPledge = (ViewGroup) root.findViewById(R.id.actionPledge);
				actionDone = (ViewGroup) root.findViewById(R.id.actionDone);
				imgClose = (ImageButton) root.findViewById(R.id.imgClose);
				blurView = root.findViewById(R.id.blur_view);

				reminderHelp = (HelpIcon) root.findViewById(R.id.help_reminder);
				updateInteractionHelp = (HelpIcon) root.findViewById(R.id.help_done);
				dismissHelp = (HelpIcon) root.findViewById(R.id.help_dismiss);

				// Dismissing a help icon hides it and advances and persists the step; the
				// pre-increment means 0 becomes 1 before saving. After 5 s, notifyDataSetChanged
				// rebinds the first urgent card so the next icon can show. The other two callbacks
				// repeat this.
				reminderHelp.setCallback(new Callback<Boolean>() {
					@Override
					public void call(Boolean aBoolean) {
						reminderHelp.setVisibility(View.GONE);
						AppSettings.setUrgentListHelpStep(++helpStep);

						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								notifyDataSetChanged();
							}
						}, DELAY_IN_MILLIS);
					}
				});
				updateInteractionHelp.setCallback(new Callback<Boolean>() {
					@Override
					public void call(Boolean aBoolean) {
						updateInteractionHelp.setVisibility(View.GONE);
						AppSettings.setUrgentListHelpStep(++helpStep);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								notifyDataSetChanged();
							}
						}, DELAY_IN_MILLIS);
					}
				});
				dismissHelp.setCallback(new Callback<Boolean>() {
					@Override
					public void call(Boolean aBoolean) {
						dismissHelp.setVisibility(View.GONE);
						AppSettings.setUrgentListHelpStep(++helpStep);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								notifyDataSetChanged();
							}
						}, DELAY_IN_MILLIS);
					}
				});
			}
		}
	} /*********************************** End Adapter ****************************************/

}
