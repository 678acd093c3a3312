/*
 * Shows or hides the soft keyboard for an EditText after a 100 ms delay, posted to the activity's
 * main looper so the work runs on the UI thread. Each method gives the field focus first and skips
 * the keyboard call when the view has no window token.
 */
package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class SoftKeyboardHelper {

    public static void showKeyboardEditText(final EditText editText, final Activity activity) {

        Handler handler = new Handler(activity.getMainLooper());
        // Runs 100 ms later, so a field added just before the call may be attached by then; if it
        // is not, the null token check skips it.
        handler.postDelayed(new Runnable() {
            public void run() {

                if (editText != null) {

                    if (!editText.hasFocus()) {
                        editText.requestFocus();
                    }

                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    IBinder windowToken = editText.getWindowToken();

                    if (windowToken != null) {
                        // Shows the keyboard, and keeps it shown when it already is.
                        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        }, 100);
    }

    public static void hideKeyboardEditText(final EditText editText, final Activity activity) {

        Handler handler = new Handler(activity.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {

                if (editText != null) {

                    // Hiding also requests focus first, which can move focus onto this field
                    // before the keyboard is closed.
                    if (!editText.hasFocus()) {
                        editText.requestFocus();
                    }

                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    IBinder windowToken = editText.getWindowToken();

                    if (windowToken != null) {
                        // HIDE_NOT_ALWAYS does not close a keyboard that was shown with
                        // SHOW_FORCED.
                        inputMethodManager.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        }, 100);
    }
}
