/*
 * Shows a username and password form, fills it from values saved in private preferences, and on a
 * valid tap opens the portal login page in a WebView with both values as encoded query parameters.
 * The click handler checks the fields, hides the keyboard, shows the spinner and asks isOnline.
 * When there is no connection, isOnline itself swaps the form for an offline page. Once a page
 * starts loading, the inner WebViewClient writes the typed values back to the same preference keys
 * and hides the form. The WebView appears when the page finishes, and back presses walk its
 * history before leaving the activity.
 */
package com.example.acr.kcplogin;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

public class MainActivity extends AppCompatActivity {
    private WebView kcpWebView;
    private String siteURL;
    private ProgressBar progressBar;
    private EditText username, password;
    private Button regularLogBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        kcpWebView = findViewById(R.id.kcpWebView);
        progressBar = findViewById(R.id.webviewProgress);
        username = findViewById(R.id.txtUsername);
        password = findViewById(R.id.txtPassword);
        regularLogBtn = findViewById(R.id.loginButton);

        // Only the form shows at start; the WebView and spinner stay hidden until a login attempt.
        kcpWebView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        // Both keys default to an empty string, so a first run leaves the fields blank. The key
        // names must match the ones written in onPageStarted exactly.
        SharedPreferences sp = getSharedPreferences("key", MODE_PRIVATE);
        username.setText(sp.getString("textUsername_KCP",""));
        password.setText(sp.getString("txtPassword_KCP",""));



        //on login button click event
        regularLogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input counts as empty. When both fields are empty, both get
                // errors, and focus goes to the username because the password branch only takes
                // focus when the username is filled.
                if(username.getText().toString().trim().length() == 0 || password.getText().toString().trim().length() == 0)
                {
                    if(username.getText().toString().trim().length() == 0)
                    {
                        username.requestFocus();
                        username.setError("FIELD CANNOT BE EMPTY");
                    }
                    if(password.getText().toString().trim().length() == 0)
                    {
                        if(username.getText().toString().trim().length() != 0)
                        {
                            password.requestFocus();
                        }
                        password.setError("FIELD CANNOT BE EMPTY");
                    }
                }
                else
                {
                    try
                    {
                        InputMethodManager  imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        // getCurrentFocus can return null when no view has focus; the catch keeps
                        // that from stopping the login.
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
                    }catch (Exception ignored)
                    {

                    }

                    //Progressbar visibility enabled until loading process is completed.
                    progressBar.setVisibility(View.VISIBLE);
                    // When this returns false, isOnline has already hidden the form and shown its
                    // offline page.
                    if (isOnline()) {
                        // Uri.encode escapes reserved characters, so a password typed as a&b=c is
                        // sent as a%26b%3Dc and cannot split the query string.
                        siteURL = "http://portal.example/UserLogin.aspx?uid="+Uri.encode(username.getText().toString())+"&pwd="+Uri.encode(password.getText().toString())+"";//website url
                        kcpWebView.getSettings().setJavaScriptEnabled(true);
                        kcpWebView.loadUrl(siteURL);
                        // This inner client keeps page navigation inside the WebView and drives
                        // the form hiding and spinner callbacks below.
                        kcpWebView.setWebViewClient(new WebViewClient());
                    }else{
                        String customHtml = "<html><body><h1></h1><h3 style='color:red'>Error...!</h3><p>No network detected. Please turn on your mobile data or WiFi</p></body></html>";
                        kcpWebView.loadData(customHtml, "text/html", "UTF-8");
                    }
                }
            }
        });


    }

    //check if the network connection is available or not
    public boolean isOnline() {
        // Counts as online only when an active network exists and reports both connected and
        // available. Otherwise it loads an offline page, hides the spinner and form, and shows the
        // WebView, then returns false.
        boolean connected = false;
        ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
            connected = true;
        }else{
            String customHtml = "<html><body><h1></h1><h3 style='color:red'>Error...!</h3><p>No network detected. Please turn on your Mobile data or WiFi</p></body></html>";
            kcpWebView.loadData(customHtml, "text/html", "UTF-8");
            progressBar.setVisibility(View.GONE);
            regularLogBtn.setVisibility(View.GONE);
            username.setVisibility(View.GONE);
            password.setVisibility(View.GONE);
            kcpWebView.setVisibility(View.VISIBLE);
        }
        return connected;
    }

    //Back pressed method for webview
    @Override
    public void onBackPressed() {
        // Steps back through pages visited in the WebView; the activity closes only when there is
        // no history left.
        if(kcpWebView.canGoBack() == true) {
            kcpWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Declared as an inner class so it can reach the activity's views. Its simple name matches the
     * framework class, so the superclass is written with its full package.
     */
    public class WebViewClient extends android.webkit.WebViewClient{

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
            // Runs for every page load, including redirects, so the current field text is
            // rewritten each time. commit writes synchronously before the form is hidden.
            SharedPreferences sp = getSharedPreferences("key", MODE_PRIVATE);
            SharedPreferences.Editor sedt = sp.edit();
            sedt.putString("textUsername_KCP",username.getText().toString());
            sedt.putString("txtPassword_KCP",password.getText().toString());
            sedt.commit();
            regularLogBtn.setVisibility(View.GONE);
            username.setVisibility(View.GONE);
            password.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The WebView is revealed only once a page has finished, and the spinner is hidden at
            // the same point.
            kcpWebView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            //hide elements if page loading is done...!
            regularLogBtn.setVisibility(View.GONE);
            username.setVisibility(View.GONE);
            password.setVisibility(View.GONE);
        }
    }
}
