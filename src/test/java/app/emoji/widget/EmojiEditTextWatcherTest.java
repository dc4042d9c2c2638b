/*
 * Exercises EmojiEditTextWatcher attached to an EditText inside a Robolectric activity.
 * EmojiProcessor's static instance comes from init and gets its metadata when finishLoading is
 * called with the test loader. The spans helper renders emoji spans as "start-end:n", so each
 * assertion reads which ranges were spanned. The tests cover typing after loading, typing while
 * loading is still under way, and the cases where no processing happens.
 */
package app.emoji.widget;

import static androidx.emoji2.text.EmojiProcessorTest.loader;
import static androidx.emoji2.text.EmojiProcessorTest.spans;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import androidx.emoji2.text.EmojiProcessor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmojiEditTextWatcherTest {
    EditText editText;
    EmojiEditTextWatcher watcher;

    @Before
    public void attachEditText() {
        // The text field is placed in a live activity so that it counts as attached; the detached
        // view in the last test depends on this difference.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        editText = new EditText(activity);
        activity.setContentView(editText);
        watcher = new EmojiEditTextWatcher(editText);
        editText.addTextChangedListener(watcher);
    }

    @Test
    public void typedTextGetsSpansOverKnownSequencesOnly() {
        EmojiProcessor.init().finishLoading(loader());
        editText.append("hi 1 \uD83D\uDE00 \uD83D\uDC4D");
        editText.append("\uD83C\uDFFB");
        // "hi 1 " fills indices 0 to 4, the first emoji is the surrogate pair at 5-7, and the
        // thumbs-up plus its skin-tone modifier form one span at 8-12; the digit gets no span.
        assertEquals("5-7:3 8-12:1", spans(editText.getText()));
    }

    @Test
    public void whileLoadingTheSpanWatcherWaitsOnceAndTheTextIsProcessedWhenLoaded() {
        EmojiProcessor emoji = EmojiProcessor.init();
        editText.append("\uD83D\uDE00");
        editText.append(" \uD83D\uDC4D");
        editText.setSelection(2);
        assertEquals("", spans(editText.getText()));
        // Both appends happen while loading, yet the span watcher is registered as a callback only
        // once.
        assertEquals(1, emoji.callbacks.size());
        assertTrue(emoji.callbacks.contains(watcher.spanWatcher));
        emoji.finishLoading(loader());
        assertEquals("0-2:3 3-5:0", spans(editText.getText()));
        // Processing the text after loading leaves the cursor where setSelection placed it.
        assertEquals(2, editText.getSelectionStart());
    }

    @Test
    public void nothingIsProcessedWhenUnconfiguredDisabledOrDetached() {
        // Text appended while no processor exists, and text appended while the watcher is
        // disabled, both stay unspanned even after loading ends.
        EmojiProcessor.instance = null;
        editText.append("\uD83D\uDE00");
        EmojiProcessor emoji = EmojiProcessor.init();
        emoji.finishLoading(loader());
        watcher.enabled = false;
        editText.append("\uD83D\uDE00");
        assertEquals("", spans(editText.getText()));
        // A view that is not attached keeps its text when loading ends.
        EditText detached = new EditText(editText.getContext());
        detached.setText("\uD83D\uDE00");
        EmojiEditTextWatcher.refreshEmoji(detached, 1);
        assertEquals("", spans(detached.getText()));
    }
}
