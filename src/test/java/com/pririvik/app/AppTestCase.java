package com.pririvik.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.pririvik.app.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import server.ApiServer;

/**
 * Runs each test against the stand-in server on a loopback port, with the app's settings pointed
 * at it, and with empty contacts, call log, SMS and calendar providers (FakeProviders). The app
 * keeps state in statics, as one phone process would; a fresh Application per test needs the ones
 * that hold the old Application or server dropped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeProviders.NoGeocoder.class)
public abstract class AppTestCase {

    protected ApiServer server;
    protected PririvikApplication app;

    @Before
    public void startServer() throws Exception {
        app = (PririvikApplication) RuntimeEnvironment.getApplication();
        setStatic(AppSettings.class, "preferences", app.getSharedPreferences("touchPreferences", 0));
        for (String field : new String[]{"api", "apiSingleThread", "apiV2", "apiV2SingleThread"}) {
            setStatic(PririvikApplication.class, field, null);
        }
        setStatic(EventBus.class, "defaultInstance", null);
        FakeProviders.install();
        server = ApiServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PririvikApplication.SERVER_URL, server.url())
                .putString("google_apis_url", server.url())
                .commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * Runs the main looper (Retrofit callbacks, posted and delayed work) until the condition holds.
     */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
