/*
 * Hosts a SettingsPanel as its whole content view and forwards lifecycle events to it: resume and
 * pause map to show and hide, destroy releases it, and key presses and activity results go to the
 * panel.
 */
package com.garnevel.carglass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class SettingsActivity extends Activity {

    private SettingsPanel mPanel;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        mPanel = new SettingsPanel(this);
        // Host and close callback are set before init, and the panel becomes the content view only
        // after init.
        mPanel.setHost(this);
        mPanel.setOnClose(new Runnable() { public void run() { finish(); } });
        mPanel.init();
        setContentView(mPanel);
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent event) {
        // Keys the panel consumes stop here; others fall through to the default handling.
        if (mPanel != null && mPanel.onKeyDown(code, event)) return true;
        return super.onKeyDown(code, event);
    }

    @Override
    public void onActivityResult(int req, int res, Intent data) {
        if (mPanel != null) mPanel.handleActivityResult(req, res, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPanel != null) mPanel.onShow();
    }

    @Override
    public void onPause() {
        // Hidden before super.onPause and released before super.onDestroy, while the activity is
        // still intact.
        if (mPanel != null) mPanel.onHide();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mPanel != null) mPanel.release();
        super.onDestroy();
    }
}
