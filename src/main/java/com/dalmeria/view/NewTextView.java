package com.dalmeria.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * The app's text view, used for tag chips, schedule rows and glyph icons. Built in code, it takes
 * a font weight and a text size.
 */
public class NewTextView extends TextView {

    public static final int FONT_MEDIUM = 2;

    /**
     * @param font FONT_MEDIUM, or any other value for the regular weight
     * @param textSizeSp the text size in sp
     */
    public NewTextView(Context context, int font, int textSizeSp) {
        super(context);
        if (font == FONT_MEDIUM)
            setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
    }

    public NewTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
