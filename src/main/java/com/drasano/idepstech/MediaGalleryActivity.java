/*
 * Shows a gallery menu whose two buttons open ListActivity for pictures (extra 2) or videos (extra
 * 1). Both the return button and the back key end up in returnToCameraActivity, which finishes
 * this activity.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class MediaGalleryActivity extends BaseActivity implements View.OnClickListener {
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_gallery);
        setStateBarShow(false);
        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.btn_media_picture).setOnClickListener(this);
        findViewById(R.id.btn_media_video).setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_media_picture :
                Intent intent = new Intent(MediaGalleryActivity.this, ListActivity.class);
                // The value 2 selects the picture list in ListActivity.
                intent.putExtra("MediaGalleryToList",2);
                startActivity(intent);
                break;
            case R.id.btn_media_video :
                Intent videoIntent = new Intent(MediaGalleryActivity.this, ListActivity.class);
                videoIntent.putExtra("MediaGalleryToList",1);
                startActivity(videoIntent);
                break;
            case R.id.btn_return :
                returnToCameraActivity();
                break;
            default:break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is routed through the same method as the return button so the two behave alike.
        returnToCameraActivity();
    }

    private void returnToCameraActivity() {


        finish();
    }
}
