/*
 * Shows a profile screen where the user picks category tags in a grid, then saves them and moves
 * on to the menu. onCreate reads a message and a user-type value from the intent extras or from
 * saved state, styles the toolbar and status bar from StartActivity globals, and binds a
 * GridViewAdapterT2. If no categories are held globally, it asks the REST API for them and
 * rebuilds the adapter in onRestapiResult. Saving, from the menu item or onSaveClick, persists one
 * to eight selected tags, stamps the reset date, reloads profile settings, clears old tags and
 * notifications, then leaves through showMenuActivity. Back navigation stays on the screen while
 * the adapter reports unsaved changes or nothing is selected.
 */
package com.dratavel.edu;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.Callback;
import com.dratavel.lib.restapi.UrlConstants;
import com.dratavel.lib.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Implements Callback so that REST API replies arrive in onRestapiResult.
 */
public class ProfileViewActivity extends AppCompatActivity implements Callback {
    private static final String mClass = "ProfileViewActivity";

    boolean                 mHasGroups;
    String                  mParishNames[] = {"Maghera", "Upper Mourne", "Lower Mourne", "Dundrum & Tyrella", "Kilcoo", "Kilmegan"};
    /**
     * Message shown above the grid when non-empty; kept under the "title" key so it survives
     * recreation.
     */
    String                  mResetMsg;
    /**
     * Set from the "usertypes" extra or saved state, and left at 0 when the intent has no extras.
     */
    int                     mResetUserTypes;
    GridViewAdapterT2       mT2Adapter;

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Uses the same keys onCreate reads back, so a recreated activity keeps its message and
        // user types.
        outState.putSerializable("title", mResetMsg);
        outState.putInt("usertypes", mResetUserTypes);
    }

    @Override
    public void onCreate(Bundle instance)
    {
        super.onCreate(instance);
        Logger logger = new Logger (mClass, "onCreate");
        // Reset first so that a launch without extras shows no message and keeps 0 user types.
        mResetMsg = null;
        mResetUserTypes = 0;

        if (instance == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                mResetMsg = null;
            } else {
                mResetMsg = extras.getString("title");
                mResetUserTypes = extras.getInt("usertypes");
            }
        } else {
            // When the activity is recreated, the message and user types come from saved state.
            mResetMsg = (String) instance.getSerializable("title");
            mResetUserTypes = instance.getInt("usertypes");
        }
        if (StartActivity.gFilteredTags != null)
                logger.info ("StartActivity.gFilteredTags "+StartActivity.gFilteredTags.size());

        setContentView(R.layout.profilet2);
        Toolbar  toolbar = findViewById(R.id.profileToolbarT2);
        toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
        TextView tvDisclaimer = findViewById(R.id.t2_lbl_disclaimer);
        if (tvDisclaimer != null)
        {
            logger.info("SET DISCLAIMER");
            // Falls back to a fixed notice when no disclaimer is held globally.
            if (StartActivity.gDisclaimer == null)
                tvDisclaimer.setText("Copyright 2019, Sample Publisher");
            else
                tvDisclaimer.setText(StartActivity.gDisclaimer);
        }

        if (toolbar == null)
        {
            logger.error ("Unable to retrieve T2 choicetoolbar");
        } else
        {
            // Status bar colouring runs only above Lollipop; the translucent flag is cleared and
            // the draws-background flag is added so that setStatusBarColor takes effect.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                if (window != null) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(StartActivity.gNavBarColour);
                }
            }
            toolbar.setTitleTextColor (StartActivity.gNavBarTextColour);
            String name = Data.getString("username");

            // A missing or blank stored user name is replaced with the SetProfile string, so the
            // toolbar title is never empty.
            if (name == null || name.trim().length() == 0)
                name = getString(R.string.SetProfile);
            StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);
            toolbar.setTitleTextColor (StartActivity.gNavBarTextColour);
            toolbar.setBackgroundColor(StartActivity.gNavBarColour);
            toolbar.setTitle(name);
            setSupportActionBar(toolbar);
            if (this.getSupportActionBar() != null) {
                this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                this.getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            // The toolbar up arrow goes through onBackPressed, so it gets the same unsaved-change
            // and empty-selection checks as the system back key.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProfileViewActivity.this.onBackPressed();
                }
            });
        }

        // The layout's own prompt text is replaced only when a non-blank custom prompt is set.
        if (StartActivity.gProfilePrompt1 != null && StartActivity.gProfilePrompt1.trim().length() > 0)
        {
            TextView tvPrompt = findViewById(R.id.iamT2);
            if (tvPrompt != null)
                    tvPrompt.setText(StartActivity.gProfilePrompt1);
        }
        mHasGroups = false;
        TextView msgT2 = findViewById(R.id.profilesmsgT2);
        if (msgT2 != null)
        {
            // An empty message leaves the view INVISIBLE rather than GONE, so its space in the
            // layout stays reserved.
            if (mResetMsg != null && mResetMsg.length() > 0)
            {
                msgT2.setText(mResetMsg);
                msgT2.setVisibility(View.VISIBLE);
            } else
                msgT2.setVisibility(View.INVISIBLE);
        } else
        {
            logger.error("Unable to retrieve profilesmsgT2 field");
        }
        // The adapter is created even when the grid view is missing, because saveProfile and
        // onBackPressed read the selection from it.
        mT2Adapter = new GridViewAdapterT2 (this, false);
        GridView gridView = findViewById(R.id.t2GridView);
        if (gridView != null) {
            gridView.setColumnWidth(GridView.AUTO_FIT);
            gridView.setGravity(Gravity.CENTER);
            gridView.setAdapter (mT2Adapter);
        }
        // Opened after a profile reset reminder or a registration, no categories are loaded yet:
        // they are fetched here, and the grid is filled when they arrive (request code 11).
        if ((StartActivity.gT2Categories == null || StartActivity.gT2Categories.size() == 0) && StartActivity.gRestapi != null)
            StartActivity.gRestapi.getCats (mClass + ".onCreate", this);
    }
    /**
     * Takes a View so it can serve as a click handler, and follows the same save path as the menu
     * item.
     */
    public void onSaveClick (View v)
    {
        Logger logger = new Logger (mClass, "onSaveClick");
        logger.info ("Save Profile pressed");
        saveProfile();
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger logger = new Logger (mClass, "OnOptionsItemsSelected");

        switch (item.getItemId()) {

            case R.id.saveprofile:
                logger.info("Save Profile pressed");
                saveProfile();
                return true;

            default:
                // Items not handled here fall through to the superclass handler.
                logger.warn("Unhandled Menu option: " + item.getItemId());
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        Logger logger = new Logger (mClass, "onCreateOptionsMenu");
        MenuInflater inflater =  getMenuInflater();
        inflater.inflate(R.menu.profile, menu);

        // An alpha of 204 out of 255 draws the menu icons at about 80 percent opacity.
        MenuTint.on(menu)
                .setMenuItemIconColor(StartActivity.gNavBarTextColour)
                .setMenuItemIconAlpha(204)
                .apply(this);

        // Any exception here, such as a missing drawable or action bar, is only logged, and the
        // menu is still shown because true is returned.
        try
        {
            // Drops the first two hex digits, the alpha byte, so that parseColor gets #RRGGBB; for
            // example 0xFF336699 becomes "ff336699" and then "#336699".
            String colour = '#' + Integer.toHexString(StartActivity.gNavBarTextColour).substring(2);
            Drawable drawable = ContextCompat.getDrawable(Utils.getContext(), R.drawable.nui_leftarrow);
            drawable.setColorFilter(Color.parseColor(colour), PorterDuff.Mode.SRC_ATOP);
            this.getSupportActionBar().setHomeAsUpIndicator(drawable);
        } catch (Exception e)
        {
            logger.error ("Exc; "+e.getMessage());
        }
        return true;
    }

    void saveProfile()
    {
        Logger logger = new Logger (mClass, "saveProfile");
        if (mT2Adapter == null)
        {
            logger.warn("T2Adapter is null");
            return;
        }
        List<String> tags = mT2Adapter.getSelectedTags();
        // An empty selection only shows the noselection toast, and nothing is saved.
        if (tags == null || tags.size() < 1)
        {
            Toast.makeText(getApplicationContext(), getString(R.string.noselection), Toast.LENGTH_LONG).show();
        } else {
            // More than eight tags are rejected before anything is persisted; for example, with
            // nine selected the user sees the toast and must unselect one before saving again.
            if (tags.size() > 8)
            {
                logger.info("Tags selected: "+tags.size());
                Toast.makeText(getApplicationContext(), "Due to recent changes in notification delivery limits, only up to eight choices may be selected. Please unclick as appropriate and press Save again.", Toast.LENGTH_LONG).show();
                return;
            }
            // The tags are written to tags.ser before the settings reload, tag cleanup and
            // notification deletion, so those later steps run after the new selection is stored.
            Persist.saveSelected("tags.ser", tags);
            // The stamp is two-digit day, two-digit month and four-digit year, separated by
            // dashes.
            DateFormat df = new SimpleDateFormat("dd-MM-yyyy");
            String now = df.format(new Date());
            Data.writeString("LastProfileResetDate", now);
            logger.info ("Set LastProfileResetDate >"+now+"<");
            StartActivity.loadProfileSettings();
            Dratavel.cleanOldTags(true, "From Profile");
            CacheUtils.deleteNotifications();
            // The screen is left only after every persistence step has run.
            showMenuActivity("saveProfile");
        }
    }

    @Override
    public void onRestapiResult (int requestCode, int returnCode)
    {
        Logger logger = new Logger (mClass, "onRestapiResult");
        logger.info ("RequestCode "+requestCode+" resultCode "+returnCode);
        // Request code 10 moves on to the menu, and 11 fills the grid with the fetched categories.
        // Other results are only logged.
        if (requestCode == UrlConstants.GET_MSGS)
        {
            showMenuActivity("getMsgResult");
        } else if (requestCode == UrlConstants.GET_CATS)
        {
            // A new adapter is built and set so that the grid shows the categories fetched since
            // onCreate.
            mT2Adapter = new GridViewAdapterT2 (this, false);
            ((GridView) findViewById(R.id.t2GridView)).setAdapter (mT2Adapter);
        }
    }

    @Override
    public void onResume ()
    {
        Logger logger = new Logger (mClass, "onResume");
        super.onResume();
        logger.info("OnResume");
    }
    public void onBackClick (View v)
    {
        onBackPressed();
    }
    @Override
    public void onBackPressed ()
    {
        boolean change = false;

        if (mT2Adapter != null)
            change = mT2Adapter.hasChange();
        // With unsaved changes, back only shows a toast and stays on the screen; with no changes
        // it still stays if nothing is selected, so the user cannot leave with an empty profile.
        if (change)
        {
            Toast.makeText(getApplicationContext(), R.string.unsavedchanges, Toast.LENGTH_SHORT).show();
        } else {
            List<String> tags = mT2Adapter.getSelectedTags();
            if (tags == null || tags.size() < 1) {
                Toast.makeText(getApplicationContext(), getString(R.string.noselection), Toast.LENGTH_LONG).show();
            } else {
                showMenuActivity("backPressed");
            }
        }
    }
    private void showMenuActivity (String caller)
    {
        Logger logger = new Logger (mClass, "showMenuActivity");
        logger.info("Caller >"+caller+"<");
        // isTaskRoot is true when no activity lies below this one in the task, as at app startup,
        // so finishing alone would close the app; the menu is started first.
        if (isTaskRoot())
        {
            logger.info("Profile is the first activity - app startup - so create intent");
            try {
                Intent intent = new Intent();
                intent.setClass(this, MenuViewActivity.class);
                startActivity(intent);
                finish();
            } catch (Exception e)
            {
                logger.error ("Exc; "+e.getMessage());
            }
        } else {
            logger.info("Prev activity (menu?) exists - so finish");
            // Finishing here reveals the activity below, which is expected to be the menu.
            finish();
        }
    }
}
