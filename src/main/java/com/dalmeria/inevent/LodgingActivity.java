/*
 * Runs the lodging flow for the signed-in user in the current event: it opens an existing
 * enrollment, lists pending invites, or shows the mode selector, the room list, or the people list
 * used to invite someone into a room. Requests go out as EventBus posts to LodgingService, and the
 * results come back to the @Subscribe handlers here. Most of those handlers ignore results whose
 * source is not this class's name. onCreate checks the local database first, which also fills
 * lodgingList. If that finds no enrollment, it uses the cached rooms or asks the server for the
 * enrollment, then for invites, then for rooms. The shared progress dialog is shown when a request
 * starts and cleared by whichever handler ends that chain.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lodging;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.fragment.LodgingInvitesFragment;
import com.dalmeria.inevent.fragment.LodgingModeSelectorFragment;
import com.dalmeria.inevent.fragment.LodgingRoomsFragment;
import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.service.LodgingService;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LodgingActivity extends ToolbarActivity {

    public static final String PREFS_NAME = "com.dalmeria.inevent";
    protected static final String TAG = LodgingActivity.class.getSimpleName();

    private ProgressDialog progressDialog = null;

    public GlobalContents globalContents;
    public Person user;
    public Event event;

    public Fragment currentFragment = null;
    /**
     * The screen now shown; onBackPressed and onLodgingError decide what to do from it.
     */
    private SCREEN screen;

    public List<Lodging> inviteList;
    private List<Lodging> lodgingList;
    //Auxiliares para convite de pessoas
    private Person selectedPerson;
    /**
     * selectedPerson is set when the user is asked to confirm an invite; once it is set, a
     * completed room load goes straight on to the invite.
     */
    private Lodging selectedLodging;

    /**
     * Only ever set to true here, by checkAvailability, once some room has at least two free
     * places.
     */
    public boolean hasAvailability = false;

    public enum SCREEN {
        INVITES,
        SELECTOR,
        ROOMS,
        PEOPLE
    }

    /**
     * Marker event; posting it makes doSaveLodgingAsync run on a background thread.
     */
    public static class SaveLodgingListAsync {}

    public Tracking tracking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracking = Tracking.getInstance(this);

        setContentView(R.layout.activity_lodging);

        globalContents = GlobalContents.getGlobalContents(this);

        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        // A guest reaches lodging from the More menu, and every request below needs the user.
        if (user == null) {
            ToastHelper.make(R.string.lodging_sign_in_required, this);
            finish();
            return;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (user != null) {
            tracking.track(new Tracking.Data(event.getEventID(), "screen/lodging", user.getPersonID(), new Date().getTime()));
        }

        //Se estiver inscrito, avançar para a sua inscrição
        if (!verifyEnrollmentOffline()) {

            // Cached rooms are used only if at least one room is cached and no "lodging" update is
            // due. Otherwise the server is asked.
            if ((lodgingList != null && lodgingList.size() != 0) && !UpdateManager.shouldUpdate("lodging", this)) {
                checkAvailability();
                loadScreen(SCREEN.SELECTOR);
            } else {
                verifyEnrollmentOnline();
            }

        }
    }

    public void loadScreen(SCREEN screen) {
        // Stored before the fragment is swapped so that back presses and error events see the new
        // screen.
        this.screen = screen;
        Fragment fragment = null;

        switch (screen) {

            case INVITES:
                fragment = new LodgingInvitesFragment();
                setToolbarTitle(getString(R.string.lodging_toolbar_title_invites));
                setToolbarSubtitle(getString(R.string.lodging_toolbar_subtitle));
                break;
            case SELECTOR:
                fragment = new LodgingModeSelectorFragment();
                setToolbarTitle(getString(R.string.lodging_toolbar_title_selector));
                setToolbarSubtitle(getString(R.string.lodging_toolbar_subtitle));
                break;
            case ROOMS:
                fragment = new LodgingRoomsFragment();
                setToolbarTitle(getString(R.string.lodging_toolbar_title_rooms));
                setToolbarSubtitle(getString(R.string.lodging_toolbar_subtitle));
                break;
            case PEOPLE:
                fragment = NetworkingFragment.instantiate(false, true);
                setToolbarTitle(getString(R.string.lodging_toolbar_title_people));
                setToolbarSubtitle(getString(R.string.lodging_toolbar_subtitle));
                break;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container, fragment);
        ft.commit();

        currentFragment = fragment;
    }

    /**
     * Asks for confirmation before inviting; on "yes" with no rooms loaded yet, loadRooms runs and
     * onLodgingListLoaded sends the invite once the list arrives.
     */
    public void loadSelectionRoomForPerson(Person person) {

        selectedPerson = person;

        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_lodging_invite_title)
            .setMessage(String.format(getString(R.string.dialog_lodging_invite_message), person.getName()))
                .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //Carrega quartos se ainda não há lista
                        if (lodgingList == null || lodgingList.size() == 0) {
                            loadRooms();
                        } else {
                            //Se não, convida a pessoa selecionada
                            doSelectRoomForPerson();
                        }
                    }
                })
                .setNegativeButton(R.string.buttonNo, null)
            .create()
            .show();
    }

    /**
     * The dialog stays up until onLodgingInvitesLoaded either shows the invites, shows the
     * selector, or hands over to the room load.
     */
    private void lookupForInvites() {

        setLoading(true);

        EventBus.getDefault().post(new LodgingService.LodgingInvitesEvent(user.getTokenID(), event.getEventID(), LodgingActivity.this.getClass().getName()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLodgingInvitesLoaded(LodgingService.LodgingInvitesResultEvent e) {
        // The source check drops results requested under another source name.
        if (e.source.equals(LodgingActivity.this.getClass().getName())) {

            if (e.response.body() != null && e.response.isSuccessful()) {
                inviteList = e.response.body();

                if (inviteList != null && inviteList.size() != 0) {
                    //Se possui convites, carrega a lista de convites
                    loadScreen(SCREEN.INVITES);
                    setLoading(false);
                } else {
                    //Se não possui convites, força o carregamento da lista de quartos
                    loadRooms();
                }
            } else {
                SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);

                //Caso dê erro, volta para a tela de seleção
                loadScreen(SCREEN.SELECTOR);
                setLoading(false);
            }
        }
    }

    public void loadRooms() {

        EventBus.getDefault().post(new LodgingService.LodgingListEvent(user.getTokenID(), event.getEventID(), LodgingActivity.this.getClass().getName()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLodgingListLoaded(LodgingService.LodgingListResultEvent e) {
        if (e.source.equals(LodgingActivity.this.getClass().getName())) {

            if (e.response.body() != null && e.response.isSuccessful()) {
                lodgingList = e.response.body();

                //Se já está selecionada uma pessoa, dar sequência automaticamente na inscrição
                if (selectedPerson != null) {
                    doSelectRoomForPerson();
                    // Returns before setLoading(false) so the dialog stays up until
                    // onInviteUserToLodging gets the invite result.
                    return;
                } else {
                    checkAvailability();
                    loadScreen(SCREEN.SELECTOR);
                }
            } else {
                SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                loadScreen(SCREEN.SELECTOR);
            }
            setLoading(false);
        }
    }

    /**
     * Returns the first room with at least two free places, e.g. capacity 4 with 2 subscriptions
     * leaves 2 and counts, while capacity 3 with 2 leaves 1 and does not. It also starts saving
     * the whole list in the background.
     */
    private Lodging checkAvailability() {

        EventBus.getDefault().post(new SaveLodgingListAsync());

        for (Lodging l : lodgingList) {

            if (l.getCapacity() - l.getSubscriptions() >= 2) {
                hasAvailability = true;
                return l;
            }
        }
        return null;
    }

    /**
     * Runs on an EventBus background thread; it stores every room and opens the enrolled one in
     * LodgingInnerActivity.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void doSaveLodgingAsync(SaveLodgingListAsync e) {

        for (Lodging l : lodgingList) {
            l.saveToBD(this);
            if (l.isEnrolled()) {
                setLoading(false);

                Intent intent = new Intent(this, LodgingInnerActivity.class);
                intent.putExtra("lodgingID", l.getLodgingID());
                startActivity(intent);
                GlobalContents.slideTransitionBegin(this);
                finish();
            }
        }
        setLoading(false);
    }

    /**
     * Sends the invite for selectedPerson; onInviteUserToLodging handles the reply and clears the
     * loading state.
     */
    private void doSelectRoomForPerson() {


        EventBus.getDefault().post(new LodgingService.LodgingInviteEvent(user.getTokenID(), event.getEventID(), selectedPerson.getPersonID()));
        setLoading(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInviteUserToLodging(LodgingService.LodgingInviteSuccessEvent e) {

        if (e.response.body() != null && e.response.isSuccessful()) {

            Lodging l = e.response.body();

            l.saveToBD(this);

            Intent intent = new Intent(LodgingActivity.this, LodgingInnerActivity.class);
            intent.putExtra("lodgingID", l.getLodgingID());
            intent.putExtra("reload", true);
            startActivity(intent);
            GlobalContents.slideTransitionBegin(LodgingActivity.this);
            finish();
        } else {

            // The snackbar texts map 409 to "already enrolled" and 406 to "no rooms with vacancy";
            // any other failure shows the generic network error.
            if (e.response.code() == 409) {
                SnackbarHelper.error(coordinatorLayout, R.string.snackbar_text_already_enrolled_lodging);
            } else if(e.response.code() == 406){
                SnackbarHelper.error(coordinatorLayout, R.string.snackbar_text_no_rooms_with_vacancy);
            } else {
                SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
            }
        }

        setLoading(false);
    }

    /**
     * Returns true only after starting LodgingInnerActivity for the first locally enrolled room
     * and finishing. On SQLException it returns false, so onCreate falls back to the server, and
     * lodgingList may then still be null.
     */
    private boolean verifyEnrollmentOffline() {
        try {
            Dao<Lodging, Integer> lodginDao = ContentHelper.getDbHelper(this).getLodgingDao();

            lodgingList = lodginDao.queryForAll();

            List<Lodging> lodgings = lodginDao.queryForEq("enrolled", true);

            //Caso esteja marcado como inscrito, avança para a inscrição
            if (lodgings != null && lodgings.size() > 0) {
                Intent intent = new Intent(LodgingActivity.this, LodgingInnerActivity.class);
                intent.putExtra("lodgingID", lodgings.get(0).getLodgingID());
                startActivity(intent);
                finish();

                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    private void verifyEnrollmentOnline() {
        EventBus.getDefault().post(new LodgingService.LodgingEventPerson(user.getTokenID(), event.getEventID(), user.getPersonID()));
        setLoading(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEnrollmentVerify(LodgingService.LodgingPersonResultEvent e) {

        // On success with a non-null self, the room is rebuilt from it, saved, and opened. On
        // success without self, the invite lookup follows and the dialog stays up. A failed
        // response closes the activity.
        if (e.response.isSuccessful()) {

            //Pessoa possui acomodação, atualizar device
            if (e.response.body() != null && e.response.body().self != null) {

                setLoading(false);

                //Atualizar
                Lodging l = new Lodging(e.response.body().self);

                l.saveToBD(this);

                Intent intent = new Intent(LodgingActivity.this, LodgingInnerActivity.class);
                intent.putExtra("lodgingID", l.getLodgingID());
                startActivity(intent);
                finish();
            } else {
                lookupForInvites();
            }
        } else {
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
            setLoading(false);

            finish();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLodgingError(LodgingService.LodgingErrorEvent e) {
        // The error event has no source; the rooms list handles its own refresh errors.
        if (screen == SCREEN.ROOMS) return;

        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
        setLoading(false);
        loadScreen(SCREEN.SELECTOR);
    }

    @Override
    public void setToolbarTitle(String title) {
        // Blanks the built-in title so only the layout's own toolbar TextViews show text.
        getSupportActionBar().setTitle("");
        ((TextView) findViewById(R.id.toolbarTitle)).setText(title);
    }

    @Override
    public void setToolbarSubtitle(String subtitle) {
        ((TextView) findViewById(R.id.toolbarSubtitle)).setText(subtitle);
    }

    public void setToolbarTextVisible(boolean isVisible) {
        int visible = isVisible ? View.VISIBLE : View.GONE;

        findViewById(R.id.toolbarTitle).setVisibility(visible);
        findViewById(R.id.toolbarSubtitle).setVisibility(visible);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Handlers receive events only while registered, from onResume to onPause.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tracking.dispatch();
    }

    @Override
    public void onBackPressed() {
        // From rooms or people, back returns to the selector instead of leaving the activity.
        if((screen == SCREEN.ROOMS || screen == SCREEN.PEOPLE)){
            loadScreen(SCREEN.SELECTOR);
        }else {
            super.onBackPressed();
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
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the dialog once, on first use, and makes it non-cancelable so the user cannot dismiss
     * it mid-request. Repeated calls with the same value do nothing extra.
     */
    public void setLoading(boolean loading) {

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.progress_please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }

        if (loading) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } else if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
