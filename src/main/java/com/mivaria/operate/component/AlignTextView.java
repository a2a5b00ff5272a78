/*
 * Turns an HTML string into styled, justified text. setAlignText parses it, swaps each link span
 * for a clickable span over the same range, and installs a movement method so taps reach those
 * spans. Each tap reports the link's href to the listener stored by setOnALabelClick.
 */
package com.mivaria.operate.component;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

/**
 * A justified TextView for HTML text whose {@code <a>} labels are clickable: a click hands the
 * label's href to the listener set by setOnALabelClick.
 */
public class AlignTextView extends TextView {

    private AlListener<String> labelListener;

    public AlignTextView(Context context) {
        super(context);
    }

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the HTML text in the given colour (a colour id), with lineSpacing dp between lines and
     * textSize in sp.
     */
    public void setAlignText(String html, int colorId, float lineSpacing, int textSize) {
        setTextColor(Res.getColor(colorId));
        // lineSpacing is converted from dp to pixels and added to each line with a multiplier of
        // 1. For example, 4 dp on a density-2 screen adds 8 px.
        setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lineSpacing, getResources().getDisplayMetrics()), 1f);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // Justification exists only from Android O; on older versions the text keeps normal
        // alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html));
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            String label = span.getURL();
            // Each clickable span takes the same start, end and flags as the link it replaces, and
            // captures that link's own URL.
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // The listener is read at click time, so it may be set after the text. With
                    // none set, taps do nothing.
                    if (labelListener != null) {
                        labelListener.onFinished(new AlResult<>(0, true, "", label));
                    }
                }
            }, text.getSpanStart(span), text.getSpanEnd(span), text.getSpanFlags(span));
            // Removing the URLSpan stops its own click handling, which would open the link through
            // an intent, so only the listener sees the tap.
            text.removeSpan(span);
        }
        setText(text);
        // Without a LinkMovementMethod the text view does not pass touches to clickable spans.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setOnALabelClick(AlListener<String> listener) {
        this.labelListener = listener;
    }
}
