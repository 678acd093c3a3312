/*
 * Edits the signed-in user's name and headline, sends both in one EditPersonEvent, and hears
 * PersonEditedEvent only while the screen is resumed. Only a 200 answer with a body is stored: it
 * replaces the authenticated user through ContentHelper and closes the screen. Any other answer
 * shows a toast and lets the user retry.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SlideBackActivity;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.service.PersonService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Edits the signed-in user's name and headline through PersonService. Once the server has
 * saved them, the updated person (with the old token) becomes the signed-in user and the screen
 * closes. Without a user it closes at once.
 */
public class ProfileEditActivity extends SlideBackActivity {

    private Person user;
    private EditText editName;
    private EditText editHeadline;
    private Button buttonSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = GlobalContents.getGlobalContents(this).getAuthenticatedUser();
        if (user == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_profile_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle(getString(R.string.more_title_profile_edit));

        editName = (EditText) findViewById(R.id.editName);
        editHeadline = (EditText) findViewById(R.id.editHeadline);
        buttonSave = (Button) findViewById(R.id.buttonSave);
        // Filled only on a fresh start, so after recreation the fields keep what the user had
        // typed, which EditText restores itself.
        if (savedInstanceState == null) {
            editName.setText(user.getName() == null ? "" : user.getName());
            editHeadline.setText(user.getHeadline() == null ? "" : user.getHeadline());
        }
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editName.getText().toString().trim();
                // The name is trimmed first, so a name of only spaces counts as empty and nothing
                // is sent. The headline may be empty.
                if (name.isEmpty()) {
                    ToastHelper.make(R.string.more_toast_name_required, ProfileEditActivity.this);
                    return;
                }
                // Disabled until the answer arrives, so only one save is in flight at a time.
                buttonSave.setEnabled(false);
                EventBus.getDefault().post(new PersonService.EditPersonEvent(user, name, editHeadline.getText().toString().trim()));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    protected void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonEdited(PersonService.PersonEditedEvent ev) {
        // Re-enabled before anything else, so every outcome, including failure, allows another
        // save.
        buttonSave.setEnabled(true);
        Person person = ev.response == null ? null : ev.response.body();
        // A missing response, a status other than 200, or an empty body all count as failure.
        if (ev.response == null || ev.response.code() != 200 || person == null) {
            ToastHelper.make(R.string.toastNetworkError, this);
            return;
        }
        if (person.getTokenID() == null) {
            // When the answer has no token, the old one is copied so the stored user keeps the
            // token the requests use.
            person.setTokenID(user.getTokenID());
        }
        ContentHelper.getContentHelper(this).insertAuthenticatedUser(person, this);
        ToastHelper.make(R.string.more_toast_profile_saved, this);
        finish();
    }
}
