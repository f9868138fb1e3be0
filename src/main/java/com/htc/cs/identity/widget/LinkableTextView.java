package com.htc.cs.identity.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A {@link TextView} showing a text in which some parts are links. Each {@link LinkText} fills the
 * next {@code %s} placeholder of the text and is made clickable with its span.
 */
public class LinkableTextView extends TextView {
    private static final String PLACEHOLDER = "%s";

    /**
     * A text put into a placeholder, and the span that handles clicks on it.
     */
    public static class LinkText {
        private final String mText;
        private final ClickableSpan mSpan;

        /**
         * @param text The text to show.
         * @param span The span handling clicks on the text; {@code null} shows plain text.
         */
        public LinkText(String text, ClickableSpan span) {
            mText = text;
            mSpan = span;
        }
    }

    public LinkableTextView(Context context) {
        super(context);
    }

    public LinkableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Same as {@link #setLinkableText(String, LinkText...)} with the text of a string resource.
     */
    public void setLinkableText(int resId, LinkText... links) {
        setLinkableText(getContext().getString(resId), links);
    }

    /**
     * Shows the text with each link put into its {@code %s} placeholders in order. A link left
     * without a placeholder is made clickable where its text already stands in the text.
     *
     * @param text  The text with {@code %s} placeholders.
     * @param links The texts for the placeholders.
     */
    public void setLinkableText(String text, LinkText... links) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int from = 0;

        for (LinkText link : links) {
            int placeholder = text.indexOf(PLACEHOLDER, from);
            if (placeholder >= 0) {
                builder.append(text, from, placeholder);
                int start = builder.length();
                builder.append(link.mText);
                setSpan(builder, link, start);
                from = placeholder + PLACEHOLDER.length();
            } else {
                // No placeholder left: link the text where it already stands.
                builder.append(text, from, text.length());
                from = text.length();
                int start = builder.toString().indexOf(link.mText);
                if (start >= 0) {
                    setSpan(builder, link, start);
                }
            }
        }
        builder.append(text, from, text.length());

        setText(builder);
        // Clicks on the spans reach them only through a link movement method.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static void setSpan(SpannableStringBuilder builder, LinkText link, int start) {
        if (link.mSpan != null) {
            builder.setSpan(link.mSpan, start, start + link.mText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
