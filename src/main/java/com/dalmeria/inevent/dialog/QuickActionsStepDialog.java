package com.dalmeria.inevent.dialog;

import android.content.Context;

import com.dalmeria.inevent.content.Lecture;

/**
 * The quick actions' step dialog: the first step picks the lecture the action is for.
 */
public class QuickActionsStepDialog extends StepDialog {

    private Lecture lecture;

    public QuickActionsStepDialog(Context context) {
        super(context);
    }

    public Lecture getLecture() {
        return lecture;
    }

    public void setLecture(Lecture lecture) {
        this.lecture = lecture;
    }
}
