package com.example.acr.kcplogin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;

//hands the text of each incoming SMS on to Verify, which looks for the code in it
public class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            Intent message = new Intent("KCP");
            message.putExtra("message", sms.getMessageBody());
            LocalBroadcastManager.getInstance(context).sendBroadcast(message);
        }
    }
}
