package androidx.emoji2.text;

/**
 * Marks one emoji sequence in a text with the emoji that the loader's index matched there.
 */
public final class EmojiSpan {
    public final n_2 metadata;

    public EmojiSpan(n_2 metadata) {
        this.metadata = metadata;
    }
}
