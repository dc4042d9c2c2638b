/*
 * Text watcher that runs emoji processing over text typed or pasted into an EditText.
 * onTextChanged processes only the changed range when the processor's load state is 1; for states
 * 0 and 3 it registers a lazily created EmojiSpanWatcher as the processor's init callback instead.
 * refreshEmoji reprocesses the whole text for state 1 and then puts the selection back.
 */
package app.emoji.widget;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiProcessor;

public final class EmojiEditTextWatcher implements TextWatcher {
    public final EditText editText;

    /**
     * When false, onTextChanged does no work at all.
     */
    public boolean enabled;

    public final boolean skipEmoji;

    /**
     * Created on first need and reused, so repeated edits register the same callback object.
     */
    public EmojiSpanWatcher spanWatcher;

    public EmojiEditTextWatcher(EditText editText) {
        this.editText = editText;
        this.skipEmoji = false;
        this.enabled = true;
    }

    public static void refreshEmoji(EditText text, int loadState) {
        if (loadState == 1) {
            if (text != null && text.isAttachedToWindow()) {
                Editable editable = text.getEditableText();
                int selectionStart = Selection.getSelectionStart(editable);
                int selectionEnd = Selection.getSelectionEnd(editable);
                EmojiProcessor.get().process(0, editable == null ? 0 : editable.length(), editable);
                // Restores the selection read before processing, using whichever ends are
                // non-negative; for example, start 3 and end -1 put the caret at 3.
                if (selectionStart >= 0 && selectionEnd >= 0) {
                    Selection.setSelection(editable, selectionStart, selectionEnd);
                } else if (selectionStart >= 0) {
                    Selection.setSelection(editable, selectionStart);
                } else if (selectionEnd >= 0) {
                    Selection.setSelection(editable, selectionEnd);
                }

            }
        }
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        if (!this.editText.isInEditMode()) {
            boolean skip;
            if (this.enabled) {
                // Skip while emoji support is not configured, unless skipEmoji is set
                skip = !this.skipEmoji && EmojiProcessor.instance == null;
            } else {
                skip = true;
            }

            // Only insertions or same-length replacements (before <= count) on Spannable text are
            // processed; pure deletions are skipped.
            if (!skip && before <= count && text instanceof Spannable) {
                int loadState = EmojiProcessor.get().getLoadState();
                if (loadState != 0) {
                    if (loadState == 1) {
                        // Processes just the inserted range; pasting 4 characters at offset 10
                        // covers 10 up to 14.
                        EmojiProcessor.get().process(start, start + count, text);
                        return;
                    }

                    // Load states other than 0, 1 and 3 end here with no action.
                    if (loadState != 3) {
                        return;
                    }
                }

                EmojiProcessor emoji = EmojiProcessor.get();
                if (this.spanWatcher == null) {
                    this.spanWatcher = new EmojiSpanWatcher(this.editText);
                }
                emoji.registerInitCallback(this.spanWatcher);
            }
        }
    }
}
