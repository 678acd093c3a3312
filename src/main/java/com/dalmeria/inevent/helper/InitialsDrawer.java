package com.dalmeria.inevent.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.Locale;

/**
 * Draws the avatar shown where a person has no picture: a coloured circle with the person's
 * initials.
 */
public class InitialsDrawer {

    private static final int SIZE = 128;

    // The circle's colour is picked from these by the name, so one person always gets the same one.
    private static final int[] COLORS = {
            0xFF1565C0, 0xFF2E7D32, 0xFFC62828, 0xFF6A1B9A, 0xFFEF6C00, 0xFF00838F, 0xFF4E342E, 0xFF37474F
    };

    public static Bitmap draw(Context ctx, String name) {
        String initials = initials(name);

        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        circle.setColor(COLORS[(initials.hashCode() & 0x7fffffff) % COLORS.length]);
        canvas.drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f, circle);

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setTextSize(SIZE * 0.4f);
        text.setTextAlign(Paint.Align.CENTER);
        // The text is centred vertically on the circle's centre.
        float y = SIZE / 2f - (text.descent() + text.ascent()) / 2f;
        canvas.drawText(initials, SIZE / 2f, y, text);

        return bitmap;
    }

    /**
     * The first letter of the first word and of the last word, upper-cased: "Ana Maria Souza" gives
     * "AS", "Ana" gives "A", "+ 3" gives "+3". A null or blank name gives "".
     */
    static String initials(String name) {
        if (name == null)
            return "";
        String[] words = name.trim().split("\\s+");
        if (words.length == 0 || words[0].isEmpty())
            return "";
        String result = firstLetter(words[0]);
        if (words.length > 1)
            result += firstLetter(words[words.length - 1]);
        return result.toUpperCase(Locale.getDefault());
    }

    private static String firstLetter(String word) {
        return word.substring(0, Character.charCount(word.codePointAt(0)));
    }
}
