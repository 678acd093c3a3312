package com.dalmeria.inevent.helper;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dalmeria.inevent.R;

/**
 * A screen that shows one fragment under its toolbar, with up navigation. On recreation the
 * fragment manager restores the fragment it already holds.
 */
public abstract class FragmentHostActivity extends SlideBackActivity {

    /** The fragment shown, with its arguments. */
    protected abstract Fragment newFragment();

    /** The toolbar's title. */
    protected abstract String getScreenTitle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_host);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle(getScreenTitle());
        if (savedInstanceState == null) {
            currentFragment = newFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        } else {
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }
}
