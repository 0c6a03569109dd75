/*
 * Asks for a mobile number, sends it to the portal's OTP endpoint through Volley, and on success
 * opens Verify with the number and the six-digit code found in the reply. The button handler
 * checks the length, hides the keyboard, shows the spinner and calls isOnline before
 * requestForOTP. The response and error listeners both hide the spinner again. A single
 * RequestQueue is created on the first request and stopped in onDestroy. A text link opens
 * MainActivity for the username and password login.
 */
package com.example.acr.kcplogin;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OTPLogin extends AppCompatActivity {
    private ProgressBar progressBar;
    private Button generateOTPBtn;
    private EditText mobileTxt;
    private TextView RegularLoginLink;
    /**
     * Stays null until the first OTP request and is reused after that; onDestroy checks for null
     * before stopping it.
     */
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otplogin);

        progressBar = findViewById(R.id.webviewProgress);
        mobileTxt = findViewById(R.id.txtMobileNo);
        generateOTPBtn = findViewById(R.id.generateOTPButton);
        RegularLoginLink = findViewById(R.id.otpLoginTextView);

        progressBar.setVisibility(View.GONE);

        RegularLoginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
        });


        generateOTPBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a minimum length of ten characters after trimming is enforced. Longer input
                // and non-digit characters pass through to the server.
                if(mobileTxt.getText().toString().trim().length() < 10) {
                    mobileTxt.requestFocus();
                    mobileTxt.setError("Enter a valid mobile number");
                }
                else{
                    try
                    {
                        InputMethodManager  imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
                    }catch (Exception ignored)
                    {

                    }
                    //Progressbar visibility enabled until loading process is completed.
                    progressBar.setVisibility(View.VISIBLE);

                    if (isOnline()) {
                        requestForOTP();
                    }else{
                        // No request will be sent to end the spinner shown above, so it is hidden
                        // here.
                        progressBar.setVisibility(View.GONE);
                        showSnackbar("No network detected. Please turn on your Mobile data or WiFi");

                    }
                }
            }
        });
    }


    /**
     * Sends a single GET and handles the reply on the main thread. Volley delivers both listeners
     * there, which is why they can touch views directly.
     */
    private void requestForOTP(){
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        // The trimmed number is appended without encoding, so 9876543210 ends the query as
        // mobile=9876543210.
        String URL = "http://portal.example/SendOTP.aspx?mobile="+mobileTxt.getText().toString().trim()+"";

        StringRequest otpRequest = new StringRequest(Request.Method.GET, URL,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        // response
                        progressBar.setVisibility(View.GONE);
                        // Success is detected by a substring match. The code is the first run of
                        // six consecutive digits in the reply, so a reply holding 4821937 yields
                        // 482193.
                        if( response.contains("OTP Generated"))
                        {
                            String OTP = null;
                            Pattern p = Pattern.compile("(|^)\\d{6}");
                            Matcher code = p.matcher(response);
                            if (code.find())
                            {
                                OTP = code.group(0);
                            }
                            // Verify reads these two extras back under the same key names.
                            Intent verifyIntent = new Intent(OTPLogin.this, Verify.class);
                            Bundle params = new Bundle();
                            params.putString("OTP_Code", OTP.trim());
                            params.putString("Mobile_Number", mobileTxt.getText().toString().trim());
                            verifyIntent.putExtras(params);
                            startActivity(verifyIntent);
                        }
                        else if(response.equals("invalid"))
                        {
                            // Only an exact "invalid" reply gets a message; any other reply just
                            // hides the spinner.
                            showSnackbar("Invalid Mobile Number");
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        progressBar.setVisibility(View.GONE);
                        // Failures are only logged, so the user sees the spinner disappear with no
                        // message.
                        Log.d("ErrorResponse", String.valueOf(error));
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("mobile", mobileTxt.getText().toString());

                return params;
            }
        };
        // An initial timeout of 0 ms is handed to the HTTP connection, which treats zero as no
        // time limit. Volley's default retry count and backoff multiplier are kept.
        otpRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(otpRequest);
    }

    @Override
    protected void onDestroy() {
        if (queue != null) {
            // Stopping halts the queue's dispatcher threads, so requests still waiting are not
            // processed after the activity ends.
            queue.stop();
        }
        super.onDestroy();
    }

    //check if the network connection is available or not
    public boolean isOnline(){
        // Every branch assigns the result. When offline, the snackbar is shown here before false
        // is returned.
        boolean result = true;
        ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
            result = true;
        }else{
            showSnackbar("No network detected. Please turn on your Mobile data or WiFi");
            result = false;
        }
        return result;
    }

    public void showSnackbar(String str){
        // Anchors on the activity's root content view so it can be called from any listener. The
        // message stays up for the long duration.
        Snackbar.make(findViewById(android.R.id.content),
                str,
                Snackbar.LENGTH_LONG).setActionTextColor(getResources().getColor(R.color.colorAccent)).show();
    }
}
