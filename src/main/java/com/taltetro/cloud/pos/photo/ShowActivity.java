package com.taltetro.cloud.pos.photo;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows the picture at the extra "url" (a feedback message's image) full screen; a tap closes it.
 */
public class ShowActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView ivImg = new ImageView(this);
        ivImg.setBackgroundColor(Color.BLACK);
        ivImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(ivImg);
        // ImageLoader loads the picture into the view without blocking.
        ImageLoader.getInstance().displayImage(getIntent().getStringExtra("url"), ivImg);
        ivImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
