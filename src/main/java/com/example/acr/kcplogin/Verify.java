/*
 * Checks a six-digit code against the one passed in from OTPLogin, either typed by the user or
 * taken from a local broadcast with action KCP. On a match it opens the portal's verification page
 * for the mobile number in a WebView. onCreate shows a waiting dialog that a timer dismisses after
 * one minute, reads the two extras and requests the SMS permissions. The receiver is registered in
 * onResume, removed in onPause, and removes itself after its first broadcast. btnVrifyClk, the
 * receiver and loadWebLogin all go through isOnline, which replaces the input views with an
 * offline page when there is no network.
 */
package com.example.acr.kcplogin;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Verify extends AppCompatActivity {
    /**
     * Both values are set once from the intent extras in onCreate, and every match check compares
     * against OTPFromPreviousActivity.
     */
    private String OTPFromPreviousActivity, MobileNo;
    private WebView kcpWebView;
    private String siteURL;
    private ProgressBar progressBar;
    private EditText OTPCode;
    private Button verifyBtn;
    /**
     * Created and shown in onCreate. Several later paths dismiss it whether or not the timer has
     * already done so; dismissing a dialog that is not showing does nothing.
     */
    private AlertDialog dlg;
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    String enteredOTP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);

        progressBar = findViewById(R.id.webviewProgress);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Please wait a minute...");
        builder.setMessage("Trying to detect the code automatically!");
        builder.setCancelable(true);

        dlg = builder.create();
        // The dialog can be cancelled with Back but not by a touch outside it.
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();

        // The Timer runs its task on its own background thread. After 60000 ms (one minute) it
        // dismisses the dialog and cancels itself so that the thread ends.
        final Timer tmr = new Timer();
        tmr.schedule(new TimerTask() {
            @Override
            public void run() {
                // Dialog.dismiss hands the work to the dialog's own thread when it is called from
                // this background thread.
                dlg.dismiss();
                tmr.cancel();
            }
        }, 60000);

        //get the OTP code and mobile number passed from the previous screen
        Bundle gt = getIntent().getExtras();
        // The screen expects OTPLogin to have put both keys into the extras.
        OTPFromPreviousActivity = gt.getString("OTP_Code");
        MobileNo = gt.getString("Mobile_Number");

        // The result is not acted on. When permissions are missing, the system prompt appears and
        // setup continues either way.
        if(checkAndRequestPermissions())
        {
            //carry on the normal flow, as the case of permissions granted
        }

        OTPCode = findViewById(R.id.txtCode);
        verifyBtn = findViewById(R.id.verifyButton);
        kcpWebView = findViewById(R.id.kcpWebView);

        //webview visibility gone
        kcpWebView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

    }

    //get the text box value and compare with the OTP code and set attribute
    public void btnVrifyClk(View view)
    {
        try
        {
            InputMethodManager  imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
        }catch (Exception ignored)
        {

        }
        enteredOTP = OTPCode.getText().toString().trim();
        // Anything other than exactly six characters after trimming is rejected with a field error
        // and focus.
        if(enteredOTP.length()!= 6)
        {
            OTPCode.requestFocus();
            OTPCode.setError("Enter a valid mobile number");
        }
        else
        {
            // The typed code must equal the code OTPLogin extracted. On a mismatch the waiting
            // dialog is closed and a snackbar is shown.
            if(enteredOTP.equals(OTPFromPreviousActivity.toString()))
            {
                // When offline, this call has already dismissed the dialog and shown the offline
                // page, so nothing more is done here.
                if (isOnline()) {
                    loadWebLogin(OTPFromPreviousActivity, MobileNo);
                }
            }
            else
            {
                dlg.dismiss();
                showSnackbar("Invalid Verification Code");
            }
        }
    }

    /**
     * Collects only the SMS permissions not yet granted, in the order receive, read, send, and
     * asks for them in one prompt. It returns true only when all three are already granted. For
     * example, if only READ_SMS is granted, the prompt asks for RECEIVE_SMS and SEND_SMS and the
     * method returns false.
     */
    private boolean checkAndRequestPermissions() {
        int permissionSendMessage = ContextCompat.checkSelfPermission(this,
                Manifest.permission.SEND_SMS);
        int receiveSMS = ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS);
        int readSMS = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (receiveSMS != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECEIVE_SMS);
        }
        if (readSMS != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_SMS);
        }
        if (permissionSendMessage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.SEND_SMS);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    @Override
    public void onResume() {
        // Listens only for in-process local broadcasts with action KCP. Pairing this with the
        // unregister in onPause limits listening to the time the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver((receiver),
                new IntentFilter("KCP")
        );
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver may already have removed itself in onReceive; LocalBroadcastManager simply
        // returns when asked to remove a receiver it does not hold.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits delivery to KCP; this check repeats it without regard to
            // case.
            if (intent.getAction().equalsIgnoreCase("KCP")) {
                String message = intent.getStringExtra("message");
                //get the code from the alert message
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
                // Takes the first run of six consecutive digits, so a message reading "Your code
                // is 482193." gives 482193. That value is shown in the input field before it is
                // compared.
                Pattern p = Pattern.compile("(|^)\\d{6}");
                Matcher code = p.matcher(message);
                if (code.find()) {
                    OTPCode.setText(code.group(0));
                    String OTPFromServer = code.group(0);

                    // If the message has no six-digit run, neither branch runs and nothing visible
                    // happens.
                    if(OTPFromServer.equals(OTPFromPreviousActivity))
                    {
                        if (isOnline()) {
                            loadWebLogin(OTPFromPreviousActivity, MobileNo);
                        }else{
                            String customHtml = "<html><body><h1></h1><h3 style='color:red'>Error...!</h3><p>No network detected. Please turn on your mobile data or WiFi</p></body></html>";
                            kcpWebView.loadData(customHtml, "text/html", "UTF-8");
                        }
                    }
                    else
                    {
                        dlg.dismiss();
                        showSnackbar("Automatic Verification Faild");
                    }
                }
            }
        }
    };

    public void showSnackbar(String str){
        Snackbar.make(findViewById(android.R.id.content),
                str,
                Snackbar.LENGTH_LONG).setActionTextColor(getResources().getColor(R.color.colorAccent)).show();
    }

    //check if the network connection is available or not
    public boolean isOnline(){
        // When offline, this dismisses the waiting dialog, hides the code field and button, and
        // shows an offline page. Callers therefore only need the returned flag.
        boolean connected = false;
        ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
            connected = true;
        }else{
            String customHtml = "<html><body><h1></h1><h3 style='color:red'>Error...!</h3><p>No network detected. Please turn on your Mobile data or WiFi</p></body></html>";
            kcpWebView.loadData(customHtml, "text/html", "UTF-8");
            dlg.dismiss();
            OTPCode.setVisibility(View.GONE);
            verifyBtn.setVisibility(View.GONE);
            kcpWebView.setVisibility(View.VISIBLE);
        }
        return connected;
    }

    @Override
    public void onBackPressed() {
        // Steps back through WebView history first, and leaves the screen only when there is none.
        if(kcpWebView.canGoBack() == true) {
            kcpWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the verification page address from the mobile number alone, appended unencoded as a
     * query parameter, and opens it with JavaScript enabled.
     */
    public void loadWebLogin(String otp, String mobile)
    {
        try
        {
            InputMethodManager  imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
        }catch (Exception ignored)
        {

        }
        // Callers check isOnline before this call, so this second check only matters if the
        // network drops in between.
        if (isOnline()) {
            dlg.dismiss();
            siteURL = "http://portal.example/VerifyAndroidLogin.aspx?mobile="+mobile+"";//website url
            kcpWebView.getSettings().setJavaScriptEnabled(true);
            kcpWebView.loadUrl(siteURL);
            // This inner client keeps page navigation inside the WebView and drives the view
            // changes below.
            kcpWebView.setWebViewClient(new WebViewClient());
        }else{
            dlg.dismiss();
            String customHtml = "<html><body><h1></h1><h3 style='color:red'>Error...!</h3><p>No network detected. Please turn on your mobile data or WiFi</p></body></html>";
            kcpWebView.loadData(customHtml, "text/html", "UTF-8");
        }
    }

    /**
     * This client saves nothing. It hides the code field and button while a page loads, then
     * reveals the WebView and hides the spinner when the page finishes.
     */
    public class WebViewClient extends android.webkit.WebViewClient{

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
            verifyBtn.setVisibility(View.GONE);
            OTPCode.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            kcpWebView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            verifyBtn.setVisibility(View.GONE);
            OTPCode.setVisibility(View.GONE);
        }
    }
}
