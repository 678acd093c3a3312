package com.dalmeria.inevent;

import android.os.Bundle;
import android.widget.TextView;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.SlideBackActivity;

/**
 * For staff: what an on-site check-in or beacon unit needs for this event, shown as text to copy
 * into the unit: the event id, the server address and the staff member's token.
 */
public class RaspberryConfigurationActivity extends SlideBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_text);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle(getString(R.string.more_title_unit));
        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        Event event = globalContents.getCurrentEvent();
        Person user = globalContents.getAuthenticatedUser();
        ((TextView) findViewById(R.id.text)).setText(getString(R.string.more_text_unit,
                event == null ? 0 : event.getEventID(), NetworkHelper.getBaseUrl(),
                user == null ? "" : user.getTokenID()));
    }
}
