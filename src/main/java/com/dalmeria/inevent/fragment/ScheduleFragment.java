/*
 * Shows an event's schedule as a swipeable pager of day pages, each listing that day's lectures
 * and the signed-in user's meetings read from the local ORMLite store. A FAB flips between a
 * personal and a general view. The switch, or a pull on a page, posts a load request on EventBus;
 * the response is re-posted to be saved, and the saved notice re-populates the pages and releases
 * the shared modeLock and refreshLock flags. A filter panel narrows pages to one place and any
 * chosen tags, applied when the panel closes. In year duration the pager holds one week, driven by
 * a calendar in the hosting EventActivity's toolbar.
 */
package com.dalmeria.inevent.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScheduleActivity;
import com.dalmeria.inevent.adapter.PlaceFilterAdapter;
import com.dalmeria.inevent.adapter.ScheduleAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.view.NewTextView;
import com.dalmeria.view.RowLayout;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.CalendarDayEvent;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import mbanje.kurt.fabbutton.FabButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Hosted by either an EventActivity or a ScheduleActivity, and most methods branch on which one to
 * reach its FAB, toolbar and calendar widgets. onCreate and onResume cast the host to
 * ToolbarActivity, so the host must be one.
 */
public class ScheduleFragment extends Fragment implements InEventFragment, ActionMode.Callback {

    /**
     * Public so other code can read or set it. Page.populate, the query filters, the FAB icons and
     * the title all read it when they run, so a change only shows once the pages are repopulated.
     */
    public Mode                     mode = Mode.PersonalCalendar;
    private Event                   currentEvent;
    private ToolbarActivity         mainActivity;
    private GlobalContents          globalContents;
    private FabButton               fab;
    /**
     * Set together with refreshLock when the FAB starts a mode switch. While either is set, a
     * second switch or a pull-to-refresh is ignored, until resetState or onRefreshError clears
     * both. onRefreshError reads it to tell a failed switch from a failed pull-to-refresh.
     */
    private boolean                 modeLock                = false;
    private boolean                 refreshLock             = false;
    /**
     * The refresh layout of the page whose pull started the current refresh, kept so its spinner
     * can be stopped when the load ends. Nothing clears it afterwards.
     */
    private RecyclerRefreshLayout   refreshingLayout        = null;
    /**
     * Chooses the pager layout: year gives a seven-page week set from the toolbar calendar, and
     * any other value gives one page per event day. The adapter constructor reads it, so it must
     * be set before onViewCreated.
     */
    public EventTool.Duration       duration                = EventTool.Duration.week;

    private Person                  user;
    private Dao<Lecture, Integer>   lectureDao;
    private Dao<Meeting, Integer>   meetingDao;
    private LayoutInflater          layoutInflater;
    private ViewPager               viewPager;
    private SchedulePagerAdapter    schedulePagerAdapter;
    private TabLayout               tabLayout;
    /**
     * -1 means no place filter; otherwise a lecture must have this place ID. Set by taps in the
     * places list, but the pages only change when destroyLayoutFilter applies the filters.
     */
    private int                     selectedPlaceID         = -1;
    /**
     * Tags the user switched on in the filter panel; a lecture passes if it has any of them. It
     * stays null until the tag panel is first built, and the filters treat null like an empty
     * list.
     */
    private List<Tag>               tagList;
    private String                  selectedPlaceName       = null;

    /**
     * Day picked on the toolbar calendar, carried across recreation through the savedDay bundle
     * key.
     */
    private Calendar                currentSavedDay;
    private View                    layoutScheduleFilter;
    private View                    layoutFilterDetails;
    private View                    layoutFilterClose;

    @Override
    public Tab.Type getType() {
        return Tab.Type.SCHEDULE;
    }

    @Override
    public void onTabReSelect() {
        // Scroll to the top of the recycler view
        if(viewPager != null) {
            // Only the page on screen is scrolled. Its recycler view is null if that page has
            // never been inflated, hence the check.
            PagerAdapter pagerAdapter = viewPager.getAdapter();
            if(pagerAdapter != null && pagerAdapter instanceof SchedulePagerAdapter) {
                SchedulePagerAdapter schedulePagerAdapter = (SchedulePagerAdapter) pagerAdapter;
                int currentPage = viewPager.getCurrentItem();
                Page page = schedulePagerAdapter.dataList.get(currentPage);
                RecyclerView recyclerView = page.getRecyclerView();
                if(recyclerView != null) {
                    recyclerView.smoothScrollToPosition(0);
                }
            }
        }
    }

    //section: Calendar
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning false from onCreateActionMode cancels the action mode, so this callback never
        // shows one; the other three callbacks do nothing either.
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {

    }
    //endsection: Calendar

    //section: Opener

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The event, the user and the DAOs are read once here. The user field is not re-read
        // anywhere else in this class.
        globalContents = GlobalContents.getGlobalContents(getActivity());
        currentEvent = globalContents.getCurrentEvent();
        user = globalContents.getAuthenticatedUser();

        mainActivity = (ToolbarActivity) getActivity();

        setHasOptionsMenu(true);

        try {

            // If opening the database throws, the error is only printed and both DAOs keep their
            // default null.
            lectureDao = ContentHelper.getDbHelper(getActivity()).getLectureDao();
            meetingDao = ContentHelper.getDbHelper(getActivity()).getMeetingDao();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Defaults to now. When there is a saved bundle, it restores the millis written by
        // onSaveInstanceState, falling back to now if the key is missing.
        currentSavedDay = new GregorianCalendar();
        if (savedInstanceState != null) {
            long dateTime = savedInstanceState.getLong("savedDay", new Date().getTime());
            currentSavedDay.setTimeInMillis(dateTime);
        }
                
    } // endmethod: onCreate

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so the load, save and error subscribers
        // below only receive events while the fragment is resumed.
        EventBus.getDefault().register(this);

        mainActivity = (ToolbarActivity) getActivity();

        // Select the schedule tab on the bottom bar after 200ms
        if(mainActivity instanceof EventActivity) {

            // Configure the bottomBar
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Runs 200 ms after onResume on the main looper. The host is checked for null
                    // before it is used, and the schedule tab ID comes from getType.
                    if(mainActivity != null) {

                        EventActivity activity = (EventActivity) mainActivity;
                        if(activity.bottomBar != null) {
                            activity.bottomBar.selectTabWithId2(getType().getTabId());
                        }

                    }

                }
            }, 200);

        }

        if(mainActivity instanceof EventActivity) {

            EventActivity eventActivity = (EventActivity) mainActivity;
            eventActivity.collapseToolbar();

            // In year duration the title is cleared and the toolbar calendar takes its place;
            // jumpToDate fills that calendar's text with the week range. This check reads the
            // activity's EventTool, while configureTitle reads this fragment's duration field.
            if (eventActivity.eventTool.getDuration() == EventTool.Duration.year) {
                if(eventActivity.getSupportActionBar() != null) {
                    eventActivity.getSupportActionBar().setTitle("");
                }
                eventActivity.toolbarCalendar.setVisibility(View.VISIBLE);
            } else {
                if(eventActivity.getSupportActionBar() != null) {
                    eventActivity.getSupportActionBar().setTitle(GlobalContents.getCompanyTool(eventActivity).getTabText("schedule", getString(R.string.Schedule)));
                }
            }

            // Configure the FAB.
            eventActivity.fabWheel.setIcon(ContextCompat.getDrawable(eventActivity, R.drawable.m_ic_action_edit_light), ContextCompat.getDrawable(eventActivity, R.drawable.ic_fab_complete));
            // Set with the personal-mode icon pair. configureScheduleFab then swaps the icons for
            // general mode, or hides the FAB when editing is not allowed.
            eventActivity.fabWheel.setVisibility(View.VISIBLE);

            configureScheduleFab();
            configureTitle();

        } else if(mainActivity instanceof ScheduleActivity) {

            ScheduleActivity scheduleActivity = (ScheduleActivity) mainActivity;

            if(scheduleActivity.getSupportActionBar() != null) {
                scheduleActivity.getSupportActionBar().setTitle(GlobalContents.getCompanyTool(scheduleActivity).getTabText("schedule", getString(R.string.Schedule)));
            }

            scheduleActivity.fabWheel.setIcon(ContextCompat.getDrawable(scheduleActivity, R.drawable.m_ic_action_edit_light), ContextCompat.getDrawable(scheduleActivity, R.drawable.ic_fab_complete));
            scheduleActivity.fabWheel.setVisibility(View.VISIBLE);

            configureScheduleFab();
            configureTitle();

        }

        mainActivity.setToolbarShadowVisibility(View.INVISIBLE);

        // Logs a schedule screen view for the current event, stamped with the current time in
        // milliseconds.
        mainActivity.tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/schedule", 0, new Date().getTime()));

        // resetState clears any locks and spinner left from before the pause and restores the FAB
        // icons and title for the current mode. destroyLayoutFilter then closes the filter panel
        // and re-populates pages with the stored filters. It calls getView, which is set because
        // onViewCreated runs before onResume.
        resetState();
        destroyLayoutFilter();

    } // endmethod: onResume

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Hides the FAB when no user is signed in or the company blocks edits. Otherwise it sets the
     * FAB icons for the current mode and a click handler that flips the mode and reloads. The
     * handler does nothing while either lock is held.
     */
    private void configureScheduleFab() {

        // Get the FAB
        if(mainActivity instanceof EventActivity) {
            fab = ((EventActivity) mainActivity).fabWheel;
        } else if(mainActivity instanceof ScheduleActivity) {
            fab = ((ScheduleActivity) mainActivity).fabWheel;
        }

        CompanyTool tool = GlobalContents.getCompanyTool(mainActivity);

        // Check if we should display the FAB
        if (user == null || tool.isBlockEdits()) {
            if (fab != null) {
                fab.setVisibility(View.GONE);
            }
        } else {

            if (fab != null) {

                // Set the icons for the current mode
                if (mode == Mode.PersonalCalendar) {
                    fab.setIcon(getResources().getDrawable(R.drawable.m_ic_action_edit_light),
                            getResources().getDrawable(R.drawable.ic_fab_complete));
                } else {
                    fab.setIcon(getResources().getDrawable(R.drawable.ic_fab_complete),
                            getResources().getDrawable(R.drawable.m_ic_action_edit_light));
                }

                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // If we are not switching or refreshing already
                        if (!modeLock && !refreshLock) {
                            // Did we leave PersonalSchedule to General Schedule?
                            if (mode == Mode.PersonalCalendar) {

                                // The mode is flipped before refreshSchedule because that call
                                // reads the mode to ask for the personal or the general list. The
                                // FAB then spins until resetState or onRefreshError stops it.
                                mode = Mode.GeneralCalendar;
                                refreshSchedule();
                                fab.setIndeterminate(true);
                                fab.showProgress(true);

                                // Or Have we left GeneralSchedule to Personal Calendar?
                            } else {

                                mode = Mode.PersonalCalendar;
                                refreshSchedule();
                                fab.setIndeterminate(true);
                                fab.showProgress(true);

                            }
                            // Both locks stay set until resetState or onRefreshError runs, so FAB
                            // taps and page pulls in between are ignored.
                            modeLock = true;
                            refreshLock = true;
                        }

                    }
                });

            }

        }

    } // endmethod: configureScheduleFab

    /**
     * Year duration leaves the title untouched, because the toolbar calendar text stands in for
     * it.
     */
    private void configureTitle() {

        if(duration != EventTool.Duration.year) {
            if (mode == Mode.PersonalCalendar) {
                mainActivity.getSupportActionBar().setTitle(R.string.PersonalSchedule);
            } else {
                mainActivity.getSupportActionBar().setTitle(R.string.GeneralSchedule);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The millis stored under savedDay are read back in onCreate.
        super.onSaveInstanceState(outState);

        // Save the current saved date
        outState.putLong("savedDay", currentSavedDay.getTimeInMillis());

    } // endmethod: onSaveInstanceState

    //endsection: Opener

    //section: View

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Kept because Page.inflate and refreshTabs inflate their views later with it.
        layoutInflater = inflater;
        return inflater.inflate(R.layout.fragment_year_schedule, container, false);

    } // endmethod: onCreateView

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewGroup rootView = (ViewGroup) view;

        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);

        // The adapter builds its page list in its constructor from duration and currentEvent, so
        // both must be ready here.
        schedulePagerAdapter = new SchedulePagerAdapter();

        // Setup ViewPager
        viewPager.setAdapter(schedulePagerAdapter);

        // Get the TabLayout
        tabLayout = (TabLayout) rootView.findViewById(R.id.tablayout);
        // setupWithViewPager creates one tab per page; refreshTabs later replaces each tab's
        // content with a custom day view.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setBackgroundResource(R.color.tabStripColor);

        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.textHeader));

        layoutScheduleFilter = rootView.findViewById(R.id.layoutScheduleFilter);
        layoutFilterDetails = rootView.findViewById(R.id.layoutFilterDetails);
        layoutFilterClose = rootView.findViewById(R.id.layoutFilterClose);

        // Unlock the view pager and listener
        schedulePagerAdapter.unlock();

        // Jump to the event day closest to today
        schedulePagerAdapter.jumpToDate(nearEventDate());

        // Config the toolbar calendar if we have the event as duration
        if(mainActivity instanceof EventActivity) {

            final EventActivity eventActivity = (EventActivity) mainActivity;
            // All of the toolbar calendar wiring below happens only in year duration; for any
            // other duration the calendar view is hidden instead.
            if(duration == EventTool.Duration.year) {

                // If we clicked on the toolbar calendar text
                eventActivity.toolbarCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Toggle the calendar visibility
                        if(eventActivity.calendarLayout.getVisibility() == View.GONE) {
                            eventActivity.calendarLayout.setVisibility(View.VISIBLE);
                        } else {
                            eventActivity.calendarLayout.setVisibility(View.GONE);
                        }

                    }
                });

                // If we clicked on the calendar layout, dismiss it.
                eventActivity.calendarLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener receives calendarLayout itself, so this hides the layout
                        // only when it is a RelativeLayout.
                        if(view instanceof RelativeLayout) {
                            eventActivity.calendarLayout.setVisibility(View.GONE);
                        }
                    }
                });

                // Show the previous month
                eventActivity.monthBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        eventActivity.calendarView.showPreviousMonth();
                    }
                });

                // Show the next month
                eventActivity.monthForward.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        eventActivity.calendarView.showNextMonth();
                    }
                });

                // Set the calendarView listener
                eventActivity.calendarView.setListener(new CompactCalendarView.CompactCalendarViewListener() {
                    @Override
                    public void onDayClick(Date dateClicked) {

                        // The calendar hands over local midnight, so the clicked date is read in
                        // the default zone.
                        LocalDate dateLD = new LocalDate(dateClicked, DateTimeZone.getDefault());
                        schedulePagerAdapter.jumpToDate(dateLD);

                        // Stored so the chosen day survives recreation through
                        // onSaveInstanceState.
                        currentSavedDay.setTime(dateClicked);

                        // Hide the calendar Layout
                        eventActivity.calendarLayout.setVisibility(View.GONE);

                    }

                    @Override
                    public void onMonthScroll(Date firstDayOfOldMonth) {

                        // Set the header month
                        // Local midnight, read in the default zone.
                        LocalDate date = new LocalDate(firstDayOfOldMonth, DateTimeZone.getDefault());
                        date.plusMonths(1);

                        String monthFormatted = date.toString("MMMM yyyy");
                        // Only the first character is upper-cased, so a month name a locale gives
                        // in lower case starts with a capital; the rest of the string is kept as
                        // is.
                        monthFormatted = Character.toString(monthFormatted.charAt(0)).toUpperCase() + monthFormatted.substring(1);
                        eventActivity.month.setText(monthFormatted);
                    }
                });

                // Set the current month header
                String monthFormatted = LocalDate.now().toString("MMMM yyyy");
                monthFormatted = Character.toString(monthFormatted.charAt(0)).toUpperCase() + monthFormatted.substring(1);
                eventActivity.month.setText(monthFormatted);

                // Set the current date for the calendarView
                eventActivity.calendarView.setCurrentDate(new GregorianCalendar().getTime());

            } else {
                // Hide the calendar view
                eventActivity.calendarView.setVisibility(View.GONE);
            }

        }

        // Update the personal schedule when the user enters the schedule tab
        if(duration == EventTool.Duration.week) {

            // Only week-duration schedules refresh on their own, and only when UpdateManager
            // reports the schedule key as due. The 250 ms delay runs the load after this method
            // has returned.
            if(UpdateManager.shouldUpdate("schedule", getActivity())) {

                // Run the schedule update after 250ms
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshSchedule();
                    }
                }, 250);

            }

        }

        // Configure the Filter Layout Data
        configureFilterBar();

    } // endmethod: onViewCreated

    /**
     * Shows the filter bar when places or tags are stored; called again once the schedule is saved.
     */
    private void configureFilterBar() {
        // hasFilters also rebuilds the places list and the tag chips as a side effect, so calling
        // this refreshes the panel's content as well as its visibility.
        if(hasFilters()) {
            layoutScheduleFilter.setVisibility(View.VISIBLE);

            // If we clicked on layoutScheduleFilter, display a Filter menu
            layoutScheduleFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buildLayoutFilter();
                }
            });

            // Close buildLayoutFilter
            layoutFilterClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    destroyLayoutFilter();
                }
            });
        } else {
            layoutScheduleFilter.setVisibility(View.GONE);
        }

    } // endmethod: configureFilterBar

    /**
     * Reads the event bounds as UTC calendar days. The loop tests the days from begin+1 through
     * begin+totalDays+1 and returns today when one of them matches; otherwise it returns the first
     * day. Example: for a three-day event whose second day is today, totalDays is 2 and the first
     * pass tests day two and returns it.
     */
    public LocalDate nearEventDate() {

        LocalDate beginEvent = new LocalDate(currentEvent.getDateBeginTS(), DateTimeZone.UTC);
        LocalDate endEvent = new LocalDate(currentEvent.getDateEndTS(), DateTimeZone.UTC);

        // Start at the begining of the event
        // Loop until we find the best choose for the day
        int totalDays = Days.daysBetween(beginEvent, endEvent).getDays();
        LocalDate currentDate = beginEvent.plusDays(0);
        for(int i = 0; i <= totalDays; i++) {

            currentDate = currentDate.plusDays(1);
            if(LocalDate.now().equals(currentDate)) {
                beginEvent = currentDate;
                break;
            }

        }

        return beginEvent;

    } // endmethod: nearEventDate

    /**
     * Short-circuits: when there are places, setupTagsFilter is not run here, so the tag chips are
     * only rebuilt then by buildLayoutFilter.
     */
    private boolean hasFilters() {
        return setupPlacesFilter() || setupTagsFilter();
    }

    /**
     * Runs both setups unconditionally so each section is shown or hidden before the panel opens.
     * With neither places nor tags, it only shows a snackbar and the panel stays closed.
     */
    private void buildLayoutFilter() {

        boolean hasPlaces = setupPlacesFilter();
        boolean hasTags = setupTagsFilter();

        if(!hasPlaces && !hasTags) {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_no_tags_filter);
        } else {

            // Remove the FAB
            toggleFabWheel(false);

            layoutFilterDetails.setVisibility(View.VISIBLE);

            // Configure the showResult button
            View showResult = getView().findViewById(R.id.showResult);
            showResult.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    destroyLayoutFilter();
                }
            });

            if(mainActivity instanceof EventActivity) {

                ((EventActivity)mainActivity).appbar.expandToolbar();
                ((EventActivity)mainActivity).bottomBar.setVisibility(View.GONE);


            } else if(mainActivity instanceof ScheduleActivity) {

                // Remove the margin at the button of showResult
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) showResult.getLayoutParams();
                // In ScheduleActivity the button's margins are zeroed, while the EventActivity
                // branch above hides the bottom bar and expands the toolbar instead.
                layoutParams.setMargins(0, 0, 0, 0);
                showResult.setLayoutParams(layoutParams);

            }

        }

    } // endmethod: buildLayoutFilter

    /**
     * Closing the panel is what applies the filters. The label shows the chosen place name or the
     * "all" string, and applyFilters re-populates the pages. Tag choices do not appear in the
     * label.
     */
    private void destroyLayoutFilter() {

        // Build back the FAB
        toggleFabWheel(true);

        layoutFilterDetails.setVisibility(View.GONE);

        TextView filterName = (TextView) getView().findViewById(R.id.filterName);
        if(selectedPlaceName != null) {
            filterName.setText(selectedPlaceName);
        } else {
            filterName.setText(getString(R.string.schedule_filter_all));
        }

        applyFilters();

        if(mainActivity instanceof EventActivity) {
            ((EventActivity)mainActivity).bottomBar.setVisibility(View.VISIBLE);
        }

    } // endmethod: destroyLayoutFilter

    /**
     * Jumping to the current date re-populates every page with the current place and tag filters,
     * and in year duration it also reloads the calendar dots.
     */
    private void applyFilters() {

        // Reload the pages for the current date
        schedulePagerAdapter.jumpToDate(schedulePagerAdapter.getCurrentDate());

    } // endmethod: applyFilters

    /**
     * Re-reads the host's FAB each time, so it does not depend on configureScheduleFab having run
     * first.
     */
    private void toggleFabWheel(boolean activated) {

        if(mainActivity instanceof EventActivity) {
            fab = ((EventActivity)mainActivity).fabWheel;
        } else if(mainActivity instanceof ScheduleActivity) {
            fab = ((ScheduleActivity)mainActivity).fabWheel;
        }

        // Remove or add back the FAB
        if(fab != null) {
            // The FAB comes back only where configureScheduleFab shows it (signed in, edits not
            // blocked).
            if(activated && user != null && !GlobalContents.getCompanyTool(mainActivity).isBlockEdits()) {
                fab.setVisibility(View.VISIBLE);
            } else {
                fab.setVisibility(View.GONE);
            }
        }

    } // endmethod: toggleFabWheel

    /**
     * Builds a fresh places adapter from PlaceFilterAdapter data on each call, and hides the
     * section and returns false when there is none. A tap only changes selectedPlaceID and
     * selectedPlaceName; the pages change when destroyLayoutFilter runs.
     */
    private boolean setupPlacesFilter() {

        // Remove the places not used
        View rootView = getView();
        final View layoutFilterPlaces = rootView.findViewById(R.id.layoutFilterPlaces);
        ListView listPlaces = (ListView) rootView.findViewById(R.id.listPlaces);

        final PlaceFilterAdapter adapter = new PlaceFilterAdapter();
        List<PlaceFilterAdapter.Data> dataList = PlaceFilterAdapter.Data.buildDataList(mainActivity);

        if(dataList == null || dataList.size() == 0) {

            layoutFilterPlaces.setVisibility(View.GONE);
            return false;

        } else {

            layoutFilterPlaces.setVisibility(View.VISIBLE);

            // Load the data
            adapter.setDataList(dataList);
            listPlaces.setAdapter(adapter);

            listPlaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Select the current item
                    adapter.setSelectedItem(position);

                    // The choice is kept in fields because a new adapter is made each time the
                    // panel is rebuilt.
                    selectedPlaceID = ((PlaceFilterAdapter.Data) adapter.getItem(position)).placeID;
                    selectedPlaceName = ((PlaceFilterAdapter.Data) adapter.getItem(position)).placeName;

                }
            });

            // If we clicked on the reset button
            View resetPlaces = rootView.findViewById(R.id.buttonResetPlaces);
            resetPlaces.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    adapter.setSelectedItem(-1);
                    selectedPlaceID = -1;
                    selectedPlaceName = null;

                }
            });

            // Select the current placeID if it's not -1
            if(selectedPlaceID != -1) {

                // Select it after 250ms
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // The previous choice is marked on the new adapter after a 250 ms delay.
                        // The ID is read when the runnable runs, not when it is posted.
                        adapter.setSelectedItemByID(selectedPlaceID);

                    }
                }, 250);

            }

            return true;

        }

    } // endmethod: setupPlacesFilter

    /**
     * Removes and recreates one chip per event tag on each call. A chip is filled with its tag's
     * colour when tagList contains that tag, by Tag equality, and is grey otherwise; a tap toggles
     * both the chip's look and the list. Returns false and hides the section when the event has no
     * tags.
     */
    private boolean setupTagsFilter() {

        View rootView = getView();
        final RowLayout listTags = (RowLayout) rootView.findViewById(R.id.listTags);
        View layoutFilterTags = rootView.findViewById(R.id.layoutFilterTags);
        View resetTags = rootView.findViewById(R.id.buttonResetTags);

        if(tagList == null) {
            tagList = new ArrayList<>();
        }

        // Foreach tag load a custom view inside it
        List<Tag> tags = Lecture.getTags(currentEvent, mainActivity);

        if(tags.size() == 0) {

            // Hide the tags layout
            layoutFilterTags.setVisibility(View.GONE);
            return false;

        } else {

            layoutFilterTags.setVisibility(View.VISIBLE);


                // Remove all views
                listTags.removeAllViews();

                // Set the custom views for the obj inside the listTags
                for(final Tag tag : tags) {

                    // setPadding takes raw pixels, so 16 and 8 are not scaled for screen density.
                    final NewTextView tagView = new NewTextView(getActivity(), NewTextView.FONT_MEDIUM, 12);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    tagView.setHorizontallyScrolling(true);
                    tagView.setPadding(16, 8, 16, 8);
                    tagView.setEllipsize(TextUtils.TruncateAt.END);
                    tagView.setSingleLine(true);
                    tagView.setMaxLines(1);
                    tagView.setLayoutParams(params);
                    tagView.setText(tag.getName().toUpperCase());
                    tagView.setBackgroundResource(R.drawable.tag_text);
                    // Each chip gets its own drawable state, so one chip's colour does not leak
                    // into the others.
                    tagView.getBackground().mutate();

                    // If the tag is on the list give it the tag color and mark a flag
                    int tagIndex = tagList.indexOf(tag);
                    if(tagIndex != -1) {
                        tagView.setTextColor(Color.parseColor("#ffffff"));
                        GradientDrawable drawable = (GradientDrawable) tagView.getBackground();

                        // Fill the outline with the color inside it
                        drawable.setStroke(0, Color.parseColor(tag.getColor()));
                        // Color.parseColor throws IllegalArgumentException on a string it cannot
                        // parse, so each tag's colour must be a valid colour string.
                        drawable.setColor(Color.parseColor(tag.getColor()));
                    } else {

                        // Give it a gray color
                        int grayColor = getResources().getColor(R.color.textDisabled);
                        tagView.setTextColor(grayColor);

                        // Fill the outline with the white color inside it
                        GradientDrawable drawable = (GradientDrawable) tagView.getBackground();
                        drawable.setStroke(1, grayColor);
                        drawable.setColor(Color.parseColor("#fefefe"));

                    }

                    // The Tag is stored on the view so the click and reset handlers can read it
                    // back from the view they receive.
                    tagView.setTag(tag);

                    tagView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            final Tag tagClicked = (Tag) v.getTag();
                            NewTextView textClicked = (NewTextView) v;

                            // Verify if the tag is already in the list
                            int tagIndex = tagList.indexOf(tagClicked);
                            if(tagIndex == -1) {

                                // Add the tag to the list and make the color on
                                textClicked.setTextColor(Color.parseColor("#ffffff"));
                                GradientDrawable drawable = (GradientDrawable) textClicked.getBackground();

                                // Fill the outline with the color inside it
                                drawable.setStroke(0, Color.parseColor(tagClicked.getColor()));
                                drawable.setColor(Color.parseColor(tagClicked.getColor()));

                                // add and remove both go through Tag equality, like the indexOf
                                // check above, so a tag is added only while it is absent.
                                tagList.add(tagClicked);

                            } else {

                                // Give it a gray color
                                int grayColor = getResources().getColor(R.color.textDisabled);
                                textClicked.setTextColor(grayColor);

                                // Fill the outline with the gray color inside it
                                GradientDrawable drawable = (GradientDrawable) textClicked.getBackground();
                                drawable.setStroke(1, grayColor);
                                drawable.setColor(Color.parseColor("#fefefe"));

                                tagList.remove(tagClicked);

                            }

                        }
                    });

                    // Assigned again on every loop pass with the same behaviour, so the last
                    // assignment stays. It greys every chip in listTags and replaces tagList with
                    // a new empty list; the pages only change when the panel closes.
                    resetTags.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Give it a gray color
                            int grayColor = getResources().getColor(R.color.textDisabled);

                            // Fill all tags with the gray color
                            for(int i = 0; i < listTags.getChildCount(); i++) {

                                NewTextView textClicked = (NewTextView) listTags.getChildAt(i);
                                Tag tag = (Tag) textClicked.getTag();

                                // Fill the outline with the gray color inside it
                                textClicked.setTextColor(grayColor);
                                GradientDrawable drawable = (GradientDrawable) textClicked.getBackground();
                                drawable.setStroke(1, grayColor);
                                drawable.setColor(Color.parseColor("#fefefe"));

                            }

                            // Reset the tag list
                            tagList = new ArrayList<>();

                        }
                    });

                    listTags.addView(tagView);

                } // endfor

                return true;


        }

    } // endmethod: setupTagsFilter

    //endsection: View

    //section: Event
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshSchedule(LectureService.LectureMeetingListEvent ev) {

        // If we couldn't load the server. Display a connection error message
        if(ev.response.body() == null) {
            // A null body is treated as a failed load: nothing is saved, and the error handler
            // shows the message and releases the locks.
            onRefreshError(new LectureService.LectureErrorEvent());
        } else {

            // The response is handed on as a save request, with the personal flag, the user, the
            // event and the application context. The locks stay set until a saved or error event
            // reaches this fragment.
            EventBus.getDefault().post(new LectureService.LectureMeetingListSaveEvent(ev.response, mode == Mode.PersonalCalendar, user, currentEvent, getActivity().getApplicationContext()));

        }

    } // endmethod: onRefreshSchedule

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScheduleSaved(LectureService.LectureMeetingListSavedEvent ev) {

        // Refresh all pages
        try {
            // Any exception while re-populating is swallowed so that configureFilterBar and
            // resetState still run and release the locks.
            schedulePagerAdapter.jumpToDate(schedulePagerAdapter.getCurrentDate());
        } catch (Exception ignored) {}

        configureFilterBar();
        resetState();

    } // endmethod: onScheduleSaved

    /**
     * Handles the FAB and spinner the same way as resetState, and adds the error snackbar and the
     * fallback mode for a failed switch. The pages are not re-populated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshError(LectureService.LectureErrorEvent ev) {

        // Display a network error
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);

        // Remove refreshing progress bar
        if(!modeLock && refreshingLayout != null) {

            // A pull-to-refresh spinner is stopped only when no mode switch is running. In the
            // other case, or when no page has been pulled, the host's FAB is fetched again
            // instead.
            refreshingLayout.setRefreshing(false);

        } else if(mainActivity instanceof EventActivity) {
            fab = ((EventActivity)mainActivity).fabWheel;
        } else if(mainActivity instanceof ScheduleActivity) {
            fab = ((ScheduleActivity)mainActivity).fabWheel;
        }

        if(fab != null) {

            fab.showProgress(false);
            // Only a failed mode switch falls back to personal; a failed pull-to-refresh keeps
            // the mode its pages show, and the icons follow it.
            if (modeLock) this.mode = ScheduleFragment.Mode.PersonalCalendar;

            fab.setIcon(getResources().getDrawable(mode == Mode.PersonalCalendar ? R.drawable.m_ic_action_edit_light : R.drawable.ic_fab_complete),
                    getResources().getDrawable(mode == Mode.PersonalCalendar ? R.drawable.ic_fab_complete : R.drawable.m_ic_action_edit_light));

            configureTitle();

        }

        refreshLock = false;
        modeLock = false;

    } // endmethod: onRefreshError

    //endsection: Event

    //section: Internal

    private void resetState() {

        // After a pull-to-refresh its spinner is stopped and fab keeps the value it already holds;
        // otherwise the host's FAB is read again. The icons and the title then follow the current
        // mode.
        if(!modeLock && refreshingLayout != null) {

            refreshingLayout.setRefreshing(false);

        } else if(mainActivity instanceof EventActivity) {
            fab = ((EventActivity)mainActivity).fabWheel;
        } else if(mainActivity instanceof ScheduleActivity) {
            fab = ((ScheduleActivity)mainActivity).fabWheel;
        }

        if(fab != null) {

            fab.showProgress(false);

            if (mode == Mode.PersonalCalendar) {
                fab.setIcon(getResources().getDrawable(R.drawable.m_ic_action_edit_light),
                        getResources().getDrawable(R.drawable.ic_fab_complete));
            } else {
                fab.setIcon(getResources().getDrawable(R.drawable.ic_fab_complete),
                        getResources().getDrawable(R.drawable.m_ic_action_edit_light));
            }

            configureTitle();

        }

        refreshLock = false;
        modeLock = false;

    } // endmethod: resetState

    /**
     * PersonalCalendar narrows lectures by their approved value when a user is signed in.
     * GeneralCalendar applies no approval filter, and only in it does the left item button bind or
     * dismiss a lecture.
     */
    public enum Mode {
        PersonalCalendar, GeneralCalendar;
    }
    //endsection: Internal

    //section: CalendarView
    private void refreshCalendarEvents() {

        // Marks each lecture of the event that passes the same place and tag filters as
        // Page.populate with a dot on the EventActivity calendar. The old dots are removed first,
        // so filter changes are reflected.
        try {

            List<Lecture> lectureList;

            QueryBuilder<Lecture, Integer> lectureQueryBuilder = lectureDao.queryBuilder();
            Where<Lecture, Integer> lectureWhere = lectureQueryBuilder.where();
            // The event ID is compared as a string, the same way populate compares it.
            lectureWhere.eq("eventID", String.valueOf(currentEvent.getEventID()));
            lectureQueryBuilder.setWhere(lectureWhere);
            lectureQueryBuilder.orderBy("dateBegin", true);

            List<Lecture> lectureListRaw = lectureQueryBuilder.query();
            lectureList = new ArrayList<>();

            // Filter the lecture list
            if(selectedPlaceID == -1 && (tagList == null || tagList.size() <= 0)) {
                // There are four cases: with no filters the raw list is kept; with place and tags
                // a lecture must match both; otherwise only the place, or only the tags, where any
                // selected tag is enough.
                lectureList = lectureListRaw;
            } else if(selectedPlaceID != -1 && (tagList != null && tagList.size() > 0)) {


                for (Lecture lecture : lectureListRaw) {
                    if (lecture.getPlaceID() == selectedPlaceID && lecture.hasAnyOfTags(tagList)) {
                        lectureList.add(lecture);
                    }
                }
            } else if(selectedPlaceID != -1) {

                // Filter by place
                for(Lecture lecture : lectureListRaw) {

                    if(lecture.getPlaceID() == selectedPlaceID) {
                        lectureList.add(lecture);
                    }

                }

            } else if (tagList != null && tagList.size() > 0){

                // Filter by tag
                for(Lecture lecture : lectureListRaw) {

                    if(lecture.hasAnyOfTags(tagList)) {
                        lectureList.add(lecture);
                    }

                }

            }

            List<CalendarDayEvent> calendarDayEventList = new ArrayList<>();

            // Foreach the lecture list. Build the calendar list.
            for(Lecture lecture : lectureList) {

                // getDate is multiplied by 1000 as a long, turning a seconds value into
                // milliseconds for the calendar; the L suffix keeps the product from overflowing
                // int. Every dot gets the textHeader colour.
                CalendarDayEvent calendarDayEvent = new CalendarDayEvent(lecture.getDate() * 1000L, ContextCompat.getColor(getActivity(), R.color.textHeader));
                calendarDayEventList.add(calendarDayEvent);

            }

            // Show the events on the calendar view
            if(mainActivity instanceof EventActivity) {
                ((EventActivity)mainActivity).calendarView.removeAllEvents();
                ((EventActivity)mainActivity).calendarView.addEvents(calendarDayEventList);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

    } // endmethod: refreshCalendarEvents

    //endsection: CalendarView

    //section: Pager
    // Interface for mainActivity
    public interface OnScheduleItemSelected {
        /**
         * A host that implements this receives item taps from every page; any other host ignores
         * them.
         */
        void onItemSelected(SortableModel sortableModel);
    }

    // SchedulePager handles the page creation.
    public class SchedulePagerAdapter extends PagerAdapter {

        /**
         * Starts true. While set, jumpToDate still re-dates the pages but does not move the pager
         * or redraw the tabs. onViewCreated unlocks it before the first jump.
         */
        private boolean lock = true;

        /**
         * One Page per pager position. Pages outlive their views, so their dates and cached views
         * persist across destroyItem.
         */
        private List<Page> dataList;

        public SchedulePagerAdapter() {

            // Year duration gets seven placeholder pages for today, which jumpToDate re-dates to a
            // Monday-to-Sunday week. Any other duration gets one page per UTC day from event begin
            // to end, both included: begin and end two days apart give diff 2 and three pages.
            dataList = new ArrayList<>();

            // Create the pages fom the event duration
            if(duration == EventTool.Duration.year) {

                // Fill 7 Dates for the compacted week
                dataList.add(new Page(LocalDate.now()));
                dataList.add(new Page(LocalDate.now()));
                dataList.add(new Page(LocalDate.now()));
                dataList.add(new Page(LocalDate.now()));
                dataList.add(new Page(LocalDate.now()));
                dataList.add(new Page(LocalDate.now()));
                dataList.add(new Page(LocalDate.now()));

            } else {

                // Calculate the difference between the end date and the begining of the event.
                LocalDate beginEvent = new LocalDate(currentEvent.getDateBeginTS(), DateTimeZone.UTC);
                LocalDate endEvent = new LocalDate(currentEvent.getDateEndTS(), DateTimeZone.UTC);

                int diff = Days.daysBetween(beginEvent, endEvent).getDays();
                LocalDate currentDate = beginEvent;

                // Create a page for each day
                for(int i = 0; i <= diff; i++) {

                    // Debug log of each page's day and its UTC midnight in milliseconds.
                    Log.d("JODATIME", "DAY " + i + " : " + currentDate.toString("dd/MM") + " , "
                            + currentDate.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis());
                    dataList.add(new Page(currentDate));
                    currentDate = currentDate.plusDays(1);

                }

            }

        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {

            // In general mode each page is re-inflated and re-populated every time it is
            // instantiated. In personal mode a page that already has a view reuses it.
            return dataList.get(position).build(collection, mode == Mode.GeneralCalendar);

        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            dataList.get(position).destroy(collection);
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page's view itself, so an identity check is enough.
            return view == object;
        }

        public void unlock() {
            lock = false;
        }

        private void setDate(LocalDate date, int position) {
            dataList.get(position).setDate(date);
        }

        public LocalDate getDate(int position) {

            // Returns null for positions past the end of the list, and refreshTabs stops at the
            // first null.
            if(position >= dataList.size()) {
                return null;
            } else {
                return dataList.get(position).getDate();
            }

        }

        public LocalDate getCurrentDate() {
            return getDate(viewPager.getCurrentItem());
        }

        /**
         * Points the pager at a date and re-populates the pages. Year duration re-dates the seven
         * pages to the week holding the date, selects that weekday's page and reloads the calendar
         * dots. Any other duration clamps the date to the event days or selects that day's page,
         * then re-populates every page.
         */
        public void jumpToDate(LocalDate date) {

            // Select a day on the calendar.
            if(duration == EventTool.Duration.year) {

                // Configure the week
                int currentDayOfWeek = date.getDayOfWeek();

                // Pick the date format for the locale.
                boolean isEnglish = Locale.getDefault().getISO3Language().equals(Locale.ENGLISH.getISO3Language());
                // An English default locale gets month-first short dates, and every other locale
                // gets day-first.
                String dateFormat;
                if (isEnglish){
                    dateFormat = "MM/dd";
                } else {
                    dateFormat = "dd/MM";
                }

                // Set the header month
                String monthFormatted = date.toString("MMMM");
                monthFormatted = Character.toString(monthFormatted.charAt(0)).toUpperCase() + monthFormatted.substring(1);
                if(mainActivity instanceof EventActivity) {
                    ((EventActivity)mainActivity).toolbarCalendarTitle.setText(monthFormatted);
                }

                // Set the begining and end of the day
                for(int dayOfWeek = 1; dayOfWeek <= 7; dayOfWeek++) {

                    // Joda numbers Monday 1 to Sunday 7. For a Wednesday (day 3), dayOfWeek 1
                    // gives the date minus 2, the Monday, on page 0, and dayOfWeek 7 gives the
                    // date plus 4, the Sunday, on page 6; the pager then selects page 2.
                    LocalDate newDate = date.plusDays(dayOfWeek - currentDayOfWeek);

                    if (mainActivity instanceof EventActivity) {

                        final EventActivity eventActivity = (EventActivity) mainActivity;
                        // Display the days
                        if (dayOfWeek == 1) {
                            // The toolbar text is built in two steps: the first pass writes
                            // Monday's date, and the last pass appends " - " and Sunday's date.
                            eventActivity.toolbarCalendarText.setText(newDate.toString(dateFormat));
                        } else if (dayOfWeek == 7) {
                            eventActivity.toolbarCalendarText.setText(eventActivity.toolbarCalendarText.getText() + " - " + newDate.toString(dateFormat));
                        }

                    }

                    setDate(newDate, dayOfWeek - 1);

                }

                if(!lock) {

                    viewPager.setCurrentItem(currentDayOfWeek - 1);
                    refreshTabs();

                }

                // Runs even while the adapter is locked, so the calendar dots always reflect the
                // current filters.
                refreshCalendarEvents();

            } else {

                // Compare the difference between the dates
                LocalDate startEvent = currentEvent.getDateBeginLD();
                LocalDate endEvent = currentEvent.getDateEndLD();

                // Dates before the event select the first page, and dates after it select the
                // last.
                if(startEvent.isAfter(date)) {
                    viewPager.setCurrentItem(0);
                }
                // If the date it's after the end of event, then take the last day
                else if(endEvent.isBefore(date)) {
                    viewPager.setCurrentItem(dataList.size() - 1);
                } else {

                    // Get the page index
                    int diff = Days.daysBetween(startEvent, endEvent).getDays();
                    LocalDate currentDate = startEvent.plusDays(0);

                    // The page index is the day offset from the start. The loop tests start+1 up
                    // to start+diff and selects page i+1 on a match, so a date two days after the
                    // start matches at i = 1 and selects page 2. A date equal to the start matches
                    // no pass and leaves the pager where it is.
                    for(int i = 0; i < diff; i++) {

                        currentDate = currentDate.plusDays(1);
                        if(currentDate.equals(date)) {
                            viewPager.setCurrentItem(i + 1);
                            break;
                        }

                    }

                }

                // Every page is re-populated, not only the visible one; populate skips pages that
                // have no view.
                for(Page page : dataList) {
                    page.populate();
                }

                if(!lock) {
                    refreshTabs();
                }

            }

        } // endmethod: jumpToDate

        /**
         * Gives each tab a custom view showing the weekday abbreviation and the day number,
         * inflated without a parent. An old custom view still attached to a parent is detached
         * first, so the tab can take the new one.
         */
        private void refreshTabs() {

            // Build a custom view for each tab with a date
            for(int i = 0; i < tabLayout.getTabCount(); i++) {

                // Get the tab
                TabLayout.Tab componentTab = tabLayout.getTabAt(i);

                // Create a new layout
                View tabView = layoutInflater.inflate(R.layout.adapter_schedule_title, null);

                // Get the title and the subtitles
                TextView dayText = (TextView) tabView.findViewById(R.id.dayText);
                TextView dayNumber = (TextView) tabView.findViewById(R.id.dayNumber);

                LocalDate day = getDate(i);

                if(day == null) {
                    break;
                }

                dayText.setText(day.toString("EEE").toUpperCase());
                dayNumber.setText(day.toString("dd"));

                View oldLayout = componentTab.getCustomView();
                if(oldLayout != null && oldLayout.getParent() != null){
                    ((ViewGroup)oldLayout.getParent()).removeView(oldLayout);
                }

                // Set the tabView
                componentTab.setCustomView(tabView);

            }

        } // endmethod: refreshTabs

    } // endclass: SchedulePagerAdapter

    /**
     * Holds one day's date and its lazily inflated list view, and also serves as that view's
     * pull-to-refresh listener.
     */
    private class Page implements RecyclerRefreshLayout.OnRefreshListener {

        private RecyclerRefreshLayout swipeRefreshLayout;
        private RecyclerView recyclerView;
        private View view = null;
        private ScheduleAdapter adapter;
        private View layoutNoContent;

        private List<SortableModel> modelList;

        private LocalDate date;

        public Page(LocalDate date) {
            this.date = date;
        }

        private void inflate(ViewGroup container) {

            // Inflated with the pager as parent for its layout params but not attached to it;
            // build adds the view.
            view = layoutInflater.inflate(R.layout.pager_year_schedule, container, false);

            swipeRefreshLayout = (RecyclerRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

            // Remove the one element in the padding for the ScheduleActivity
            if(mainActivity instanceof ScheduleActivity) {
                recyclerView.setPadding(0, 0, 0, 0);
            }

            swipeRefreshLayout.setOnRefreshListener(this);

            adapter = new ScheduleAdapter(getActivity());
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            // Get the empty layout to configure
            layoutNoContent = view.findViewById(R.id.layoutNoContent);

        } // endmethod: inflate

        /**
         * Does nothing until the page has a view. It queries the day's lectures and applies the
         * approval, place and tag filters, then adds the user's meetings and sorts both together.
         * When nothing remains, it shows the empty-state layout instead of the list.
         */
        private void populate() {

            if(view != null) {

                // Fetch some views
                ImageView imagePlaceholder = (ImageView) view.findViewById(R.id.imagePlaceholder);
                TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
                TextView textMessage = (TextView) view.findViewById(R.id.textMessage);

                // Configure the image
                imagePlaceholder.setImageResource(R.drawable.ic_empty_state_agenda);

                // If we are on the General schedule. Display the default strings
                if(mode == Mode.GeneralCalendar) {
                    textTitle.setText(R.string.text_no_content_year_schedule_title);
                    textMessage.setText(R.string.text_no_content_year_schedule_message);
                } else {

                    // If we are on personal schedule. Display the personal strings
                    textTitle.setText(R.string.text_no_content_year_schedule_personal_title);
                    textMessage.setText(R.string.text_no_content_year_schedule_personal_message);

                }

                try {

                    adapter.setMode(mode);

                    // Get a list of each day model. Then build an dataset
                    QueryBuilder<Lecture, Integer> lectureQueryBuilder = lectureDao.queryBuilder();
                    Where<Lecture, Integer> lectureWhere = lectureQueryBuilder.where();

                    // Create the date with the correct timeoffset
                    LocalDate nextDate = date.plusDays(1);
                    // The bounds are the UTC midnights of this day and the next, in milliseconds
                    // and passed as strings, 86,400,000 ms apart.
                    String dateBegin = String.valueOf(date.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis());
                    String dateEnd = String.valueOf(nextDate.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis());

                    // The lower bound is inclusive (ge); the upper, the next day's 00:00, is not (lt).
                    lectureWhere.eq("eventID", String.valueOf(currentEvent.getEventID()))
                            .and()
                            .ge("dateBegin", dateBegin)
                            .and()
                            .lt("dateBegin", dateEnd);

                    CompanyTool tool = GlobalContents.getCompanyTool(mainActivity);

                    // If we are on personal schedule and edit blocks is enabled. Filter the approved
                    if (user != null && mode == Mode.PersonalCalendar && tool.isBlockEdits()) {
                        // When edits are blocked, the personal view keeps lectures whose approved
                        // value is anything but "-1"; otherwise it keeps only "1". The general
                        // view and signed-out users get no approval filter.
                        lectureWhere.and().ne("approved", "-1");
                    } else if (user != null && mode == Mode.PersonalCalendar) {
                        lectureWhere.and().eq("approved", "1");
                    }

                    lectureQueryBuilder.setWhere(lectureWhere);
                    lectureQueryBuilder.orderBy("dateBegin", true);
                    // Lectures starting at the same time are ordered by name, but the final order
                    // still comes from Collections.sort below.
                    lectureQueryBuilder.orderBy("name", true);

                    List<Lecture> lectureListRaw = lectureQueryBuilder.query();
                    List<Lecture> lectureList = new ArrayList<>();
                    List<Meeting> meetingList = new ArrayList<>();

                    // Filter the lecture list
                    if(selectedPlaceID == -1 && (tagList == null || tagList.size() <= 0)) {
                        // The same four filter cases as in refreshCalendarEvents: none, place and
                        // tags, place only, tags only.
                        lectureList = lectureListRaw;
                    } else if(selectedPlaceID != -1 && (tagList != null && tagList.size() > 0)) {


                        for (Lecture lecture : lectureListRaw) {
                            if (lecture.getPlaceID() == selectedPlaceID && lecture.hasAnyOfTags(tagList)) {
                                lectureList.add(lecture);
                            }
                        }
                    } else if(selectedPlaceID != -1) {

                        // Filter by place
                        for(Lecture lecture : lectureListRaw) {

                            if(lecture.getPlaceID() == selectedPlaceID) {
                                lectureList.add(lecture);
                            }

                        }

                    } else if (tagList != null && tagList.size() > 0){

                        // Filter by tag
                        for(Lecture lecture : lectureListRaw) {

                            if(lecture.hasAnyOfTags(tagList)) {
                                lectureList.add(lecture);
                            }

                        }

                    }

                    // If the user is logged, get his meeting list for the personal and general schedule
                    if(user != null) {
                        // Keep the meetings that are not refused or that belong to the user
                        List<Meeting> meetingListRaw = meetingDao.queryBuilder().orderBy("dateBegin", true).where()
                                .eq("eventID", String.valueOf(currentEvent.getEventID()))
                                .and()
                                .ge("dateBegin", dateBegin)
                                .and()
                                .le("dateEnd", dateEnd)
                                .query();

                        // A meeting must start at or after this day's start and end at or before
                        // the next midnight, so one that spans midnight appears on neither day. It
                        // is kept when it has a person and either the user's status is not -1 or
                        // the user is that person; an exception while reading it drops only that
                        // meeting.
                        for(Meeting meeting : meetingListRaw) {

                            // Skip meetings that fail to load
                            try {
                                if(meeting.getPerson() != null &&
                                        (meeting.getStatus(user) != -1
                                                || meeting.getPerson().getPersonID() == user.getPersonID())) {
                                    meetingList.add(meeting);
                                }
                            } catch(Exception e) {
                                // Ignore this
                            }

                        }

                    }

                    modelList = new ArrayList<>();

                    // Load the speakers on each lecture
                    for(int i = 0; i < lectureList.size(); i++) {
                        // Speakers are loaded into each lecture before the list is handed to the
                        // adapter.
                        lectureList.get(i).populateSpeakers(ContentHelper.getDbHelper(getActivity()));
                    }

                    // Compile the lecture and meeting user set
                    modelList.addAll(lectureList);
                    // Lectures and meetings are merged into one list and ordered by
                    // SortableModel's natural ordering.
                    modelList.addAll(meetingList);

                    // Sort the model list
                    Collections.sort(modelList);

                    // Build the dataset
                    adapter.setDataList(modelList);

                    // Bind the delegation
                    adapter.setOnClickListener(new ScheduleAdapter.OnClickListener() {
                        @Override
                        public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {

                            // A tap on the row and a tap on the right button both pass the tapped
                            // model to the host.
                            SortableModel sortableModel = ((ScheduleAdapter.ViewHolder) viewHolder).object;

                            // Delegate the click back to the mainActivity
                            if(mainActivity instanceof OnScheduleItemSelected) {
                                ((OnScheduleItemSelected) mainActivity).onItemSelected(sortableModel);
                            }

                        }

                        @Override
                        public void onLeftButtonClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {

                            final ScheduleAdapter.ViewHolder holder = ((ScheduleAdapter.ViewHolder) viewHolder);
                            SortableModel sortableModel = holder.object;

                            if(sortableModel instanceof Lecture) {

                                final Lecture lecture = (Lecture) sortableModel;

                                // Are we in the General Schedule right now?
                                if(mode == Mode.GeneralCalendar) {

                                    // Create a new internet layer to process this
                                    Delegate delegate = new Delegate() {
                                        @Override
                                        public void requestResults(boolean hasInternet, Response<String> response, JSONObject json, String message) {

                                            // A 200 reply toggles the lecture's local approved
                                            // value between "1" and "0", saves it and redraws the
                                            // list. A 406 reply shows the activity-full error, and
                                            // anything else shows the network error.
                                            if(hasInternet && response.code() == 200) {

                                                // Toggle the approval state
                                                if(lecture.getApproved().equals("1")) {
                                                    lecture.setApproved("0");
                                                } else {
                                                    lecture.setApproved("1");
                                                }

                                                lecture.saveToBD(mainActivity);

                                                // Refresh the fragment
                                                adapter.notifyDataSetChanged();

                                            } else if(hasInternet && response.code() == 406) {
                                                SnackbarHelper.error(holder.layoutActions, R.string.snackbar_text_activity_is_full);
                                            } else {
                                                SnackbarHelper.make(holder.layoutActions, R.string.snackbar_text_network_error);
                                            }

                                        }

                                        @Override
                                        public Context getContext() {
                                            return null;
                                        }
                                    };

                                    // Dismiss if the user is already bound, otherwise bind
                                    if(lecture.getApproved().equals("1")) {
                                        // The current approved value picks the call: "1" dismisses
                                        // and anything else binds. The local value only changes
                                        // after a 200 reply.
                                        lecture.dismiss(user.getTokenID(), new DefAPI(delegate));
                                    } else {
                                        lecture.bind(user.getTokenID(), new DefAPI(delegate));
                                    }

                                }

                            }

                        }

                        @Override
                        public void onRightButtonClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {

                            SortableModel sortableModel = ((ScheduleAdapter.ViewHolder) viewHolder).object;

                            // Delegate the click back to the mainActivity
                            if(mainActivity instanceof OnScheduleItemSelected) {
                                ((OnScheduleItemSelected) mainActivity).onItemSelected(sortableModel);
                            }

                        }
                    });

                    // An empty merged list swaps the recycler for the empty-state view, whose
                    // texts were set above for the current mode.
                    if(modelList.size() == 0) {
                        layoutNoContent.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        layoutNoContent.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }

            }

        } // endmethod: populate

        /**
         * Inflates and populates only when the page has no view or force is set, then attaches the
         * view to the pager. destroy detaches the view but keeps it for reuse.
         */
        public View build(ViewGroup collection, boolean force) {

            if(view == null || force) {
                inflate(collection);
                populate();
            }

            collection.addView(view);
            return view;

        } // endmethod: build

        public void destroy(ViewGroup collection) {
            if(view != null) {
                collection.removeView(view);
            }
        } // endmethod: destroy

        @Override
        public void onRefresh() {

            // A pull while any refresh is running is cancelled at once. Otherwise the pull takes
            // refreshLock and records its layout so the spinner can be stopped when the load ends.
            // modeLock stays false, which onRefreshError reads as a failed pull rather than a
            // failed switch.
            if(!refreshLock) {

                refreshLock = true;
                refreshingLayout = swipeRefreshLayout;
                refreshSchedule();

            } else {

                swipeRefreshLayout.setRefreshing(false);

            } // endif

        } // endmethod: onRefresh

        public void setDate(LocalDate date) {

            // When a view exists the page re-populates at once; otherwise the new date is used at
            // the next build.
            this.date = date;
            if(view != null) {
                populate();
            }

        } // endmethod: setDate

        public LocalDate getDate() {
            return date;
        }

        public RecyclerView getRecyclerView() {
            return recyclerView;
        }

    } // endclass: Page

    /**
     * Posts a load request flagged as personal when the mode is PersonalCalendar. It sets no lock
     * itself, so the FAB handler and Page.onRefresh set the locks around it.
     */
    public void refreshSchedule() {

        // Update the schedule
        EventBus.getDefault().post(new LectureService.LoadLectureListEvent(user, currentEvent, mode == Mode.PersonalCalendar, false));

    } // endmethod: refreshSchedule

    //endsection: Pager

}
