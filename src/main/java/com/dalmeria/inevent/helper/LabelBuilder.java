/*
 * Renders a printable badge label for a person and writes it to an app-private image file. build
 * takes the printer settings, or a placeholder when none were given. createViewData then chooses
 * the title, subtitle and extra texts from the person according to the printer's field names.
 * buildView inflates the layout with or without a QR code and fills it, and buildFromView draws it
 * off-screen at a fixed size and saves it. The printer type string is read as a set of substring
 * flags: "qr" adds the QR code, "i" picks the inverse QR view, "s" keeps the subtitle and "e"
 * keeps the extra line.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.Person;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class LabelBuilder {

    /**
     * Settings from the printer. build replaces a null value with a placeholder, but buildView and
     * loadBitmapFromView read it directly, so callers going straight to those methods need a
     * non-null one.
     */
    private EventPrinter eventPrinter;

    /**
     * Opaque ARGB colours for set and unset QR modules.
     */
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    public LabelBuilder(EventPrinter eventPrinter) {
        this.eventPrinter = eventPrinter;
    }

    public File build(Context context, Person person) {

        if (eventPrinter == null) {
            eventPrinter = EventPrinter.placeholder();
        }

        ViewData viewData = createViewData(person);
        View view = buildView(context, viewData);
        return buildFromView(context, view);
    }

    /**
     * Every call overwrites the same file, label.jpg, in the app's private files directory, so
     * each label replaces the one before. Returns null for a null view or after an IOException.
     */
    public File buildFromView(Context context, View view) {
        File file = null;
        if (view == null) return null; // buildView gives null when the QR code cannot be encoded

        try {
            FileOutputStream fos = context.openFileOutput("label.jpg", Context.MODE_PRIVATE);

            Bitmap bmp = loadBitmapFromView(view);
            // PNG is lossless, so the quality argument 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);

            fos.close();

            file = context.getFileStreamPath("label.jpg");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    private ViewData createViewData(Person person) {
        ViewData viewData = new ViewData();

        // The QR payload is the person id with "_1" appended; for example, id 42 gives "42_1".
        viewData.qrcode = person.getPersonID() + "_1";
        // Known field names map to the matching person property. Any other name that contains
        // "feedback" takes the feedback title, and anything else falls back to the name.
        switch (eventPrinter.getTitleField()) {
            case "name":
                viewData.title = person.getName();
                break;
            case "role":
                viewData.title = person.getRole();
                break;
            case "company":
                viewData.title = person.getCompany();
                break;
            case "headline":
                viewData.title = person.getHeadline();
                break;
            default:
                if (eventPrinter.getTitleField().contains("feedback")) {
                    viewData.title = person.getFeedbackTitle();
                } else {
                    viewData.title = person.getName();
                }
                break;
        }

        // Same mapping for the subtitle, except that there is no headline case and the fallback is
        // the headline rather than the name.
        switch (eventPrinter.getSubtitleField()) {
            case "name":
                viewData.subtitle = person.getName();
                break;
            case "role":
                viewData.subtitle = person.getRole();
                break;
            case "company":
                viewData.subtitle = person.getCompany();
                break;
            default:
                if (eventPrinter.getSubtitleField().contains("feedback")) {
                    viewData.subtitle = person.getFeedbackSubtitle();
                } else {
                    viewData.subtitle = person.getHeadline();
                }
                break;
        }

        // Unknown names resolve to the feedback extra or the headline.
        switch (eventPrinter.getExtraField()) {
            case "name":
                viewData.extra = person.getName();
                break;
            case "role":
                viewData.extra = person.getRole();
                break;
            case "company":
                viewData.extra = person.getCompany();
                break;
            default:
                if (eventPrinter.getExtraField().contains("feedback")) {
                    viewData.extra = person.getFeedbackExtra();
                } else {
                    viewData.extra = person.getHeadline();
                }
                break;
        }
        Log.d("VIEWDATA", "extra is " + viewData.extra);
        Log.d("PERSON", "feedbackExtra is " + person.getFeedbackExtra());

        return viewData;
    }

    public View buildView(Context context, ViewData viewData) {
        View view;

        String type = eventPrinter.getType();
        String align = eventPrinter.getAlign();

        ImageView qrCodeImageView = null;

        // Because these are substring tests, one type string can turn on several features at once.
        if (type.contains("qr")) {
            view = LayoutInflater.from(context).inflate(R.layout.label_with_qr, null, false);
            if (type.contains("i")) {
                qrCodeImageView = (ImageView) view.findViewById(R.id.qrCodeInverse);
                view.findViewById(R.id.qrCode).setVisibility(View.GONE);
            } else {
                qrCodeImageView = (ImageView) view.findViewById(R.id.qrCode);
                view.findViewById(R.id.qrCodeInverse).setVisibility(View.GONE);

            }
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.label_without_qr, null, false);
        }

        TextView title = (TextView) view.findViewById(R.id.title);
        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        TextView extra = (TextView) view.findViewById(R.id.extra);

        String sTitle = viewData.title;
        String sSubtitle = viewData.subtitle;
        String sExtra = viewData.extra;

        // Blank or missing texts are shown as "-" so that no line is left empty.
        if (sTitle == null || sTitle.trim().equals("")) {
            sTitle = "-";
        }

        if (sSubtitle == null || sSubtitle.trim().equals("")) {
            sSubtitle = "-";
        }

        if (sExtra == null || sExtra.trim().equals("")) {
            sExtra = "-";
        }

        // The title is limited to 40 characters and the other lines to 50, using reduce.
        sTitle = reduce(sTitle, 40);
        sSubtitle = reduce(sSubtitle, 50);
        sExtra = reduce(sExtra, 50);

        title.setText(sTitle);
        subtitle.setText(sSubtitle);
        extra.setText(sExtra);

        // If the encoder throws WriterException, the whole view is dropped. An unsupported format
        // gives a null bitmap instead, which leaves the image view empty.
        if (type.contains("qr")) {
            qrCodeImageView.setVisibility(View.VISIBLE);

            try {
                Bitmap qrCodeBitmap = encodeAsBitmap(viewData.qrcode, BarcodeFormat.QR_CODE, 800, 800);
                qrCodeImageView.setImageBitmap(qrCodeBitmap);
            } catch (WriterException e) {
                e.printStackTrace();
                return null;
            }
        }

        // Any align value other than "left" or "right" keeps the gravity set in the layout.
        if (align.equals("left")) {
            title.setGravity(Gravity.START);
            subtitle.setGravity(Gravity.START);
            extra.setGravity(Gravity.START);
        } else if (align.equals("right")) {
            title.setGravity(Gravity.END);
            subtitle.setGravity(Gravity.END);
            extra.setGravity(Gravity.END);
        }

        if (!type.contains("s")) {
            subtitle.setVisibility(View.GONE);
        }

        // Without the extra line and without a QR code, the layout is set to 400 px tall, matching
        // the 400 px bitmap height that loadBitmapFromView uses for that case.
        if (!type.contains("e")) {
            extra.setVisibility(View.GONE);

            if (!type.contains("qr")) {
                View layout = view.findViewById(R.id.layout);
                layout.getLayoutParams().height = 400;
            }
        }

        return view;
    }

    // Shortens the text by turning words into initials, last word first, until it fits or every
    // word is an initial
    private String reduce(String text, int maxLength) {
        // For example, with maxLength 15, "alpha beta gamma delta" (22 characters) becomes "alpha
        // beta gamma d" (18) and then "alpha beta g d" (14). The result can still exceed maxLength
        // once every word is a single letter, and runs of spaces produce empty parts, which are
        // skipped.
        while (text.length() > maxLength) {
            // Arrays.asList gives a fixed-size list backed by the array, which still allows the
            // set and reverse calls used here.
            List<String> nameParts = Arrays.asList(text.split(" "));
            Collections.reverse(nameParts);

            boolean reduced = false;
            for (int i=0; i < nameParts.size(); i++) {
                String part = nameParts.get(i);
                if (part.length() > 1) {
                    nameParts.set(i, part.substring(0, 1));
                    reduced = true;
                    break;
                }
            }
            if (!reduced) break;

            Collections.reverse(nameParts);
            text = TextUtils.join(" ", nameParts);
        }
        return text;
    }

    private Bitmap loadBitmapFromView(View v) {
        int width;
        int height;

        // The bitmap is 1542 px wide in every case. Its height depends on the type: 1350 with a QR
        // code, 500 with an extra line, and 400 otherwise.
        if (eventPrinter.getType().contains("qr")) {
            width = 1542;
            height = 1350;
        } else if (eventPrinter.getType().contains("e")) {
            width = 1542;
            height = 500;
        } else {
            width = 1542;
            height = 400;
        }

        // The view is never attached to a window, so it must be measured and laid out by hand at
        // the exact bitmap size before draw; otherwise it has no size to draw at.
        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(bitmap);
        v.layout(0, 0, width, height);
        v.draw(c);

        return bitmap;
    }

    /**
     * Returns null for null contents or for a format the writer rejects.
     */
    private Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {
        String contentsToEncode = contents;
        if (contentsToEncode == null) {
            return null;
        }
        Map<EncodeHintType, Object> hints = null;
        // A character-set hint is passed only when a character above 0xFF appears; otherwise the
        // encoder uses its own default.
        String encoding = guessAppropriateEncoding(contentsToEncode);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contentsToEncode, format, img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        // The matrix dimensions are read back from the result rather than assumed to be the
        // requested 800 by 800.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        // Pixels are filled row by row at index y * width + x, the order setPixels expects with a
        // stride equal to width.
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Returns "UTF-8" at the first character above 0xFF, and null when there is none.
     */
    private String guessAppropriateEncoding(CharSequence contents) {
        // Very crude at the moment
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Plain holder for the label texts and the QR payload. buildView is public, so callers can
     * fill one directly instead of going through createViewData.
     */
    public static class ViewData {
        public String qrcode;
        public String title;
        public String subtitle;
        public String extra;
    }

}
