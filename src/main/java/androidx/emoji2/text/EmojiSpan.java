package androidx.emoji2.text;

/**
 * Marks one emoji sequence in a text with the emoji that the loader's index matched there.
 */
public final class EmojiSpan {
    public final EmojiMetadata metadata;

    public EmojiSpan(EmojiMetadata metadata) {
        this.metadata = metadata;
    }
}
