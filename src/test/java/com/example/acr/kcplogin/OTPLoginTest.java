package com.example.acr.kcplogin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OTPLoginTest {

    /** Starts the app as the launcher does. */
    static OTPLogin launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(OTPLogin.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildActivity(OTPLogin.class, start).setup().get();
    }

    @Test
    public void linkOpensPasswordLogin() {
        OTPLogin a = launch();
        a.findViewById(R.id.otpLoginTextView).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, next).setup();
    }
}
