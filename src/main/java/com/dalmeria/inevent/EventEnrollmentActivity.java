package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.EventService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * After the QR-code sign-in: enrols the signed-in user in int extra eventID and makes it the
 * current event; when boolean extra filled is false, the pre-qualification form comes first
 * (DialogFeedbackActivity); then EventActivity.
 */
public class EventEnrollmentActivity extends ToolbarActivity {

    private static final int REQUEST_PRE_QUALIFY = 1;

    private int eventID;
    private boolean filled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_enrollment);
        setToolbarTitle(getString(R.string.enrollment_title));

        eventID = getIntent().getIntExtra("eventID", -1);
        filled = getIntent().getBooleanExtra("filled", false);

        Person user = GlobalContents.getGlobalContents(this).getAuthenticatedUser();
        if (user == null || eventID == -1) {
            startActivity(new Intent(this, SignInActivity.class));
            finish();
            return;
        }

        EventBusHelper.register(EventBus.getDefault(), this);
        if (savedInstanceState == null) {
            Event event = new Event();
            event.setEventID(eventID);
            EventBus.getDefault().post(new EventService.EnrollEvent(user, event));
        }
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventEnrolled(EventService.EventEnrolledEvent ev) {
        if (ev.response == null || ev.response.body() == null) {
            // The user stays signed in; the start screen offers the events again.
            ToastHelper.make(R.string.toastNetworkError, this);
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        Event event = ev.response.body();
        event.saveToBD(this);
        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        globalContents.setCurrentEvent(event);
        globalContents.storeCurrentEventForSession();

        if (filled) {
            openEvent();
        } else {
            Intent intent = new Intent(this, DialogFeedbackActivity.class);
            intent.putExtra("eventID", eventID);
            intent.putExtra("preQualify", true);
            intent.putExtra("fullscreen", true);
            intent.putExtra("enrollment", true);
            startActivityForResult(intent, REQUEST_PRE_QUALIFY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PRE_QUALIFY) {
            openEvent();
        }
    }

    private void openEvent() {
        startActivity(new Intent(this, EventActivity.class));
        finish();
    }
}
