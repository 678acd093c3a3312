package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Tab;

/**
 * A web page (EventActivity LINK tab, WebLinkActivity): arguments title and link. Pages the link
 * leads to open in the same view; Back (in the host) first leaves a full-screen video, then goes
 * back in the view's history.
 */
public class WebLinkFragment extends EventTabFragment {

    public static final String ARG_TITLE = "title";
    public static final String ARG_LINK = "link";

    /** The page's view; EventActivity's Back goes back in its history. */
    public WebView webview;
    /** Its chrome client; Back first leaves a full-screen (video) view. */
    public FullScreenChromeClient webChromeFullScreenClient = new FullScreenChromeClient();

    private FrameLayout fullScreenContainer;

    public WebLinkFragment() {
    }

    public static WebLinkFragment setupInstanceWithTitleAndLink(String title, String link) {
        WebLinkFragment fragment = new WebLinkFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_LINK, link);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_link, container, false);
        webview = (WebView) view.findViewById(R.id.webview);
        fullScreenContainer = (FrameLayout) view.findViewById(R.id.fullScreenContainer);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient());
        webview.setWebChromeClient(webChromeFullScreenClient);
        String link = getArguments() == null ? null : getArguments().getString(ARG_LINK);
        if (link != null) {
            webview.loadUrl(link);
        }
        return view;
    }


    @Override
    public Tab.Type getType() {
        return Tab.Type.LINK;
    }

    @Override
    public void onTabReSelect() {
        if (webview != null) {
            webview.scrollTo(0, 0);
        }
    }

    /** A chrome client whose full-screen view, while one shows, is mCustomViewContainer. */
    public class FullScreenChromeClient extends WebChromeClient {
        public View mCustomViewContainer;
        private CustomViewCallback callback;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (mCustomViewContainer != null) {
                callback.onCustomViewHidden();
                return;
            }
            mCustomViewContainer = view;
            this.callback = callback;
            fullScreenContainer.addView(view);
            fullScreenContainer.setVisibility(View.VISIBLE);
            webview.setVisibility(View.GONE);
        }

        @Override
        public void onHideCustomView() {
            if (mCustomViewContainer == null) {
                return;
            }
            fullScreenContainer.removeView(mCustomViewContainer);
            fullScreenContainer.setVisibility(View.GONE);
            webview.setVisibility(View.VISIBLE);
            mCustomViewContainer = null;
            if (callback != null) {
                callback.onCustomViewHidden();
                callback = null;
            }
        }
    }
}
