/*
 * Shows a single full-content image whose drawable is picked from the "flag" string extra of the
 * launching intent.
 */
package com.dramerix.manywine.ui;

import android.os.Bundle;
import android.widget.ImageView;

import com.dramerix.manywine.R;

public class ActivityCommonImg extends BaseActivity{
    private ImageView contentImage;
    private String flag;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_common_img);
        super.onCreate(savedInstanceState);
        contentImage = (ImageView) findViewById(R.id.content_img_view);
        flag = getIntent().getStringExtra("flag");
        // Switching on a null string throws NullPointerException, so a missing "flag" extra fails
        // here; an unmatched value skips every case and leaves the image view as the layout
        // defines it.
        switch (flag){
            case "oem":
                contentImage.setImageResource(R.drawable.content_oem);
                break;
            case "logistics":
                contentImage.setImageResource(R.drawable.content_logistics);
                break;
            case "user_level":
                contentImage.setImageResource(R.drawable.content_user_level);
                break;
            case "about_us":
                contentImage.setImageResource(R.drawable.about_us);
                break;
        }

    }
}
