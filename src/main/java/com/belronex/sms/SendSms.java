package com.belronex.sms;

import android.telephony.SmsManager;
import android.util.Log;

public class SendSms {

    int MaxSmsLen = 160;
    /* Sends a single sms, truncated to the maximum length */
    public void sendSMSfromReceive (String phoneNumber, String message) {

        if (phoneNumber.length() <= 6) {
            Log.i("acme.sms_responder", "The phone number: \"" + phoneNumber + "\" is likely invalid");
        }
        if (message.length() >= MaxSmsLen) {
            Log.i("acme.sms_responder", "The message is longer than 160 chars and will be truncated");
            message = message.substring(0, MaxSmsLen);
        } else if (message.length() == 0) {
            Log.i("acme.sms_responder", "The message is empty. adding failover text");
            message = "empty sms";
        }
        Log.i("acme.sms_responder","begin send SMS to " + phoneNumber);

        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(phoneNumber, null, message, null, null);
        Log.i("acme.sms_responder", "SMS should be sent");
    }
}
