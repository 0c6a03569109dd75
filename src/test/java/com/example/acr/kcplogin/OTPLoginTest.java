/*
 * Robolectric tests of OTPLogin, the launcher screen that asks the portal's SendOTP.aspx for a
 * login code for a mobile number and, on success, starts Verify with the code and the number. Each
 * test runs its own SendOTP server on a loopback port and points the JVM's HTTP proxy at it, so
 * the app's request arrives unchanged. The request runs off the main thread, so tests wait for its
 * outcome with idleUntil, which alternates short sleeps with draining the main looper.
 */
package com.example.acr.kcplogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.SendOTP;

@RunWith(RobolectricTestRunner.class)
public class OTPLoginTest {
    private SendOTP portal;

    /** The portal's host can't be had here: HTTP goes through a proxy, the stand-in on loopback. */
    @Before
    public void startPortal() throws IOException {
        portal = new SendOTP();
        // These system properties are JVM-wide, so the app's plain HTTP requests during the test
        // go to the loopback port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(portal.port()));
    }

    @After
    public void stopPortal() {
        // Cleared so later tests in the same JVM don't send requests to a port that no longer
        // listens.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        portal.stop();
    }

    /** Starts the app as the launcher does. */
    static OTPLogin launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher entry does not resolve to OTPLogin.
        assertEquals(OTPLogin.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildActivity(OTPLogin.class, start).setup().get();
    }

    private static void askForCode(OTPLogin a, String mobile) {
        ((EditText) a.findViewById(R.id.txtMobileNo)).setText(mobile);
        a.findViewById(R.id.generateOTPButton).performClick();
    }

    /** Runs the main looper until the reply, from another thread, has been handled. */
    private static void idleUntil(BooleanSupplier done) {
        boolean reached = false;
        // Up to 500 rounds of 20 ms, about ten seconds, before the assert fails the test; each
        // round gives the request thread time, then runs whatever it posted to the main looper.
        for (int i = 0; i < 500 && !reached; i++) {
            LockSupport.parkNanos(20000000);
            shadowOf(Looper.getMainLooper()).idle();
            reached = done.getAsBoolean();
        }
        assertTrue(reached);
    }

    private static boolean progressGone(OTPLogin a) {
        return a.findViewById(R.id.webviewProgress).getVisibility() == View.GONE;
    }

    @Test
    public void codeFromPortalOpensVerify() {
        OTPLogin a = launch();
        askForCode(a, "9876543210");
        // One-slot array so the lambda can hand back the intent it polled.
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(Verify.class.getName(), next[0].getComponent().getClassName());
        assertEquals("9876543210", next[0].getStringExtra("Mobile_Number"));
        // Six digits, the form SendOTP answers with.
        assertTrue(next[0].getStringExtra("OTP_Code").matches("\\d{6}"));
        Robolectric.buildActivity(Verify.class, next[0]).setup();
    }

    @Test
    public void invalidReplyShowsSnackbarAndFailedRequestHidesProgress() {
        OTPLogin a = launch();
        // The x makes SendOTP answer "invalid", as it wants 10 to 15 digits, yet the app still
        // sends the request.
        askForCode(a, "98765x3210");
        idleUntil(() -> progressGone(a));
        assertEquals("Invalid Mobile Number", VerifyTest.snackbar(a));
        // With the server gone the next request fails: progress shows right after the click and is
        // hidden once the failure is handled, with no activity started.
        portal.stop();
        askForCode(a, "9876543210");
        assertFalse(progressGone(a));
        idleUntil(() -> progressGone(a));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void shortNumberOrNoNetworkSendsNothing() {
        OTPLogin a = launch();
        // Too short: the field gets an error and no request starts, so the progress view never
        // appears.
        askForCode(a, "98765 ");
        assertEquals("Enter a valid mobile number", ((EditText) a.findViewById(R.id.txtMobileNo)).getError().toString());
        assertTrue(progressGone(a));
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        askForCode(a, "9876543210");
        assertTrue(progressGone(a));
        assertTrue(VerifyTest.snackbar(a).startsWith("No network detected. "));
    }

    @Test
    public void linkOpensPasswordLogin() {
        OTPLogin a = launch();
        a.findViewById(R.id.otpLoginTextView).performClick();
        // The intent is read from the application's record of started activities.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, next).setup();
    }
}
