package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.fragment.MaterialsFragment;
import com.dalmeria.inevent.helper.FragmentHostActivity;

import java.sql.SQLException;

/**
 * Hosts MaterialsFragment: the lecture's materials with int extra lectureID, else the event's.
 */
public class MaterialsActivity extends FragmentHostActivity {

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
    }

    @Override
    protected Fragment newFragment() {
        return new MaterialsFragment();
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.Materials);
    }
}
