/*
 * Shows one lodging room with its members and lets the signed-in user join, accept or leave it,
 * all over EventBus. The screen posts LodgingGetEvent and LodgingEnrollEvent and handles the
 * matching result and error events on the main thread, but only between onResume and onPause,
 * while it is registered. A server answer replaces the lodging field, is saved back with saveToBD,
 * and redraws the header and the list. The user, checked non-null in onCreate, supplies the token
 * for every request and the id for matching member rows.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.LodgingInnerAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lodging;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SlideBackActivity;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.service.LodgingService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * One lodging room: int extra lodgingID, boolean extra reload; RESULT_OK once enrolled. The room
 * comes from the Lodging table, or from the server (LodgingService) when reload is set or the
 * row is missing. The button joins the room (or accepts its invite), or leaves it.
 */
public class LodgingInnerActivity extends SlideBackActivity {

    private Person user;
    private int lodgingID;
    private boolean reload;
    /**
     * Null until the table or the server supplies it. Every method that reads it runs after that,
     * since the join button stays hidden until showRoom.
     */
    private Lodging lodging;

    private LodgingInnerAdapter adapter;
    private TextView textDescription;
    private TextView textVacancy;
    private Button buttonJoin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        user = GlobalContents.getGlobalContents(this).getAuthenticatedUser();
        if (user == null) {
            ToastHelper.make(R.string.lodging_sign_in_required, this);
            finish();
            return;
        }

        setContentView(R.layout.activity_lodging_inner);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textDescription = (TextView) findViewById(R.id.textDescription);
        textVacancy = (TextView) findViewById(R.id.textVacancy);
        buttonJoin = (Button) findViewById(R.id.buttonJoin);
        // Hidden until showRoom has a room to base its label on, so a click can never reach
        // lodging while it is null.
        buttonJoin.setVisibility(View.GONE);

        adapter = new LodgingInnerAdapter();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // Another member's row opens their profile (the user's own row has no open-profile mark).
        adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<LodgingInnerAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View view, LodgingInnerAdapter.ViewHolder viewHolder) {
                if (viewHolder.person.getPersonID() != user.getPersonID()) {
                    Intent intent = new Intent(LodgingInnerActivity.this, PersonActivity.class);
                    intent.putExtra("personID", viewHolder.person.getPersonID());
                    startActivity(intent);
                }
            }
        });

        buttonJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until a result or error event re-enables it, so repeated taps cannot
                // post overlapping enroll requests. The flag sent means join when not enrolled and
                // leave when enrolled.
                buttonJoin.setEnabled(false);
                EventBus.getDefault().post(new LodgingService.LodgingEnrollEvent(user.getTokenID(), lodgingID, !lodging.isEnrolled()));
            }
        });

        lodgingID = getIntent().getIntExtra("lodgingID", -1);
        try {
            lodging = ContentHelper.getDbHelper(this).getLodgingDao().queryForId(lodgingID);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // A missing row forces a server load even without the extra. This includes lodgingID -1
        // from a missing extra when no row has that id.
        reload = getIntent().getBooleanExtra("reload", false) || lodging == null;
        if (lodging != null) {
            showRoom();
            showMembers();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
        // Asked once registered, so the answer cannot arrive before this screen listens.
        if (reload) {
            // Cleared before posting so later resumes, for example after returning from a member's
            // profile, do not load the room again.
            reload = false;
            EventBus.getDefault().post(new LodgingService.LodgingGetEvent(user.getTokenID(), lodgingID));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    /** Title, description, free places and the button, from lodging. */
    private void showRoom() {
        setToolbarTitle(lodging.getName());
        textDescription.setText(lodging.getDescription());
        // An empty description hides the view instead of leaving a blank gap.
        textDescription.setVisibility(lodging.getDescription().equals("") ? View.GONE : View.VISIBLE);
        // Clamped at zero so an overbooked room never shows a negative count. For example,
        // capacity 4 with 6 subscriptions shows 0 of 4, and capacity 4 with 1 shows 3 of 4.
        int free = Math.max(0, lodging.getCapacity() - lodging.getSubscriptions());
        textVacancy.setText(getString(R.string.lodging_vacancy, free, lodging.getCapacity()));

        // Enrolled wins. A user listed among the room's people but not enrolled is offered Accept,
        // and anyone else gets Join; both send join true, while Leave sends false.
        if (lodging.isEnrolled()) {
            buttonJoin.setText(R.string.lodging_leave);
        } else if (memberIndex() >= 0) {
            buttonJoin.setText(R.string.lodging_accept);
        } else {
            buttonJoin.setText(R.string.lodging_join);
        }
        buttonJoin.setEnabled(true);
        buttonJoin.setVisibility(View.VISIBLE);
    }

    private void showMembers() {
        List<LodgingInnerAdapter.Data> members = new ArrayList<>();
        for (Person person : lodging.getPeopleList()) {
            // Each row pairs the person with their confirmed flag as the room's people list gives
            // it.
            members.add(new LodgingInnerAdapter.Data(person, person.isConfirmed()));
        }
        adapter.setDataList(members);
    }

    /** Where the user is in the room's people, or -1. */
    private int memberIndex() {
        List<Person> people = lodging.getPeopleList();
        // Linear scan by person id that returns the first match.
        for (int i = 0; i < people.size(); i++) {
            if (people.get(i).getPersonID() == user.getPersonID()) {
                return i;
            }
        }
        return -1;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLodgingLoaded(LodgingService.LodgingGetResultEvent e) {
        // A failed call or empty body keeps the current room and only shows the network snackbar.
        if (e.response.isSuccessful() && e.response.body() != null) {
            lodging = e.response.body();
            lodging.saveToBD(this);
            showRoom();
            showMembers();
        } else {
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEnrolled(LodgingService.LodgingEnrollResultEvent e) {
        if (e.response.isSuccessful() && e.response.body() != null) {
            lodging = e.response.body();
            lodging.saveToBD(this);
            // The user's own row: out of the list, and back in as a confirmed member on a join.
            adapter.removeAuthenticatedUser(user);
            adapter.notifyDataSetChanged();
            if (e.join) {
                adapter.addAuthenticatedUser(user);
            }
            showRoom();
            // A join sets RESULT_OK. A leave sets RESULT_CANCELED, replacing any RESULT_OK from an
            // earlier join in this same visit.
            setResult(e.join ? RESULT_OK : RESULT_CANCELED);
        } else {
            // 406 and 409 get their own messages (room full, already in a room), and every other
            // failure gets the generic one. In each case the button is re-enabled for another try.
            if (e.response.code() == 406) {
                SnackbarHelper.error(coordinatorLayout, R.string.lodging_room_full);
            } else if (e.response.code() == 409) {
                SnackbarHelper.error(coordinatorLayout, R.string.lodging_already_in_a_room);
            } else {
                SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
            }
            buttonJoin.setEnabled(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLodgingError(LodgingService.LodgingErrorEvent e) {
        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
        // With no room loaded, the button is still hidden, so it is left alone.
        if (lodging != null) {
            buttonJoin.setEnabled(true);
        }
    }
}
