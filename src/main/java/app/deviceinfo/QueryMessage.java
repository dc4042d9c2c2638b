/*
 * Pairs a query string with the Message to reply to, read back from Message.obj.
 */
package app.deviceinfo;

import android.os.Message;

public final class QueryMessage
{
    public final String query;
    public final Message replyTo;

    public QueryMessage(Message message, String query)
    {
        this.query = query;
        replyTo = message;
    }
}
