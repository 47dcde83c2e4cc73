package com.pririvik.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.pririvik.app.core.modules.ContactProcessor;
import com.pririvik.app.core.modules.TimezoneProcessor;
import com.pririvik.app.model.dto.UserCompleteProfile;
import com.pririvik.app.services.APIService;
import com.pririvik.app.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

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
     * Runs the main looper (Retrofit callbacks, posted and delayed work) until the condition holds:
     * for up to three minutes, as a test's first calls on a busy machine have taken over one.
     */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 180000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Runs the app's background queues dry, each after those that feed it: the contact processing,
     * the time zone lookups, the collection of unsynced rows and the single-thread API calls with
     * the answers they save. The store hands out one object per row and a load reads the row back
     * into it, so a profile or contact changed while that work runs can be read over or saved over
     * by it: a test waits here before it changes one. Three rounds, as the longest chain (a
     * contact registered, the look for more, then the holiday and emergency fetches) queues its
     * steps one at a time.
     */
    protected void waitForBackgroundWork() throws Exception {
        for (int round = 0; round < 3; round++) {
            for (Object owner : new Object[]{ContactProcessor.instance(), TimezoneProcessor.instance(),
                    UserCompleteProfile.class, APIService.singleThreadExecutor}) {
                Executor executor;
                if (owner instanceof Executor) {
                    executor = (Executor) owner;
                } else {
                    Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
                    Field field = type.getDeclaredField("executor");
                    field.setAccessible(true);
                    executor = (Executor) field.get(owner instanceof Class ? null : owner);
                }
                AtomicBoolean ran = new AtomicBoolean();
                executor.execute(() -> ran.set(true));
                waitFor("queued work", ran::get);
            }
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
