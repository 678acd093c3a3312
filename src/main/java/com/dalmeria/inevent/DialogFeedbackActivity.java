/*
 * Shows a feedback questionnaire for an event, activity, meeting or single feedback id, either
 * inside an alert dialog or as a full-screen layout, and sends the user's answers back. onCreate
 * reads the ids from the intent, checks the signed-in user and the database row, records a
 * tracking entry, builds the container and then calls loadFeedback, which posts a request on the
 * default EventBus and shows a progress dialog. Results come back to the @Subscribe methods on the
 * main thread, and these run only between onResume and onPause, while the activity is registered.
 * handleFeedbackResult turns the response into dataList and addViews builds one row per question;
 * each row's listeners write the answer straight into its Data.value. The Done or OK button
 * validates those values and sendFeedback posts them; the answer response then closes the
 * activity.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SoftKeyboardHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.service.FeedbackService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Response;

public class DialogFeedbackActivity extends ToolbarActivity {

    /**
     * Request code a caller can use when starting this activity for a pre-qualify form; it has the
     * same number as the result code below but a different role.
     */
    public static final int REQ_PREQUALIFY_FEEDBACK = 16;

    /**
     * Result set by loadFeedback when an event is loaded with preQualify, before the response
     * arrives.
     */
    public static final int RES_PREQUALIFY_FEEDBACK_OK = 16;

    /**
     * Stays null in full-screen mode; handleFeedbackResult and handleAnswerFeedbackReponse use
     * that null to tell the two modes apart.
     */
    private AlertDialog alertDialog;
    /**
     * Comes from whichever layout setup created it, so a setup method must run before any result
     * is handled. validateFeedback finds question titles in it by tag.
     */
    private LinearLayout layoutContent;
    private ProgressBar progressBar;
    private boolean preQualify;
    /**
     * The load and send phases each have their own progress dialog, so dismissing one never hides
     * the other.
     */
    private ProgressDialog getFeedbackProgressDialog;
    private ProgressDialog sendFeedbackProgressDialog;

    private Tracking tracking;
    /**
     * Stays null until a response with a body arrives. Each Data.value is the live answer, kept up
     * to date by the row listeners.
     */
    private List<Data> dataList;
    /**
     * The four ids default to -1, which every check in this class treats as "not given".
     */
    private int eventID;
    private int activityID;
    private int feedbackID;
    private int meetingID;
    private Person user;
    private CompanyTool companyTool;
    /**
     * Set only from the intent. It changes the up icon, the result code and how back closes the
     * activity.
     */
    private boolean enrollment = false;
    private boolean fullscreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        tracking = Tracking.getInstance(this);
        companyTool = GlobalContents.getCompanyTool(this);

        eventID = getIntent().getIntExtra("eventID", -1);
        activityID = getIntent().getIntExtra("activityID", -1);
        feedbackID = getIntent().getIntExtra("feedbackID", -1);
        meetingID = getIntent().getIntExtra("meetingID", -1);
        preQualify = getIntent().getBooleanExtra("preQualify", false);
        enrollment = getIntent().getBooleanExtra("enrollment", false);
        fullscreen = getIntent().getBooleanExtra("fullscreen", false);

        // Needs at least one id. The else block keeps setup from running after finish(), because
        // finish() does not end onCreate.
        if (eventID == -1 && activityID == -1 && feedbackID == -1 && meetingID == -1) {

            Log.d("DialogFeedbackActivity", "no id to work with");
            finish();

        } else {

            GlobalContents contents = GlobalContents.getGlobalContents(this);

            user = contents.getAuthenticatedUser();
            if (user == null) {

                Log.d("DialogFeedbackActivity", "no user to work with");
                finish();

            } else {

                DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
                try {

                    // Checked in the order event, activity, meeting. A feedbackID given alone
                    // matches none of these, so it records no tracking and goes straight to setup
                    // and load.
                    if (eventID != -1) {

                        Dao<Event, Integer> eventDao = helper.getEventDao();
                        Event event = eventDao.queryForId(eventID);
                        // The return is needed because finish() only schedules closing; without it
                        // the form would still be built and requested for a missing row.
                        if (event == null) {
                            finish();
                            return;
                        }

                        tracking.track(new Tracking.Data(event.getEventID(), "action/feedback/event",
                                event.getEventID(), (new Date()).getTime()));

                    } else if (activityID != -1) {

                        Dao<Lecture, Integer> lectureDao = helper.getLectureDao();
                        Lecture lecture = lectureDao.queryForId(activityID);

                        // Activity and meeting tracking are tagged with the current event from
                        // GlobalContents, not with a row from the database.
                        Event event = contents.getCurrentEvent();
                        if (lecture == null || event == null) {
                            finish();
                            return;
                        }

                        tracking.track(new Tracking.Data(event.getEventID(), "action/feedback/activity",
                                lecture.getActivityID(), (new Date()).getTime()));

                    } else if (meetingID != -1) {

                        Dao<Meeting, Integer> dao = helper.getMeetingDao();
                        Meeting meeting = dao.queryForId(meetingID);

                        Event event = contents.getCurrentEvent();
                        if (meeting == null || event == null) {
                            Log.d("DialogFeedbackActivity", "no meeting to work with");
                            finish();
                            return;
                        }

                        tracking.track(new Tracking.Data(event.getEventID(), "action/feedback/meeting",
                                meeting.getMeetingID(), (new Date()).getTime()));

                    }

                    // Setup comes before loadFeedback because handleFeedbackResult writes into
                    // layoutContent and progressBar, which only setup assigns.
                    if (fullscreen)
                        setupFullscreenForFeedback();
                    else
                        setupDialogForFeedback();

                    loadFeedback();

                } catch (SQLException e) {
                    e.printStackTrace();
                    finish();
                }

            }

        }

    }

    private void setupFullscreenForFeedback() {

        setContentView(R.layout.activity_feedback);

        layoutContent = findViewById(R.id.layoutContent);
        progressBar = findViewById(R.id.progressBar);

        // The Done button takes the same validate-then-send path as the dialog's OK button.
        Button btnDone = findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionSendFeedback();
            }
        });

        // The title is the company's "preQualify" tab text, falling back to the local string.
        getSupportActionBar().setTitle(companyTool.getTabText("preQualify", getString(R.string.prequalify)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // RESULT_OK is set here, but if preQualify and eventID are also set, loadFeedback later
        // replaces it. For example, with enrollment, preQualify and eventID 5, the caller receives
        // 16 instead of RESULT_OK (-1).
        if (enrollment) {
            setResult(Activity.RESULT_OK);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.m_ic_action_cancel_light);
        }

    }

    /**
     * The dialog is only built here. handleFeedbackResult shows it once a non-empty list has been
     * rendered, so the user never sees an empty form.
     */
    private void setupDialogForFeedback() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.IneventThemes_ThemeDialog);

        View view = getLayoutInflater().inflate(R.layout.dialog_feedback_with_message, null);
        layoutContent = view.findViewById(R.id.layoutContent);
        progressBar = view.findViewById(R.id.progressBar);

        builder.setView(view);
        builder.setTitle(getString(R.string.rating));
        // A null listener lets the button be created now. onShow then replaces its click handling
        // so that OK no longer dismisses the dialog on its own.
        builder.setPositiveButton(getString(R.string.buttonOk), null);
        builder.setNegativeButton(getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                finish();

            }
        });

        alertDialog = builder.create();
        // Outside touches are ignored so a stray tap cannot throw away typed answers. Back still
        // cancels, and that closes the activity.
        alertDialog.setCanceledOnTouchOutside(false);
        // Back cancels the dialog like its Cancel button.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // Looks up the first answerText in the dialog view, which belongs to the first
                // row. The keyboard opens only if that row is a visible text question.
                if (dialogInterface instanceof AlertDialog) {
                    AlertDialog alert = (AlertDialog) dialogInterface;
                    View answerText = alert.findViewById(R.id.answerText);
                    // Only when the first row's text field is the one shown.
                    if (answerText != null && answerText instanceof MaterialEditText && answerText.getVisibility() == View.VISIBLE) {
                        MaterialEditText editText = (MaterialEditText) answerText;
                        SoftKeyboardHelper.showKeyboardEditText(editText, DialogFeedbackActivity.this);
                    }
                }

                // Replace the default listener so the dialog stays open when validation fails
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        actionSendFeedback();
                    }
                });

            }
        });

    }

    /**
     * Stops at the first required field that is unanswered. That field's title turns red, and
     * every title checked before it is reset to the normal color. Titles after it keep whatever
     * color they had. A text answer is unanswered when it is blank after trimming. For every other
     * type, an empty value or "0" counts as unanswered (for BOOL only an empty value).
     */
    private boolean validateFeedback() {

        // No form loaded (null body), nothing to check.
        if (dataList == null) return true;

        for (Data data : dataList) {

            boolean empty;

            // Example: TEXT "  " is unanswered, INTEGER "0" (no stars) is unanswered, MULTIPLE ""
            // is unanswered, and BOOL "0" counts as answered.
            if (data.type == TYPE.TEXT)
                empty = data.value.trim().equals("");
            else
                // "0" is the answer No for BOOL, not a missing answer.
                empty = data.value.isEmpty() || (data.type != TYPE.BOOL && data.value.equals("0"));

            // The title view was tagged in addViews with Data.getTag(). For feedbackID 12 of type
            // TEXT the tag is "12_TEXT".
            View view = layoutContent.findViewWithTag(data.getTag());

            if (empty && data.required) {
                ToastHelper.make(getString(R.string.requiredField) + ": " + data.title, this);

                if (view != null && view instanceof TextView) {
                    TextView textView = (TextView) view;
                    textView.setTextColor(ContextCompat.getColor(this, R.color.infoBoxRedLight));
                }

                return false;
            } else {
                // Resetting the color clears the red left by an earlier failed attempt once that
                // question has been answered.
                if (view != null && view instanceof TextView) {
                    TextView textView = (TextView) view;
                    textView.setTextColor(ContextCompat.getColor(this, R.color.text));
                }
            }

        }

        return true;

    }

    /**
     * Shared by the full-screen Done button and the dialog's OK button.
     */
    public void actionSendFeedback() {

        // With no form loaded (null body) there is nothing to send.
        if (dataList != null && validateFeedback())
            sendFeedback();

    }

    /**
     * Posts exactly one request. Unlike onCreate, it checks activityID before eventID, so when
     * both are given it loads the activity form while tracking recorded the event.
     */
    public void loadFeedback() {

        // The answer comes back as the matching Got…Event, or as one of the error or no-feedback
        // events handled below.
        if (activityID != -1) {

            EventBus.getDefault().post(
                    new FeedbackService.GetActivityFeedbackEvent(user,
                    activityID));

        } else if (eventID != -1) {

            if (preQualify) {

                EventBus.getDefault().post(
                        new FeedbackService.GetActivityFeedbackBySelectionEvent(user,
                        String.valueOf(eventID),
                        FeedbackService.SELECTION_PREQUALIFY));
                // The result code is set when the request is sent, so the caller gets 16 even if
                // loading later fails.
                setResult(RES_PREQUALIFY_FEEDBACK_OK);

            } else {

                EventBus.getDefault().post(
                        new FeedbackService.GetActivityFeedbackBySelectionEvent(user,
                        String.valueOf(eventID),
                        FeedbackService.SELECTION_EVENT));
            }

        } else if (meetingID != -1) {

            EventBus.getDefault().post(
                    new FeedbackService.GetMeetingFeedbackEvent(user,
                    String.valueOf(meetingID)));

        } else if (feedbackID != -1) {

            EventBus.getDefault().post(
                    new FeedbackService.GetSingleFeedbackEvent(user,
                    String.valueOf(feedbackID)));

        } else {
            finish();
            return;
        }

        // Cancelling this dialog with back closes the activity. Otherwise every result and error
        // handler dismisses it.
        getFeedbackProgressDialog = new ProgressDialog(this);
        getFeedbackProgressDialog.setMessage(getString(R.string.progress_please_wait));
        getFeedbackProgressDialog.setIndeterminate(true);
        getFeedbackProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
        getFeedbackProgressDialog.show();

    }

    /**
     * There is one subscriber per request kind, and all of them pass the response to
     * handleFeedbackResult.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotActivityFeedbackEvent(FeedbackService.GotActivityFeedbackEvent event) {

        handleFeedbackResult(event.response);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotActivityFeedbackBySelectionEvent(FeedbackService.GotActivityFeedbackBySelectionEvent event) {

        handleFeedbackResult(event.response);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMeetingFeedbackEvent(FeedbackService.GotMeetingFeedbackEvent event) {

        handleFeedbackResult(event.response);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotSingleFeedbackEvent(FeedbackService.GotSingleFeedbackEvent event) {

        handleFeedbackResult(event.response);

    }

    /**
     * Expects a body object with a "data" array. Each item has feedbackID (a string parsed to
     * int), text, value, type and an optional required flag; multiple and select items also carry
     * options. A null body only dismisses the progress dialog, so the form is never shown.
     */
    public void handleFeedbackResult(Response<JsonElement> response) {

        if (getFeedbackProgressDialog != null)
            getFeedbackProgressDialog.dismiss();

        if (response.body() != null) {

            JsonArray array = response.body().getAsJsonObject()
                    .getAsJsonArray("data");

            // A new list replaces any earlier one, and views are rebuilt from it below.
            dataList = new ArrayList<>();

            for (int i = 0; i < array.size(); i++) {

                JsonObject json = array.get(i).getAsJsonObject();

                Data data = new Data();
                // Integer.parseInt needs a numeric string: "42" gives 42.
                data.feedbackID = Integer.parseInt(json.get("feedbackID").getAsString());
                data.title = json.get("text").getAsString();
                data.value = json.get("value").getAsString();
                // When the key is missing, required keeps its default of false. Only the string
                // "1" makes a question required.
                if (json.has("required"))
                    data.required = json.get("required").getAsString().equals("1");

                String type = json.get("type").getAsString();

                if (type.equals("text"))
                    data.type = TYPE.TEXT;
                else if (type.equals("integer"))
                    data.type = TYPE.INTEGER;
                else if (type.equals("bool"))
                    data.type = TYPE.BOOL;
                else if (type.equals("multiple"))
                    data.type = TYPE.MULTIPLE;
                else if (type.equals("select"))
                    data.type = TYPE.SELECT;

                // Only list-based types read "options". Each option's "value" becomes its display
                // text.
                if (data.type == TYPE.MULTIPLE || data.type == TYPE.SELECT) {

                    data.options = new ArrayList<>();

                    JsonArray optionArray = json.getAsJsonArray("options");

                    for (int j = 0; j < optionArray.size(); j++) {

                        JsonObject optionJson = optionArray.get(j).getAsJsonObject();

                        Option option = new Option();
                        option.feedbackOptionID = optionJson.get("feedbackOptionID").getAsInt();
                        option.feedbackOptionText = optionJson.get("value").getAsString();
                        data.options.add(option);

                    }

                }

                dataList.add(data);

            }

            // Clearing first stops repeated responses from stacking duplicate rows.
            clearViews();
            addViews();

            progressBar.setVisibility(View.GONE);

            // A "data" array with zero items closes the activity. Pre-qualify closes without a
            // toast.
            if (array.size() == 0) {

                if (!preQualify)
                    ToastHelper.make(R.string.toastNoFeedbackAvailable, this);
                finish();

            } else if (alertDialog != null) {

                // In full-screen mode the rows already sit in the activity layout, so nothing
                // needs to be shown.
                alertDialog.show();

            }

        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetFeedbackErrorEvent(FeedbackService.GetFeedbackErrorEvent event) {

        if (getFeedbackProgressDialog != null)
            getFeedbackProgressDialog.dismiss();

        // Only a pre-qualify selection closes without a toast; activity, meeting and single loads
        // (selection null) tell the user too.
        if (event.selection == null || !event.selection.equals(FeedbackService.SELECTION_PREQUALIFY))
            ToastHelper.make(R.string.toastNoFeedbackAvailable, this);
        finish();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoFeedbackAvaible(FeedbackService.NoFeedbackAvaibleEvent event) {

        if (getFeedbackProgressDialog != null)
            getFeedbackProgressDialog.dismiss();

        // Only a pre-qualify selection closes without a toast.
        if (event.selection == null || !event.selection.equals(FeedbackService.SELECTION_PREQUALIFY))
            ToastHelper.make(R.string.toastNoFeedbackAvailable, this);
        finish();

    }

    /**
     * A rejected session ends the form with a sign-in prompt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnauthorizedEvent(InEvent.UnauthorizedEvent event) {

        ToastHelper.make(R.string.toastPleaseSignInAgain, this);
        finish();

    }

    /**
     * Calls dispatch on the Tracking instance when the activity is torn down, after the track call
     * made in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        tracking.dispatch();
    }

    /**
     * Registration lasts from here until onPause, so the subscriber methods run only while the
     * activity is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop receiving service results while paused
        // They will be setup again OnResume
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    //region CONTENT

    public enum TYPE {
        /**
         * Matches the server type strings "bool", "integer", "text", "multiple" and "select".
         */
        BOOL, INTEGER, TEXT, MULTIPLE, SELECT
    }

    /**
     * ArrayAdapter shows each row through toString, so the option text is what appears in the
     * list.
     */
    public static class Option {

        public int feedbackOptionID;

        public String feedbackOptionText;

        @Override
        public String toString() {
            return feedbackOptionText;
        }

    }

    /**
     * One question. The value is encoded by type: TEXT is raw text, INTEGER a star count such as
     * "4", BOOL "1" or "0", SELECT one option id such as "7", and MULTIPLE a JSON array of ids
     * such as "[3,7]". An empty string means unanswered.
     */
    public static class Data implements Serializable {

        public int feedbackID;

        public TYPE type;

        public String title;

        public String value;

        public List<Option> options;

        public boolean required;

        /**
         * Pairs the id with the type so that a title can be found in layoutContent;
         * validateFeedback relies on this to color it.
         */
        public String getTag() {
            return feedbackID + "_" + type;
        }

    }

    //endregion CONTENT

    //region VIEWS

    private class ViewHolder {

        /**
         * Every branch of addViews sets this to null.
         */
        public OnTextChangedListener onTextChangedListener;

        public TextView answerTitle;

        public MaterialEditText answerText;

        public RatingBar answerInteger;

        public RadioGroup answerBool;

        public ListView answersOptions;

    }

    private abstract class OnTextChangedListener {

        public abstract void onChanged(String text);

    }

    /**
     * Removes every question row so that addViews can rebuild them from dataList.
     */
    private void clearViews() {

        layoutContent.removeAllViews();

    }

    /**
     * Builds one adapter_feedback row per Data, in list order, and shows only the widget that fits
     * the type. Each listener captures its own final data, so edits go straight into data.value,
     * where validateFeedback and sendFeedback read them.
     */
    private void addViews() {

        for (final Data data : dataList) {

            // Inflating with the parent but without attaching gives the row correct layout params
            // before addView.
            final View view = getLayoutInflater().inflate(R.layout.adapter_feedback, layoutContent, false);
            final ViewHolder viewHolder = new ViewHolder();

            viewHolder.answerTitle = view.findViewById(R.id.answerTitle);
            viewHolder.answerText = view.findViewById(R.id.answerText);
            viewHolder.answerInteger = view.findViewById(R.id.answerInteger);
            viewHolder.answerBool = view.findViewById(R.id.answerBool);
            viewHolder.answersOptions = view.findViewById(R.id.answersOptions);
            viewHolder.onTextChangedListener = null;

            // Required titles get a trailing " *". The tag keeps the plain id and type, so lookups
            // do not depend on the star.
            String title = data.title;
            if (data.required)
                title += " *";
            viewHolder.answerTitle.setTag(data.getTag());
            viewHolder.answerTitle.setText(title);

            switch (data.type) {

                case TEXT:

                    viewHolder.answerText.setVisibility(View.VISIBLE);
                    viewHolder.answerInteger.setVisibility(View.GONE);
                    viewHolder.answerBool.setVisibility(View.GONE);
                    viewHolder.answersOptions.setVisibility(View.GONE);

                    viewHolder.answerInteger.setOnRatingBarChangeListener(null);
                    viewHolder.answerBool.setOnCheckedChangeListener(null);

                    // The watcher is attached before setText, so the initial text is written back
                    // as well. A server value of "0" is shown as "", and that makes data.value "".
                    viewHolder.answerText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            data.value = editable.toString();
                        }
                    });

                    if (data.value.equals("0"))
                        viewHolder.answerText.setText("");
                    else
                        viewHolder.answerText.setText(data.value);

                    break;

                case INTEGER:

                    viewHolder.answerText.setVisibility(View.GONE);
                    viewHolder.answerInteger.setVisibility(View.VISIBLE);
                    viewHolder.answerBool.setVisibility(View.GONE);
                    viewHolder.answersOptions.setVisibility(View.GONE);

                    // The rating is applied before the listener is attached, so the initial value
                    // is not rewritten. An unanswered "" shows no stars.
                    viewHolder.answerInteger.setRating(data.value.isEmpty() ? 0 : Float.parseFloat(data.value));

                    viewHolder.answerBool.setOnCheckedChangeListener(null);

                    viewHolder.answerInteger.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                            // The cast drops any fraction: a rating of 3.5 would be stored as "3".
                            data.value = String.valueOf((int) v);
                        }
                    });
                    viewHolder.onTextChangedListener = null;

                    break;

                case MULTIPLE:

                    viewHolder.answerText.setVisibility(View.GONE);
                    viewHolder.answerInteger.setVisibility(View.GONE);
                    viewHolder.answerBool.setVisibility(View.GONE);
                    viewHolder.answersOptions.setVisibility(View.VISIBLE);

                    // MULTIPLE uses the single-choice row layout, but the list runs in
                    // multiple-choice mode.
                    final ArrayAdapter<Option> adapter = new ArrayAdapter<>(this, R.layout.inevent_list_item_single_choice, data.options);

                    viewHolder.answersOptions.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                    viewHolder.answersOptions.setAdapter(adapter);
                    viewHolder.answersOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                            // The value is rebuilt from scratch on every click. With option ids 3,
                            // 5 and 7 and positions 0 and 2 checked, data.value becomes "[3,7]".
                            SparseBooleanArray array = viewHolder.answersOptions.getCheckedItemPositions();

                            JSONArray jsonArray = new JSONArray();

                            for (int j = 0; j < adapter.getCount(); j++) {
                                if (array.get(j)) {
                                    Option object = adapter.getItem(j);
                                    jsonArray.put(object.feedbackOptionID);
                                }
                            }

                            // Nothing checked is unanswered (""), not "[]".
                            data.value = jsonArray.length() == 0 ? "" : jsonArray.toString();

                        }
                    });

                    // Restore the saved selection, stored as a JSON array of option IDs
                    try {

                        // Counts list positions in step with data.options, so a match checks the
                        // row at the same index.
                        int i = 0;

                        // An unanswered "" is not valid JSON, so it throws, the exception is
                        // swallowed and nothing is checked. Calling setItemChecked does not fire
                        // onItemClick, so data.value keeps its current value.
                        JSONArray jsonArray = new JSONArray(data.value);
                        for (Option option : data.options) {
                            for (int j = 0; j < jsonArray.length(); j++) {
                                if (option.feedbackOptionID == jsonArray.getInt(j))
                                    viewHolder.answersOptions.setItemChecked(i, true);
                            }
                            i++;
                        }

                    } catch (JSONException e) {
                    }

                    break;

                case SELECT:

                    viewHolder.answerText.setVisibility(View.GONE);
                    viewHolder.answerInteger.setVisibility(View.GONE);
                    viewHolder.answerBool.setVisibility(View.GONE);
                    viewHolder.answersOptions.setVisibility(View.VISIBLE);

                    // SELECT reuses the same list widget in single-choice mode. A click replaces
                    // the value with one option id.
                    final ArrayAdapter<Option> selectAdapter = new ArrayAdapter<>(this, R.layout.inevent_list_item_single_choice, data.options);

                    viewHolder.answersOptions.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                    viewHolder.answersOptions.setAdapter(selectAdapter);
                    viewHolder.answersOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                            Option object = selectAdapter.getItem(i);

                            data.value = String.valueOf(object.feedbackOptionID);

                        }
                    });

                    // Checks the row whose id matches the stored value and stops at the first
                    // match. An empty value leaves every row unchecked.
                    int i = 0;
                    for (Option option : data.options) {
                        if (data.value != null && !data.value.isEmpty()) {
                            if (option.feedbackOptionID == Integer.valueOf(data.value)) {
                                viewHolder.answersOptions.setItemChecked(i, true);
                                break;
                            }
                        }
                        i++;
                    }

                    break;

                case BOOL:

                    viewHolder.answerText.setVisibility(View.GONE);
                    viewHolder.answerInteger.setVisibility(View.GONE);
                    viewHolder.answerBool.setVisibility(View.VISIBLE);
                    viewHolder.answersOptions.setVisibility(View.GONE);

                    // "1" preselects Yes and "0" No; value is left unchanged until the user picks.
                    if (data.value.equals("1"))
                        viewHolder.answerBool.check(R.id.radioYes);
                    else if (data.value.equals("0")) // an unanswered "" preselects nothing
                        viewHolder.answerBool.check(R.id.radioNo);

                    viewHolder.answerInteger.setOnRatingBarChangeListener(null);

                    // The listener is attached after check(), so the preselection does not write
                    // to data.value.
                    viewHolder.answerBool.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int i) {
                            data.value = (i == R.id.radioYes) ? "1" : "0";
                        }
                    });

                    viewHolder.onTextChangedListener = null;

                    break;

            }

            // Rows are added in dataList order, so the first answerText that onShow finds belongs
            // to the first question.
            layoutContent.addView(view);

        }

    }

    //endregion VIEWS

    //region RESULT

    private void sendFeedback() {

        // Builds an array of objects, each with feedbackID as a string and its value. Blank values
        // are skipped, so optional questions left unanswered are not sent.
        JsonArray jsonArray = new JsonArray();

        for (Data data : dataList) {

            if (!data.value.trim().equals("")) {

                JsonObject object = new JsonObject();
                object.addProperty("feedbackID", String.valueOf(data.feedbackID));

                // For MULTIPLE the stored JSON text goes in as a single string inside an array.
                // "[3,7]" is sent as "value":["[3,7]"].
                if (data.type == TYPE.MULTIPLE) {
                    JsonArray array = new JsonArray();
                    array.add(data.value);
                    object.add("value", array);
                } else {
                    object.addProperty("value", data.value);
                }

                jsonArray.add(object);

            }

        }

        Log.d("jsonArray", jsonArray.toString());

        // When nothing was answered, the form closes with a thank-you and no request is posted.
        if (jsonArray.size() == 0) {

            ToastHelper.make(R.string.toastThanksFeedback, this);
            finish();

        } else {

            // The reply arrives as AnsweredFeedbackEvent or AnswerFeedbackErrorEvent, and both go
            // through handleAnswerFeedbackReponse.
            EventBus.getDefault().post(new FeedbackService.AnswerFeedbackEvent(user, jsonArray.toString()));

            sendFeedbackProgressDialog = new ProgressDialog(this);
            sendFeedbackProgressDialog.setMessage(getString(R.string.progress_please_wait));
            sendFeedbackProgressDialog.setIndeterminate(true);
            // Outside touches cannot hide the dialog while the answers are in flight. No cancel
            // listener is set.
            sendFeedbackProgressDialog.setCanceledOnTouchOutside(false);
            sendFeedbackProgressDialog.show();

        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAnsweredFeedbackEvent(FeedbackService.AnsweredFeedbackEvent event) {

        // Success always closes the activity after the thank-you toast.
        handleAnswerFeedbackReponse(R.string.snackbar_text_thank_you, true);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAnswerFeedbackErrorEvent(FeedbackService.AnswerFeedbackErrorEvent event) {

        handleAnswerFeedbackReponse(R.string.toastNetworkError, false);

    }

    /**
     * Dismisses the send progress dialog and the form dialog, then shows the message. Example: an
     * error with preQualify true gives finish false, so the activity stays open and Done can be
     * pressed again in full-screen mode. Without preQualify, an error closes it too.
     */
    public void handleAnswerFeedbackReponse(int text, boolean finish) {

        if (sendFeedbackProgressDialog != null && sendFeedbackProgressDialog.isShowing())
            sendFeedbackProgressDialog.dismiss();

        ToastHelper.make(text, this);

        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();

        if (finish)
            finish();
        else if (!preQualify)
            finish();

    }

    //endregion RESULT

    //region ACTIONBAR

    @Override
    public void onBackPressed() {

        // Back only leaves when validation passes, so an unanswered required question blocks it
        // and shows a toast. A null dataList passes. Enrollment uses finish() rather than the
        // default back behavior.
        if (validateFeedback()) {

            if (enrollment)
                finish();
            else
                super.onBackPressed();

            // The slide transition is applied only when the activity actually leaves.
            GlobalContents.slideTransitionFinish(this);

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // The toolbar's up arrow goes through the same validation as the back key.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }

    }

    //endregion ACTIONBAR

}
