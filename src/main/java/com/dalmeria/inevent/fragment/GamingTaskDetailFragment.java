/*
 * Shows one gamification task, read from the local database by the ID in the fragment arguments,
 * with its points, its status for the user and the people who completed it. onViewCreated resolves
 * the task, fills the title and description, lays out the submit button and tags through
 * parseGamingTaskAndUserType, then posts a request for the confirmed persons. Tapping submit posts
 * a bind request. The bind and persons replies arrive on the main thread through event-bus
 * subscribers registered only between onResume and onPause. A successful bind marks the task done,
 * redraws the button and tags, and saves the task locally.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.inevent.GamingActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.SimplePictureTextAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GamificationTask;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.GamingService;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A fragment that shows the details of a gaming task and the persons that completed it.
 */
public class GamingTaskDetailFragment extends Fragment {

    /**
     * Argument key holding the task's int database ID.
     */
    public static final String GAMIFICATION_ID = "gamificationID";
    public static final String TAG = GamingTaskDetailFragment.class.getName();

    /**
     * Set only in onViewCreated when the database lookup succeeds; every later method reads it.
     */
    private GamificationTask currentGamificationTask;

    private LinearLayout pointsTag;

    private LinearLayout statusTag;

    private RecyclerView recyclerView;

    private TextView personEmptyState;
    /**
     * Created on each submit tap and dismissed by either bind subscriber.
     */
    private ProgressDialog progressDialogLoading;

    /**
     * Progress bar shown while the person list loads.
     */
    private MaterialProgressBar progressBar;

    /**
     * Read in onCreate and sent with the persons and bind requests.
     */
    private Person user;
    private Button btnSubmit;

    private Event event;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        event = globalContents.getCurrentEvent();
        user = globalContents.getAuthenticatedUser();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gaming_task_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        try{
            Dao<GamificationTask, Integer> gamificationDao = ContentHelper.getDbHelper(getActivity()).getGamificationDao();

            if (getArguments() != null){
                // -1 is the default when the key is absent and means no task: the user sees a
                // toast and the method returns, but unlike the other failure paths below the
                // screen stays open.
                Integer gamificationID = getArguments().getInt(GAMIFICATION_ID, -1);
                if (gamificationID == -1){
                    ToastHelper.make(R.string.toastNetworkError, getActivity());
                    return;
                }

                // queryForId returns null when no row has this ID, which is handled below by
                // leaving the screen.
                GamificationTask gamificationTask = gamificationDao.queryForId(gamificationID);

                if (gamificationTask != null){
                    currentGamificationTask = gamificationTask;

                }else{
                    //Show error
                    ToastHelper.make(R.string.toastNetworkError, getActivity());
                    getActivity().onBackPressed();
                }
            }else{
                ToastHelper.make(R.string.toastNetworkError, getActivity());
                getActivity().onBackPressed();
            }
        }catch (SQLException e){
            e.printStackTrace();
            ToastHelper.make(R.string.toastNetworkError, getActivity());
            getActivity().onBackPressed();
        }

        // Every failure path above leaves currentGamificationTask null, so the rest of the setup,
        // which dereferences it, is skipped.
        if (currentGamificationTask == null) return;

        //Setup the Toolbar for support actionbar usage
        if (getActivity() instanceof ToolbarActivity){
            ToolbarActivity toolbarActivity = (ToolbarActivity) getActivity();
            final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            toolbarActivity.setSupportActionBar(toolbar);

            //Main way: support the back navigation using ActionBar's back arrow.
            if (toolbarActivity.getSupportActionBar() != null) {
                toolbarActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbarActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }

        //Get the gaming tasks and user type
        btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
        pointsTag = (LinearLayout) view.findViewById(R.id.pointsTag);
        statusTag = (LinearLayout) view.findViewById(R.id.statusTag);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        personEmptyState = (TextView) view.findViewById(R.id.personEmptyState);
        progressBar = (MaterialProgressBar) view.findViewById(R.id.progressBar);


        TextView taskTitle = (TextView) view.findViewById(R.id.taskTiTle);
        TextView taskDescription = (TextView) view.findViewById(R.id.taskDescription);


        taskTitle.setText(currentGamificationTask.getName());
        taskDescription.setText(currentGamificationTask.getDescription());



        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        // This local user, read again from GlobalContents, is passed to the layout method, while
        // the persons request below uses the user field read in onCreate.
        Person user = globalContents.getAuthenticatedUser();

        parseGamingTaskAndUserType(btnSubmit, pointsTag, statusTag, personEmptyState, user);

        // The spinner is hidden by either persons subscriber.
        progressBar.setVisibility(View.VISIBLE);
        // Requests the persons for this task with the status string "confirmed"; the reply reaches
        // onLoadTaskPersonLoaded or onLoadTaskPersonError.
        EventBus.getDefault().post(new GamingService.LoadGamingTaskPersons(this.user, currentGamificationTask, "confirmed"));
    }

    /**
     * Parse the tags and button on the activity.
     */
    public void parseGamingTaskAndUserType(Button btnSubmit, LinearLayout pointsTag, LinearLayout statusTag, TextView personEmptyState, Person user) {

        // The button depends only on the task state: confirmed hides it, done but unconfirmed
        // shows the waiting-approval label with no click listener, and anything else submits the
        // task on tap.
        if (currentGamificationTask.isConfirmed()) {
            btnSubmit.setVisibility(View.GONE);

        } else {
            if (currentGamificationTask.isDone()){
                btnSubmit.setText(R.string.waiting_approval);
                // Clearing the listener matters when this method runs again after a successful
                // bind, because the earlier run attached the submit listener.
                btnSubmit.setOnClickListener(null);
            } else {
                btnSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressDialogLoading = new ProgressDialog(getContext());
                        progressDialogLoading.setMessage(getString(R.string.progress_please_wait));
                        progressDialogLoading.show();

                        // The request uses the user field from onCreate, not the user parameter;
                        // the reply comes to onGamingTaskBinded or onGamingTaskBindedError.
                        EventBus.getDefault().post(new GamingService.BindGamingTask(GamingTaskDetailFragment.this.user, currentGamificationTask));
                    }
                });
            }

            btnSubmit.setVisibility(View.VISIBLE);
        }

        GamingActivity.createTag(pointsTag, R.string.md_star, String.valueOf(currentGamificationTask.getPoints()));

        // For a signed-in non-staff user the status tag reads "completed" when done and confirmed,
        // "sent" when only done, and "pending" otherwise; for example, a confirmed task that is
        // not done shows "pending" with the button hidden.
        if (user != null && !user.isStaff(getActivity())){
            personEmptyState.setText(R.string.no_one_had_completed_that_task_yet_be_first);

            if (currentGamificationTask.isDone() && currentGamificationTask.isConfirmed()) {
                GamingActivity.createTag(statusTag, R.string.md_check, getString(R.string.completed));

            } else if (currentGamificationTask.isDone()) {
                GamingActivity.createTag(statusTag, -1, getString(R.string.sent));

            } else {
                GamingActivity.createTag(statusTag, -1, getString(R.string.pending));
            }
        }else{
            //Is staff or not authenticated
            personEmptyState.setText(R.string.no_one_had_completed_that_task_yet);
            // Staff and a null user never see the status tag or the button, which overrides the
            // visibility set above.
            statusTag.setVisibility(View.GONE);
            btnSubmit.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGamingTaskBinded(GamingService.GamingTaskBinded e){
        if (e.response.code() == 200){
            FragmentActivity gamingActivity = getActivity();

            if (gamingActivity != null){
                DatabaseHelper dbHelper = ContentHelper.getDbHelper(gamingActivity);
                if (dbHelper != null){
                    try{
                        // The local update runs only when the activity, its database helper and
                        // the event are all present, yet on status 200 the success snackbar shows
                        // in every case.
                        if (event != null){
                            Dao<GamificationTask, Integer> gamificationDao = dbHelper.getGamificationDao();

                            // The task is marked done with the current time in milliseconds before
                            // being redrawn and saved.
                            e.gamificationTask.setDone(true);
                            e.gamificationTask.setDateDone(System.currentTimeMillis());

                            GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
                            Person user = globalContents.getAuthenticatedUser();
                            // The redraw reads currentGamificationTask, not e.gamificationTask, so
                            // it reflects setDone only when both refer to the same object; in that
                            // case the button shows waiting approval and the status tag reads
                            // "sent".
                            parseGamingTaskAndUserType(btnSubmit, pointsTag, statusTag, personEmptyState, user);

                            // The save comes after the redraw, and an SQLException is only
                            // printed, so the screen can show the done state while the stored row
                            // is unchanged.
                            gamificationDao.createOrUpdate(e.gamificationTask);
                        }
                    }catch (SQLException sqlException){
                        sqlException.printStackTrace();
                    }
                }
            }

            SnackbarHelper.success(getView(), R.string.toastSyncronized);
        } else {
            SnackbarHelper.error(getView(), R.string.toastNetworkError);
        }

        // The dialog is closed whether the status was 200 or not.
        if (progressDialogLoading != null && progressDialogLoading.isShowing()) {
            progressDialogLoading.dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGamingTaskBindedError(GamingService.GamingTaskBindedError e){
        SnackbarHelper.error(getView(), R.string.toastNetworkError);

        if (progressDialogLoading != null && progressDialogLoading.isShowing()) {
            progressDialogLoading.dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadTaskPersonLoaded(GamingService.LoadTaskPersonLoaded e){

        //Update atributtes
        if (e.personList.code() == 200 && e.personList.body() != null) {
            // An empty list shows the empty-state text, whose wording parseGamingTaskAndUserType
            // chose by user type.
            if (e.personList.body().isEmpty()){
                recyclerView.setVisibility(View.GONE);
                personEmptyState.setVisibility(View.VISIBLE);
            }else{
                recyclerView.setVisibility(View.VISIBLE);
                personEmptyState.setVisibility(View.GONE);

                List<SimplePictureTextAdapter.Data> dataList = new ArrayList<>();

                for (int i = 0; i < e.personList.body().size(); i ++){
                    Person person = e.personList.body().get(i);
                    dataList.add(new SimplePictureTextAdapter.Data(person.getName(), person.getImage()));
                }

                // A new adapter and layout manager are installed on every non-empty load,
                // replacing the list shown before.
                SimplePictureTextAdapter simplePictureTextAdapter = new SimplePictureTextAdapter(getActivity(), true);
                simplePictureTextAdapter.setItemBackgroundColor(R.color.textareaGray);
                simplePictureTextAdapter.setDataList(dataList);

                recyclerView.setAdapter(simplePictureTextAdapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
            }
        }

        // A non-200 status or null body leaves the list as it was and only hides the spinner;
        // progressBar stays null when onViewCreated stopped before binding its views.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadTaskPersonError(GamingService.LoadTaskPersonError e){
        // This error path shows no message and only hides the spinner.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        // Replies posted while the fragment is paused are not delivered to these subscribers.
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

}
