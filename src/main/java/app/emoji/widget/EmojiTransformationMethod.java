/*
 * Wraps another TransformationMethod and adds emoji processing to its output. getTransformation
 * applies the delegate first, if there is one, and then processes the whole result when the
 * processor's load state is 1; in edit mode the source is returned untouched. Focus changes are
 * only forwarded to the delegate.
 */
package app.emoji.widget;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import androidx.emoji2.text.EmojiProcessor;

public final class EmojiTransformationMethod implements TransformationMethod {
    public final TransformationMethod delegate;

    public EmojiTransformationMethod(TransformationMethod delegate) {
        this.delegate = delegate;
    }

    @Override
    public final CharSequence getTransformation(CharSequence source, View view) {
        if (view.isInEditMode()) {
            return source;
        } else {
            CharSequence transformed = source;
            if (this.delegate != null) {
                transformed = this.delegate.getTransformation(source, view);
            }

            source = transformed;
            // A null result from the delegate is returned as null without processing.
            if (transformed != null) {
                if (EmojiProcessor.get().getLoadState() == 1) {
                    source = EmojiProcessor.get().process(0, transformed.length(), transformed);
                }
            }

            return source;
        }
    }

    @Override
    public final void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
        if (this.delegate != null) {
            this.delegate.onFocusChanged(view, sourceText, focused, direction, previouslyFocusedRect);
        }

    }
}
