/*
 * Scans incoming SMS messages for bodies that contain any of a fixed set of verification phrases.
 * For each such body, it hands the last 4-to-6-digit number to the listener set through
 * setFeedback. PDUs from the broadcast extras are decoded one by one. When no listener is set,
 * matching messages are dropped.
 */
package com.mi.vtalk.business.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSMessageReceivedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context _context, Intent _intent) {
        if (_intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {

            SmsMessage[] smsMessages;
            SmsManager.getDefault();
            Bundle bundle = _intent.getExtras();

            if (bundle != null) {
                // Each entry of the "pdus" extra is a raw byte array, decoded in order into one
                // SmsMessage.
                Object[] pdus = (Object[]) bundle.get("pdus");
                smsMessages = new SmsMessage[pdus.length];
                for (int i = 0; i < pdus.length; i++) {
                    byte[] pdu = (byte[]) pdus[i];
                    smsMessages[i] = SmsMessage.createFromPdu(pdu);
                }
                if (smsMessages != null) {
                    for (SmsMessage smsMessage : smsMessages) {
                        if (smsMessage != null) {
                            try {
                                String msg = smsMessage.getMessageBody();
                                // Messages without a matching phrase are skipped; a matching body
                                // with no digit group passes an empty string.
                                if (isMsgFromMiServer(msg)) {
                                    if (feedback != null) {
                                        feedback.onSMSReceived(fetchCode(msg));
                                    }

                                }
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }


    }

    public void setFeedback(SMSReceivedFeedBack value) {
        feedback = value;
    }

    /**
     * Holds a single listener; each setFeedback replaces the previous one, and null turns delivery
     * off.
     */
    private SMSReceivedFeedBack feedback;

    public static interface SMSReceivedFeedBack {
        public void onSMSReceived(String smsContent);
    }

    private String fetchCode(String msg) {
        String codes = "";
        if (!TextUtils.isEmpty(msg)) {
            try {
                ArrayList<String> list = new ArrayList<String>();
                // For example, in "code 1234 ref 98765" both groups match and 98765 is returned. A
                // run of 1234567 yields 123456, because the possessive quantifier takes six digits
                // and the leftover 7 is too short. The result is an empty string when nothing
                // matches.
                Pattern pagePattern = Pattern.compile("[0-9]{4,6}+");
                Matcher pageMatcher = pagePattern.matcher(msg);
                // the last 4-6 digit group wins
                while (pageMatcher.find()) {
                    codes = pageMatcher.group(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return codes;
    }

    private boolean isMsgFromMiServer(String msg) {
        return !TextUtils.isEmpty(msg) && (msg.contains("多聊驗證碼") || msg.contains("多聊验证码") || msg.contains("視頻電話驗證碼") || msg.contains("视频电话验证码")
                || msg.contains("小米帐号注册") || msg.contains("Mi Video Call Code"));
    }
}
