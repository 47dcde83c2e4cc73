package com.pririvik.app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pririvik.app.R;
import com.pririvik.app.RegisteredUser;
import com.pririvik.app.model.enums.Mood;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.ui.dailog.CropRotateDialog;
import com.pririvik.app.ui.me.UserProfileActivity;
import com.pririvik.app.ui.views.MePictureView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.time.Duration;

public class OwnProfileTest extends ProfileTestCase {

    @Test
    public void profileShowsFromServerAndEditsAreSentOnLeaving() throws Exception {
        RegisteredUser.register(this, false);
        serverAccount("{\"user_profile\":{\"name\":\"Ann Lee\"}}");
        ActivityController<UserProfileActivity> controller = openProfile(0);
        UserProfileActivity activity = controller.get();
        TextView name = activity.findViewById(R.id.text_user_name);
        waitFor("the server's name", () -> "Ann Lee".equals(name.getText().toString()));

        click(activity, R.id.text_user_name);
        name.setText("Ann Brown");
        click(activity, R.id.done_action);
        click(activity, R.id.gender_container);
        tapInDialog("Female");
        click(activity, R.id.marital_status_container);
        tapInDialog("Married");
        click(activity, R.id.birthday_container);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(1985, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(activity, R.id.textAddWorkBtn);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_work_title_value)).setText("Nurse");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_work_company_value)).setText("City Clinic");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_save_work).performClick();
        click(activity, R.id.textAddEducationBtn);
        Dialog education = ShadowDialog.getLatestDialog();
        ((EditText) education.findViewById(R.id.text_education_title_value)).setText("BSc Nursing");
        ((EditText) education.findViewById(R.id.text_education_institution_value)).setText("University of Leeds");
        education.findViewById(R.id.text_education_level_value).performClick();
        tapInDialog("Degree");
        education.findViewById(R.id.btn_save_education).performClick();

        click(activity, R.id.residence_container);
        pickPlace(activity, 51.5074, -0.1278);
        TextView residence = activity.findViewById(R.id.residence);
        waitFor("the picked place", () -> "London, United Kingdom".equals(residence.getText().toString()));

        controller.pause().stop().destroy();
        waitFor("the edits on the server", () -> serverAccount(null).getAsJsonArray("work_profiles").size() == 1
                && serverAccount(null).getAsJsonArray("education_profiles").size() == 1);
        JsonObject account = serverAccount(null), profile = account.getAsJsonObject("user_profile");
        assertEquals("Ann Brown", profile.get("name").getAsString());
        assertEquals("2", profile.get("gender_id").getAsString());
        assertEquals("4", profile.get("marital_status_id").getAsString());
        assertEquals("1985-05-17", profile.get("birth_date").getAsString());
        JsonObject work = account.getAsJsonArray("work_profiles").get(0).getAsJsonObject();
        assertEquals("Nurse", work.get("title").getAsString());
        assertEquals("City Clinic", work.get("company").getAsString());
        JsonObject school = account.getAsJsonArray("education_profiles").get(0).getAsJsonObject();
        assertEquals("BSc Nursing", school.get("title").getAsString());
        assertEquals("1", school.get("level_type_id").getAsString());
        JsonObject home = account.getAsJsonArray("locations").get(0).getAsJsonObject();
        assertEquals("London", home.get("city").getAsString());
        assertEquals("2", home.get("location_type").getAsString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryPhotoIsCroppedAndUploaded() throws Exception {
        RegisteredUser.register(this, false);
        UserProfileActivity activity = openProfile(0).get();
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        gallery.nonLocalizedLabel = "Gallery";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        Bitmap picked = Bitmap.createBitmap(1600, 800, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picked.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));

        MePictureView picture = activity.findViewById(R.id.img_user_photo);
        picture.getImageView().performClick();
        tapInDialog("Gallery");
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor("the crop dialog", () -> ShadowDialog.getLatestDialog() instanceof CropRotateDialog);
        tapInDialog("Crop");

        waitFor("the upload", () -> UserProfile.getSuperProfile().photo != null);
        String url = UserProfile.getSuperProfile().photo;
        assertEquals(url, serverAccount(null).getAsJsonObject("user_profile").get("photo").getAsString());
        Bitmap uploaded = BitmapFactory.decodeStream(new URL(url).openStream());
        // Scaled down to 800 px, then cropped to the crop view's shape
        assertEquals(800, uploaded.getWidth());
        assertTrue(uploaded.getHeight() < 400);
        assertTrue(Color.red(uploaded.getPixel(400, uploaded.getHeight() / 2)) > 240);
        // The picture's update shows the uploaded photo in place of the placeholder. Picasso hands
        // loaded images over in batches 200 ms apart, so the host's clock is let run meanwhile.
        waitFor("the uploaded photo shown", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Drawable shown = picture.getImageView().getDrawable();
            return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 800;
        });
    }

    @Test
    public void inlineStatusAndMoodAreSaved() throws Exception {
        RegisteredUser.register(this, false);
        UserProfileActivity activity = openProfile(0).get();
        ((EditText) activity.findViewById(R.id.edit_update_status)).setText("Off to the beach");
        click(activity, R.id.btn_set_mood);
        tap(shadowOf(app).getLatestPopupWindow().getContentView(), "Sad");
        click(activity, R.id.post_button);

        waitFor("the status on the server", () -> serverAccount(null).getAsJsonObject("user_profile").has("status"));
        JsonObject profile = serverAccount(null).getAsJsonObject("user_profile");
        assertEquals("Off to the beach", profile.get("status").getAsString());
        assertEquals("-1", profile.get("mood_id").getAsString());
        assertEquals(Mood.SAD, UserProfile.getSuperProfile().intensity);
    }

    @Test
    public void editsMadeOfflineAreSentOnceBackOnline() throws Exception {
        RegisteredUser.register(this, false);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<UserProfileActivity> offline = openProfile(0);
        click(offline.get(), R.id.gender_container);
        tapInDialog("Male");
        offline.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(serverAccount(null).getAsJsonObject("user_profile").has("gender_id"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        openProfile(0);
        waitFor("the gender on the server", () -> serverAccount(null).getAsJsonObject("user_profile").has("gender_id"));
        assertEquals("1", serverAccount(null).getAsJsonObject("user_profile").get("gender_id").getAsString());
    }
}
