/*
 * Hosts the screens of one event, with a bottom bar of tabs that chooses which fragment fills the
 * container. Every screen change goes through loadFragment, which resets the toolbar extras,
 * blocks tabs that need a signed-in user, builds the fragment and commits it, adding it to the
 * back stack unless it is the first one. Data is loaded asynchronously: the refresh methods post
 * request objects on the default EventBus, and the @Subscribe handlers apply the replies on the
 * main thread to currentEvent, the badges and the authenticated user kept in GlobalContents.
 * onCreate needs a current event in GlobalContents and otherwise sends the user to MainActivity.
 * onResume registers on the bus and onStop unregisters, so replies reach this activity only
 * between those two calls. Ads are reloaded by a repeating handler loop while displayAd is true.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.content.Badge;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.fragment.EventActivityDrawerFragment;
import com.dalmeria.inevent.fragment.EventInformationFragment;
import com.dalmeria.inevent.fragment.FeedFragment;
import com.dalmeria.inevent.fragment.MaterialsFragment;
import com.dalmeria.inevent.fragment.MoreFragment;
import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.dalmeria.inevent.fragment.NotificationsFragment;
import com.dalmeria.inevent.fragment.PeopleRankingFragment;
import com.dalmeria.inevent.fragment.PhotoFragment;
import com.dalmeria.inevent.fragment.ProfileFragment;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.fragment.SpeakersFragment;
import com.dalmeria.inevent.fragment.SponsorsFragment;
import com.dalmeria.inevent.fragment.WebLinkFragment;
import com.dalmeria.inevent.helper.BTCheckInHelper;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventActivityHelper;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.NotificationHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.listener.PermissionCallbacks;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.ControllableAppBarLayout;
import com.facebook.FacebookSdk;
import com.facebook.share.widget.ShareDialog;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.j256.ormlite.dao.Dao;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;
import com.sromku.simple.fb.SimpleFacebook;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mbanje.kurt.fabbutton.FabButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the drawer callback with an empty method, ActionPermission by exposing its one
 * PermissionsManager, and schedule item selection by opening a lecture or meeting screen. Most
 * views and state are public fields that other classes can read and change directly.
 */
@SuppressLint({"DefaultLocale", "NewApi"})
public class EventActivity extends ToolbarActivity implements EventActivityDrawerFragment.NavigationDrawerCallbacks,
		ActionPermission, ScheduleFragment.OnScheduleItemSelected {
	/** Constants */
	public static final String TAG = "EventActivity";
	// Request code whose result onActivityResult handles by starting BeaconService, whatever the
	// result code is.
	public static final int BLUETOOTH_ENABLER_CODE = 230;
	public static final int NETWORKING_FRAG_READ_CONTACTS_REQ_CODE = 0;

	/** Toolbar calendar */
	public View toolbarCalendar;
	// The calendar views are looked up in onCreate and are public for other code to use; this
	// class itself only hides toolbarCalendar, in prepareToLoadFragment.
	public TextView toolbarCalendarText, toolbarCalendarTitle;
	public View calendarLayout;
	public TextView monthBack, month, monthForward;
	public CompactCalendarView calendarView;

	/** Toobar rsvp */
	public View rsvpLayout;

	/** Views */
	public ControllableAppBarLayout appbar;
	// Progress button that every fragment switch hides; Back turns it into an indeterminate
	// spinner while the schedule reloads in personal mode.
	public FabButton fabWheel;

	/** Global */
	public Event currentEvent = null;
	// The badges start as zero-count placeholders named by target. onCreate replaces them with
	// stored rows and onBadgeList with server rows, matching on the target string; any other
	// target is ignored.
	public Badge badgeEvent;
	public Badge badgeFlow;
	public Badge badgeSchedule;
	public Badge badgeNetworking;

	/** Location permissions manager */
	private final PermissionsManager permissionsManager = new PermissionsManager();

	/** Private */
	private boolean shouldExitApp;
	// Created by refreshEvent() and dismissed by onRefreshEvent or onRefreshEventError, whichever
	// reply comes first.
	private ProgressDialog progressDialog;

	/** Application */
	public EventTool eventTool;
	// Filled in configureBottomTab, either from the company's custom tab list or from the XML tab
	// set.
	public BottomBar bottomBar;
	public ShareDialog shareDialog;
	// Starts null. onActivityResult forwards every result to it and ignores the
	// NullPointerException thrown while it stays null.
	public SimpleFacebook mSimpleFacebook = null;

	private GlobalContents globalContents;
	// Gates the ad load inside the handler loop; onCreate and onResume set it to true, onPause and
	// onStop to false.
	private boolean displayAd = false;
	// Built when the activity is constructed, so it posts to the main thread; onDestroy clears
	// every callback on it, which ends the ad loop.
	private Handler handler = new Handler();

	// Back is handled in order of precedence: a full-screen web video is closed, then web history
	// goes back, then the general schedule switches back to the personal one, and only after that
	// is the back stack popped. At the root, the first press shows a toast and sets shouldExitApp,
	// and the next press finishes the activity. loadFragment clears the flag, so the two presses
	// must come with no screen change between them.
	@Override
	public void onBackPressed() {
		// check if a fragment can capture the back press and if we are on personal calendar
		if (currentFragment instanceof WebLinkFragment) {
			WebLinkFragment frag = ((WebLinkFragment) currentFragment);
			if (frag.webChromeFullScreenClient.mCustomViewContainer != null) {
				frag.webChromeFullScreenClient.onHideCustomView();
				return;
			} else if (frag.webview.canGoBack()) {
				frag.webview.goBack();
				return;
			}
		}
		if ((currentFragment != null && currentFragment instanceof ScheduleFragment)) {
			ScheduleFragment fragment = (ScheduleFragment) currentFragment;
			if (fragment.mode == ScheduleFragment.Mode.GeneralCalendar) {
				fragment.mode = ScheduleFragment.Mode.PersonalCalendar;
				fragment.refreshSchedule();
				fabWheel.setIndeterminate(true);
				fabWheel.showProgress(true);
				return;
			}
		}
		// Resets the tab layout, the fabs, the calendar and the RSVP bar before the pop shows the
		// earlier screen; the boolean it returns is ignored here.
		prepareToLoadFragment();
		FragmentManager manager = getSupportFragmentManager();
		// Runs any commit still pending, such as one from doFragmentTransaction, so that it is on
		// the back stack before the pop and the count below.
		manager.executePendingTransactions();
		manager.popBackStack();
		// The pop runs later, so the count still holds the showing screen: the root plus one per
		// back stack entry.
		int fragCount = manager.getBackStackEntryCount() + 1;
		// Example: with no entries on the back stack, fragCount is 0 + 1 = 1, so the root screen
		// is showing and this press counts toward exiting.
		if (fragCount == 1 && !shouldExitApp) {
			shouldExitApp = true;
			ToastHelper.make(R.string.press_back_one_more_time, this);
		} else if (fragCount == 1 && shouldExitApp) {
			finish();
		}
	}

	// The order of steps matters. The layout and GlobalContents must be ready before the check for
	// a current event, and the views must be found before loadFragment runs. eventTool must be set
	// before any schedule tab is built, and the bottom bar must be configured before the first tab
	// loads.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/** Facebook sdk init */
		FacebookSdk.sdkInitialize(getApplicationContext());
		shareDialog = new ShareDialog(this);

		setContentView(R.layout.activity_with_fragment_and_bottom_tab);
		tracking = Tracking.getInstance(this);

		/** Initializing globals */
		globalContents = GlobalContents.getGlobalContents(this);
		globalContents.setEventActivity(this);

		displayAd = true;

		/** Set current event */
		currentEvent = globalContents.getCurrentEvent();

		// With no current event, the activity finishes right after starting MainActivity and skips
		// all the setup below.
		if (currentEvent == null) {
			Intent intent = new Intent(EventActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		} else {
			// onResume registers again after each onStop unregisters, so registering here covers
			// the time before the first resume.
			EventBusHelper.register(EventBus.getDefault(), this);

			/** View setup */
			toolbarCalendar = findViewById(R.id.toolbarCalendar);
			toolbarCalendarText = (TextView) findViewById(R.id.toolbarCalendarText);
			toolbarCalendarTitle = (TextView) findViewById(R.id.toolbarCalendarTitle);
			calendarLayout = findViewById(R.id.calendarLayout);
			monthBack = (TextView) findViewById(R.id.monthBack);
			month = (TextView) findViewById(R.id.month);
			monthForward = (TextView) findViewById(R.id.monthForward);
			calendarView = (CompactCalendarView) findViewById(R.id.calendarView);
			rsvpLayout = findViewById(R.id.rsvpLayout);
			tablayout = (TabLayout) findViewById(R.id.tablayout);
			fab = (FloatingActionButton) findViewById(R.id.fab);
			fabWheel = (FabButton) findViewById(R.id.fab2);
			layoutEmpty = findViewById(R.id.layoutEmpty);
			textEmptyText = (TextView) findViewById(R.id.textEmptyText);
			layoutNoNetwork = findViewById(R.id.layoutNoNetwork);
			appbar = (ControllableAppBarLayout) findViewById(R.id.appbar);

			/** Starting unavailable content state machine */
			unavailableContentHandler = new UnavailableContent(layoutEmpty, layoutNoNetwork);

			/** Sign In */
			Person user = globalContents.getAuthenticatedUser();
			// Request code FOR_ANSWER is answered in onActivityResult, where FOR_ANSWER_OK resets the
			// update state and reloads the event.
			if (user == null && currentEvent.isAutomaticEnrollment()) {
				// automatic login if required by company
				Intent intent = new Intent(EventActivity.this, SignInActivity.class);
				startActivityForResult(intent, Constants.FOR_ANSWER);
				GlobalContents.slideTransitionBegin(this);
			}

			// Reads the cached EventTool row for this event id. If the row is missing or SQL
			// fails, a new EventTool(id, true) is used instead, so chooseNewFragment can always
			// read a duration from it.
			DatabaseHelper dh = ContentHelper.getDbHelper(this);
			try {
				Dao<EventTool, Integer> dao = dh.getEventToolDao();
				eventTool = dao.queryForId(currentEvent.getEventID());
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (eventTool == null) {
				eventTool = new EventTool(currentEvent.getEventID(), true);
			}

			refreshEventTool();

			/** Initialize dummy badges */
			badgeEvent = new Badge(0, 0, 0, "event", 0);
			badgeFlow = new Badge(0, 0, 0, "flow", 0);
			badgeSchedule = new Badge(0, 0, 0, "schedule", 0);
			badgeNetworking = new Badge(0, 0, 0, "networking", 0);
			// Stored badges replace the placeholders; if two rows share a target, the later one
			// wins. After an SQL error the zero-count placeholders stay in use.
			try {
				List<Badge> badges = dh.getBadgeDao().queryForAll();
				for (Badge badge : badges) {
					switch (badge.getTarget()) {
						case "event":
							badgeEvent = badge;
							break;
						case "flow":
							badgeFlow = badge;
							break;
						case "schedule":
							badgeSchedule = badge;
							break;
						case "networking":
							badgeNetworking = badge;
							break;
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

			/** calls for actual badges updates */
			refreshBadges(user);

			/** Starting person refresh */
			refreshPerson(user);

			/** Tabs and navigation bar */
			final CompanyTool companyTool = GlobalContents.getCompanyTool(this);

			// Must run before loadFragment below, because the tab listeners and the bottomBar
			// field are created here.
			configureBottomTab(companyTool);

			// A "showPage" extra picks the first screen. Without it, non-custom companies open
			// Feed or Event depending on isFeed, and custom-tab companies open their first tab. If
			// getFirstTab gives null, loadFragment returns and nothing is shown.
			Tab pageToShow = (Tab) getIntent().getSerializableExtra("showPage");
			if (pageToShow == null) {
				if(!companyTool.isCustomTabs()) {
					if (companyTool.isFeed()) {
						pageToShow = new Tab(Tab.Type.FEED);
					} else {
						pageToShow = new Tab(Tab.Type.EVENT);
					}
				}
				else{
					pageToShow = companyTool.getFirstTab();
				}
			}
			loadFragment(pageToShow);

			/** Advertising loading */
			handler.post(new Runnable() {
				@Override
				public void run() {

					if (displayAd) {
						if (companyTool.isAd()) globalContents.loadAdvertisement(EventActivity.this);
					}

					// Re-posts itself every 5*60*1000 = 300000 ms (5 minutes). displayAd only
					// gates the load, so the loop keeps rescheduling while paused or stopped;
					// onDestroy removes it.
					handler.postDelayed(this, 5*60*1000);
				}
			});

			/** Do initializations for offline push */
			if (companyTool.isOfflinePush()) {
				// Offline push setup runs once per onCreate, only for companies that enable it.
				NotificationHelper.setupForEvent(currentEvent, this);
			}

			/** Start the Bluetooth location service (if enabled) */
			if (companyTool.isBeacon()) {
				// Beacon scanning starts only for a signed-in user who is not an access
				// controller, judged both by the person's flag and by the flag ContentHelper
				// stores on the device.
				Person p = GlobalContents.getGlobalContents(this).getAuthenticatedUser();
				if (p != null && !p.isAccessController() && !ContentHelper.isAccessController(this)) {
					checkForLocationPermissionsAndDoLeScan();
				}
			}
		}
	}

	// Uses 16 as the request code both to register the callbacks and to ask for the permission,
	// and registers the callbacks only if none are stored under 16 yet. Whether permission is
	// already granted, granted now or denied, each callback starts BeaconService; the request only
	// gives the user the chance to grant coarse location.
	public void checkForLocationPermissionsAndDoLeScan() {
		final PermissionsManager permissionsManager = getPermissionManager();
		final PermissionCallbacks permissionCallbacks = permissionsManager.getPermissionCallbacks(16);

		if (permissionCallbacks == null) {
			permissionsManager.registerPermissionCallbacks(16, new PermissionCallbacks() {
				@Override
				public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
					Intent bserv = new Intent(EventActivity.this, BeaconService.class);
					startService(bserv);
				}

				@Override
				public void onPermissionsGranted(int requestCode, List<String> perms) {
					Intent bserv = new Intent(EventActivity.this, BeaconService.class);
					startService(bserv);
				}

				@Override
				public void onPermissionsDenied(int requestCode, List<String> perms) {
					Intent bserv = new Intent(EventActivity.this, BeaconService.class);
					startService(bserv);
				}
			});
		}
		permissionsManager.doCheckForPermissions(this, 16,
				R.string.location_rationale, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	// Builds the tabs in one of two modes. Custom tabs come from the company's list for the
	// current user, with a "Menu" tab added last. Otherwise the fixed XML set is loaded, each
	// label is replaced by the company's override text and unused tabs are hidden. In both modes,
	// selecting a tab loads its fragment and selecting it again is passed to the fragment.
	private void configureBottomTab(CompanyTool companyTool) {

		bottomBar = (BottomBar) findViewById(R.id.bottomBar);
		bottomBar.setTabTitleTextAppearance(R.style.BottomBarTextStyle);

		if (companyTool.isCustomTabs()) {
			List<Tab> tabList = companyTool.getBottomBarTabs(globalContents.getAuthenticatedUser(), this);
			List<BottomBarTab> bottomBarTabList = new ArrayList<>();
			// Chooses the label language by a substring test on the locale: for example "en_US"
			// gives the English text and "pt_BR" gives the Portuguese one.
			boolean en = Locale.getDefault().toString().contains("en");
			for (Tab tab : tabList) {
				bottomBarTabList.add(BottomBarTab.build(this, bottomBar,
						Tab.Type.findIdByTypeTab(tab.ref), Tab.Type.findIconByTypeTab(tab.ref), en ? tab.en : tab.pt
				));
			}

			// add "more" button
			bottomBarTabList.add(BottomBarTab.build(this, bottomBar,
					Tab.Type.findIdByTypeTab("more"), Tab.Type.findIconByTypeTab("more"), "Menu"));

			bottomBar.setItems(bottomBarTabList);

		} else {
			bottomBar.setItems(R.xml.bottombar_tabs);

			BottomBarTab eventTab = bottomBar.getTabWithId(R.id.tab_event);
			BottomBarTab feedTab = bottomBar.getTabWithId(R.id.tab_feed);
			BottomBarTab scheduleTab = bottomBar.getTabWithId(R.id.tab_schedule);
			BottomBarTab networkingTab = bottomBar.getTabWithId(R.id.tab_networking);
			BottomBarTab notificationsTab = bottomBar.getTabWithId(R.id.tab_notifications);
			BottomBarTab moreTab = bottomBar.getTabWithId(R.id.tab_menu);

			// event text - show event name
			eventTab.setText(companyTool.getTabText("event", currentEvent.getName()));
			feedTab.setText(companyTool.getTabText("feed", getString(R.string.feedTitle)));
			scheduleTab.setText(companyTool.getTabText("schedule", getString(R.string.Schedule)));
			networkingTab.setText(companyTool.getTabText("networking", getString(R.string.peopleTitle)));
			notificationsTab.setText(companyTool.getTabText("notification", getString(R.string.Flow)));
			moreTab.setText(companyTool.getTabText("more", getString(R.string.menuTitle)));

			// apply tabs logic
			if (companyTool.isFeed()) {
				eventTab.setVisibility(View.GONE);
			} else {
				feedTab.setVisibility(View.GONE);
			}

			if (!companyTool.isSchedule()) {
				scheduleTab.setVisibility(View.GONE);
			}
			// Networking is hidden when the company turns it off and also whenever it is
			// anonymous.
			if (!companyTool.isNetworking() || companyTool.isAnonymous()) {
				networkingTab.setVisibility(View.GONE);
			}
		}

		// set tab click listeners
		bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
			@Override
			public void onTabSelected(@IdRes final int tabId) {
				// The fragment swap is posted to run 200 ms after the tab is selected rather than
				// inside the callback, and the company tool is read again when it runs.
				new Handler(Looper.getMainLooper()).postDelayed(
						new Runnable() {
							@Override
							public void run() {

								if (tabId == R.id.tab_menu) {
									// the "more" button
									loadFragment(new Tab(Tab.Type.MORE));
								}
								else {
									CompanyTool companyTool = GlobalContents.getCompanyTool(EventActivity.this);
									if (companyTool.isCustomTabs()) {
										// In custom mode the tab id is mapped back to the
										// company's Tab. A null result makes loadFragment return,
										// leaving the current screen in place.
										loadFragment(Tab.getTabForTabId(companyTool, tabId));
									} else {
										loadFragment(Tab.Type.findTypeByTabId(tabId));
									}
								}
							}
						},
						200
				);
			}
		});

		bottomBar.setOnTabReselectListener(new OnTabReselectListener() {
			@Override
			public void onTabReSelected(@IdRes int tabId) {
				// Only fragments that implement InEventFragment respond to a second tap on their
				// tab, for example by scrolling or refreshing as they define.
				if (currentFragment != null && currentFragment instanceof InEventFragment) {
					InEventFragment inEventFragment = (InEventFragment) currentFragment;
					inEventFragment.onTabReSelect();
				}
			}
		});

		// Once Back has popped a screen, the one on show is the current fragment again.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
			}
		});
	}

	// Pops entries synchronously until the back stack is empty; doFragmentTransaction calls it
	// when there is no current fragment but entries are still left.
	private void cleanFragmentManager() {
		FragmentManager manager = getSupportFragmentManager();
		while (manager.getBackStackEntryCount() > 0)
			manager.popBackStackImmediate();
	}

	// On each resume the activity turns ads back on and registers on the bus. An access
	// controller, whether known from the person or from the stored device flag, is sent to
	// AccessControllerActivity and this activity finishes. For other users it may start the
	// Bluetooth check-in broadcast, reloads the event, and handles a pending notification dialog
	// from the intent extras.
	@Override
	protected void onResume() {
		super.onResume();

		displayAd = true;
		EventBusHelper.register(EventBus.getDefault(), this);

		Person p = GlobalContents.getGlobalContents(this).getAuthenticatedUser();
		if (p != null && p.isSponsorController()) {
			MoreFragment.handleAccessControl(GlobalContents.getCompanyTool(EventActivity.this), this);
		}

		if ((p != null && p.isAccessController()) || ContentHelper.isAccessController(this)) {

			// Saves the access-controller flag on the device, so later starts take this path even
			// before a user is loaded.
			ContentHelper.setAccessController(this);

			ToastHelper.make("Access Control Started", this);
			startActivity(new Intent(this, AccessControllerActivity.class));
			finish();

		} else {
			BTCheckInHelper btCheckInHelper = BTCheckInHelper.getInstance(this);
			if (btCheckInHelper.isElegibleToPublishCheckIn()) {
				btCheckInHelper.startPublishing();
			}
			// Does nothing when no one is signed in; otherwise onRefreshEvent receives the reply.
			refreshEvent(p);

			if(this.getIntent() != null){
				Log.d(this.getClass().getName(), ""+this.getIntent().getBooleanExtra("DIALOG_EXTRA", false));
				Log.d(this.getClass().getName(), ""+this.getIntent().getStringExtra("DIALOG_EXTRA_MSG"));

				// The dialog extras come from the latest intent, which onNewIntent keeps current.
				// They are removed once handled, so a later resume does not show them again.
				if(this.getIntent().getBooleanExtra("DIALOG_EXTRA", false)){


					final String dialogMsg = this.getIntent().getStringExtra("DIALOG_EXTRA_MSG");
					if(dialogMsg != null && !dialogMsg.isEmpty()){

						final CompanyTool companyTool = GlobalContents.getCompanyTool(EventActivity.this);
						final Bundle b = new Bundle();
						b.putBoolean("DIALOG_EXTRA",
								this.getIntent().getBooleanExtra("DIALOG_EXTRA", false));
						b.putString("DIALOG_EXTRA_MSG",
								dialogMsg);
						// With custom tabs, the dialog can be shown in the notifications fragment
						// only if the bottom bar holds a notification tab; otherwise the same
						// extras go to NotificationsActivity.
						if (companyTool.isCustomTabs()) {
							//search for the notification tab on the bottombar. It has to be on the bottombar for proper functioning:
							boolean notificationTabOnBottomBar = false;
							final List<Tab> tabList = companyTool.getBottomBarTabs(globalContents.getAuthenticatedUser(), this);
							for (final Tab tab : tabList) {
								if(tab != null && tab.type == Tab.Type.NOTIFICATION){
									notificationTabOnBottomBar = true;
									break;
								}
							}
							if(notificationTabOnBottomBar) {
								loadFragmentWithBundle(companyTool, b);
							}
							else{
								//we need to call the notificationsActivity:
								final Intent intent = new Intent(EventActivity.this, NotificationsActivity.class);
								intent.putExtra("DIALOG_EXTRA",
										this.getIntent().getBooleanExtra("DIALOG_EXTRA", false));
								intent.putExtra("DIALOG_EXTRA_MSG", dialogMsg);
								startActivity(intent);
							}
						} else {
							loadFragmentWithBundle(companyTool, b);
						}
					}
					// Only the flag is removed; the message extra stays, but nothing is shown
					// while the flag reads false.
					this.getIntent().removeExtra("DIALOG_EXTRA");
				}
			}
		}
	}

	// After a 200 ms delay, loads the notification screen with the bundle as fragment arguments,
	// finding the Tab through the company's custom list or from the fixed type.
	private void loadFragmentWithBundle(final CompanyTool companyTool, final Bundle bundle) {
		new Handler(Looper.getMainLooper()).postDelayed(
				new Runnable() {
					@Override
					public void run() {
						if (companyTool.isCustomTabs()) {
							loadFragment(Tab.getTabForTabId(companyTool, Tab.Type.NOTIFICATION.getTabId()), bundle);
						} else {
							loadFragment(Tab.Type.findTypeByTabId(Tab.Type.NOTIFICATION.getTabId()), bundle);
						}
					}
				},
				200
		);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	// Does nothing for a null person; the reply comes back to onPerson.
	public void refreshPerson(Person p) {
		if (p != null) {
			EventBus.getDefault().post(new PersonService.RefreshAuthenticatedEventPersonEvent(p, currentEvent, getApplicationContext()));
		}
	}

	// Unlike refreshEvent(), this version shows no progress dialog and skips the request when no
	// one is signed in; both versions are answered by onRefreshEvent.
	public void refreshEvent(Person p) {
		if (p != null) {
			EventBus.getDefault().post(new EventService.LoadEvent(p, currentEvent));
		}
	}

	// A Lecture is first stored as the current lecture in GlobalContents and then opened by its
	// activity ID. Any other model is cast to Meeting and opened by its meeting ID. Both screens
	// are started for result with FOR_REFRESH.
	@Override

	public void onItemSelected(SortableModel model) {
		try {
			if (model instanceof Lecture) {
				Lecture lecture = (Lecture) model;
				GlobalContents.getGlobalContents(this).setCurrentLecture(lecture);
				Intent intent = new Intent(EventActivity.this, LectureActivity.class);
				intent.putExtra("lectureID", lecture.getActivityID());
				startActivityForResult(intent, Constants.FOR_REFRESH);
				GlobalContents.slideTransitionBegin(this);
			} else {
				// Any model that is not a Lecture is treated as a Meeting. Request code FOR_REFRESH
				// only logs a result of FOR_REFRESH_OK.
				Meeting meeting = (Meeting) model;
				Intent intent = new Intent(EventActivity.this, MeetingSingleActivity.class);
				intent.putExtra("meetingID", meeting.getMeetingID());
				startActivityForResult(intent, Constants.FOR_REFRESH);
				GlobalContents.slideTransitionBegin(this);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	// Copies the token of the current session onto the fresh person record before saving it and
	// making it the authenticated user, so an authenticated user must exist when a body arrives.
	@Subscribe (threadMode = ThreadMode.MAIN)
	public void onPerson (PersonService.PersonEvent ev) {
		if (ev.response.body() != null) {
			ev.response.body().setTokenID(globalContents.getAuthenticatedUser().getTokenID());
			ev.response.body().saveToBD(this);
			globalContents.setAuthenticatedUser(ev.response.body());
		}
	}

	// Does nothing for a null person; the reply comes back to onBadgeList.
	public void refreshBadges(Person p) {
		if (p != null) {
			EventBus.getDefault().post(new EventService.LoadBadgesEvent(p, currentEvent));
		}
	}

	// Replaces each badge field whose target matches; other targets are ignored. The response is
	// passed on for saving whether or not it had a body.
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBadgeList(EventService.BadgeListEvent ev) {
		if (ev.response.body() != null) {
			for (Badge badge : ev.response.body()) {
				switch (badge.getTarget()) {
					case "event":
						badgeEvent = badge;
						break;
					case "flow":
						badgeFlow = badge;
						break;
					case "schedule":
						badgeSchedule = badge;
						break;
					case "networking":
						badgeNetworking = badge;
						break;
				}
			}
		}
		EventBus.getDefault().post(new EventService.BadgeListSaveEvent(ev.response,getApplicationContext()));

	}

	// All loadFragment overloads end in loadFragment(Tab, Bundle), wrapping a bare type in a new
	// Tab and using a null bundle when none is given.
	public void loadFragment(Tab.Type fragmentType) {
		loadFragment(new Tab(fragmentType));
	}

	public void loadFragment(Tab.Type fragmentType, Bundle b) {
		loadFragment(new Tab(fragmentType), b);
	}

	public void loadFragment(Tab fragmentTab) {
		loadFragment(fragmentTab, null);
	}

	// Any screen change clears shouldExitApp, and a null tab is ignored. prepareToLoadFragment
	// returns false on every path, so its check never stops the load. A tab that needs a signed-in
	// user posts UnauthorizedEvent and stops here; otherwise the fragment is committed, becomes
	// currentFragment and the toolbar is expanded.
	public void loadFragment(Tab fragmentTab, Bundle b) {
		shouldExitApp = false;

		if (fragmentTab == null) return;

		if (prepareToLoadFragment()) return;

		if (verifyIfNeedsTobeAuthenticated(fragmentTab)) return;

		Fragment fragment = chooseNewFragment(fragmentTab);
		if(b != null) {
			fragment.setArguments(b);
		}

		doFragmentTransaction(fragmentTab, fragment);
		currentFragment = fragment;
		appbar.expandToolbar(true);
	}

	// Returns the toolbar area to its default before each screen change: no shadow, hidden tab
	// layout, fabs, calendar and RSVP bar, fixed tab mode and the empty-content view hidden.
	private boolean prepareToLoadFragment() {
		// Stop displaying the shadow for toolbar layout and tabs
		setToolbarShadowVisibility(View.GONE);

		tablayout.setVisibility(View.GONE);
		fab.setVisibility(View.GONE);
		fabWheel.setVisibility(View.GONE);
		tablayout.setTabMode(TabLayout.MODE_FIXED);

		toolbarCalendar.setVisibility(View.GONE);
		rsvpLayout.setVisibility(View.GONE);

		setTabLayoutRegular();

		View layoutNoContent = findViewById(R.id.layoutNoContent);
		if (layoutNoContent != null) {
			layoutNoContent.setVisibility(View.GONE);
		}
		final CompanyTool companyTool = GlobalContents.getCompanyTool(this);
		if (getSupportActionBar() != null) {
			// The up arrow leaves the event (onOptionsItemSelected); nothing else turned it on.
			getSupportActionBar().setDisplayHomeAsUpEnabled(!companyTool.isQuickPreview());
		}

		return false;
	}

	// Clears the event from the session, tracks an exit action stamped with the current time in
	// milliseconds, and returns to MainActivity; the home button does the same steps.
	private void exitApp() {
		globalContents.destroyCurrentEventForSession();

		tracking.track(new Tracking.Data(currentEvent.getEventID(), "action/event/exit", 0,
				(new Date()).getTime()));

		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	// Only the Notification and Networking tabs need a signed-in user; for them, a null user posts
	// UnauthorizedEvent and the method returns true.
	private boolean verifyIfNeedsTobeAuthenticated(Tab which) {
		// If it is NO authenticated
		boolean bReturn = false;
		Person p = globalContents.getAuthenticatedUser();
		if ((which.type == Tab.Type.NOTIFICATION || which.type == Tab.Type.NETWORKING) && p == null) {
			EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
			bReturn = true;
		}

		return bReturn;
	}

	// Maps each tab type to a new fragment instance and returns null for any type without a case
	// here.
	private Fragment chooseNewFragment(Tab fragmentTab) {
		Fragment newFragment = null;

		Log.d("NEWTAB", "TAB = " + fragmentTab.type.name());
		Log.d("NEWTAB", "TAB = " + fragmentTab.type.toString());

		switch (fragmentTab.type) {
			case FEED:
				newFragment = new FeedFragment();
				break;
			case EVENT:
				newFragment = new EventInformationFragment();
				break;
			case NOTIFICATION:
				newFragment = new NotificationsFragment();
				break;
			// The schedule fragment takes its duration from eventTool, which onCreate made
			// non-null.
			case SCHEDULE:
				newFragment = new ScheduleFragment();
				((ScheduleFragment) newFragment).duration = eventTool.getDuration();
				break;
			case NETWORKING:
				newFragment = new NetworkingFragment();
				break;
			case MORE:
				Log.d("NEWTAB", "Loading more!!!");
				newFragment = new MoreFragment();
				break;
			case SPEAKER:
				newFragment = new SpeakersFragment();
				break;
			case SPONSOR:
				newFragment = new SponsorsFragment();
				break;
			case PHOTO:
				newFragment = new PhotoFragment();
				break;
			case MATERIAL:
				newFragment = new MaterialsFragment();
				break;
			case RANKING:
				newFragment = new PeopleRankingFragment();
				break;
			// A link tab opens a web view fragment, with the title chosen by the same "en" locale
			// test as the bottom bar.
			case LINK:
				boolean en = Locale.getDefault().toString().contains("en");
				Log.d("LINK", "IS " + fragmentTab.link);
				newFragment = WebLinkFragment.setupInstanceWithTitleAndLink(en ? fragmentTab.en : fragmentTab.pt, fragmentTab.link);
				break;
		}

		return newFragment;
	}

	// A null fragment is ignored. With no current fragment but a non-empty back stack, the stack
	// is cleared first, and the old fragment is unregistered from the bus. The first fragment is
	// added without a back stack entry and becomes the root; each later one replaces it and is
	// pushed. For example, Feed then Schedule leaves one entry, and Back returns to Feed.
	private void doFragmentTransaction(Tab fragmentTab, Fragment newFragment) {
		if (newFragment != null) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			FragmentManager fragmentManager = getSupportFragmentManager();
			if (currentFragment == null && fragmentManager.getBackStackEntryCount() > 0) {
				cleanFragmentManager();
			}

			if (currentFragment != null) {
				EventBusHelper.unregister(EventBus.getDefault(), currentFragment);
			}

			if (fragmentManager.getFragments() == null
					|| fragmentManager.getFragments().size() <= 0) {
				fragmentTransaction.add(R.id.container, newFragment, newFragment.getClass().getName());
			} else {
				fragmentTransaction.replace(R.id.container, newFragment, newFragment.getClass().getName());
				shouldAddToBackStack(fragmentTransaction, newFragment);
			}

			// Allows the commit after the state is saved; the state change is then lost if the
			// activity is later restored.
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	// Pushes every replacement, named by the fragment's class name.
	public void shouldAddToBackStack(FragmentTransaction fragmentTransaction, Fragment newFragment) {
		fragmentTransaction.addToBackStack(newFragment.getClass().getName());
	}

	// ENTER_ALWAYS without SCROLL keeps the toolbar from scrolling away.
	public void uncollapseToolbar() {
		AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
		params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
	}

	// With SCROLL and ENTER_ALWAYS, the toolbar scrolls off with content and comes back on any
	// upward scroll.
	public void collapseToolbar() {
		AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
		params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
				AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
	}

	// Sends queued tracking data, ignoring any exception, then leaves the bus, so replies that
	// arrive while the activity is stopped do not reach it.
	@Override
	protected void onStop() {
		super.onStop();

		// onResume sets this back to true.
		displayAd = false;

		try {
			tracking.dispatch();
		} catch (Exception e) {
		}

		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		displayAd = false;
	}

	// Removes every pending callback on the shared handler, which stops the five-minute ad loop.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}

	// The first switch and the Facebook forwarding run for every request code, and the second
	// switch then handles the requests this screen started itself.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case BLUETOOTH_ENABLER_CODE:
				Intent bserv = new Intent(this, BeaconService.class);
				startService(bserv);
				break;
		}

		/**Facebook Login*/
		try {
			mSimpleFacebook.onActivityResult(requestCode, resultCode, data);
		} catch (NullPointerException e) {
		}

		switch (requestCode) {
			case Constants.FOR_REFRESH:
				if (resultCode == Constants.FOR_REFRESH_OK) {
					Log.d("onActivityResult", "TRUE");
				}
				break;
			case Constants.FOR_SELECTION_LECTURE:
				// The selection screen has closed, so the shared helper no longer reports being in
				// the schedule.
				EventActivityHelper.getHelper().inSchedule = false;
				// A non-OK result code carries the lecture ID, passed on as the "LECTURE" extra.
				if (resultCode != RESULT_OK) {  // "Send Message" button clicked
					Intent intent = new Intent(this, SendMessageActivity.class);
					intent.putExtra("TARGET", Constants.MESSAGE_ACTIVITY);
					intent.putExtra("LECTURE", resultCode);
					startActivityForResult(intent, Constants.FOR_SEND_MESSAGE);
					overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
				}
				break;
			case Constants.FOR_SELECTION_PEOPLE:
				EventActivityHelper.getHelper().inSchedule = false;
				// As for FOR_SELECTION_LECTURE, a non-OK result carries the person ID to message.
				if (resultCode != RESULT_OK) {
					Intent intent = new Intent(this, SendMessageActivity.class);
					intent.putExtra("TARGET", Constants.MESSAGE_PERSON);
					intent.putExtra("PERSON", resultCode);
					startActivityForResult(intent, Constants.FOR_SEND_MESSAGE);
					overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
				}
				break;
			// Swaps in a new ProfileFragment directly, outside loadFragment: this adds no back
			// stack entry and does not reset the toolbar extras.
			case 5: // code for resetting profileFragment
				getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
				currentFragment = new ProfileFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
				break;
			case Constants.FOR_ANSWER: // returning from sign in
				// After a successful sign-in, update state is reset and the event reloads with a
				// progress dialog.
				if (resultCode == Constants.FOR_ANSWER_OK) {
					UpdateManager.reset(EventActivity.this);
					refreshEvent();
				}
				break;
		}
	}

	// The home arrow leaves the event: it clears the session, tracks the exit and returns to
	// MainActivity. Any other item is not handled here.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				globalContents.destroyCurrentEventForSession();
				tracking.track(new Tracking.Data(currentEvent.getEventID(),
						"action/event/exit", 0,
						(new Date()).getTime()));
				Intent intent = new Intent(EventActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
	}

	// The single manager that both checkForLocationPermissionsAndDoLeScan and
	// onRequestPermissionsResult use, so callbacks registered here receive the results.
	@Override
	public PermissionsManager getPermissionManager() {
		return permissionsManager;
	}

	// Shows a new progress dialog on every call and requests the event for whoever is signed in
	// now, which may be null.
	public void refreshEvent() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.progress_please_wait));
		progressDialog.show();
		EventBus.getDefault().post(new EventService.LoadEvent(globalContents.getAuthenticatedUser(), currentEvent));
	}

	// On a body, the activity saves the event, makes it current in GlobalContents and the session,
	// and reloads the Event tab unless the company uses Feed. It opens the pre-qualification
	// dialog if the event is not filled, then rebuilds the menu. The progress dialog is dismissed
	// whether or not a body arrived.
	@Subscribe (threadMode = ThreadMode.MAIN)
	public void onRefreshEvent(EventService.EventLoaded ev) {
		if (ev.response.body() != null) {
			Event e = ev.response.body();
			e.saveToBD(getApplicationContext());
			currentEvent = e;
			globalContents.setCurrentEvent(e);
			globalContents.storeCurrentEventForSession();

			final CompanyTool companyTool = GlobalContents.getCompanyTool(this);
			if (!companyTool.isFeed()) {
				loadFragment(new Tab(Tab.Type.EVENT));
			}

			if (!currentEvent.isFilled()) {
				Intent pre = new Intent(this, DialogFeedbackActivity.class);
				pre.putExtra("eventID", currentEvent.getEventID());
				pre.putExtra("preQualify", true);
				pre.putExtra("fullscreen", true);
				pre.putExtra("enrollment", true);
				startActivity(pre);

			}
			invalidateOptionsMenu();
		}

		if (progressDialog != null) progressDialog.dismiss();
	}


	// A network error shows a toast and closes any open progress dialog.
	@Subscribe (threadMode = ThreadMode.MAIN)
	public void onRefreshEventError(EventService.EventErrorEvent ev) {
		ToastHelper.make(R.string.toastNetworkError, this);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	// The eventTool field is not changed by this post within this class, so it keeps the value
	// read in onCreate.
	private void refreshEventTool() {
		EventBus.getDefault().post(new EventService.LoadEventTool(currentEvent,getApplicationContext()));
	}

	// Passes every permission result to the shared manager, which calls the callbacks registered
	// for that request code.
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
