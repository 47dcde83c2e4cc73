/*
 * Edits the app's analysis and scheduling settings and shows alarm status, from a screen hosted in
 * an activity that it closes on save. onCreateView restores three seek bars, a relative-mode
 * checkbox and a service-interval spinner from SharedPreferences and AppSettings, then attaches
 * listeners so restoring does not trigger recalculation. onProgressChanged keeps the labels
 * current and, in relative mode, derives threshold and adjustment from the window size. The Save
 * button calls serializePrefs, which writes everything back, reschedules alarms and finishes the
 * activity. The subscription-override radio group is the exception: it writes to AppSettings the
 * moment a choice changes, without waiting for Save.
 */
package com.pririvik.app.ui;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.enums.SubscriptionStatus;
import com.pririvik.app.util.AndroidDatabaseManager;
import com.pririvik.app.util.AppSettings;

import java.util.Arrays;

import org.joda.time.DateTime;

public class PreferencesFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    private TextView windowSizeText;
    private TextView thresholdText;
    private TextView adjustmentText;
    private Spinner spinner;
    private SeekBar windowSizeSeekBar;
    private SeekBar thresholdSeekBar;
    private SeekBar adjustmentSeekBar;
    private CheckBox checkBoxSetRelativeValues;

    /**
     * Interval durations in milliseconds, for example 900000 for 15 minutes. They are matched to
     * spinner entries by position only, so their order must follow the R.array.service_interval
     * entries: serializePrefs indexes this array with the selected position, and onCreateView maps
     * a stored value back to a position with indexOf.
     */
    Long[] intervalValues = {15000L, 60000L, 300000L, 900000L, 1800000L, 43200000L, 86400000L};


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.prefs_fragment_layout, container, false);

        windowSizeText = (TextView) view.findViewById(R.id.textView2);
        thresholdText = (TextView) view.findViewById(R.id.textView4);
        adjustmentText = (TextView) view.findViewById(R.id.textView6);

        spinner = (Spinner) view.findViewById(R.id.spinner);

        windowSizeSeekBar = (SeekBar) view.findViewById(R.id.seekBar);
        thresholdSeekBar = (SeekBar) view.findViewById(R.id.seekBar1);
        adjustmentSeekBar = (SeekBar) view.findViewById(R.id.seekBar2);

        checkBoxSetRelativeValues = (CheckBox) view.findViewById(R.id.checkBoxSetRelativeValues);

        Button btnDBManager = (Button) view.findViewById(R.id.btnDBManager);
        Button btnSavePref = (Button) view.findViewById(R.id.save_prefs);
        TextView alarmServiceStatus = (TextView) view.findViewById(R.id.alarmServicesText);
        TextView notificationServiceStatus = (TextView) view.findViewById(R.id.notificationServicesText);

        btnSavePref.setOnClickListener(this);
        btnDBManager.setOnClickListener(this);

        // Appends the ActiveAndroid database schema version to the button label, e.g. "DB Manager
        // (3)".
        btnDBManager.setText(btnDBManager.getText() + " (" + ActiveAndroid.getDatabase().getVersion() + ")");

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.service_interval, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);

        SharedPreferences prefs = getApp().getPrefs();

        // With nothing saved yet the default is true, so a first run starts in relative mode.
        checkBoxSetRelativeValues.setChecked(prefs.getBoolean("relativeFactoring", true));
        // Only the enabled state changes here; the bar values are not recomputed until the window
        // bar moves.
        checkBoxSetRelativeValues.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    thresholdSeekBar.setEnabled(false);
                    adjustmentSeekBar.setEnabled(false);
                } else {
                    thresholdSeekBar.setEnabled(true);
                    adjustmentSeekBar.setEnabled(true);
                }
            }
        });

        // The checkbox listener was attached after setChecked, so it did not fire for the restored
        // value; the disabled state is applied here by hand.
        if (checkBoxSetRelativeValues.isChecked()) {
            thresholdSeekBar.setEnabled(false);
            adjustmentSeekBar.setEnabled(false);
        }

        // Factors are stored as floats and truncated to int. When nothing is saved, the fallback
        // is the bar's current progress from the layout.
        windowSizeSeekBar.setProgress((int) prefs.getFloat("windowSizeFactor", windowSizeSeekBar.getProgress()));
        thresholdSeekBar.setProgress((int) prefs.getFloat("thresholdFactor", checkBoxSetRelativeValues.isChecked() ? Math.round(windowSizeSeekBar.getProgress() / 2) : thresholdSeekBar.getProgress()));
        // Must run after thresholdSeekBar is restored, because its default is half of
        // thresholdSeekBar; e.g. window 8 gives threshold 4 and adjustment 2.
        adjustmentSeekBar.setProgress((int) prefs.getFloat("adjustmentFactor", checkBoxSetRelativeValues.isChecked() ? Math.round(thresholdSeekBar.getProgress() / 2) : adjustmentSeekBar.getProgress()));

        // Listeners are attached only after all three values are restored; otherwise restoring the
        // window bar in relative mode would overwrite the saved threshold and adjustment with
        // derived ones.
        windowSizeSeekBar.setOnSeekBarChangeListener(this);
        thresholdSeekBar.setOnSeekBarChangeListener(this);
        adjustmentSeekBar.setOnSeekBarChangeListener(this);

        // These labels are filled by hand because no listener was active while the bars were
        // restored.
        windowSizeText.setText(String.valueOf(windowSizeSeekBar.getProgress()));
        thresholdText.setText(String.valueOf(thresholdSeekBar.getProgress()));
        adjustmentText.setText(String.valueOf(adjustmentSeekBar.getProgress()));

        spinner.setSelection(Arrays.asList(intervalValues).indexOf(AppSettings.getTouchInterval()));

        if(getApp().isAlarmUp())
        {
            alarmServiceStatus.setText("Alarm Service is Running");
        }
        else
        {
            alarmServiceStatus.setText("Alarm Service is not Running");
        }

        notificationServiceStatus.setVisibility(View.GONE);

        // Stays empty when there is no recorded last run and no next alarm clock, which leaves the
        // label blank.
        String display = "";

        DateTime lastRun = AppSettings.getLastAlarmRun();
        if(lastRun!=null)
        {
            display = display +"Last Alarm: "+ lastRun +"\n";
        }

        // AlarmManager.getNextAlarmClock exists only from Lollipop on, so older devices show just
        // the last run.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager.AlarmClockInfo nextAlarm = ((AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock();
            if (nextAlarm != null)
                display += "Next Alarm: " + new DateTime(nextAlarm.getTriggerTime());
        }

        TextView nextAlarmText = (TextView)view.findViewById(R.id.nextAlarmText);
        nextAlarmText.setText(display);

        RadioGroup premiumTestingTools = (RadioGroup)view.findViewById(R.id.premium_testing_tools);
        SubscriptionStatus premiumTestingValue = AppSettings.getPremiumTestingValue();

        // A null stored value means the override is off, so the turn_off button is checked.
        if (premiumTestingValue != null) {

            switch (premiumTestingValue) {
                case BUSINESS:
                    ((RadioButton) view.findViewById(R.id.business)).setChecked(true);
                    break;
                case PROFESSIONAL:
                    ((RadioButton) view.findViewById(R.id.pro)).setChecked(true);
                    break;
                case TRIAL:
                    ((RadioButton) view.findViewById(R.id.trail)).setChecked(true);
                    break;
                case NO_SUBSCRIPTION:
                    ((RadioButton) view.findViewById(R.id.no_subscription)).setChecked(true);
                    break;
            }

        } else {

            ((RadioButton) view.findViewById(R.id.turn_off)).setChecked(true);

        }

        // Attached after the initial check above, so restoring the saved choice does not write it
        // back again.
        premiumTestingTools.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.business:
                        AppSettings.setPremiumTestingValue(SubscriptionStatus.BUSINESS);
                        break;
                    case R.id.pro:
                        AppSettings.setPremiumTestingValue(SubscriptionStatus.PROFESSIONAL);
                        break;
                    case R.id.trail:
                        AppSettings.setPremiumTestingValue(SubscriptionStatus.TRIAL);
                        break;
                    case R.id.no_subscription:
                        AppSettings.setPremiumTestingValue(SubscriptionStatus.NO_SUBSCRIPTION);
                        break;
                    case R.id.turn_off:
                        AppSettings.setPremiumTestingValue(null);
                        break;
                }
            }
        });

        return view;
    }

    /**
     * Stores the factors as floats and the relative flag with apply, which writes asynchronously,
     * then stores the interval chosen by spinner position. It then calls setAlarms after the
     * interval is stored, so rescheduling sees the new value, and finally closes the hosting
     * activity.
     */
    public void serializePrefs() {
        SharedPreferences prefs = getApp().getPrefs();

        prefs.edit()
                .putFloat("windowSizeFactor", windowSizeSeekBar.getProgress())
                .putFloat("thresholdFactor", thresholdSeekBar.getProgress())
                .putFloat("adjustmentFactor", adjustmentSeekBar.getProgress())
                .putBoolean("relativeFactoring", checkBoxSetRelativeValues.isChecked())
                .apply();

        AppSettings.setTouchInterval(intervalValues[spinner.getSelectedItemPosition()]);

        getApp().setAlarms();

        getActivity().finish();

    }

    /**
     * In relative mode windowSizeSeekBar drives the other two: progress 100 sets
     * thresholdSeekBar to 50 and adjustmentSeekBar to 25. Those setProgress calls can re-enter
     * this method for the other bars.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Each bar is told apart by view id, because this one listener serves all three bars.
        if (seekBar.getId() == adjustmentSeekBar.getId()) {
            adjustmentText.setText(String.valueOf(adjustmentSeekBar.getProgress()));
        } else if (seekBar.getId() == thresholdSeekBar.getId()) {
            // While relative mode is on, thresholdSeekBar is disabled, so its label shows half of
            // windowSizeSeekBar rather than its own progress.
            if (checkBoxSetRelativeValues.isChecked())
                thresholdText.setText(String.valueOf(Math.round(windowSizeSeekBar.getProgress() / 2)));
            else
                thresholdText.setText(String.valueOf(thresholdSeekBar.getProgress()));
        } else if (seekBar.getId() == windowSizeSeekBar.getId()) {
            windowSizeText.setText(String.valueOf(windowSizeSeekBar.getProgress()));

            if (checkBoxSetRelativeValues.isChecked()) {
                // Integer division rounds down before Math.round sees the value: a window of 7
                // gives threshold 3 and adjustment 1.
                int threshold = Math.round(windowSizeSeekBar.getProgress() / 2);
                int adjustment = Math.round(windowSizeSeekBar.getProgress() / 4);
                thresholdSeekBar.setProgress(threshold);
                adjustmentSeekBar.setProgress(adjustment);
                thresholdText.setText(String.valueOf(threshold));
                adjustmentText.setText(String.valueOf(adjustment));
            }
        }
    }

    /**
     * The cast requires the fragment to be attached to an activity whose Application is
     * PririvikApplication.
     */
    private PririvikApplication getApp() {
        return (PririvikApplication) getActivity().getApplication();
    }

    /**
     * Required by SeekBar.OnSeekBarChangeListener; touch start and end need no handling, because
     * labels update on each progress change.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Dispatches the fragment's two buttons, which are the only views registered with this
     * listener.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.save_prefs:
                serializePrefs();

                break;
            case R.id.btnDBManager:
                // Opens AndroidDatabaseManager as a separate activity; this fragment stays
                // underneath it.
                Intent dbmanager = new Intent(getActivity(), AndroidDatabaseManager.class);
                startActivity(dbmanager);

                break;


        }
    }
}
