package com.pririvik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void appStartsWithItsOwnApplicationAndResources() {
        PririvikApplication app = (PririvikApplication) RuntimeEnvironment.getApplication();
        assertSame(app, PririvikApplication.getContext());
        assertEquals("Pririvik", app.getString(R.string.app_name));
        assertTrue(PririvikApplication.screenWidth > 0);
    }
}
