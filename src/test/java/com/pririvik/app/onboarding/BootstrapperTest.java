package com.pririvik.app.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import com.pririvik.app.AppTestCase;
import com.pririvik.app.Bootstrapper;
import com.pririvik.app.R;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.util.AppSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class BootstrapperTest extends AppTestCase {

    @Test
    public void firstRunRegistersNewUser() throws Exception {
        Bootstrapper activity = Robolectric.buildActivity(Bootstrapper.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AlertDialog age = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) age.findViewById(R.id.checkbox)).setChecked(true);
        age.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        grant(asked);
        activity.onRequestPermissionsResult(code, asked, new int[]{0, 0, 0});
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog countries = ShadowDialog.getLatestDialog();
        RecyclerView list = (RecyclerView) countries.findViewById(R.id.recycler_view);
        System.out.println("items " + list.getAdapter().getItemCount() + " children " + list.getChildCount());
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("super user", () -> AppSettings.getSuperUserId() != null);
        System.out.println("region " + AppSettings.getRegion() + " id " + AppSettings.getSuperUserId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        System.out.println("next " + shadowOf(activity).getNextStartedActivity());
    }
}
