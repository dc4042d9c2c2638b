package androidx.activity.result;

import android.telephony.SmsMessage;

/**
 * Holds a received SMS and its decoded body while the reply filter reads them.
 */
public final class MultipartSmsMessage {
    public final int kind;
    public SmsMessage message;
    public String fullMessageBody;

    public MultipartSmsMessage(int kind) {
        this.kind = kind;
    }
}
