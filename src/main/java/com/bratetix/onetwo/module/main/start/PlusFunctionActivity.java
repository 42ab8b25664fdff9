/*
 * Shows a menu of publishing choices: going live, posting pictures, or posting video, where the
 * video row first reveals a panel with take-video and local-video options. Each final choice
 * starts its screen and then finishes this one, while tapping the background or the close row only
 * finishes it. The views looked up in onFindView are read by onSetListener and onResume, so that
 * lookup has to run before either of them.
 */
package com.bratetix.onetwo.module.main.start;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.module.dynamic.publish.PublishPicActivity;
import com.bratetix.onetwo.module.dynamic.publish.PublishVideoActivity;
import com.bratetix.onetwo.module.dynamic.publish.RecordVideoPreActivity;
import com.bratetix.onetwo.module.room.StartShowActivity;

public class PlusFunctionActivity extends BaseActivity {
    private RelativeLayout parentRL;

    private LinearLayout liveLL;
    private LinearLayout videoLL;
    private LinearLayout picLL;
    private TextView tv_take_video;
    private TextView tv_local_video;
    private LinearLayout videochooseLL;

    private LinearLayout closeLL;

    /**
     * Reuses the caller's intent when one is given, so its extras and flags reach this screen and
     * only its target class is replaced; a null intent gets a fresh explicit one instead.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, PlusFunctionActivity.class);
        } else {
            intent.setClass(context, PlusFunctionActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_plusfunction);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the video options each time the screen comes back, so they show only after the
        // video row is tapped again; INVISIBLE rather than GONE keeps the space they take in the
        // layout.
        videochooseLL.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        parentRL = findViewById(R.id.parentRL);
        closeLL = findViewById(R.id.closeLL);
        liveLL = findViewById(R.id.liveLL);
        videoLL = findViewById(R.id.videoLL);
        picLL = findViewById(R.id.picLL);
        tv_take_video = findViewById(R.id.tv_take_video);
        tv_local_video = findViewById(R.id.tv_local_video);
        videochooseLL = findViewById(R.id.videochooseLL);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        // The whole background is clickable, which is what lets a tap outside the choices close
        // the menu.
        parentRL.setOnClickListener(this);
        closeLL.setOnClickListener(this);

        liveLL.setOnClickListener(this);
        videoLL.setOnClickListener(this);
        picLL.setOnClickListener(this);
        tv_local_video.setOnClickListener(this);
        tv_take_video.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.parentRL:
            case R.id.closeLL:
                // Background and close share this branch, which closes the menu without starting
                // any other screen.
                PlusFunctionActivity.this.finish();
                break;
            case R.id.liveLL:
                StartShowActivity.startFrom(PlusFunctionActivity.this,null);
                // Finishing right after the launch takes this menu off the back stack, so backing
                // out of the started screen does not land here again.
                finish();
                break;
            case R.id.videoLL:
                // Unlike the other choices this one neither starts a screen nor finishes; only the
                // take and local options it reveals do that.
                videochooseLL.setVisibility(View.VISIBLE);
                break;
            case R.id.picLL:
                PublishPicActivity.startFrom(PlusFunctionActivity.this,null);
                finish();
                break;
            case R.id.tv_local_video:
                PublishVideoActivity.startFrom(PlusFunctionActivity.this);
                finish();
                break;
            case R.id.tv_take_video:
                RecordVideoPreActivity.startFrom(PlusFunctionActivity.this,null);
                finish();
                break;
        }
    }
}
