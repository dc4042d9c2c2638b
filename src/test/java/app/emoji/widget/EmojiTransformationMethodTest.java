/*
 * Checks that EmojiTransformationMethod first applies its delegate, here single-line mode, which
 * turns the newline into a space, and adds emoji spans only once the processor has finished
 * loading. With a null delegate the source text is kept unchanged and still gets its spans.
 */
package app.emoji.widget;

import static androidx.emoji2.text.EmojiProcessorTest.loader;
import static androidx.emoji2.text.EmojiProcessorTest.spans;
import static org.junit.Assert.assertEquals;

import android.text.method.SingleLineTransformationMethod;
import android.widget.TextView;

import androidx.emoji2.text.EmojiProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmojiTransformationMethodTest {

    @Test
    public void returnsProcessedTextOnlyWhenLoadedAfterTheDelegate() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        EmojiTransformationMethod method = new EmojiTransformationMethod(SingleLineTransformationMethod.getInstance());
        String source = "a\n\uD83D\uDE00";
        EmojiProcessor emoji = EmojiProcessor.init();
        CharSequence loading = method.getTransformation(source, view);
        // While loading is under way, the delegate's change is applied but no spans are added.
        assertEquals("a \uD83D\uDE00", loading.toString());
        assertEquals("", spans(loading));
        emoji.finishLoading(loader());
        CharSequence loaded = method.getTransformation(source, view);
        assertEquals("a \uD83D\uDE00", loaded.toString());
        // The emoji follows "a ", so its surrogate pair spans indices 2 to 4.
        assertEquals("2-4:3", spans(loaded));
        CharSequence undelegated = new EmojiTransformationMethod(null).getTransformation(source, view);
        assertEquals(source, undelegated.toString());
        assertEquals("2-4:3", spans(undelegated));
    }
}
