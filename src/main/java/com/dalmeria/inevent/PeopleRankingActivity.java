/*
 * Supplies a new PeopleRankingFragment and the ranking title through the two FragmentHostActivity
 * hooks, and holds no state of its own.
 */
package com.dalmeria.inevent;

import android.support.v4.app.Fragment;

import com.dalmeria.inevent.fragment.PeopleRankingFragment;
import com.dalmeria.inevent.helper.FragmentHostActivity;

/**
 * The event's people by points.
 */
public class PeopleRankingActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        return new PeopleRankingFragment();
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.more_title_ranking);
    }
}
