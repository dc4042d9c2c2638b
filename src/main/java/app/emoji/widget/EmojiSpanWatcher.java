package app.emoji.widget;

import android.widget.EditText;

import java.util.function.IntConsumer;

/**
 * Waits for emoji loading to end, then reprocesses its EditText's whole text.
 */
public final class EmojiSpanWatcher implements IntConsumer {
    public final EditText editText;

    public EmojiSpanWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void accept(int loadState) {
        EmojiEditTextWatcher.refreshEmoji(this.editText, loadState);
    }
}
