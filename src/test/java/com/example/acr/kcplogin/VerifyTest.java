package com.example.acr.kcplogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VerifyTest {

    /** Opens Verify as OTPLogin does, with the code and the mobile number as extras. */
    static Verify open(String otp, String mobile) {
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("OTP_Code", otp).putExtra("Mobile_Number", mobile);
        return Robolectric.buildActivity(Verify.class, intent).setup().get();
    }

    /** The text of the Snackbar that the activity shows, or null. */
    static String snackbar(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = a.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static String loadedUrl(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.kcpWebView)).getLastLoadedUrl();
    }

    private static void verify(Verify a, String code) {
        ((EditText) a.findViewById(R.id.txtCode)).setText(code);
        a.findViewById(R.id.verifyButton).performClick();
    }

    @Test
    public void rightCodeLoadsVerifyLoginForTheNumber() {
        Verify a = open("123456", "9876543210");
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)));
        verify(a, "123456");
        assertEquals("http://portal.example/VerifyAndroidLogin.aspx?mobile=9876543210", loadedUrl(a));
        assertFalse(dlg.isShowing());
    }

    @Test
    public void wrongOrShortCodeLoadsNothing() {
        Verify a = open("123456", "9876543210");
        verify(a, "12345");
        assertNotNull(((EditText) a.findViewById(R.id.txtCode)).getError());
        assertNull(snackbar(a));
        verify(a, "654321");
        assertEquals("Invalid Verification Code", snackbar(a));
        assertNull(loadedUrl(a));
    }

    @Test
    public void noNetworkShowsErrorPage() {
        Verify a = open("123456", "9876543210");
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        verify(a, "123456");
        assertNull(loadedUrl(a));
        assertTrue(shadowOf((WebView) a.findViewById(R.id.kcpWebView)).getLastLoadData().data.contains("No network detected"));
    }
}
