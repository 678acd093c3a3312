/*
 * Builds the event app's "more" screen: a profile header with sign-in or sign-out, a menu list of
 * extra sections, a grid of quick actions on lectures that begin within an hour of now, and an
 * optional list of company links. onCreate reads the signed-in user and the current event.
 * onViewCreated wires the views from them, and onResume rebuilds the view when the user object has
 * changed. Menu taps go through handleMenuSelector, which maps each tab type to an activity. Quick
 * actions open a step dialog that first asks for a lecture and then sends a question or comment,
 * finds a quiz, or opens feedback or materials. Links arrive through EventBus only between
 * onResume and onPause: a web result is shown and then saved, and without one the stored links are
 * loaded on a background thread and shown on the main thread.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.AboutUsActivity;
import com.dalmeria.inevent.AccessControllerActivity;
import com.dalmeria.inevent.CheckInActivity;
import com.dalmeria.inevent.DialogFeedbackActivity;
import com.dalmeria.inevent.DialogQuizActivity;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.EventInformationActivity;
import com.dalmeria.inevent.FeedActivity;
import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.GamingActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.ItineraryActivity;
import com.dalmeria.inevent.LodgingIntroductionActivity;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.MaterialsActivity;
import com.dalmeria.inevent.NetworkingActivity;
import com.dalmeria.inevent.NotificationsActivity;
import com.dalmeria.inevent.PeopleRankingActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.PhotoActivity;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.ProfileEditActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.RaspberryConfigurationActivity;
import com.dalmeria.inevent.ScannerActivity;
import com.dalmeria.inevent.ScheduleActivity;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.SpeakersActivity;
import com.dalmeria.inevent.SponsorsActivity;
import com.dalmeria.inevent.WebLinkActivity;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.LinkAdapter;
import com.dalmeria.inevent.adapter.MenuAdapter;
import com.dalmeria.inevent.adapter.QuickActionsAdapter;
import com.dalmeria.inevent.adapter.ScheduleSimpleAdapter;
import com.dalmeria.inevent.content.Comment;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.LinkItem;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.dialog.QuickActionsStepDialog;
import com.dalmeria.inevent.dialog.StepDialog;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UTCDate;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.LinkService;
import com.dalmeria.view.Picture;
import com.j256.ormlite.dao.Dao;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Implements InEventFragment so the host can ask for its tab type (MORE) and tell it when the tab
 * is selected again.
 */
public class MoreFragment extends Fragment implements InEventFragment {

    private GlobalContents globalContents;
    private CompanyTool companyTool;
    /**
     * Host activity, cast in onCreate and again in each onResume. Its tracking, currentEvent,
     * bottomBar, coordinatorLayout and action bar are used throughout, so the host must be an
     * EventActivity or the cast throws ClassCastException.
     */
    private EventActivity mainActivity;
    /**
     * Null means a guest, which hides the profile actions, sign-out, QR code and quick actions.
     * onResume compares it by reference with the current authenticated user.
     */
    private Person user;
    /**
     * Set in onViewCreated, either from the company's custom tabs or by configureDefaultMenu. The
     * menu list's click listener reads items from it by position.
     */
    private MenuAdapter adapter;
    private Event event;
    private View rootView;
    /**
     * Lectures whose dateBegin falls in the two-hour window around view creation, queried only for
     * a signed-in user. It starts empty, so if the first query throws, the quick actions see no
     * lectures; on a later rebuild a failed query leaves the earlier result in place.
     */
    private List<Lecture> lectureList = new ArrayList<>();
    private ListView menuListView;
    /**
     * Quick-action grid, filled and given its click handling by setupQuickActions.
     */
    public GridView gridView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user and the event are read when the fragment is created. A user signed in or out
        // later is seen in onResume, which makes the view again.
        globalContents = GlobalContents.getGlobalContents(getActivity());
        companyTool = GlobalContents.getCompanyTool(getActivity());
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        mainActivity = (EventActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity = (EventActivity) getActivity();
        // This is a reference comparison, so a different Person instance counts as a change even
        // when it describes the same person. Detaching and re-attaching the same fragment destroys
        // and rebuilds its view, so onViewCreated runs again with the new user.
        // commitAllowingStateLoss lets the transaction go through even after the activity state
        // was saved.
        if (user != globalContents.getAuthenticatedUser()) {
            user = globalContents.getAuthenticatedUser();
            getFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
        }
        mainActivity.uncollapseToolbar();
        // A screen view is tracked on each resume against the current event's ID.
        mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "screen/more", 0, new Date().getTime()));

        // mainActivity is declared as EventActivity, so this test is false only when it is null.
        // The tab selection runs 200 ms later on the main looper and checks mainActivity and
        // bottomBar again at that point. It then marks the bottom bar item whose ID comes from
        // this fragment's MORE type.
        if (mainActivity instanceof EventActivity)
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { @Override public void run() { if (mainActivity != null && mainActivity.bottomBar != null) mainActivity.bottomBar.selectTabWithId2(MoreFragment.this.getType().getTabId()); }}, 200);

        // Registration lasts until onPause, so the link events handled below reach this fragment
        // only while it is resumed.
        EventBusHelper.register(EventBus.getDefault(), this);

        // Without custom tabs, links are requested for the company. The answer comes back as
        // LinkListResultEvent in onLinkListResultEvent.
        if (!companyTool.isCustomTabs())
            EventBus.getDefault().post(new LinkService.LinkListEvent(companyTool.getCompanyID()));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept for loadLinkList and for the snackbars in onActivityResult, which run after this
        // method has returned.
        rootView = view;
        gridView = (GridView)view.findViewById(R.id.gridview);
        menuListView = (ListView)view.findViewById(R.id.menuListView);
        // Signed-in branch: hides sign-in, loads the picture, and wires profile, sign-out, name
        // and headline, quick actions and the QR code button.
        if (user != null) {

            view.findViewById(R.id.actionSignIn).setVisibility(View.GONE);
            Picture picture = view.findViewById(R.id.personPicture);
            View layoutProfileSelector = view.findViewById(R.id.layoutProfileSelector);
            globalContents.getImageLoader(user.getImage(), picture);

            layoutProfileSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), ProfileActivity.class);
                    getActivity().startActivity(i);
                    GlobalContents.slideTransitionBegin(getActivity());
                }
            });

            View actionSignOut = view.findViewById(R.id.actionSignOut);
            if (actionSignOut != null) {
                // When logout is blocked, the button is hidden and gets no listener.
                if (GlobalContents.getCompanyTool(getActivity()).isBlockLogout()) {
                    actionSignOut.setVisibility(View.GONE);
                } else {
                    actionSignOut.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new AlertDialog.Builder(mainActivity)
                                    .setTitle(String.format(getString(R.string.signOutAsk), getString(R.string.app_name)))
                                    .setPositiveButton(getString(R.string.buttonYes),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "action/logout", 0, new Date().getTime()));
                                                    // Sign-out here only tracks the action and posts
                                                    // UnauthorizedEvent; whatever subscribes to that
                                                    // event carries it out.
                                                    EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
                                                    dialog.dismiss();
                                                }
                                            }).setNegativeButton(getString(R.string.buttonNo), null).show();
                        }
                    });
                }
            }


            // An anonymous company hides edit profile and leaves name and headline unset.
            // Otherwise a null name or headline is shown as empty text.
            if (companyTool.isAnonymous()) {
                view.findViewById(R.id.actionEditProfile).setVisibility(View.GONE);
            } else {
                TextView viewPersonName = view.findViewById(R.id.personName);
                if (viewPersonName != null)
                    viewPersonName.setText(user.getName() == null ? "" : user.getName());

                TextView viewPersonHeadline = view.findViewById(R.id.personHeadline);
                if (viewPersonHeadline != null)
                    viewPersonHeadline.setText(user.getHeadline() == null ? "" : user.getHeadline());

                view.findViewById(R.id.actionEditProfile).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), ProfileActivity.class);
                        getActivity().startActivity(intent);
                        GlobalContents.slideTransitionBegin(getActivity());
                    }
                });
            }

            // This builds a window from one hour before now to one hour after, in epoch
            // milliseconds, to match the stored dateBegin values.
            Calendar cal = UTCDate.convert(Calendar.getInstance());
            cal.add(Calendar.HOUR, -1);
            String oneHourBefore = String.valueOf(cal.getTimeInMillis());
            // The two hours are added to the already moved time. Example: at 10:00, the first add
            // gives 09:00 and this one gives 11:00.
            cal.add(Calendar.HOUR, 2);
            String oneHourAfter = String.valueOf(cal.getTimeInMillis());

            try {
                DatabaseHelper lectureHelper = new DatabaseHelper(mainActivity);
                Dao<Lecture, Integer> lectureDao = lectureHelper.getLectureDao();
                // Both bounds are inclusive (ge and le), so a lecture starting exactly at 09:00 or
                // 11:00 in that example is kept. A thrown SQLException is ignored and lectureList
                // keeps its previous value.
                lectureList = lectureDao.queryBuilder().where().ge("dateBegin", oneHourBefore).and().le("dateBegin", oneHourAfter).query();
                lectureHelper.close();
            } catch (SQLException e) {
            }

            // Only the section is hidden. setupQuickActions still fills the grid, and its click
            // handler checks the list again.
            if (lectureList == null || lectureList.size() == 0) {
                view.findViewById(R.id.layoutQuickActions).setVisibility(View.GONE);
            }

            setupQuickActions();
            View actionMyCode = rootView.findViewById(R.id.actionMyCode);
            // The QR button is wired only when the company enables QR codes; otherwise it is
            // hidden.
            if (companyTool.isQrCode()) {
                actionMyCode.setOnClickListener(seeQrCodeListener());
            } else {
                actionMyCode.setVisibility(View.GONE);
            }
        } else {
            // Guest branch: every profile-related control is hidden, and sign-in is the only
            // action offered.
            view.findViewById(R.id.layoutQuickActions).setVisibility(View.GONE);
            view.findViewById(R.id.actionEditProfile).setVisibility(View.GONE);
            view.findViewById(R.id.actionSignOut).setVisibility(View.GONE);
            // A guest has no QR code.
            view.findViewById(R.id.actionMyCode).setVisibility(View.GONE);
            view.findViewById(R.id.actionSignIn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), SignInActivity.class);
                    // This is started through the activity with request code FOR_ANSWER. The result
                    // goes to the host activity, not to this fragment's onActivityResult.
                    getActivity().startActivityForResult(intent, Constants.FOR_ANSWER);
                    GlobalContents.slideTransitionBegin(getActivity());
                }
            });
        }

        // Custom tabs come from the company configuration and depend on the user. Otherwise
        // configureDefaultMenu builds a fixed list from feature flags.
        if (companyTool.isCustomTabs()) {
            adapter = new MenuAdapter(companyTool.getMenuTabs(user, getActivity()), getActivity());
            menuListView.setAdapter(adapter);
        } else {
            configureDefaultMenu();
        }

        // The configuration entry is shown only to signed-in staff when check-in or beacons are
        // on. In any other case its visibility stays as the layout sets it.
        if (user != null && user.isStaff(mainActivity) && (hasCheckIn() || companyTool.isBeacon())) {
            view.findViewById(R.id.actionConfigRasp).setVisibility(View.VISIBLE);
            view.findViewById(R.id.actionConfigRasp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), RaspberryConfigurationActivity.class);
                    getActivity().startActivity(i);
                    GlobalContents.slideTransitionBegin(getActivity());
                }
            });
        }

        // The clicked position indexes straight into whichever MenuAdapter was set above.
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Tab tab = MoreFragment.this.adapter.getItem(position);
                handleMenuSelector(tab);
            }
        });

        TextView profileSectionMenu = (TextView) view.findViewById(R.id.profileSectionMenu);
        // The popup is wired only when the layout contains this view.
        if (profileSectionMenu != null) {
            profileSectionMenu.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(getActivity(), profileSectionMenu);
                    popup.getMenuInflater().inflate(R.menu.profile_section_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Other menu IDs do nothing, and the click is still reported as
                            // handled.
                            switch (item.getItemId()) {
                                case R.id.action_edit_profile:
                                    Intent intent = new Intent(getActivity(), ProfileEditActivity.class);
                                    getActivity().startActivity(intent);
                                    GlobalContents.slideTransitionBegin(getActivity());
                                    break;

                                case R.id.see_qr_code:
                                    openCurrentUserQrCode();
                                    break;
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        }

        // About-us opens through the host activity, is tracked, and is hidden when the company
        // turns it off.
        if (companyTool.isAboutUs()) {
            view.findViewById(R.id.actionAboutUs).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent mIntent = new Intent(getActivity(), AboutUsActivity.class);
                    mainActivity.startActivity(mIntent);
                    mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "action/more/about", 0, new Date().getTime()));
                    GlobalContents.slideTransitionBegin(mainActivity);
                }
            });
        } else {
            view.findViewById(R.id.actionAboutUs).setVisibility(View.GONE);
        }

        // The event search entry exists only for companies with several events; it leaves the
        // current event through backToEventList.
        if (companyTool.isMultipleEvents()) {
            view.findViewById(R.id.actionSearchEvents).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    backToEventList(globalContents, mainActivity.currentEvent, mainActivity);
                }
            });
        } else {
            view.findViewById(R.id.actionSearchEvents).setVisibility(View.GONE);
        }


        mainActivity.getSupportActionBar().setTitle(companyTool.getTabText("more", getString(R.string.menuTitle)));
    }

    //Configura menu padrão
    private void configureDefaultMenu(){
        // Tabs are added in this fixed order, each only when its company flag is on, so the menu
        // positions follow this order.
        List<Tab> tabList = new ArrayList<>();

        // The feed flag adds an EVENT tab, which handleMenuSelector opens as
        // EventInformationActivity.
        if (companyTool.isFeed()) {
            tabList.add(new Tab(Tab.Type.EVENT));
        }

        if (companyTool.isSpeaker()) {
            tabList.add(new Tab(Tab.Type.SPEAKER));
        }

        if (companyTool.isSponsors()) {
            tabList.add(new Tab(Tab.Type.SPONSOR));
        }

        if (companyTool.isPhoto()) {
            tabList.add(new Tab(Tab.Type.PHOTO));
        }

        if (companyTool.isMaterial()) {
            tabList.add(new Tab(Tab.Type.MATERIAL));
        }

        if (companyTool.isRanking()) {
            tabList.add(new Tab(Tab.Type.RANKING));
        }

        if (companyTool.isLodging()) {
            tabList.add(new Tab(Tab.Type.LODGING));
        }

        if (companyTool.isItinerary()) {
            tabList.add(new Tab(Tab.Type.ITINERARY));
        }

        // Data collection also needs a signed-in user who is either staff or a sponsor.
        if (companyTool.isDataCollector() && user != null && (user.isStaff(mainActivity) || user.isSponsor())) {
            tabList.add(new Tab(Tab.Type.DATACOLLECTOR));
        }

        if (hasCheckIn()) {
            tabList.add(new Tab(Tab.Type.CHECKIN));
        }

        // Replaces any adapter set by an earlier build of the view.
        adapter = new MenuAdapter(tabList, getActivity());
        menuListView.setAdapter(adapter);
    }

    /**
     * True only for a signed-in staff member when the company has check-in enabled. For a guest
     * (null user) the && stops before isStaff is called.
     */
    private boolean hasCheckIn(){
        return companyTool.isCheckIn() && user != null && user.isStaff(mainActivity);
    }

    /**
     * Maps a tab to an intent, tracks it as "action/more/" plus tab.ref, and starts it. CHECKIN
     * hands off to handleAccessControl and returns without tracking. A type with no case here, or
     * PREQUALIFY without a current event, leaves intent null, so nothing is tracked or started.
     */
    private void handleMenuSelector(Tab tab){
        Intent intent = null;
        Integer requestCode = null;

        switch (tab.type) {

            case FEED:
                intent = new Intent(getActivity(), FeedActivity.class);
                break;

            case EVENT:
                intent = new Intent(getActivity(), EventInformationActivity.class);
                break;

            case NOTIFICATION:
                intent = new Intent(getActivity(), NotificationsActivity.class);
                break;

            case SCHEDULE:
                intent = new Intent(getActivity(), ScheduleActivity.class);
                break;

            case NETWORKING:
                intent = new Intent(getActivity(), NetworkingActivity.class);
                break;

            case SPEAKER:
                intent = new Intent(getActivity(), SpeakersActivity.class);
                break;

            case SPONSOR:
                intent = new Intent(getActivity(), SponsorsActivity.class);
                break;

            case PHOTO:
                intent = new Intent(getActivity(), PhotoActivity.class);
                break;

            case MATERIAL:
                intent = new Intent(getActivity(), MaterialsActivity.class);
                break;

            case RANKING:
                intent = new Intent(getActivity(), PeopleRankingActivity.class);
                break;

            case GAMIFICATION:
                intent = new Intent(getActivity(), GamingActivity.class);
                break;

            case LODGING:
                intent = new Intent(getActivity(), LodgingIntroductionActivity.class);
                break;

            case ITINERARY:
                intent = new Intent(getActivity(), ItineraryActivity.class);
                break;

            case DATACOLLECTOR:
                intent = new Intent(getActivity(), ScannerActivity.class);
                intent.putExtra("type", ScannerActivity.TYPE.SPONSOR);
                // The scanner is started through this fragment's own startActivityForResult below.
                // Its result therefore reaches this fragment's onActivityResult, which checks the
                // same code 12.
                requestCode = 12;
                break;

            case CHECKIN:
                handleAccessControl(companyTool, getActivity());
                return;

            case LINK:
                intent = openLink(tab);
                break;

            case PREQUALIFY:
                // event is the one read in onCreate; without it the pre-qualify tab does nothing.
                if(event != null){
                    intent = new Intent(getActivity(), DialogFeedbackActivity.class);
                    intent.putExtra("eventID", event.getEventID());
                    intent.putExtra("preQualify", true);
                    intent.putExtra("fullscreen",true);
                }
                break;
        }
        if (intent != null) {
            mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "action/more/" + tab.ref, 0, new Date().getTime()));
            if (requestCode != null) {
                // Only the data-collector case sets a request code. Every other tab starts through
                // the activity with no result expected.
                startActivityForResult(intent, requestCode);
            } else {
                getActivity().startActivity(intent);
            }
            GlobalContents.slideTransitionBegin(getActivity());
        }
    }

    /**
     * Builds the intent for a link tab. The tab itself is left as it is.
     */
    private Intent openLink(Tab tab){
        Intent intent;
        List<String> externalExts = Arrays.asList(".ppt", ".xls", ".doc");
        // Only the match is case-insensitive; the link keeps its case.
        String link = tab.link, lower = link.toLowerCase();

        for (String extension : externalExts) {
            if (lower.contains(extension) && !lower.contains(".html")) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://drive.google.com/viewerng/viewer?embedded=true&url=" + link));
                return intent;
            }
        }

        // PDF links get the same viewer prefix but still open inside WebLinkActivity. The loop has
        // no break, and with one extension it runs once.
        List<String> internalExts = Collections.singletonList(".pdf");
        for (String extension : internalExts) {
            if (lower.contains(extension) && !lower.contains(".html"))
                link = "https://drive.google.com/viewerng/viewer?embedded=true&url=" + link;
        }

        // This is a substring check on the whole locale string: "en_US" picks tab.en as the title,
        // while "pt_BR" picks tab.pt.
        boolean en = Locale.getDefault().toString().contains("en");
        intent = new Intent(getActivity(), WebLinkActivity.class);
        intent.putExtra("title",  en ? tab.en : tab.pt);
        intent.putExtra("link", link);
        return intent;
    }

    @NonNull
    public View.OnClickListener seeQrCodeListener() {
        return new View.OnClickListener() {
            @Override public void onClick(View view) {
                openCurrentUserQrCode();
            }
        };
    }

    /**
     * Opens the user's QR code image URL full screen in display mode. It calls user.getQRCode
     * directly, so a signed-in user is required; the QR button that calls it exists only in the
     * signed-in branch.
     */
    public void openCurrentUserQrCode() {
        Intent intent = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
        intent.putExtra("photoUrl", user.getQRCode());
        intent.putExtra("display", true);
        mainActivity.startActivity(intent);
    }

    /**
     * Takes all it needs as arguments and uses no fragment state. It clears the session's current
     * event, tracks the exit against the event passed in, opens MainActivity, and finishes the
     * given activity so back navigation does not return to it.
     */
    public static void backToEventList(GlobalContents globalContents, Event currentEvent, Activity activity) {
        globalContents.destroyCurrentEventForSession();
        Tracking.getInstance(activity).track(new Tracking.Data(currentEvent.getEventID(), "action/event/exit", 0, new Date().getTime()));
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    //Acesso liberação de acesso ao evento
    public static void handleAccessControl(CompanyTool companyTool, Activity activity) {
        // With proximity check-in the user goes to CheckInActivity; otherwise to
        // AccessControllerActivity. It is static and uses only its arguments.
        if(companyTool.isProximity()){
            Intent i = new Intent(activity, CheckInActivity.class);
            activity.startActivity(i);
        }
        else{
            Intent i = new Intent(activity, AccessControllerActivity.class);
            activity.startActivity(i);
        }
    }

    /**
     * Fills the grid with up to five actions chosen by company flags, in a fixed order. A tap
     * needs at least one lecture from the time window. It then builds a step dialog whose first
     * step picks the lecture, and passes it to the method for the tapped type.
     */
    private void setupQuickActions() {
        final QuickActionsAdapter adapter = new QuickActionsAdapter(getActivity());

        List<QuickActionsAdapter.Data> moreItems = new ArrayList<>();
        if (companyTool.isQuestion())
            moreItems.add(new QuickActionsAdapter.Data(QuickActionsAdapter.Type.QUESTION, R.string.quickQuestion, R.string.md_question_answer));
        if (companyTool.isComment())
            moreItems.add(new QuickActionsAdapter.Data(QuickActionsAdapter.Type.COMMENT, R.string.quickComment, R.string.md_comment));
        if (companyTool.isQuiz())
            moreItems.add(new QuickActionsAdapter.Data(QuickActionsAdapter.Type.QUIZ, R.string.quickQuiz, R.string.md_poll));
        if (companyTool.isFeedback())
            moreItems.add(new QuickActionsAdapter.Data(QuickActionsAdapter.Type.FEEDBACK, R.string.quickFeedback, R.string.md_star_rate));
        if (companyTool.isMaterial())
            moreItems.add(new QuickActionsAdapter.Data(QuickActionsAdapter.Type.MATERIAL, R.string.quickMaterial, R.string.md_cloud_download));

        adapter.setDataList(moreItems);
        gridView.setAdapter(adapter);

        // Example: with all five flags on there are five items and three columns, so a row of
        // three and a row of two. With four or fewer items, the layout's column count stays.
        if (moreItems.size() > 4) {
            gridView.setNumColumns(3);
            gridView.invalidate();
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // A single listener serves all grid taps, so this field keeps the last chosen lecture
            // between dialogs. Each dialog's completion handler still reads its own lecture
            // through getLecture.
            Lecture lecture = null;
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                final QuickActionsAdapter.Type type = adapter.getType(i);

                // This checks the list read at view creation, not a fresh query, so it can be
                // stale if the screen stays open.
                if (lectureList == null || lectureList.size() == 0) {
                    SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_no_lectures);
                } else {
                    final QuickActionsStepDialog quickActionsStepDialog = new QuickActionsStepDialog(getActivity());
                    View layoutSelectLecture = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_lecture, null, false);
                    ListView listView = layoutSelectLecture.findViewById(R.id.listView);

                    final ScheduleSimpleAdapter scheduleSimpleAdapter = new ScheduleSimpleAdapter();
                    scheduleSimpleAdapter.setDataList(lectureList);
                    listView.setAdapter(scheduleSimpleAdapter);

                    // The lecture picker is always the first step. Choosing a row stores the
                    // lecture on the dialog and moves on, and the completion handlers below depend
                    // on that stored lecture.
                    quickActionsStepDialog.addStep(getString(R.string.dialog_quick_actions_title), layoutSelectLecture, true);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            lecture = (Lecture) scheduleSimpleAdapter.getItem(position);
                            quickActionsStepDialog.setLecture(lecture);
                            quickActionsStepDialog.next();
                        }
                    });

                    // Question and comment add a text step after the picker. Quiz, feedback and
                    // material add none and only attach a completion listener. Each branch creates
                    // and shows the dialog itself.
                    switch (type) {
                        case QUESTION:
                            quickActionQuestion(quickActionsStepDialog);
                            break;
                        case COMMENT:
                            quickActionComment(quickActionsStepDialog);
                            break;
                        case QUIZ:
                            quickActionQuiz(quickActionsStepDialog);
                            break;
                        case FEEDBACK:
                            quickActionFeedback(quickActionsStepDialog);
                            break;
                        case MATERIAL:
                            quickActionMaterial(quickActionsStepDialog);
                            break;
                    }

                }
            }
        });
    }

    /**
     * Adds a question text step. On completion, constructing AskQuestion sends the text for the
     * chosen lecture's activity ID; the object is not kept, and its own callback reports the
     * outcome.
     */
    private void quickActionQuestion(final QuickActionsStepDialog quickActionsStepDialog) {
        View askView = mainActivity.getLayoutInflater().inflate(R.layout.dialog_ask_new, null);
        final EditText toAsk = askView.findViewById(R.id.editQuestion);

        quickActionsStepDialog.addStep(getString(R.string.askQuestion), askView)
        .setOnStepChangedListener(new StepDialog.OnStepChangedListener() {

            @Override
            public void onNext(StepDialog.Step step) {
            }

            @Override
            public void onPrevious(StepDialog.Step step) {}

            @Override
            public void onComplete() {
                new AskQuestion(quickActionsStepDialog.getLecture().getActivityID(), toAsk.getText().toString());
            }
        }).create().show();
    }

    /**
     * Same flow as the question action, with a comment step; SendComment sends the text and
     * reports the result.
     */
    private void quickActionComment(final QuickActionsStepDialog quickActionsStepDialog) {
        View commentView = mainActivity.getLayoutInflater().inflate(R.layout.dialog_comment, null);
        final EditText comment = commentView.findViewById(R.id.editComment);
        quickActionsStepDialog.addStep(getString(R.string.sendComment), commentView)
        .setOnStepChangedListener(new StepDialog.OnStepChangedListener() {

            @Override
            public void onNext(StepDialog.Step step) {
            }

            @Override
            public void onPrevious(StepDialog.Step step) {
            }

            @Override
            public void onComplete() {
                new SendComment(quickActionsStepDialog.getLecture().getActivityID(), comment.getText().toString());
            }
        }).create().show();
    }

    /**
     * On completion, shows a cancelable progress dialog and asks the server for the chosen
     * lecture's quizzes, then opens the first one found.
     */
    private void quickActionQuiz(final QuickActionsStepDialog quickActionsStepDialog) {

        quickActionsStepDialog.setOnStepChangedListener(new StepDialog.OnStepChangedListener() {
            private ProgressDialog dialog;
            // Set when the user cancels the progress dialog, so the late server answer is dropped.
            // It is reset when that answer arrives, so a later request shows its result normally.
            private boolean canceled = false;

            @Override
            public void onNext(StepDialog.Step step) {}

            @Override
            public void onPrevious(StepDialog.Step step) {}

            @Override
            public void onComplete() {
                dialog = new ProgressDialog(mainActivity);
                dialog.setMessage(getString(R.string.progress_please_wait));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {@Override public void onCancel(DialogInterface dialog) {
                    canceled = true;
                }});
                dialog.show();

                // The lecture's activity ID is sent as a string together with the user's token.
                // requestResults dismisses the progress dialog before handling any outcome.
                Quiz.find(user.getTokenID(), String.valueOf(quickActionsStepDialog.getLecture().getActivityID()), new DefAPI(new Delegate() {

                    @Override public Context getContext() { return mainActivity; }

                    @Override
                    public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String value) {
                        dialog.dismiss();
                        if (canceled) { canceled = false;
                        } else if (hasInternet) {
                            // HTTP 200 opens only the first quiz in the data array. An empty
                            // array, or a missing or malformed field, shows the no-quiz message.
                            // Any other status, or no connection, shows the network error.
                            switch (response.code()) {
                                case HttpURLConnection.HTTP_OK: {
                                    try {
                                        JSONArray data = result.getJSONArray("data");
                                        if (data.length() == 0) {
                                            SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_no_quiz);
                                        } else {
                                            int quizID = data.getJSONObject(0).getInt("quizID");
                                            Intent intent = new Intent(mainActivity, DialogQuizActivity.class);
                                            intent.putExtra("quizID", quizID);
                                            mainActivity.startActivity(intent);
                                        }
                                    } catch (JSONException e) {
                                        SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_no_quiz);
                                    }
                                }; break;
                                default:
                                    SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
                                    break;
                            }
                        } else { SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError); }
                    }
                }));
            }
        }).create().show();
    }

    /**
     * With no extra step, completing the lecture picker opens the feedback dialog for that
     * lecture's activity ID.
     */
    private void quickActionFeedback(final QuickActionsStepDialog quickActionsStepDialog) {

        quickActionsStepDialog.setOnStepChangedListener(new StepDialog.OnStepChangedListener() {

            @Override
            public void onNext(StepDialog.Step step) {}

            @Override
            public void onPrevious(StepDialog.Step step) {}
            @Override
            public void onComplete() {
                Intent intent = new Intent(mainActivity, DialogFeedbackActivity.class);
                intent.putExtra("activityID", quickActionsStepDialog.getLecture().getActivityID());
                mainActivity.startActivity(intent);
            }
        }).create().show();
    }

    /**
     * With no extra step, completing the lecture picker opens the materials for that lecture,
     * passing its activity ID as "lectureID".
     */
    private void quickActionMaterial(final QuickActionsStepDialog quickActionsStepDialog) {
        quickActionsStepDialog.setOnStepChangedListener(new StepDialog.OnStepChangedListener() {

            @Override
            public void onNext(StepDialog.Step step) {}

            @Override
            public void onPrevious(StepDialog.Step step) {}

            @Override
            public void onComplete() {
                Intent intent = new Intent(mainActivity, MaterialsActivity.class);
                intent.putExtra("lectureID", quickActionsStepDialog.getLecture().getActivityID());
                mainActivity.startActivity(intent);
                GlobalContents.slideTransitionBegin(mainActivity);
            }
        }).create().show();
    }

    /**
     * The constructor sends the request with this object as its delegate. It reads the
     * authenticated user again, so the user must still be signed in when the dialog completes.
     * requestResults shows a sent message on HTTP 200, and a network error on any other status or
     * without a connection.
     */
    class AskQuestion extends Delegate {
        @Override public Context getContext() { return mainActivity; }
        public AskQuestion(int activityID, String message) {
            Question.create(globalContents.getAuthenticatedUser().getTokenID(), String.valueOf(activityID), message, new DefAPI(this));
        }
        @Override public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String value) {
            if (hasInternet) {
                switch (response.code()) {
                    case HttpURLConnection.HTTP_OK: SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastYourQuestionWasSent); break;
                    default: SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError); break;
                }
            } else { SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError); }
        }
    }

    /**
     * Works like AskQuestion, but sends a comment and shows the comment-sent message on HTTP 200.
     */
    class SendComment extends Delegate {
        public SendComment(int activityID, String message) {
            Comment.create(globalContents.getAuthenticatedUser().getTokenID(), String.valueOf(activityID), message, new DefAPI(this));
        }
        @Override public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String value) {
            if (hasInternet) {
                switch (response.code()) {
                    case HttpURLConnection.HTTP_OK: SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastCommentSent); break;
                    default: SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError); break;
                }
            } else { SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError); }
        }
        @Override public Context getContext() { return mainActivity; }
    }

    /**
     * Identifies this screen as the MORE tab; onResume uses that tab's ID to select the bottom bar
     * item.
     */
    @Override
    public Tab.Type getType() {
        return Tab.Type.MORE;
    }

    @Override
    public void onTabReSelect() {
        //noop
    }

    /**
     *
     * Tratamento de evento de Links
     *
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLinkListResultEvent(LinkService.LinkListResultEvent linkListResultEvent){
        // Runs on the main thread. A body from the web is shown at once and then saved through
        // LinkListSaveBDEvent. A null body, which Retrofit gives for an unsuccessful response,
        // falls back to the stored links through LinkListLoadFromBDEvent.
        if(linkListResultEvent.response.body() != null){
            List<LinkItem> linkItems = linkListResultEvent.response.body();
            loadLinkList(linkItems);
            EventBus.getDefault().post(new LinkService.LinkListSaveBDEvent(linkItems));
        } else {
            EventBus.getDefault().post(new LinkService.LinkListLoadFromBDEvent());
        }
    }

    /**
     * Runs on an EventBus background thread, so the database read stays off the main thread. The
     * rows are posted back as LinkListFromBDEvent for display. On SQLException the error is
     * printed and nothing is posted, so no links are shown.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLinkListLoadFromBDEvent(LinkService.LinkListLoadFromBDEvent linkListLoadFromBDEvent){
        try {
            Dao<LinkItem, Integer> linkDao = ContentHelper.getDbHelper(getActivity()).getLinkDao();
            List<LinkItem> linkItems = linkDao.queryForAll();
            EventBus.getDefault().post(new LinkService.LinkListFromBDEvent(linkItems));

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Brings the stored links back to the main thread, where loadLinkList may touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLinkListFromBDEvent(LinkService.LinkListFromBDEvent linkListFromBDEvent){
        loadLinkList(linkListFromBDEvent.linkItems);
    }

    /**
     * Runs in the background. A null or empty list leaves the table untouched, so a blank answer
     * does not wipe the stored links. Otherwise, stored rows missing from the web list are deleted
     * first; List.contains decides this, so LinkItem's equals sets what counts as the same link.
     * Then each web item is inserted or updated.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLinkListSaveBDEvent(LinkService.LinkListSaveBDEvent linkListSaveBDEvent){
        if(linkListSaveBDEvent.linkItems != null && !linkListSaveBDEvent.linkItems.isEmpty()){
            try {
                List<LinkItem> linksFromWeb = linkListSaveBDEvent.linkItems;
                Dao<LinkItem, Integer> linkDao = ContentHelper.getDbHelper(getActivity()).getLinkDao();
                List<LinkItem> linksFromBD = linkDao.queryForAll();

                for (LinkItem linkItemFromBD : linksFromBD) {
                    if (!linksFromWeb.contains(linkItemFromBD))
                        linkDao.delete(linkItemFromBD);

                }

                for (LinkItem linkItem : linksFromWeb) {
                    linkDao.createOrUpdate(linkItem);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Shows the link section and fills its list. It does nothing before a view exists, or for a
     * null or empty list. It is called directly with web results and from onLinkListFromBDEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    private void loadLinkList(List<LinkItem> linkItems){
        if(rootView != null && linkItems != null && !linkItems.isEmpty()){
            rootView.findViewById(R.id.linkContainer).setVisibility(View.VISIBLE);
            RecyclerView recyclerView =  rootView.findViewById(R.id.recyclerLink);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(linearLayoutManager);
            LinkAdapter linkAdapter = new LinkAdapter();
            linkAdapter.setDataList(linkItems);
            linkAdapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener() {
                @Override
                public void onItemClick(View view, RecyclerView.ViewHolder viewHolder) {
                    LinkItem linkItem = (LinkItem) view.getTag();
                    if(linkItem != null && linkItem.getLink() != null) {
                        // The tap is tracked against the link's own ID rather than the event's.
                        mainActivity.tracking.track(new Tracking.Data(linkItem.getId(), "screen/company/link", 0, new Date().getTime()));
                        Uri webpage = Uri.parse(linkItem.getLink());
                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                        // resolveActivity returns null when no installed app can handle the URL.
                        // Starting it anyway would throw ActivityNotFoundException, so in that
                        // case nothing happens.
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                }
            });
            recyclerView.setAdapter(linkAdapter);
        }
    }


    @Override
    public void onPause() {
        // Unregistering before super stops link events from arriving once the fragment is paused.
        // onResume registers again.
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    /**
     * Handles only request code 12, from the data-collector scanner. With result 112, the "code"
     * extra must parse as an integer person ID, which opens that person. A missing extras bundle
     * or a non-numeric code lands in the catch and shows the invalid QR code message. Result 1112
     * shows the permissions-denied message, and other results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 12){
            // Only a result that carries data is read.
            if (resultCode == 112 && data != null) {
                try {
                    String code = data.getExtras().getString("code");
                    int personID = Integer.parseInt(code);
                    Intent intent = new Intent(getActivity(), PersonActivity.class);
                    intent.putExtra("personID", personID);
                    getActivity().startActivity(intent);
                    GlobalContents.slideTransitionBegin(getActivity());
                } catch (Exception e){
                    SnackbarHelper.make(rootView, R.string.snackbar_text_invalid_qrcode);
                }
            } else if (resultCode == 1112) {
                SnackbarHelper.make(rootView, R.string.all_permissions_denied);
            }
        }
    }
}
