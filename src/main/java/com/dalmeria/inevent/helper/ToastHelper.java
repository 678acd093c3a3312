/*
 * Shows a short-length toast in the given context, from either a string resource id or ready text.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.Toast;

/**
 * Short toasts.
 */
public class ToastHelper {

    public static void make(@StringRes int res, Context ctx) {
        Toast.makeText(ctx, res, Toast.LENGTH_SHORT).show();
    }

    public static void make(String text, Context ctx) {
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }
}
