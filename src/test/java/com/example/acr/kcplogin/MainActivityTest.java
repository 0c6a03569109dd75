/*
 * Robolectric tests of MainActivity, the password login screen: they fill the username and
 * password fields, click login and check what the activity's WebView then loads or shows. Tests
 * that depend on page-start or page-finish behaviour first make the shadow WebView run its
 * client's page callbacks, since otherwise no load ever starts or finishes. The back-button test
 * also covers Verify through VerifyTest.open, as both activities hold a WebView under the same id.
 */
package com.example.acr.kcplogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setupActivity takes a fresh instance through create, start, resume and visible, so its views
     * can be clicked at once.
     */
    private MainActivity open() {
        return Robolectric.setupActivity(MainActivity.class);
    }

    private static void login(MainActivity a, String user, String pwd) {
        ((EditText) a.findViewById(R.id.txtUsername)).setText(user);
        ((EditText) a.findViewById(R.id.txtPassword)).setText(pwd);
        a.findViewById(R.id.loginButton).performClick();
        // Runs the work the click posted to the main looper, so the assertions see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginLoadsPortalAndShowsWebViewWhenPageFinishes() {
        MainActivity a = open();
        WebView web = a.findViewById(R.id.kcpWebView);
        // Makes each later loadUrl call onPageStarted and onPageFinished on the activity's client;
        // the visibility checks below rely on the finish callback.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        login(a, "ann lee", "p&ss=1");
        // Each query value is percent-encoded: the space in "ann lee" becomes %20, and in "p&ss=1"
        // the & and = become %26 and %3D, so they can't split or end a parameter.
        assertEquals("http://portal.example/UserLogin.aspx?uid=ann%20lee&pwd=p%26ss%3D1", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.webviewProgress).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.loginButton).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.txtUsername).getVisibility());
    }

    @Test
    public void emptyFieldsGetErrorAndLoadNothing() {
        MainActivity a = open();
        // A lone space gets the same error as an empty string, so whitespace alone counts as
        // empty.
        login(a, " ", "");
        assertEquals("FIELD CANNOT BE EMPTY", ((EditText) a.findViewById(R.id.txtUsername)).getError().toString());
        assertEquals("FIELD CANNOT BE EMPTY", ((EditText) a.findViewById(R.id.txtPassword)).getError().toString());
        assertNull(shadowOf((WebView) a.findViewById(R.id.kcpWebView)).getLastLoadedUrl());
    }

    @Test
    public void noNetworkShowsErrorPage() {
        MainActivity a = open();
        // With no active network, login writes inline HTML through loadData instead of requesting
        // the portal URL.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login(a, "ann", "secret");
        ShadowWebView web = shadowOf((WebView) a.findViewById(R.id.kcpWebView));
        assertNull(web.getLastLoadedUrl());
        assertTrue(web.getLastLoadData().data.contains("No network detected"));
    }

    @Test
    public void credentialsSavedWhenPageStartsFillNextScreen() {
        MainActivity a = open();
        shadowOf((WebView) a.findViewById(R.id.kcpWebView)).performSuccessfulPageLoadClientCallbacks();
        login(a, "ann", "secret");
        // A second, separate instance whose fields show the values typed into the first, so they
        // outlive the activity that stored them.
        MainActivity next = open();
        assertEquals("ann", ((EditText) next.findViewById(R.id.txtUsername)).getText().toString());
        assertEquals("secret", ((EditText) next.findViewById(R.id.txtPassword)).getText().toString());
    }

    @Test
    public void backGoesBackInWebViewThenLeaves() {
        for (Activity a : new Activity[] {open(), VerifyTest.open("123456", "9876543210")}) {
            ShadowWebView web = shadowOf((WebView) a.findViewById(R.id.kcpWebView));
            web.pushEntryToHistory("http://portal.example/UserLogin.aspx");
            web.pushEntryToHistory("http://portal.example/Home.aspx");
            // With history behind it, back steps the WebView back instead of finishing.
            a.onBackPressed();
            assertEquals(1, web.getGoBackInvocations());
            assertFalse(a.isFinishing());
            // Once goBack has used up the history, back closes the activity.
            a.onBackPressed();
            assertTrue(a.isFinishing());
        }
    }
}
