/*
 * Handles a broadcast that carries one 3GPP SMS PDU and decides whether it is the expected
 * registration reply. The PDU's user data is decoded as strict UTF-8 and stored with the parsed
 * message in a MultipartSmsMessage. The sender is checked against the registration number, and the
 * body's first two bytes are checked against a marker that depends on whether satellite mode is
 * on. A match sends an ordered foreground broadcast straight to AutoRegReceiver. An unparseable
 * PDU or user data that is not UTF-8 ends handling with nothing sent.
 */
package app.autoreg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.deviceinfo.AutoRegUtils;

import com.xiaomi.registration.autoregistration.AutoRegReceiver;

import androidx.activity.result.MultipartSmsMessage;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;

public final class AutoRegSmsReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Any other action, or a null intent, is ignored before any extra is read.
        if (intent == null || intent.getAction() == null || !intent.getAction().equals("com.xiaomi.autoreg.receivesms")) {
            return;
        }
        Log.d("AutoReg_SmsFilterService", "on receive autoRegSms");
        // A missing "pdu" extra skips decoding, and the later sender check then depends on
        // whatever message the new MultipartSmsMessage holds.
        byte[] autoRegSms = intent.getByteArrayExtra("pdu");
        MultipartSmsMessage multipartSmsMessage = new MultipartSmsMessage(0);
        StringBuilder fullMessage = new StringBuilder();
        // A decoder made this way reports malformed input instead of replacing it, so decode()
        // throws CharacterCodingException on bad bytes.
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
        if (autoRegSms != null) {
            // A null result means the bytes could not be parsed as a 3GPP PDU, and the whole
            // message is dropped.
            SmsMessage smsMessage = SmsMessage.createFromPdu(autoRegSms, "3gpp");
            if (smsMessage == null) {
                multipartSmsMessage = null;
            } else {
                if (multipartSmsMessage.message == null) {
                    multipartSmsMessage.message = smsMessage;
                }
                byte[] userData = smsMessage.getUserData();
                // The length check keeps userData[1] in range for the debug log.
                if (userData != null && userData.length > 1) {
                    Log.d("AutoReg_SmsFilterService", "getUserData is " + userData[1]);
                }
                String messageBody = null;
                try {
                    if (smsMessage.getUserData() != null) {
                        ByteBuffer buffer = ByteBuffer.wrap(smsMessage.getUserData());
                        Log.d("AutoReg_SmsFilterService", "The byteBuffer is " + buffer);
                        messageBody = decoder.decode(buffer).toString();
                        Log.d("AutoReg_SmsFilterService", "The byteBuffer body is " + messageBody);
                    }
                    if (messageBody != null) {
                        fullMessage.append(messageBody);
                    }
                    // The body is stored even when empty, for example when the PDU has no user
                    // data.
                    multipartSmsMessage.fullMessageBody = fullMessage.toString();
                    Log.d("AutoReg_SmsFilterService", "The byteBuffer fullMsg.fullMessageBody is " + multipartSmsMessage.fullMessageBody);
                } catch (CharacterCodingException e) {
                    // User data that is not valid UTF-8 drops the message
                    multipartSmsMessage = null;
                }
            }
        }
        boolean isMatchAutoRegNumber = false;
        if (multipartSmsMessage != null) {
            SmsMessage message = multipartSmsMessage.message;
            String fullMessageBody = multipartSmsMessage.fullMessageBody;
            if (message == null) {
                Log.e("AutoReg_SmsFilterService", "Unable to create SmsMessage from PDU, cannot determine originating number");
            } else {
                String originatingAddress = message.getOriginatingAddress();
                String networkCountryIso = context.getSystemService(TelephonyManager.class).getNetworkCountryIso();
                // With no network country ISO, PhoneNumberUtils has no region to normalise
                // against, so only the two exact spellings match, and "+8610659401" passes while
                // "008610659401" does not.
                boolean areSamePhoneNumber = "".equals(networkCountryIso) ? "10659401".equals(originatingAddress) || "+8610659401".equals(originatingAddress) : PhoneNumberUtils.areSamePhoneNumber("10659401", originatingAddress, networkCountryIso);
                Log.i("AutoReg_SmsFilterService", "networkCountryIso is " + networkCountryIso
                    + ", orgAddress = " + originatingAddress + ", areSamePhoneNumber = " + areSamePhoneNumber);
                if (areSamePhoneNumber) {
                    // The first two bytes of the body identify the registration reply
                    byte[] bodyBytes = fullMessageBody != null ? fullMessageBody.getBytes() : new byte[0];
                    if (bodyBytes.length < 2) {
                        isMatchAutoRegNumber = false;
                    } else if (AutoRegUtils.isSatelliteEnabled(context)) {
                        // In satellite mode a body starting with bytes 9 then 4 matches, while 3
                        // then 4 does not.
                        isMatchAutoRegNumber = bodyBytes[0] == 9 && bodyBytes[1] == 4;
                    } else {
                        isMatchAutoRegNumber = bodyBytes[0] == 3 && bodyBytes[1] == 4;
                    }
                }
            }
            Log.d("AutoReg_SmsFilterService", "The compare result is " + isMatchAutoRegNumber);
            if (isMatchAutoRegNumber) {
                Intent autoRegRec = new Intent("com.qualcomm.qti.action.SMS_AUTO_REGISTRATION");
                autoRegRec.putExtra("result", isMatchAutoRegNumber);
                // The slot comes from the incoming "phoneId" extra and falls back to 0.
                autoRegRec.putExtra("phone", intent.getIntExtra("phoneId", 0));
                autoRegRec.setFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                autoRegRec.setClass(context, AutoRegReceiver.class);
                context.sendOrderedBroadcast(autoRegRec, null);
            }
        }
    }
}
