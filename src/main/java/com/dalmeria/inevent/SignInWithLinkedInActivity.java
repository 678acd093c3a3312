package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;

import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.linkedin.stub.LinkedInSignIn;

/**
 * LinkedIn sign-in, for request 7 of SignInActivity: asks LinkedIn for a token and returns it as
 * RESULT_OK with TOKEN_EXTRA; without a LinkedIn account it says so and returns RESULT_CANCELED.
 */
public class SignInWithLinkedInActivity extends ToolbarActivity {

    public static final String TOKEN_EXTRA = "token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String token = LinkedInSignIn.requestToken(this);
        if (token != null) {
            Intent data = new Intent();
            data.putExtra(TOKEN_EXTRA, token);
            setResult(RESULT_OK, data);
        } else {
            ToastHelper.make(R.string.linkedin_no_account, this);
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
