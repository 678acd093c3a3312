package com.dalmeria.inevent.helper;

import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;

/**
 * A screen whose back key and toolbar up arrow close it with the slide-out transition.
 */
public abstract class SlideBackActivity extends ToolbarActivity {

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
