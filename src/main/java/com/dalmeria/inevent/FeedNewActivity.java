/*
 * Hosts the screen for writing a new feed post. On first creation a FeedNewFragment fills the
 * container. The action bar shows a cancel icon and no title, and both that icon and the back key
 * close the screen with the slide-out transition. The activity also acts as the fragment's
 * ActionPermission host: it hands over one PermissionsManager, forwards permission results to it,
 * and sets the toolbar title and subtitle views.
 */
package com.dalmeria.inevent;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.FeedNewFragment;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.ActionPermission;

/**
 * An activity representing a FeedNewFragment.
 */
public class FeedNewActivity extends ToolbarActivity implements ActionPermission {

    /**
     * Request codes for picking, taking a picture, cropping and taking a video are numbered 0 to 3
     * in that order. Each is derived from the previous one so they stay distinct.
     */
    public static final int FEED_NEW_FRAG_ACCESS_STORAGE_REQ_CODE_PICK = 0;
    public static final int FEED_NEW_FRAG_TAKE_PICTURE_REQ_CODE = FEED_NEW_FRAG_ACCESS_STORAGE_REQ_CODE_PICK + 1;
    public static final int FEED_NEW_FRAG_ACCESS_STORAGE_REQ_CODE_CROP = FEED_NEW_FRAG_TAKE_PICTURE_REQ_CODE + 1;
    public static final int FEED_NEW_FRAG_TAKE_VIDEO_REQ_CODE = FEED_NEW_FRAG_ACCESS_STORAGE_REQ_CODE_CROP + 1;

    /**
     * A single manager lives as long as the activity, so results forwarded in
     * onRequestPermissionsResult reach the same instance that getPermissionManager returns.
     */
    private final PermissionsManager permissionsManager = new PermissionsManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_new);

        // The action bar may be absent, so it is configured only when present.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.m_ic_action_cancel);
            getSupportActionBar().setTitle("");
        }

        // After recreation the restored fragment is kept, not stacked under a second one.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.container, new FeedNewFragment()).commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hasHandled = false;
        int id = item.getItemId();

        // Only the home icon is handled. Any other item returns false without reaching the parent.
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                hasHandled = true;
                break;
        }

        return hasHandled;
    }

    @Override
    public PermissionsManager getPermissionManager() {
        return permissionsManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void setToolbarTitle(String title) {
        // The view is looked up on each call, so the layout must contain toolbarTitle, and
        // likewise toolbarSubtitle below.
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(title);
    }

    @Override
    public void setToolbarSubtitle(String subtitle) {
        TextView toolbarSubtitle = findViewById(R.id.toolbarSubtitle);
        toolbarSubtitle.setText(subtitle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass it on to the fragment
        currentFragment.onConfigurationChanged(newConfig);
    }
}
