/*
 * Shows a full-screen badge page with the welcome text, using the front-screen colours and fonts
 * held in StartActivity. Its continue handler reloads the profile settings and then either closes
 * the page when user types are already set or opens the profile screen. Back closes the page.
 * Dialog cancel also closes it, after first calling StartActivity.workFinished.
 */
package com.dratavel.edu;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.diag.Logger;

public class DeletedViewActivity extends Activity implements DialogInterface.OnCancelListener {

    AnimationDrawable        mAnim;
    private static final String mClass = "Deleted";

    
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Logger log = new Logger(mClass,"onCreate");
        
        // Storage problems are only logged; the page still loads.
        if (!CacheUtils.isExternalStorageWritable()) {
            log.error("No writable external storage");
        }

        if (!CacheUtils.isExternalStorageReadable()) {
            log.error("No readable external storage");
        }
        
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        
        
        log.info("Badge Screen Type");
        setContentView(R.layout.badgeview);
        RelativeLayout badgell = findViewById(R.id.badgeLL);
        if (badgell != null) {
            // The layout root and the welcome text share the front background colour, so the badge
            // reads as one surface.
            badgell.setBackgroundColor(StartActivity.gFrontBackgroundColour);
        }   
        TextView badgeTextView = findViewById(R.id.welcome);
        if (badgeTextView != null) {
            if (StartActivity.gAppWelcome != null) {
                badgeTextView.setText(StartActivity.gAppWelcome);
                // The welcome text is sized 16 above the configured front welcome font size.
                badgeTextView.setTextSize(StartActivity.gFrontWelcome1FontSize+16);
                badgeTextView.setBackgroundColor(StartActivity.gFrontBackgroundColour);
                badgeTextView.setTextColor(StartActivity.gFrontWelcome1TextColour);
                StartActivity.setDefaultBoldFont(badgeTextView);
            }
        }
        // Size and colour are applied again even when gAppWelcome is null, so the layout's own
        // text still follows the front style.
        if (badgeTextView != null) {
            badgeTextView.setTextSize(StartActivity.gFrontWelcome1FontSize+16);
            badgeTextView.setTextColor(StartActivity.gFrontWelcome1TextColour);
        }
    }


    /**
     * Continue on the badge: back to the menu when a profile is saved, else the profile screen,
     * as on the front screen.
     */
    public void onContinue(View v) {
        Logger log = new Logger(mClass,"onContinue");
        // The profile is reloaded first so that gUserTypes reflects what is saved now. Any
        // non-zero value counts as a saved profile, and finishing returns to the screen below.
        StartActivity.loadProfileSettings();
        if (StartActivity.gUserTypes != 0) {
            log.info("Profile already set - Change to menu");
            finish();
        } else {
            Intent i = new Intent(this, ProfileViewActivity.class);
            // With CLEAR_TOP, a profile screen already in the task is brought forward and any
            // activities above it are removed, instead of a second copy being stacked.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }


    @Override
    public void onResume () {
        super.onResume();
        // The animation restarts on every resume, but only if one has been set.
        if (mAnim != null) {
            mAnim.start();
        }
    }

    
    @Override
    public void onCancel(DialogInterface dialog) {
        Logger log = new Logger(mClass,"onCancel");
        log.error("Cancel called");
        // StartActivity is told the pending work is over before the page closes.
        StartActivity.workFinished();
        finish();
    }
}
