package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GamificationTask;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.GamingPodiumFragment;
import com.dalmeria.inevent.fragment.GamingTaskDetailFragment;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.GamingService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The event's gamification tasks (GamingService, kept in the GamificationTask table); hosts
 * GamingPodiumFragment and GamingTaskDetailFragment over the list. Each fragment installs its own
 * toolbar, so this screen's toolbar is put back when they are closed.
 */
public class GamingActivity extends ToolbarActivity {

    private Person user;
    private Event event;
    private final List<GamificationTask> tasks = new ArrayList<>();
    private ArrayAdapter<GamificationTask> adapter;
    private View container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gaming);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        container = findViewById(R.id.container);
        showOwnToolbar();

        adapter = new ArrayAdapter<GamificationTask>(this, android.R.layout.simple_list_item_2, android.R.id.text1, tasks) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                GamificationTask task = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(task.getName());
                String state = task.isConfirmed() ? getString(R.string.completed)
                        : task.isDone() ? getString(R.string.sent) : getString(R.string.pending);
                ((TextView) row.findViewById(android.R.id.text2)).setText(getString(R.string.gaming_points, task.getPoints()) + " · " + state);
                return row;
            }
        };
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Fragment detail = new GamingTaskDetailFragment();
                Bundle args = new Bundle();
                args.putInt(GamingTaskDetailFragment.GAMIFICATION_ID, tasks.get(position).getGamificationID());
                detail.setArguments(args);
                showFragment(detail, GamingTaskDetailFragment.TAG);
            }
        });

        findViewById(R.id.buttonPodium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new GamingPodiumFragment(), GamingPodiumFragment.TAG);
            }
        });

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    container.setVisibility(View.GONE);
                    showOwnToolbar();
                    // A submitted task was saved by the detail.
                    loadTasksFromDB();
                }
            }
        });

        loadTasksFromDB();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
        if (event != null) {
            EventBus.getDefault().post(new GamingService.LoadGamificationTasks(user, event));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    private void showOwnToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.gaming_title);
    }

    private void showFragment(Fragment fragment, String tag) {
        container.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, tag)
                .addToBackStack(tag)
                .commit();
        currentFragment = fragment;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTasksLoaded(GamingService.GamificationTasksLoaded e) {
        if (e.response.isSuccessful() && e.response.body() != null) {
            for (GamificationTask task : e.response.body()) {
                task.saveToBD(this);
            }
            showTasks(e.response.body());
        } else {
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTasksError(GamingService.LoadGamificationTasksError e) {
        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
    }

    private void loadTasksFromDB() {
        if (event == null) {
            return;
        }
        try {
            showTasks(ContentHelper.getDbHelper(this).getGamificationDao().queryForEq("eventID", event.getEventID()));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void showTasks(List<GamificationTask> list) {
        tasks.clear();
        tasks.addAll(list);
        adapter.notifyDataSetChanged();
        findViewById(R.id.textEmpty).setVisibility(tasks.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The fragments' toolbars show the up arrow too: it closes the fragment, then the screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows one tag (an icon-font glyph string res, or -1 for none, and a text) in the container,
     * replacing what it held.
     */
    public static void createTag(LinearLayout container, int iconStringRes, String text) {
        container.removeAllViews();
        TextView tag = new TextView(container.getContext());
        tag.setText(iconStringRes == -1 ? text : container.getContext().getString(iconStringRes) + " " + text);
        tag.setBackgroundResource(R.drawable.tag_text);
        tag.setTextColor(container.getResources().getColor(R.color.textRegular));
        int padding = (int) (6 * container.getResources().getDisplayMetrics().density);
        tag.setPadding(2 * padding, padding, 2 * padding, padding);
        container.addView(tag);
        container.setVisibility(View.VISIBLE);
    }
}
