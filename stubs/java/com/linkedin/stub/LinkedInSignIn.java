/*
 * Stand-in for a LinkedIn sign-in library (none is served, and a sign-in service is not rebuilt
 * here), for SignInWithLinkedInActivity, which asks it for a token and hands that to the app's own
 * sign-in. No network: the token is the Java system property "inevent.linkedin.token", or null
 * when it is not set (no LinkedIn account available).
 */
package com.linkedin.stub;

import android.content.Context;

public class LinkedInSignIn {

    public static final String TOKEN_PROPERTY = "inevent.linkedin.token";

    public static String requestToken(Context context) {
        String token = System.getProperty(TOKEN_PROPERTY);
        return token == null || token.isEmpty() ? null : token;
    }
}
