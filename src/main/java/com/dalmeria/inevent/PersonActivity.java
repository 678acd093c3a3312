/*
 * Shows a person from the local table. When the row is absent and both a signed-in user and a
 * current event exist, it falls back to a server request; otherwise the screen stays empty. The
 * EventBus registration lasts from that request to onDestroy, and onPerson draws an answer only
 * when it carries the requested id. In send-message mode the result code itself carries the chosen
 * person's id.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.dalmeria.inevent.helper.SlideBackActivity;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.service.PersonService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.sql.SQLException;

/**
 * One person, from int extra personID: picture, name and headline, read from the Person table,
 * else loaded for the current event through PersonService. With boolean extra sendMessage (the
 * event home, request 3) it closes with RESULT_OK, or with the person's id as the result code when
 * Send message is clicked.
 */
public class PersonActivity extends SlideBackActivity {

    private int personID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        personID = getIntent().getIntExtra("personID", -1);
        // -1 means there was no personID extra, so there is nothing to show.
        if (personID == -1) {
            finish();
            return;
        }
        if (getIntent().getBooleanExtra("sendMessage", false)) {
            // RESULT_OK is the answer when the user just backs out. The button replaces it with
            // the person id, so person 42 yields result code 42. RESULT_OK is -1 and
            // RESULT_CANCELED is 0, so the caller tells the cases apart by those values.
            setResult(RESULT_OK);
            View send = findViewById(R.id.buttonSendMessage);
            send.setVisibility(View.VISIBLE);
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(personID);
                    finish();
                }
            });
        }

        Person person = null;
        try {
            person = ContentHelper.getDbHelper(this).getPersonDao().queryForId(personID);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (person != null) {
            show(person);
        } else {
            GlobalContents globalContents = GlobalContents.getGlobalContents(this);
            Person user = globalContents.getAuthenticatedUser();
            Event event = globalContents.getCurrentEvent();
            if (user != null && event != null) {
                // Registered before posting and kept until onDestroy, so the answer is still
                // delivered while the screen is paused.
                EventBusHelper.register(EventBus.getDefault(), this);
                EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(user, event, personID));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    private void show(Person person) {
        ImageView image = findViewById(R.id.image);
        TextView name = findViewById(R.id.name);
        TextView headline = findViewById(R.id.headline);

        // The initials bitmap shows at once and stays when there is no image URL. When there is
        // one, the loader is given the same view to fill.
        image.setImageBitmap(InitialsDrawer.draw(this, person.getName()));
        if (person.getImage() != null && person.getImage().length() > 0) {
            GlobalContents.getGlobalContents(this).getImageLoader(person.getImage(), image);
        }
        name.setText(person.getName());
        headline.setText(person.getHeadline());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(person.getName());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPerson(PersonService.PersonEvent ev) {
        Person person = ev.response.body();
        // PersonEvent answers other requests as well: only this person is taken.
        if (person != null && person.getPersonID() == personID) {
            show(person);
        } else if (person == null) {
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonError(PersonService.PersonErrorEvent ev) {
        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
    }
}
