package com.elrafen.photoshootingtour.ui;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every screen: a per-class log tag and the status bar icon colour switch.
 */
public class BaseActivity extends AppCompatActivity {

    // Read unqualified by subclasses and their anonymous classes, so one tag per concrete screen.
    protected String TAG = getClass().getSimpleName();

    /**
     * true = dark text and icons for a light status bar, false = light ones for a dark bar.
     */
    protected void changeStatusBarTextImgColor(boolean darkIcons) {
        View decorView = getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        if (darkIcons) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }
}
