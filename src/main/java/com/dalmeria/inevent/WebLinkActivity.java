package com.dalmeria.inevent;

import android.support.v4.app.Fragment;

import com.dalmeria.inevent.fragment.WebLinkFragment;
import com.dalmeria.inevent.helper.FragmentHostActivity;

/**
 * A web page: String extras title (in the toolbar) and link. Back first leaves a full-screen
 * video, then goes back in the page's history, then leaves.
 */
public class WebLinkActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        return WebLinkFragment.setupInstanceWithTitleAndLink(getIntent().getStringExtra("title"), getIntent().getStringExtra("link"));
    }

    @Override
    protected String getScreenTitle() {
        return getIntent().getStringExtra("title");
    }

    @Override
    public void onBackPressed() {
        if (currentFragment instanceof WebLinkFragment) {
            WebLinkFragment frag = (WebLinkFragment) currentFragment;
            if (frag.webChromeFullScreenClient.mCustomViewContainer != null) {
                frag.webChromeFullScreenClient.onHideCustomView();
                return;
            }
            if (frag.webview != null && frag.webview.canGoBack()) {
                frag.webview.goBack();
                return;
            }
        }
        super.onBackPressed();
    }
}
