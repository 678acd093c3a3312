package com.dalmeria.inevent.helper;

import android.view.View;

/**
 * The empty and no-network panels of a screen. Both start hidden, so the content shows.
 */
public class UnavailableContent {

    public final View layoutEmpty;
    public final View layoutNoNetwork;

    public UnavailableContent(View layoutEmpty, View layoutNoNetwork) {
        this.layoutEmpty = layoutEmpty;
        this.layoutNoNetwork = layoutNoNetwork;
        if (layoutEmpty != null) {
            layoutEmpty.setVisibility(View.GONE);
        }
        if (layoutNoNetwork != null) {
            layoutNoNetwork.setVisibility(View.GONE);
        }
    }
}
