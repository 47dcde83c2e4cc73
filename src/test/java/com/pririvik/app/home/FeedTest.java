package com.pririvik.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pririvik.app.R;
import com.pririvik.app.ui.me.UserProfileActivity;
import com.pririvik.app.ui.tabs.PagerFragmentAdapter;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;

import org.junit.Test;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

public class FeedTest extends HomeTestCase {

    private RecyclerView list;

    @Test
    public void pagesOfFriendsStatusesRefreshAndOpenTheFriend() throws Exception {
        String friend = friend("Ann Lee", "+12025550111");
        for (int i = 1; i <= 25; i++) {
            status(friend, "Status " + i);
        }
        register("+12025550100");
        long ann = addToCircle(contact("Ann Lee", "+1 202 555 0111")).get(0);
        MainTabsActivity home = startHome().get();
        ViewPager pager = home.findViewById(R.id.tabsPager);
        pager.setCurrentItem(2);
        View page = ((PagerFragmentAdapter) pager.getAdapter()).getFragment(2).getView();
        list = page.findViewById(R.id.activityFeed);

        // The first page holds the newest twenty; scrolling to its end brings the rest
        waitFor("first page", () -> list.getAdapter().getItemCount() == 20);
        assertTrue(message(0).contains("Status 25"));
        list.scrollBy(0, 100000);
        waitFor("second page", () -> list.getAdapter().getItemCount() == 25);

        status(friend, "Status 26");
        list.scrollToPosition(0);
        pull(page.findViewById(R.id.activitySwipeRefreshLayout));
        waitFor("refreshed", () -> list.getAdapter().getItemCount() == 20 && message(0).contains("Status 26"));

        row(0).findViewById(R.id.user_name).performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ann, profile.getLongExtra("contactId", 0));
    }

    private View row(int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String message(int position) {
        return ((TextView) row(position).findViewById(R.id.feed_message)).getText().toString();
    }

    /**
     * Pulls the list down from its top, as a finger does to refresh it. The spinner's settling
     * animation runs as views are drawn, which Robolectric does not do, so its end is signalled
     * here as the drawing would.
     */
    private void pull(View swipe) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        float x = swipe.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 10; y <= 600; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 600, 0));
        Field settled = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        settled.setAccessible(true);
        ((Animation.AnimationListener) settled.get(swipe)).onAnimationEnd(null);
    }

    /**
     * Another user of the app, on another phone, with a verified number; their api key.
     */
    private String friend(String name, String phone) throws Exception {
        String key = call("/registerUser", null, "{\"device_id\":\"friend\"}").getAsJsonObject("user_profile").get("api_key").getAsString();
        call("/user", key, "{\"phone_no\":\"" + phone + "\",\"name\":\"" + name + "\"}");
        call("/user/login", key, "pin=" + server.lastSms(phone).replaceAll("\\D", ""));
        return key;
    }

    private void status(String key, String text) throws Exception {
        call("/status", key, "{\"text\":\"" + text + "\",\"moodId\":\"3\"}");
    }

    private JsonObject call(String path, String key, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestMethod("POST");
        if (key != null) {
            connection.setRequestProperty("Authorization", key);
        }
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }
}
