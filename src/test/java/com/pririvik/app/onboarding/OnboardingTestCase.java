package com.pririvik.app.onboarding;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pririvik.app.AppTestCase;

public abstract class OnboardingTestCase extends AppTestCase {

    /**
     * True once the app has started the activity (by an explicit intent).
     */
    protected boolean started(Class<?> activity) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                return true;
            }
        }
        return false;
    }
}
