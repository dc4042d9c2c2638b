package androidx.emoji2.text;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;

import java.util.function.IntConsumer;

import emoji.EmojiLoader;

import support.collections.ArraySet;

/**
 * The emoji processor that the widgets call. init makes the instance, loading until
 * finishLoading hands it the loader; all calls belong on the main thread.
 */
public final class EmojiProcessor {
    public static volatile EmojiProcessor instance;

    public EmojiLoader loader;

    /** 0 loading, 1 loaded, 2 failed; 3 (loading not started) is also taken as not ended. */
    public int state;

    /** The IntConsumers waiting for loading to end; a callback registered twice waits once. */
    public final ArraySet callbacks = new ArraySet();

    /** Makes the configured instance, in state 0 until finishLoading. */
    public static EmojiProcessor init() {
        instance = new EmojiProcessor();
        return instance;
    }

    /** The configured instance, or null before init. */
    public static EmojiProcessor get() {
        return instance;
    }

    public int getLoadState() {
        return this.state;
    }

    /**
     * Ends loading: with a loader the state becomes 1, without one (the load failed) 2. Then each
     * waiting callback gets the state, once.
     */
    public void finishLoading(EmojiLoader loader) {
        this.loader = loader;
        this.state = loader != null ? 1 : 2;
        Object[] waiting = this.callbacks.toArray();
        this.callbacks.clear();
        for (Object callback : waiting) {
            ((IntConsumer) callback).accept(this.state);
        }
    }

    /**
     * Puts an EmojiSpan over each emoji sequence of the loader's index within [start, end) of
     * text, taking the longest sequence at each place. A Spannable gets the spans in place, after
     * its EmojiSpans touching the range are taken off and the range widened over them; other text
     * comes back as a new SpannableString when anything matched, else as it is.
     */
    public CharSequence process(int start, int end, CharSequence text) {
        Spannable spannable = null;
        if (text instanceof Spannable) {
            spannable = (Spannable) text;
            // One char either side also catches the spans that only touch the range.
            int from = Math.max(start - 1, 0);
            int to = Math.min(end + 1, text.length());
            for (EmojiSpan span : spannable.getSpans(from, to, EmojiSpan.class)) {
                start = Math.min(start, spannable.getSpanStart(span));
                end = Math.max(end, spannable.getSpanEnd(span));
                spannable.removeSpan(span);
            }
        }
        EmojiTrieNode root = (EmojiTrieNode) this.loader.tertiary;
        int at = start;
        while (at < end) {
            // Walks the trie from at, remembering the last node that ends an emoji.
            EmojiMetadata found = null;
            int foundEnd = at;
            EmojiTrieNode node = root;
            int next = at;
            while (next < end && node != null) {
                int codepoint = Character.codePointAt(text, next);
                node = (EmojiTrieNode) node.children.get(codepoint);
                next += Character.charCount(codepoint);
                if (node != null && node.metadata != null) {
                    found = node.metadata;
                    foundEnd = next;
                }
            }
            if (found == null) {
                at += Character.charCount(Character.codePointAt(text, at));
                continue;
            }
            if (spannable == null) {
                spannable = new SpannableString(text);
            }
            spannable.setSpan(new EmojiSpan(found), at, foundEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            at = foundEnd;
        }
        return spannable != null ? spannable : text;
    }

    /**
     * Runs callback, an IntConsumer taking the state loading ended in, once loading ends: now
     * when it has already ended.
     */
    public void registerInitCallback(IntConsumer callback) {
        if (this.state == 1 || this.state == 2) {
            callback.accept(this.state);
        } else {
            this.callbacks.add(callback);
        }
    }
}
