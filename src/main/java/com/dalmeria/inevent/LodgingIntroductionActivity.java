/*
 * Shows a lodging introduction only on the first visit, then sends the user on to LodgingActivity,
 * either through the close button or, on later visits, straight from onCreate. isFirstTime both
 * reads and sets a flag in preferences named after this class.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class LodgingIntroductionActivity extends ToolbarActivity {

    /**
     * Lets the anonymous click listener refer to the activity.
     */
    private LodgingIntroductionActivity self = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lodging_introduction);

        findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(self, LodgingActivity.class);
                startActivity(intent);
                finish();
            }
        });

        CompanyTool companyTool = GlobalContents.getCompanyTool(this);

        // The title comes from the company tool's "lodging" tab text, with the app string as
        // fallback.
        getSupportActionBar().setTitle(companyTool.getTabText("lodging", getString(R.string.lodgingTitle)));

        if (!isFirstTime()) {
            Intent intent = new Intent(self, LodgingActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Sets the flag on the first call, so every later call returns false and the introduction is
     * skipped.
     */
    private boolean isFirstTime() {
        SharedPreferences sp = getSharedPreferences(getClass().getName(), MODE_PRIVATE);
        boolean visited = sp.getBoolean("visitedLodging", false);

        if (!visited) {
            sp.edit().putBoolean("visitedLodging", true).apply();
        }
        return !visited;
    }

}
