/*
 * Tests EmojiProcessor against a loader of four emoji sequences. process should span the longest
 * known sequence at each place inside the given range, hand back an unspanned string unchanged,
 * and span a Spannable in place without stacking spans. Init callbacks should wait for loading and
 * then run once, or run at once if loading is already done, and they receive the load state.
 * spans() turns the found spans into one string, so each result is checked with a single
 * comparison.
 */
package androidx.emoji2.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import emoji.EmojiLoader;
import emoji.EmojiLoaderTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmojiProcessorTest {

    /** An index of 👍 (0), 👍🏻 (1), keycap 1 (2) and 😀 (3). */
    public static EmojiLoader loader() {
        // Each sequence's index is its position in this argument list.
        return new EmojiLoader(Typeface.DEFAULT, EmojiLoaderTest.metadata(new int[] {0x1F44D}, new int[] {0x1F44D, 0x1F3FB},
                new int[] {0x31, 0x20E3}, new int[] {0x1F600}));
    }

    /** The EmojiSpans of text in order, as "start-end:index". */
    public static String spans(CharSequence text) {
        if (!(text instanceof Spanned)) {
            return "";
        }
        Spanned spanned = (Spanned) text;
        EmojiSpan[] found = spanned.getSpans(0, text.length(), EmojiSpan.class);
        // Sorting by start makes the string independent of the order in which getSpans returns
        // spans.
        Arrays.sort(found, (a, b) -> spanned.getSpanStart(a) - spanned.getSpanStart(b));
        StringBuilder out = new StringBuilder();
        for (EmojiSpan span : found) {
            out.append(spanned.getSpanStart(span)).append('-').append(spanned.getSpanEnd(span)).append(':').append(span.metadata.index).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void spansTheLongestKnownSequenceAtEachPlaceWithinTheRange() {
        EmojiProcessor emoji = EmojiProcessor.init();
        emoji.finishLoading(loader());
        // Offsets: "a" 0, 👍🏻 1-5, space 5, "1" 6, space 7, 👍 8-10, keycap 1 10-12, 😀 12-14. The
        // "1" at 6 is followed by a space, so it forms no keycap and gets no span.
        String text = "a\uD83D\uDC4D\uD83C\uDFFB 1 \uD83D\uDC4D1\u20E3\uD83D\uDE00";
        CharSequence result = emoji.process(0, text.length(), text);
        assertEquals(text, result.toString());
        assertEquals("1-5:1 8-10:0 10-12:2 12-14:3", spans(result));
        // The range 6-11 holds 👍 at 8-10, but keycap 1 runs to 12, past the end, so only 8-10:0 is
        // spanned.
        assertEquals("8-10:0", spans(emoji.process(6, 11, text)));
        String plain = "x 1 y";
        // With nothing to span, the same instance comes back.
        assertSame(plain, emoji.process(0, plain.length(), plain));
    }

    @Test
    public void aSpannableGetsSpansInPlaceAndASequenceThatGrowsGetsOneSpan() {
        EmojiProcessor emoji = EmojiProcessor.init();
        emoji.finishLoading(loader());
        SpannableStringBuilder text = new SpannableStringBuilder("\uD83D\uDC4D x");
        assertSame(text, emoji.process(0, text.length(), text));
        emoji.process(0, text.length(), text);
        // The second pass left the single span from the first rather than adding another.
        assertEquals("0-2:0", spans(text));
        text.insert(2, "\uD83C\uDFFB");
        emoji.process(2, 4, text);
        // Adding the tone makes 👍🏻. Processing only 2-4 still yields one span covering 0-4 with
        // index 1, and the old 0-2 span is gone.
        assertEquals("0-4:1", spans(text));
    }

    @Test
    public void callbacksWaitOnceForLoadingToEndThenRunAtOnce() {
        List states = new ArrayList();
        IntConsumer callback = states::add;
        EmojiProcessor emoji = EmojiProcessor.init();
        assertSame(emoji, EmojiProcessor.get());
        assertEquals(0, emoji.getLoadState());
        emoji.registerInitCallback(callback);
        emoji.registerInitCallback(callback);
        // Registering the same callback twice before loading ends results in only one call, shown
        // by the single 1 below.
        assertTrue(states.isEmpty());
        emoji.finishLoading(loader());
        assertEquals(1, emoji.getLoadState());
        assertEquals(Arrays.asList(1), states);
        // Once loading is done, a newly registered callback runs at once with state 1.
        emoji.registerInitCallback(callback);
        assertEquals(Arrays.asList(1, 1), states);

        EmojiProcessor failed = EmojiProcessor.init();
        failed.registerInitCallback(callback);
        // A null loader counts as a failed load: the state becomes 2 and waiting callbacks receive
        // 2.
        failed.finishLoading(null);
        assertEquals(2, failed.getLoadState());
        assertEquals(Arrays.asList(1, 1, 2), states);
    }
}
