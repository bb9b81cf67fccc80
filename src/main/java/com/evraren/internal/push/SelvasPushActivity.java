/*
 * Shows a popup for a push message, filled from the extras SelvasNotification puts on its intent.
 * onCreate picks a layout with or without a content image, loads images from drawables for local
 * pushes or from the files directory otherwise, and may schedule an automatic close through
 * mHandler. The OK button either closes the popup or launches the app, depending on whether the
 * app was running, while the close button only closes it. Any destroy that is not part of a
 * configuration change deletes the image files named in the extras.
 */
package com.evraren.internal.push;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evraren.api.SelvasString;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import java.io.File;
import java.io.IOException;

public class SelvasPushActivity extends Activity {

    private static final String TAG = "SelvasPushActivity";

    private String mTitleImagePath;
    private String mContentImagePath;
    private boolean mRunningApp;

    /**
     * Read as an int, since SelvasNotification puts it as an int; -1 means no id was sent.
     */
    private int mPushId;

    /**
     * 팝업창을 자동으로 닫을 때 사용
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            overridePendingTransition(0, 0);
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        boolean isLocal = intent.getBooleanExtra("isLocal", false);
        boolean isScreenOff = intent.getBooleanExtra("isScreenOff", false);
        mRunningApp = intent.getBooleanExtra("isRunningApp", false);
        boolean isHomeScreen = intent.getBooleanExtra("isHomeScreen", false);
        mPushId = intent.getIntExtra("pushId", -1);

        // With the screen off, the window turns the screen on, shows over the lock screen and
        // dismisses the keyguard, on a black background.
        if(isScreenOff) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

            getWindow().setBackgroundDrawableResource(android.R.color.black);
        } else {
            // Otherwise the window attributes are replaced by fresh LayoutParams with
            // FLAG_DIM_BEHIND at a dim amount of zero, so whatever is behind stays undimmed.
            WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();

            lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            lpWindow.dimAmount = 0.0f;

            getWindow().setAttributes(lpWindow);
        }

        String contentTitle = intent.getStringExtra("android_title");
        String contentText = intent.getStringExtra("alert");

        mContentImagePath = intent.getStringExtra("push_image_url");
        mTitleImagePath = intent.getStringExtra("push_popuptitle_image_url");

        int layoutId;

        // The with-image layout is used when a content image is named, and title and text are set
        // only in the layout without an image.
        if(mContentImagePath != null && !"".equals(mContentImagePath)) {
            layoutId = getResources().getIdentifier("se_push_activity_with_image", "layout", getPackageName());
            setContentView(layoutId);

            ImageView centerImageView = (ImageView) findViewById(getResources().getIdentifier("push_center_image_contents", "id", getPackageName()));

            // Remote images load only when the name resolves inside the files directory; otherwise
            // the image view keeps its layout default.
            if(isLocal) {
                centerImageView.setImageResource(Util.getResId(getApplicationContext(), mContentImagePath, "drawable"));
            } else if (isInFilesDir(mContentImagePath)) {
                centerImageView.setImageURI(Uri.parse(getFilesDir().getAbsolutePath() + File.separator + mContentImagePath));
            }
        } else {
            layoutId = getResources().getIdentifier("se_push_activity_without_image", "layout", getPackageName());
            setContentView(layoutId);

            TextView titleTextView = (TextView) findViewById(getResources().getIdentifier("push_center_title", "id", getPackageName()));
            TextView contentsTextView = (TextView) findViewById(getResources().getIdentifier("push_center_text_contents", "id", getPackageName()));

            titleTextView.setText(contentTitle);
            contentsTextView.setText(contentText);
        }

        ImageView centerTitleImageView = (ImageView) findViewById(getResources().getIdentifier("push_header_title", "id", getPackageName()));

        if(isLocal) {
            centerTitleImageView.setImageResource(Util.getResId(getApplicationContext(), mTitleImagePath, "drawable"));
        } else if (isInFilesDir(mTitleImagePath)) {
            centerTitleImageView.setImageURI(Uri.parse(getFilesDir().getAbsolutePath() + File.separator + mTitleImagePath));
        }

        ImageButton closeButton = (ImageButton) findViewById(getResources().getIdentifier("push_header_close", "id", getPackageName()));
        Button okButton = (Button) findViewById(getResources().getIdentifier("push_footer_ok", "id", getPackageName()));
        okButton.setText(SelvasString.getString(0));

        closeButton.setOnClickListener(mOnClickListener);
        okButton.setOnClickListener(mOnClickListener);

        if(!isScreenOff && isHomeScreen ) {
            //1.8초 후에 팝업 닫기
            mHandler.sendEmptyMessageDelayed(0, 1800);
        }
    }

    /**
     * The OK button closes the popup when the app was already running and launches the app
     * otherwise; any other clicked view, such as the close button, just closes it.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = getResources().getIdentifier("push_footer_ok", "id", getPackageName());

            if(view.getId() == id) {
                if(mRunningApp) {
                    SelvasLog.d(TAG, "running application finish pop-up");
                    overridePendingTransition(0, 0);
                    finish();
                } else {
                    SelvasLog.d(TAG, "not running application run app");
                    runApp();
                }
            } else {
                overridePendingTransition(0, 0);
                finish();
            }
        }
    };

    /**
     * Rebuilds the same launch intent SelvasNotification attaches to its notification, including
     * pushId as a string, then closes the popup.
     */
    private void runApp() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if(mPushId >= 0) {
            intent.putExtra("pushId", String.valueOf(mPushId));
        }

        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Accepts a name only if its canonical path stays inside the files directory; the trailing
     * separator stops a sibling folder such as "files_x" from matching.
     */
    private boolean isInFilesDir(String name) {
        if (name == null) {
            return false;
        }
        try {
            File base = getFilesDir();
            String basePath = base.getCanonicalPath() + File.separator;
            return new File(base, name).getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * deleteFile looks the names up in the files directory and returns false when nothing was
     * deleted, for example when a local push named drawables; the result is only logged.
     */
    private void deleteImageFile() {
        boolean isDeleteTitleImg = deleteFile(mTitleImagePath);
        SelvasLog.d(TAG, "[deleteImageFile] " + mTitleImagePath + " : " + isDeleteTitleImg);

        if(mContentImagePath != null && !"".equals(mContentImagePath)) {
            boolean isDeleteContentsImg = deleteFile(mContentImagePath);
            SelvasLog.d(TAG, "[deleteImageFile] " + mContentImagePath + " : " + isDeleteContentsImg);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs on every destroy, including auto-close and both buttons, so downloaded images live
        // only as long as the popup; a popup recreated for a configuration change keeps them.
        if (!isChangingConfigurations()) {
            deleteImageFile();
        }
    }
}
