/*
 * Robolectric tests of Verify, the screen that checks a typed or texted code against the one
 * OTPLogin passes in and, on a match, loads the portal's VerifyAndroidLogin.aspx for the mobile
 * number. A code comes either by typing into txtCode and clicking verify, or through receiveSms,
 * which broadcasts a real SMS_RECEIVED intent that SmsReceiver turns into a local broadcast for
 * Verify. snackbar and loadedUrl are shared with the other test classes.
 */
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
import android.provider.Telephony;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        // Idles first so a Snackbar shown from posted work is already in the view tree; null means
        // none is showing.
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
        // The dialog that is already showing when Verify opens; a right code dismisses it.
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
        // Five digits fail the field's own check: an error on txtCode and no Snackbar.
        verify(a, "12345");
        assertNotNull(((EditText) a.findViewById(R.id.txtCode)).getError());
        assertNull(snackbar(a));
        // Six digits that don't match the expected code get a Snackbar instead, and nothing loads.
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

    /** Delivers an incoming SMS as the system does: a GSM SMS-DELIVER PDU, 7-bit text, in SMS_RECEIVED. */
    private static void receiveSms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no service centre
        pdu.write(4); // SMS-DELIVER
        // The address length counts digits, not bytes: 12 for "919876543210".
        pdu.write(from.length());
        pdu.write(0x91); // international number
        // Digits go in swapped pairs, padded with F when the count is odd: "91" is written as
        // 0x19, and "123" becomes "123F", giving 0x21 and 0xF3.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0); // protocol
        pdu.write(0); // GSM 7-bit alphabet
        pdu.writeBytes(new byte[] {0x62, 0x21, 0x71, 0x21, 0x03, 0x00, 0x00}); // 2026-12-17 12:30:00
        // The user data length counts septets, one per char.
        pdu.write(text.length());
        // Packs each char into 7 bits, low bits first; bits is how many bits septets holds, and a
        // byte goes out each time it reaches 8. For two chars, the first leaves bits at 7 and
        // writes nothing; the second is shifted left 7, bits becomes 14, one byte is written and 6
        // bits carry over. Char values match the GSM alphabet for the letters, digits and spaces
        // used here.
        int bits = 0, septets = 0;
        for (char c : text.toCharArray()) {
            septets |= c << bits;
            for (bits += 7; bits >= 8; bits -= 8, septets >>>= 8) {
                pdu.write(septets & 0xFF);
            }
        }
        // Writes the last, partly filled byte.
        if (bits > 0) {
            pdu.write(septets);
        }
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        // Delivers the broadcast to SmsReceiver and then the local broadcast it passes on to
        // Verify.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void codeCaughtFromSmsLoadsVerifyLogin() {
        Verify a = open("123456", "9876543210");
        // The code is taken from the text, put into txtCode and verified without a click.
        receiveSms("919876543210", "Your KCP login code is 123456");
        assertEquals("123456", ((EditText) a.findViewById(R.id.txtCode)).getText().toString());
        assertEquals("http://portal.example/VerifyAndroidLogin.aspx?mobile=9876543210", loadedUrl(a));
    }

    @Test
    public void smsWithAnotherCodeLoadsNothing() {
        Verify a = open("123456", "9876543210");
        receiveSms("919876543210", "Your KCP login code is 654321");
        assertEquals("Automatic Verification Faild", snackbar(a));
        assertNull(loadedUrl(a));
    }
}
