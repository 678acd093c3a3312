package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * The picture at String extra photoUrl, full screen (boolean extra display); a tap closes it.
 */
public class FullScreenSinglePhotoActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_photo);

        ImageView photo = findViewById(R.id.photo);
        GlobalContents.getGlobalContents(this).getImageLoader(getIntent().getStringExtra("photoUrl"), photo);
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
