package callbacks;

import android.os.Handler;
import android.os.Message;

import emoji.EmojiLoader;

/**
 * The callback of the main-thread Handler that layout 5 of an EmojiLoader builds. It handles no
 * message itself, so each one goes on to the Handler.
 */
public final class MainHandlerCallback implements Handler.Callback {
    public final EmojiLoader loader;

    public MainHandlerCallback(EmojiLoader loader) {
        this.loader = loader;
    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }
}
