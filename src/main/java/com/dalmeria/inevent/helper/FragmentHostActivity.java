package com.dalmeria.inevent.helper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;

/**
 * A screen that shows one fragment under its toolbar, with up navigation. On recreation the
 * fragment manager restores the fragment it already holds.
 */
public abstract class FragmentHostActivity extends ToolbarActivity {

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
