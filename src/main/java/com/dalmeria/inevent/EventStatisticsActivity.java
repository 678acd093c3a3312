package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.CheckInOutService;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Check-in counts of the current event, for access controllers: who is present now, and how many
 * check-ins and check-outs there were. Loaded through CheckInOutService on every resume.
 */
public class EventStatisticsActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_statistics);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.qrcode_title_event_statistics);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        Person user = globalContents.getAuthenticatedUser();
        Event event = globalContents.getCurrentEvent();
        if (user == null || event == null) {
            finish();
            return;
        }
        EventBus.getDefault().post(new CheckInOutService.LoadStatisticsEvent(user.getTokenID(), event.getEventID()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStatistics(CheckInOutService.StatisticsEvent ev) {
        if (ev.jsonResponse == null) {
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
            return;
        }
        JsonObject self = ev.jsonResponse.self;
        ((TextView) findViewById(R.id.textPresent)).setText(String.valueOf(self.get("present").getAsInt()));
        ((TextView) findViewById(R.id.textCheckIns)).setText(String.valueOf(self.get("checkIns").getAsInt()));
        ((TextView) findViewById(R.id.textCheckOuts)).setText(String.valueOf(self.get("checkOuts").getAsInt()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
