package com.pririvik.app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.pririvik.app.R;
import com.pririvik.app.home.HomeTestCase;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.ui.PreferencesActivity;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;
import com.pririvik.app.util.AndroidDatabaseManager;
import com.pririvik.app.util.AppSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The developer preferences, which the side menu offers to debug builds and test users only.
 */
public class DeveloperPreferencesTest extends HomeTestCase {

    @Test
    public void debugBuildStoresSettingsResetsAlarmsAndShowsTheDatabase() throws Exception {
        UserProfile profile = register(null);
        assertEquals(View.GONE, menuPreferences().getVisibility());

        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        View item = menuPreferences();
        assertEquals(View.VISIBLE, item.getVisibility());
        item.performClick();
        Intent intent = shadowOf((android.app.Activity) item.getContext()).getNextStartedActivity();
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();

        ((Spinner) prefs.findViewById(R.id.spinner)).setSelection(1);
        ((SeekBar) prefs.findViewById(R.id.seekBar)).setProgress(40);
        prefs.findViewById(R.id.save_prefs).performClick();
        SharedPreferences stored = app.getPrefs();
        assertEquals(40f, stored.getFloat("windowSizeFactor", 0), 0);
        assertEquals(20f, stored.getFloat("thresholdFactor", 0), 0);
        assertEquals(10f, stored.getFloat("adjustmentFactor", 0), 0);
        assertEquals(60000L, AppSettings.getTouchInterval());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertTrue(alarms.getScheduledAlarms().stream().anyMatch(alarm -> alarm.getIntervalMs() == 60000L));
        assertTrue(prefs.isFinishing());

        PreferencesActivity again = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        again.findViewById(R.id.btnDBManager).performClick();
        AndroidDatabaseManager database = Robolectric.buildActivity(AndroidDatabaseManager.class,
                shadowOf(again).getNextStartedActivity()).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) database.findViewById(android.R.id.content)).getChildAt(0);
        Spinner tables = (Spinner) root.getChildAt(0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tables.getCount(); i++) {
            names.add((String) tables.getItemAtPosition(i));
        }
        assertTrue(names.containsAll(Arrays.asList("email_account", "user_profiles")));
        tables.setSelection(names.indexOf("user_profiles"));
        shadowOf(Looper.getMainLooper()).idle();
        TableLayout table = (TableLayout) ((ViewGroup) ((ViewGroup) root.getChildAt(1)).getChildAt(0)).getChildAt(0);
        assertEquals(2, table.getChildCount());
        assertTrue(cells((TableRow) table.getChildAt(1)).contains(profile.apiKey));
    }

    private static List<String> cells(TableRow row) {
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            cells.add(((TextView) row.getChildAt(i)).getText().toString());
        }
        return cells;
    }

    private View menuPreferences() {
        MainTabsActivity main = startHome().get();
        main.findViewById(R.id.menuButton).performClick();
        return main.getWindow().getDecorView().findViewById(R.id.menuPreferences);
    }
}
