/*
 * Runs a floating contact bubble drawn over other apps, with a note panel beside it and a drop
 * target for dismissing it. Each start command loads a contact from its id extra. The first start
 * builds three overlay windows: the remove target, the bubble and the open panel. Later starts
 * refill the same windows. Touch on the bubble drives a tap, long-press, drag and snap-to-edge
 * cycle that shares the coordinate fields and `isLeft` with the panel placement. An optional
 * six-second countdown stops the service unless the user touches any control first; `onDestroy`
 * takes the windows down again.
 */
package com.pririvik.app.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.common.PlaceholderGenerator;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.enums.SubscriptionStatus;
import com.pririvik.app.model.offline.Note;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.ui.NotificationDialogActivity;
import com.pririvik.app.ui.SetReminderActivity;
import com.pririvik.app.ui.views.CircleImageView;
import com.pririvik.app.ui.views.FontEditText;
import com.pririvik.app.ui.views.NoteView;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.Utils;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Started (not bound) service that owns every overlay window it adds and removes them when
 * destroyed.
 */
public class ChatHeadService extends Service {

    /**
     * Extras key for the contact id as a long; a missing value reads as -1 and the start command
     * is rejected.
     */
    public static final String CHAT_HEAD_CONTACT_ID = "CHAT_HEAD_CONTACT_ID";
    /**
     * Extras key for a boolean that asks for the auto-dismiss countdown on this start.
     */
    public static final String CHAT_HEAD_START_TIMER = "CHAT_HEAD_START_TIMER";
    /**
     * Bubble window; null until the first start builds the views, and most methods below
     * dereference it without checking.
     */
    private RelativeLayout chatHeadPopup;
    /**
     * Bottom-centre drop target, shown only during a long-press drag.
     */
    private RelativeLayout removeView;
    /**
     * Panel window with the latest note, the older notes and the action buttons; its window params
     * are derived from the bubble's.
     */
    private ViewGroup openView;
    /**
     * Collapsible list holding the older notes and, while composing, the note editor at index 0.
     */
    private LinearLayout moreView;

    private ImageView removeImg;

    private WindowManager windowManager;

    /**
     * Touch state from ACTION_DOWN (raw finger position and bubble window position), later read by
     * MOVE and UP to compute offsets. `chatHeadX` is the 7 dp overhang past a screen edge when the
     * bubble rests.
     */
    private int x_init_cord, y_init_cord, x_init_margin, y_init_margin, chatHeadX;
    /**
     * True when the bubble sits in the left half of the screen; it decides which side of the
     * bubble the panel occupies.
     */
    private boolean isLeft = true;

    private Point szWindow = new Point();
    private TextView topTextView;
    private TextView topNoteTime;
    private ViewGroup topTextContainer;
    private Contact contact;
    /**
     * Set by any tap, long-press or button press; it cancels a running countdown and blocks new
     * ones.
     */
    private boolean hasInteracted = false;
    private TextView seeMore;
    /**
     * Note editor created lazily on the first add-note press and then reused.
     */
    private EditText programmaticallyAddedEditText;

    @Override
    public void onCreate() {
        super.onCreate();

        log("ChatHeadService.onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        log("ChatHeadService.onStartCommand() -> startId = " + startId);
        // A missing intent, missing extras or a missing id all end with a null contact.
        contact = getContactFromIntent(intent);
        int result;

        // Without a contact there is nothing to show, so the service asks to stop and returns the
        // default start mode.
        if (contact == null) {
            stopSelf();
            result = super.onStartCommand(intent, flags, startId);
        } else {
            // Views are built only on the first start; later starts swap the contact, refresh the
            // photo, name and notes, and may start the countdown.
            if (startId == 1) {
                handleStart();
            } else if (chatHeadPopup != null) {
                ((CircleImageView) chatHeadPopup.findViewById(R.id.chat_head_image)).displayImage(contact.photo, PlaceholderGenerator.getInstance().getPlaceholder(contact.getId()));
                ((TextView) openView.findViewById(R.id.contact_name)).setText(getString(R.string.notes) + ": " + contact.name);
                setData((WindowManager.LayoutParams) openView.getLayoutParams(), false);
            }
            // The countdown starts only before the user has touched anything; it needs the bubble
            // window, so it has no effect when views were never built.
            if (shouldStartTimer(intent) && !hasInteracted) {
                startTimer();
            }

            // Asks the system to restart the service with the same intent if it is killed, so the
            // contact can be reloaded.
            result = START_REDELIVER_INTENT;
        }

        return result;
    }

    @Nullable
    private Contact getContactFromIntent(Intent intent) {
        if (intent != null) {
            Bundle bundleReceived = intent.getExtras();
            if (bundleReceived != null) {
                // Boxed `Long` is unboxed for the comparison with -1, the default passed to
                // `getLong`.
                Long contactId = bundleReceived.getLong(CHAT_HEAD_CONTACT_ID,-1);
                if (contactId != -1) {
                    return Contact.load(contactId);
                }
            }
        }
        return null;
    }

    private boolean shouldStartTimer(Intent intent) {
        boolean startTimer = false;
        if (intent != null) {
            Bundle bundleReceived = intent.getExtras();
            if (bundleReceived != null) {
                startTimer = bundleReceived.getBoolean(CHAT_HEAD_START_TIMER, false);
            }
        }
        return startTimer;
    }

    /**
     * Shows the countdown badge and ticks once per second for six seconds; the ticks read
     * `hasInteracted` live, so a touch at any point stops the dismissal.
     */
    private void startTimer() {
        if (chatHeadPopup != null) {
            final ViewGroup countDownTextContainer = (ViewGroup) chatHeadPopup.findViewById(R.id.chat_head_timer_container);
            final TextView countDownTextView = (TextView) chatHeadPopup.findViewById(R.id.chat_head_timer);
            countDownTextContainer.setVisibility(View.VISIBLE);

            new CountDownTimer(6000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (hasInteracted) {
                        countDownTextContainer.setVisibility(View.GONE);
                        cancel();
                    } else {
                        // Shows whole seconds left, truncated, so 4300 ms remaining displays as 4.
                        countDownTextView.setText(String.valueOf((int) (millisUntilFinished / 1000)));
                    }
                }

                @Override
                public void onFinish() {
                    if (hasInteracted) {
                        countDownTextContainer.setVisibility(View.GONE);
                    } else {
                        // Nobody touched the bubble in time, so the service ends and `onDestroy`
                        // removes the windows.
                        stopSelf();
                    }
                }
            }.start();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        log("ChatHeadService.onBind()");
        return null;
    }

    /**
     * Each window is removed only if it was created, so a service stopped before its first full
     * start does not touch the window manager.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (chatHeadPopup != null) {
            windowManager.removeView(chatHeadPopup);
        }
        if (openView != null) {
            windowManager.removeView(openView);
        }
        if (removeView != null) {
            windowManager.removeView(removeView);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void handleStart() {
        // Screen size is cached in `szWindow` and every bound and snap position below is computed
        // from it; `onConfigurationChanged` refreshes it.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(szWindow);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // The remove target is added first and hidden until a long press.
        removeView = (RelativeLayout) inflater.inflate(R.layout.remove_chat_head, null);
        removeView.setVisibility(View.GONE);
        removeImg = (ImageView) removeView.findViewById(R.id.remove_img);
        addView(removeView, getLayoutParams());

        // The bubble starts at x = -7 dp, partly past the left edge, which is also the resting x
        // that `moveToLeft` settles on.
        chatHeadX = Utils.convertDpToPixel(7);

        WindowManager.LayoutParams chatHeadParams = getLayoutParams();

        chatHeadParams.x = -chatHeadX;
        chatHeadParams.y = Utils.convertDpToPixel(100);

        chatHeadPopup = (RelativeLayout) inflater.inflate(R.layout.view_chat_head_popup, null);
        CircleImageView chatHeadImage = (CircleImageView) chatHeadPopup.findViewById(R.id.chat_head_image);

        if (contact != null) {
            chatHeadImage.displayImage(contact.photo,PlaceholderGenerator.getInstance().getPlaceholder(contact.getId()));
        } else {
            chatHeadImage.setImageResource(PlaceholderGenerator.getInstance().getPlaceholder(1));
        }

        addView(chatHeadPopup, chatHeadParams);

        openView = (ViewGroup) inflater.inflate(R.layout.view_chat_head_open, null);

        topTextContainer = (ViewGroup) openView.findViewById(R.id.top_text_container);

        TextView nameTextView = (TextView) openView.findViewById(R.id.contact_name);
        topTextView = (TextView) openView.findViewById(R.id.top_text);
        topNoteTime = (TextView) openView.findViewById(R.id.listitem_time);
        seeMore = (TextView) openView.findViewById(R.id.see_more);

        moreView = (LinearLayout) openView.findViewById(R.id.more_views);


        final Button addButton = (Button) openView.findViewById(R.id.add_notes);
        final Button disableForToday = (Button) openView.findViewById(R.id.disable_for_today);

        // Users without a subscription get no panel; a tap on the bubble sends them to the
        // subscribe dialog instead, see `chatHeadClick`.
        if (Utils.checkSubscriptions().equals(SubscriptionStatus.NO_SUBSCRIPTION)) {
            openView.setVisibility(View.GONE);
        }

        nameTextView.setText(getString(R.string.notes) + ": " + contact.name);

        // Fills the panel and adds its window, placed beside the bubble on the left side.
        setData(chatHeadParams, true);

        // Shared by the top note row and the see-more label; it toggles the older-notes list and
        // flips the arrow icon and label to match.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasInteracted = true;
                if (moreView.getVisibility() == View.GONE) {
                    Utils.expand(moreView);
                    seeMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_up_small, 0);
                    seeMore.setText(R.string.show_less);
                    GAUtils.logEvent(getClass().getSimpleName(), GACategory.USER_ENGAGEMENT, "Note Expanded");
                } else {
                    Utils.collapse(moreView);
                    seeMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_down_small, 0);
                    seeMore.setText(R.string.show_more);
                }
            }
        };

        topTextContainer.setOnClickListener(listener);
        seeMore.setOnClickListener(listener);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasInteracted = true;
                WindowManager.LayoutParams openViewParams = (WindowManager.LayoutParams) openView.getLayoutParams();

                // A second press acts as done: the typed text is taken out of the editor, saved
                // when non-empty, and appended as a new note row.
                if (programmaticallyAddedEditText != null) {
                    String newNote = programmaticallyAddedEditText.getText().toString();
                    moreView.removeView(programmaticallyAddedEditText);
                    if (Utils.isNotEmpty(newNote)) {
                        Note note = new Note(contact.getId(), newNote);
                        note.save();
                        moreView.addView(new NoteView(v.getContext(), note, true));
                    }
                } else {
                    // The editor is created once; its focus listener shows done while it has focus
                    // and the add label otherwise.
                    programmaticallyAddedEditText = getEditText(R.string.notes_hint, 16385, addButton);
                    programmaticallyAddedEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                addButton.setText(R.string.done);
                            } else {
                                addButton.setText(R.string.add_note_call);
                            }
                        }
                    });
                }

                // In both branches the editor is cleared and put back at the top of the list,
                // which is expanded so it is visible.
                programmaticallyAddedEditText.setText("");
                addButton.setText(R.string.add_note_call);
                moreView.addView(programmaticallyAddedEditText, 0);
                Utils.expand(moreView);

                // These flags leave out `FLAG_NOT_FOCUSABLE`, which the panel inherited from the
                // bubble's params, so the panel can now take keyboard input.
                openViewParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                updateViewLayout(openView, openViewParams);
            }
        });

        openView.findViewById(R.id.add_reminder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasInteracted = true;
                Intent intent = new Intent(ChatHeadService.this, SetReminderActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("CONTACT_ID", contact.getId());
                startActivity(intent);

                // Reuses the bubble tap to toggle the panel after the reminder screen is opened.
                chatHeadClick();
            }
        });

        disableForToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasInteracted = true;
                disableForToday.setEnabled(false);
                disableForToday.setTextColor(ContextCompat.getColor(ChatHeadService.this, R.color.dark_gray));
                // Stores midnight at the start of the next day on the contact and saves it.
                contact.lastTimePoppedUp = DateTime.now().plusDays(1).withTimeAtStartOfDay();
                contact.save();
                Toast.makeText(ChatHeadService.this, R.string.disabled_for_today, Toast.LENGTH_SHORT).show();
            }
        });

        // Per-gesture state lives in the listener. `isLongClick` is set by the delayed runnable,
        // and `inBounded` records whether the finger is over the drop zone.
        chatHeadPopup.setOnTouchListener(new View.OnTouchListener() {
            long timeStart = 0;
            long timeEnd = 0;

            boolean isLongClick = false;
            boolean inBounded = false;
            int removeImgWidth = 0;
            int removeImgHeight = 0;

            Handler handlerLongClick = new Handler();
            Runnable runnableLongClick = new Runnable() {
                @Override
                public void run() {

                    log("Into runnableLongClick");

                    isLongClick = true;
                    removeView.setVisibility(View.VISIBLE);
                    chatHeadLongClick();
                }
            };

            // Every event is consumed (returns true), so the bubble gets the whole gesture and no
            // system click handling applies.
            @Override public boolean onTouch(View v, MotionEvent event) {
                WindowManager.LayoutParams chatHeadParams = (WindowManager.LayoutParams) chatHeadPopup.getLayoutParams();
                int x_cord = (int) event.getRawX();
                int y_cord = (int) event.getRawY();
                int x_cord_Destination, y_cord_Destination;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        timeStart = System.currentTimeMillis();
                        // If the finger is still down after 200 ms the runnable turns the gesture
                        // into a long press and shows the remove target; UP cancels it when it has
                        // not fired yet.
                        handlerLongClick.postDelayed(runnableLongClick, 200);

                        removeImgWidth = removeImg.getLayoutParams().width;
                        removeImgHeight = removeImg.getLayoutParams().height;

                        x_init_cord = x_cord;
                        y_init_cord = y_cord;

                        x_init_margin = chatHeadParams.x;
                        y_init_margin = chatHeadParams.y;

                        break;
                    }
                    // Release always hides the remove target and restores its image size, which
                    // MOVE may have enlarged by 1.5 times.
                    case MotionEvent.ACTION_UP: {
                        isLongClick = false;
                        removeView.setVisibility(View.GONE);
                        removeImg.getLayoutParams().height = removeImgHeight;
                        removeImg.getLayoutParams().width = removeImgWidth;
                        handlerLongClick.removeCallbacks(runnableLongClick);

                        // Released over the drop zone: the panel is hidden and the service
                        // stopped, and `onDestroy` removes the windows.
                        if (inBounded) {
                            openView.setVisibility(View.GONE);
                            stopService(new Intent(ChatHeadService.this, ChatHeadService.class));

                            inBounded = false;
                            break;
                        }

                        int x_diff = x_cord - x_init_cord;
                        int y_diff = y_cord - y_init_cord;

                        // A tap means under 5 px of movement on both axes and under 300 ms, e.g. 3
                        // px and 120 ms counts, 3 px and 350 ms does not.
                        if (Math.abs(x_diff) < 5 && Math.abs(y_diff) < 5) {
                            timeEnd = System.currentTimeMillis();
                            if ((timeEnd - timeStart) < 300) {
                                chatHeadClick();
                            }
                        }

                        // The final y is clamped between 0 and the screen height minus the bubble
                        // and the status-bar allowance, so it can never be dropped off screen.
                        y_cord_Destination = y_init_margin + y_diff;

                        int BarHeight = getStatusBarHeight();
                        if (y_cord_Destination < 0) {
                            y_cord_Destination = 0;
                        } else if (y_cord_Destination + (BarHeight + chatHeadPopup.getHeight()) > szWindow.y) {
                            y_cord_Destination = szWindow.y - (BarHeight + chatHeadPopup.getHeight());
                        }

                        chatHeadParams.y = y_cord_Destination;

                        inBounded = false;
                        // The release x decides the side; `resetPosition` animates the bubble to
                        // that edge.
                        resetPosition(x_cord);

                        break;
                    }
                    // Moves the bubble by the finger's offset from the DOWN point, added to the
                    // window position saved then.
                    case MotionEvent.ACTION_MOVE: {
                        int x_diff_move = x_cord - x_init_cord;
                        int y_diff_move = y_cord - y_init_cord;

                        x_cord_Destination = x_init_margin + x_diff_move;
                        y_cord_Destination = y_init_margin + y_diff_move;

                        if (isLongClick) {
                            // Drop zone is 1.5 remove-image widths either side of the screen
                            // centre and the bottom 1.5 image heights. On a 1080x1920 screen with
                            // a 100 px image, that is x 390 to 690 and y at least 1770.
                            int x_bound_left = szWindow.x / 2 - (int) (removeImgWidth * 1.5);
                            int x_bound_right = szWindow.x / 2 + (int) (removeImgWidth * 1.5);
                            int y_bound_top = szWindow.y - (int) (removeImgHeight * 1.5);

                            if (openView != null) {
                                openView.setVisibility(View.GONE);
                            }

                            // Inside the zone the bubble snaps onto the target and the rest of the
                            // MOVE is skipped, so it stays centred there rather than following the
                            // finger.
                            if ((x_cord >= x_bound_left && x_cord <= x_bound_right) && y_cord >= y_bound_top) {
                                inBounded = true;

                                int x_cord_remove = (int) ((szWindow.x - (removeImgHeight * 1.5)) / 2);
                                int y_cord_remove = (int) (szWindow.y - ((removeImgWidth * 1.5) + getStatusBarHeight()));

                                // The target is enlarged only on the first MOVE inside the zone;
                                // the height check keeps it from growing again on each event.
                                if (removeImg.getLayoutParams().height == removeImgHeight) {
                                    removeImg.getLayoutParams().height = (int) (removeImgHeight * 1.5);
                                    removeImg.getLayoutParams().width = (int) (removeImgWidth * 1.5);

                                    WindowManager.LayoutParams param_remove = (WindowManager.LayoutParams) removeView.getLayoutParams();

                                    param_remove.x = x_cord_remove;
                                    param_remove.y = y_cord_remove;

                                    updateViewLayout(removeView, param_remove);
                                }

                                // Centres the bubble inside the target using half the size
                                // difference of the two windows.
                                chatHeadParams.x = x_cord_remove + (Math.abs(removeView.getWidth() - chatHeadPopup.getWidth())) / 2;
                                chatHeadParams.y = y_cord_remove + (Math.abs(removeView.getHeight() - chatHeadPopup.getHeight())) / 2;

                                updateViewLayout(chatHeadPopup, chatHeadParams);
                                break;
                            } else {
                                // Leaving the zone restores the image size and re-centres the
                                // target at the bottom.
                                inBounded = false;

                                removeImg.getLayoutParams().height = removeImgHeight;
                                removeImg.getLayoutParams().width = removeImgWidth;

                                WindowManager.LayoutParams param_remove = (WindowManager.LayoutParams) removeView.getLayoutParams();

                                int x_cord_remove = (szWindow.x - removeView.getWidth()) / 2;
                                int y_cord_remove = szWindow.y - (removeView.getHeight() + getStatusBarHeight());

                                param_remove.x = x_cord_remove;
                                param_remove.y = y_cord_remove;

                                updateViewLayout(removeView, param_remove);
                            }
                        }
                        // Outside a snap the bubble follows the finger freely and the side flag is
                        // refreshed from the window x.
                        chatHeadParams.x = x_cord_Destination;
                        chatHeadParams.y = y_cord_Destination;

                        updateViewLayout(chatHeadPopup, chatHeadParams);
                        setLeft(x_cord_Destination);

                        // Rebuilds the panel params from the bubble's new spot but keeps the
                        // panel's current flags, so a panel made focusable by the add-note button
                        // stays focusable while dragged.
                        WindowManager.LayoutParams movedOpenViewParams = (WindowManager.LayoutParams) getOpenViewParams(chatHeadParams, isLeft);
                        movedOpenViewParams.flags = ((WindowManager.LayoutParams) openView.getLayoutParams()).flags;
                        updateViewLayout(openView, movedOpenViewParams);

                        break;
                    }
                    default: {
                        log("chatHeadView.setOnTouchListener  -> event.getAction() : default");
                    }
                }

                return true;
            }
        });
    }

    /**
     * Fills the panel from the contact on every call and then either adds the panel window
     * (`firstTime`) or re-lays it out; adding it twice would fail.
     */
    private void setData(WindowManager.LayoutParams chatHeadParams, boolean firstTime) {
        Note note = contact.getLatestNote();

        if (note != null) {
            topTextView.setText(note.note);
            topNoteTime.setText(Utils.humanTimeBefore(note.timestamp, true));
            topTextContainer.setVisibility(View.VISIBLE);
        } else {
            topTextContainer.setVisibility(View.GONE);
        }

        // The list is rebuilt from scratch each time, which also drops an editor left in it.
        moreView.removeAllViews();
        List<Note> notes = contact.getNotes();
        // Rows start at index 1, so the first element of `getNotes` is left out of the list; with
        // one note or none, the see-more label is hidden.
        if (Utils.isNotEmpty(notes) && notes.size() > 1) {
            for (int i = 1; i < notes.size(); i++) {
                NoteView noteView = new NoteView(this);
                noteView.setNote(notes.get(i));
                noteView.isFromChatHead();
                moreView.addView(noteView);
            }
            seeMore.setVisibility(View.VISIBLE);
        } else {
            seeMore.setVisibility(View.GONE);
        }

        if (firstTime) {
            addView(openView, getOpenViewParams(chatHeadParams, true));
        } else {
            updateViewLayout(openView, openView.getLayoutParams());
        }
    }

    /**
     * Builds a single-line editor using the given hint and input type. Pressing the keyboard
     * action key runs the add button's click, which saves the text.
     */
    protected EditText getEditText(@StringRes int hintResId, int inputType, final Button addButton) {
        EditText editText = new FontEditText(this);
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.setHint(hintResId);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        editText.setTextColor(ContextCompat.getColor(this, R.color.primary_text_color));
        editText.setHintTextColor(ContextCompat.getColor(this, R.color.secondary_text_color));
        editText.setMaxLines(1);
        editText.setInputType(inputType);
        // Focus is requested and the keyboard toggled before the editor is attached; the add-note
        // handler attaches it right after.
        editText.requestFocus();
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                addButton.callOnClick();
                return true;
            }
        });
        showKeyboard();
        return editText;
    }

    /**
     * `toggleSoftInput` flips the keyboard state instead of only showing it.
     */
    protected void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Copies the bubble params and then sets x and width so the panel fills the space beside a 60
     * dp bubble with 10 dp margins.
     */
    private ViewGroup.LayoutParams getOpenViewParams(WindowManager.LayoutParams chatHeadParams, boolean isLeft) {
        WindowManager.LayoutParams openViewParams = new WindowManager.LayoutParams();
        openViewParams.copyFrom(chatHeadParams);
        int margin = Utils.convertDpToPixel(10);
        int chatHeadWidth = Utils.convertDpToPixel(60);
        if (isLeft) {
            // Left case at density 3 on a 1080 px screen: x = 180 + 30 = 210, width = 1080 - 240 =
            // 840.
            openViewParams.x = chatHeadWidth + margin;
            openViewParams.width = szWindow.x - (openViewParams.x + margin);
        } else {
            // Right case on the same screen: x = 30, width = 1080 - (180 + 30 + 30) = 840, leaving
            // the right edge for the bubble.
            openViewParams.x = margin;
            openViewParams.width = szWindow.x - (chatHeadWidth + margin + margin);
        }
        // Sits 3 dp lower than the bubble.
        openViewParams.y += Utils.convertDpToPixel(3);
        return openViewParams;
    }


    /**
     * Common window params: wrap content, a phone-level overlay that does not take focus and
     * reports outside touches.
     */
    private WindowManager.LayoutParams getLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Top-start gravity makes params x and y offsets from the top-left corner, which all
        // position maths here assumes.
        params.gravity = Gravity.START | Gravity.TOP;

        return params;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The cached size must be refreshed before any bound below is compared with it.
        windowManager.getDefaultDisplay().getSize(szWindow);
        final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) chatHeadPopup.getLayoutParams();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            log("ChatHeadService.onConfigurationChanged -> landscape");
            if (openView != null) {
                openView.setVisibility(View.GONE);
            }

            // Landscape is shorter, so a bubble whose bottom would pass the screen height minus
            // the status-bar allowance is raised to fit.
            if (layoutParams.y + (chatHeadPopup.getHeight() + getStatusBarHeight()) > szWindow.y) {
                layoutParams.y = szWindow.y - (chatHeadPopup.getHeight() + getStatusBarHeight());
                updateViewLayout(chatHeadPopup, layoutParams);
            }

            // A head not resting at the left edge moves to the right edge of the new width.
            if (layoutParams.x != -chatHeadX && layoutParams.x < szWindow.x) {
                resetPosition(szWindow.x);
            }

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            log("ChatHeadService.onConfigurationChanged -> portrait");
            if (openView != null) {
                openView.setVisibility(View.GONE);
            }
            // In portrait only a bubble left beyond the new width is moved, snapping it to the
            // right edge.
            if (layoutParams.x > szWindow.x) {
                resetPosition(szWindow.x);
            }
        }
    }

    /**
     * Chooses the side by the screen midpoint; x = 540 on a 1080 px screen snaps left and 541
     * snaps right.
     */
    private void resetPosition(int x_cord_now) {
        setLeft(x_cord_now);
        if (x_cord_now <= szWindow.x / 2) {
            moveToLeft(x_cord_now);
        } else {
            moveToRight(x_cord_now);
        }

    }

    /**
     * Same midpoint rule as `resetPosition`, with the midpoint itself counting as left.
     */
    private void setLeft(int x_cord_now) {
        isLeft = x_cord_now <= szWindow.x / 2;
    }

    /**
     * Animates x toward the left resting spot over 500 ms in 5 ms ticks using a decaying cosine,
     * then fixes it exactly at -7 dp.
     */
    private void moveToLeft(final int x_cord_now) {
        final int X = x_cord_now;
        new CountDownTimer(500, 5) {
            WindowManager.LayoutParams mParams = (WindowManager.LayoutParams) chatHeadPopup.getLayoutParams();

            public void onTick(long t) {
                // Turns remaining time into a step from 0 to 100; 400 ms left gives step 20.
                long step = (500 - t) / 5;

                // The offset from the edge shrinks from the start x toward zero and briefly
                // overshoots past it. For X = 400, step 10 gives about 161 and step 20 about -4.
                mParams.x = (int) (double) bounceValue(step, X) - chatHeadX;
                updateViewLayout(chatHeadPopup, mParams);
            }

            public void onFinish() {
                // The final tick may not land on zero, so the resting spot is set outright.
                mParams.x = -chatHeadX;
                updateViewLayout(chatHeadPopup, mParams);
            }
        }.start();
    }

    /**
     * Mirror of `moveToLeft` measured from the right edge; it rests with the bubble 7 dp past the
     * right side.
     */
    private void moveToRight(final int x_cord_now) {
        final int X = x_cord_now;
        new CountDownTimer(500, 5) {
            WindowManager.LayoutParams mParams = (WindowManager.LayoutParams) chatHeadPopup.getLayoutParams();

            public void onTick(long t) {
                long step = (500 - t) / 5;
                // Distance from the finger to the right edge, the amount the bounce decays from.
                int x = szWindow.x - X;
                // At step 0 this gives X minus the bubble width plus the overhang; as the bounce
                // nears zero it settles at the right resting spot.
                mParams.x = szWindow.x - (int) (double) bounceValue(step, x) - chatHeadPopup.getWidth() + chatHeadX;
                updateViewLayout(chatHeadPopup, mParams);
            }

            public void onFinish() {
                mParams.x = szWindow.x - chatHeadPopup.getWidth() + chatHeadX;
                updateViewLayout(chatHeadPopup, mParams);
            }
        }.start();
    }

    /**
     * Damped oscillation: scale times e^(-0.055 step) times cos(0.08 step); by step 100 it is
     * under 0.1% of scale.
     */
    private double bounceValue(long step, long scale) {
        double value = scale * Math.exp(-0.055 * step) * Math.cos(0.08 * step);
        return value;
    }

    /**
     * Uses a fixed 25 dp scaled by screen density, rounded up: 75 px at density 3 and 38 px at
     * density 1.5.
     */
    private int getStatusBarHeight() {
        return (int) Math.ceil(25 * getApplicationContext().getResources().getDisplayMetrics().density);
    }

    /**
     * A tap: users without a subscription get the subscribe dialog, others toggle the panel,
     * refilled from the contact each time it opens.
     */
    private void chatHeadClick() {
        log("Into ChatHeadService.chatHeadClick()");
        hasInteracted = true;
        SubscriptionStatus status = Utils.checkSubscriptions();
        if (status == SubscriptionStatus.NO_SUBSCRIPTION) {
            GAUtils.logEvent(getClass().getSimpleName(), GACategory.USER_ENGAGEMENT, "Note Expanded Free");

            Intent intent = new Intent(ChatHeadService.this, NotificationDialogActivity.class);
            intent.setAction("ACTION_SUBSCRIBE");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // Reopening calls `setData`, so notes saved since the panel closed show up.
            if (openView.getVisibility() == View.GONE) {
                setData((WindowManager.LayoutParams) openView.getLayoutParams(), false);
                openView.setVisibility(View.VISIBLE);
                GAUtils.logEvent(getClass().getSimpleName(), GACategory.USER_ENGAGEMENT, "Note Expanded Premium");
            } else {
                if (moreView.getVisibility() == View.VISIBLE) {
                    Utils.collapse(moreView);
                }
                openView.setVisibility(View.GONE);
            }
            // Re-applies the panel's current params so the visibility change is laid out in the
            // overlay.
            updateViewLayout(openView, openView.getLayoutParams());
        }
    }

    /**
     * Fires from the 200 ms long-press runnable and centres the remove target at the bottom, above
     * the status-bar allowance.
     */
    private void chatHeadLongClick() {
        log("Into ChatHeadService.chatHeadLongClick()");
        hasInteracted = true;
        WindowManager.LayoutParams param_remove = (WindowManager.LayoutParams) removeView.getLayoutParams();

        // Uses the target window's measured size, which is still zero until it has been laid out
        // once.
        int x_cord_remove = (szWindow.x - removeView.getWidth()) / 2;
        int y_cord_remove = szWindow.y - (removeView.getHeight() + getStatusBarHeight());

        param_remove.x = x_cord_remove;
        param_remove.y = y_cord_remove;

        updateViewLayout(removeView, param_remove);
    }

    private static final String TAG = "ChatHeadService";

    /**
     * Errors from the window manager, such as a missing overlay permission, are logged and not
     * rethrown, so the view may simply not appear.
     */
    private void addView(View view, ViewGroup.LayoutParams params) {
        try {
            windowManager.addView(view, params);
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    /**
     * Same guard as `addView`; layout errors, e.g. for a window already removed, are logged rather
     * than thrown.
     */
    private void updateViewLayout(View view, ViewGroup.LayoutParams params) {
        try {
            windowManager.updateViewLayout(view, params);
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    /**
     * Writes debug output only when the application reports debug mode.
     */
    private void log(String message) {
        if (PririvikApplication.isInDebugMode()) {
            Log.d(TAG, message);
        }
    }
}
