package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.fragment.MaterialsFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

import java.sql.SQLException;

/**
 * Hosts MaterialsFragment: the lecture's materials with int extra lectureID, else the event's.
 */
public class MaterialsActivity extends ToolbarActivity {

    /** The lecture of int extra lectureID, set before the hosted fragment's onCreate; else null. */
    public Lecture currentLecture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first: on recreation the restored fragment's onCreate runs inside super.onCreate.
        int lectureID = getIntent().getIntExtra("lectureID", -1);
        if (lectureID != -1) {
            try {
                currentLecture = ContentHelper.getDbHelper(this).getLectureDao().queryForId(lectureID);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment_and_tabs);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            currentFragment = new MaterialsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        } else {
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
