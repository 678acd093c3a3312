package com.dalmeria.inevent.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog that shows its steps one after the other, each with a title and a view. A step added
 * with autoAdvance has no OK button: its view moves on by calling next() itself. next() on the
 * last step calls onComplete() and closes the dialog.
 */
public class StepDialog {

    private final Context context;
    private final List<Step> steps = new ArrayList<>();
    private OnStepChangedListener listener;
    private AlertDialog dialog;
    private FrameLayout container;
    private int current = 0;

    public StepDialog(Context context) {
        this.context = context;
    }

    public StepDialog addStep(String title, View view) {
        return addStep(title, view, false);
    }

    public StepDialog addStep(String title, View view, boolean autoAdvance) {
        steps.add(new Step(title, view, autoAdvance));
        return this;
    }

    public StepDialog setOnStepChangedListener(OnStepChangedListener listener) {
        this.listener = listener;
        return this;
    }

    /** Builds the dialog on the first step; show() it. */
    public AlertDialog create() {
        container = new FrameLayout(context);
        dialog = new AlertDialog.Builder(context)
                .setTitle(" ")
                .setView(container)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // Set here so that the button does not close the dialog by itself.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        next();
                    }
                });
                showStep();
            }
        });
        current = 0;
        return dialog;
    }

    /** Moves to the next step, or completes on the last one. */
    public void next() {
        if (current >= steps.size() - 1) {
            if (dialog != null) {
                dialog.dismiss();
            }
            if (listener != null) {
                listener.onComplete();
            }
            return;
        }
        current++;
        showStep();
        if (listener != null) {
            listener.onNext(steps.get(current));
        }
    }

    private void showStep() {
        if (dialog == null || steps.isEmpty()) {
            return;
        }
        Step step = steps.get(current);
        dialog.setTitle(step.title);
        container.removeAllViews();
        if (step.view.getParent() instanceof ViewGroup) {
            ((ViewGroup) step.view.getParent()).removeView(step.view);
        }
        container.addView(step.view);
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (ok != null) {
            ok.setVisibility(step.autoAdvance ? View.GONE : View.VISIBLE);
        }
    }

    public static class Step {
        public final String title;
        public final View view;
        public final boolean autoAdvance;

        public Step(String title, View view, boolean autoAdvance) {
            this.title = title;
            this.view = view;
            this.autoAdvance = autoAdvance;
        }
    }

    public interface OnStepChangedListener {
        void onNext(StepDialog.Step step);

        void onPrevious(StepDialog.Step step);

        void onComplete();
    }
}
