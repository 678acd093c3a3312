package com.dalmeria.inevent;

import android.os.Bundle;
import android.widget.TextView;

import com.dalmeria.inevent.helper.SlideBackActivity;

/**
 * The app's name and version (BuildConfig).
 */
public class AboutUsActivity extends SlideBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_text);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle(getString(R.string.more_title_about));
        ((TextView) findViewById(R.id.text)).setText(getString(R.string.more_text_version,
                getString(R.string.app_name), BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
    }
}
