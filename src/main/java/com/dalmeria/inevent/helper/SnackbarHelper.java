/*
 * Shows long snackbars on a given anchor view, either in the default look or with the background
 * recoloured from a colour resource. The coloured variants all end in show, which makes the
 * snackbar, tints its view and displays it.
 */
package com.dalmeria.inevent.helper;

import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.dalmeria.inevent.R;

/**
 * Snackbars on any view of a screen: plain, with an action, or coloured for error, warning and
 * success. A null anchor (a screen without the view) shows nothing.
 */
public class SnackbarHelper {

    public static void make(View anchor, @StringRes int res) {
        if (anchor == null) return;
        Snackbar.make(anchor, res, Snackbar.LENGTH_LONG).show();
    }

    public static void make(View anchor, @StringRes int res, @StringRes int actionText,
                            View.OnClickListener action) {
        if (anchor == null) return;
        Snackbar.make(anchor, res, Snackbar.LENGTH_LONG).setAction(actionText, action).show();
    }

    public static void error(View anchor, @StringRes int res) {
        // Checked here as well as in show, because the string is resolved from the anchor's
        // context before show is reached.
        if (anchor == null) return;
        show(anchor, anchor.getContext().getString(res), Snackbar.LENGTH_LONG, R.color.snackbar_error);
    }

    /**
     * duration is passed straight to Snackbar.make, e.g. Snackbar.LENGTH_LONG; the null check on
     * anchor is left to show.
     */
    public static void error(View anchor, String text, int duration) {
        show(anchor, text, duration, R.color.snackbar_error);
    }

    public static void warning(View anchor, String text, int duration) {
        show(anchor, text, duration, R.color.snackbar_warning);
    }

    public static void success(View anchor, String text, int duration) {
        show(anchor, text, duration, R.color.snackbar_success);
    }

    public static void success(View anchor, @StringRes int res) {
        if (anchor == null) return;
        show(anchor, anchor.getContext().getString(res), Snackbar.LENGTH_LONG, R.color.snackbar_success);
    }

    private static void show(View anchor, String text, int duration, @ColorRes int color) {
        if (anchor == null) return;
        Snackbar snackbar = Snackbar.make(anchor, text, duration);
        // ContextCompat turns the colour resource id into a colour value before it is applied to
        // the snackbar's own view.
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(anchor.getContext(), color));
        snackbar.show();
    }
}
