package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.PersonService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.sql.SQLException;

/**
 * Writes a message: extra TARGET MESSAGE_ACTIVITY with LECTURE (lecture id) or MESSAGE_PERSON with
 * PERSON (person id).
 * The target's name is read from the Lecture or Person table, else the person is loaded through
 * PersonService; Send hands the text to EventService, and the server puts it among the
 * notifications of the person, or of the people enrolled in the lecture.
 */
public class SendMessageActivity extends ToolbarActivity {

    private Integer lectureID;
    private Integer personID;
    private TextView targetName;
    private EditText editMessage;
    private View buttonSend;
    private View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_message);
        targetName = findViewById(R.id.targetName);
        editMessage = findViewById(R.id.editMessage);
        buttonSend = findViewById(R.id.buttonSend);
        progressBar = findViewById(R.id.progressBar);
        EventBusHelper.register(EventBus.getDefault(), this);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        DatabaseHelper dh = ContentHelper.getDbHelper(this);
        try {
            if (getIntent().getIntExtra("TARGET", 0) == Constants.MESSAGE_ACTIVITY) {
                lectureID = getIntent().getIntExtra("LECTURE", 0);
                Lecture lecture = dh.getLectureDao().queryForId(lectureID);
                targetName.setText(lecture != null ? lecture.getName() : "");
            } else {
                personID = getIntent().getIntExtra("PERSON", 0);
                Person person = dh.getPersonDao().queryForId(personID);
                if (person != null) {
                    targetName.setText(person.getName());
                } else if (globalContents.getAuthenticatedUser() != null) {
                    EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(globalContents.getAuthenticatedUser(),
                            globalContents.getCurrentEvent(), personID));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    private void send() {
        String message = editMessage.getText().toString().trim();
        if (message.length() == 0) {
            editMessage.setError(getString(R.string.send_message_empty));
            return;
        }
        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        if (globalContents.getAuthenticatedUser() == null) {
            EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
            return;
        }
        setSending(true);
        EventBus.getDefault().post(new EventService.SendMessageEvent(globalContents.getAuthenticatedUser(),
                globalContents.getCurrentEvent(), personID, lectureID, message));
    }

    private void setSending(boolean sending) {
        buttonSend.setEnabled(!sending);
        progressBar.setVisibility(sending ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPerson(PersonService.PersonEvent ev) {
        Person person = ev.response.body();
        if (person != null && personID != null && person.getPersonID() == personID) {
            targetName.setText(person.getName());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageSent(EventService.MessageSentEvent ev) {
        setSending(false);
        if (ev.response != null && ev.response.isSuccessful()) {
            ToastHelper.make(R.string.send_message_sent, this);
            finish();
        } else {
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
        }
    }
}
