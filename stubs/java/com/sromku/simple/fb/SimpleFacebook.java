/*
 * Stand-in for the com.sromku simple-fb library (not served by any registry), written from this
 * app's callers: SignInFragment (setConfiguration, getInstance(Activity), login(OnLoginListener))
 * and EventActivity (onActivityResult).
 *
 * A sign-in service is not rebuilt here: login() reaches no network and shows no Facebook screen.
 * It answers the listener at once with the account its settings name: the access token is the
 * Java system property "inevent.facebook.token" when set, otherwise "facebook-" followed by the
 * configured app id; the accepted permissions are the configured ones. Without a configuration or
 * an app id it answers onFail. The app's own sign-in (SignInService) then runs with that token.
 */
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

import com.sromku.simple.fb.listeners.OnLoginListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SimpleFacebook {

    public static final String TOKEN_PROPERTY = "inevent.facebook.token";

    private static SimpleFacebookConfiguration configuration;
    private static SimpleFacebook instance;

    private SimpleFacebook() {
    }

    public static void setConfiguration(SimpleFacebookConfiguration config) {
        configuration = config;
    }

    public static SimpleFacebook getInstance(Activity activity) {
        if (instance == null) {
            instance = new SimpleFacebook();
        }
        return instance;
    }

    public void login(OnLoginListener listener) {
        if (listener == null) {
            return;
        }
        String token = System.getProperty(TOKEN_PROPERTY);
        if (token == null || token.isEmpty()) {
            if (configuration == null || configuration.getAppId() == null || configuration.getAppId().isEmpty()) {
                listener.onFail("Facebook is not configured (no app id)");
                return;
            }
            token = "facebook-" + configuration.getAppId();
        }
        List<Permission> accepted = new ArrayList<>();
        if (configuration != null) {
            accepted.addAll(Arrays.asList(configuration.getPermissions()));
        }
        listener.onLogin(token, accepted, new ArrayList<Permission>());
    }

    /** No Facebook screen is started, so there is no result to take. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
