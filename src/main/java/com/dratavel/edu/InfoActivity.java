/*
 * Shows a read-only screen with a title, an optional description, a disclaimer and a list of
 * key/value rows. The data arrives as intent extras named title, keys, values and desc, or from
 * the saved state after a restart. It is held in static fields that the nested ServicesAdapter
 * reads directly. Colours, fonts and the disclaimer come from globals on StartActivity, and the
 * back key, the toolbar arrow and dialog cancel each finish the activity.
 */
package com.dratavel.edu;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Utils;

import java.io.Serializable;
import java.util.List;

public class InfoActivity extends AppCompatActivity implements
        DialogInterface.OnCancelListener,
        AdapterView.OnItemClickListener {
    /**
     * Adapter showing the key/value information in a ListView
     */
    ServicesAdapter mAdapter;

    /**
     * These fields are static, so they are shared by every instance and by the static
     * ServicesAdapter. mKeys and mValues are parallel lists, and each row uses the same index in
     * both.
     */
    private static String mTitle;
    private static List<String> mKeys;
    private static List<String> mValues;
    private static final String mClass = "InfoActivity";
    private static int mRowBackground;
    private static int mBackground;

    public InfoActivity() {
    }

    /**
     * Create Options Menu for back Navigation Arrow
     * @param menu the options menu
     * @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger lg = new Logger(mClass, "onCreateOptionsMenu");

        // Tints the menu icons in the nav-bar text colour; the back arrow below is recoloured to
        // the same colour.
        MenuTint
                .on(menu)
                .setMenuItemIconColor(StartActivity.gNavBarTextColour)
                .setMenuItemIconAlpha(204)
                .apply(InfoActivity.this);

        try {
            // Drops the alpha byte from the ARGB colour so parseColor gets #RRGGBB. For example,
            // 0xFF336699 gives "ff336699", then "336699", then "#336699".
            String textColourHex = "#" + Integer.toHexString(StartActivity.gNavBarTextColour).substring(2);
            Drawable backArrow = ContextCompat.getDrawable(Utils.getContext(), R.drawable.nui_leftarrow);
            backArrow.setColorFilter(Color.parseColor(textColourHex), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(backArrow);
        }
        catch (Exception e) {
            // Any failure here, such as a missing drawable or action bar, is logged, and the menu
            // is still shown.
            lg.error("Exc; " + e.getMessage());
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger lg = new Logger(mClass, "onCreate");

        setContentView(R.layout.info);

        // gDefaultBgColour may be null and takes priority when set; otherwise the menu screen
        // colour is used.
        int bgColour = (StartActivity.gDefaultBgColour != null) ? StartActivity.gDefaultBgColour : StartActivity.gMenuScreenBGColour;
        RelativeLayout rl = findViewById(R.id.info_details);
        if (rl != null) {
            rl.setBackgroundColor(bgColour);
        }

        mRowBackground = StartActivity.gMenuButtonBGColour;
        mBackground = 0;

        String desc = null;

        // A fresh start reads the intent extras. A restart reads the values that
        // onSaveInstanceState saved under the same keys.
        if (savedInstanceState == null) {
            final Bundle extras = getIntent().getExtras();

            if (extras == null) {
                // Without extras only the title is cleared; mKeys and mValues keep whatever an
                // earlier instance stored in the static fields.
                mTitle = null;

            } else {
                mTitle = extras.getString("title");
                mKeys = extras.getStringArrayList("keys");
                mValues = extras.getStringArrayList("values");
                desc = extras.getString("desc");
            }
        } else {
            mTitle = (String) savedInstanceState.getSerializable("title");
            mKeys = (List<String>) savedInstanceState.getSerializable("keys");
            mValues = (List<String>) savedInstanceState.getSerializable("values");
            desc = (String) savedInstanceState.getSerializable("desc");
        }

        Toolbar toolbar = findViewById(R.id.info_toolbar);
        if (toolbar != null) {
            // The status bar is recoloured to match the toolbar only on API levels above Lollipop.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                if (window != null) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(StartActivity.gNavBarColour);
                }
            }

            StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            toolbar.setBackgroundColor(StartActivity.gNavBarColour);

            toolbar.setTitle(mTitle);

            StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);

            // The toolbar becomes the action bar, which is where onCreateOptionsMenu later places
            // the tinted up arrow.
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onBackPressed();
                }
            });
        }
        else {
            lg.error("Unable to retrieve toolbar");
        }

        TextView tv;
        tv = findViewById(R.id.info_desc);
        if (tv != null) {
            // The description view is made visible only when a desc is present; otherwise it keeps
            // the visibility set by its layout.
            if (desc != null) {
                lg.info("Desc >" + desc + "<");
                tv.setText(desc);
                tv.setVisibility(View.VISIBLE);
            }
        }

        final ListView lv = findViewById(R.id.info_list);
        if (lv == null) {
            lg.error("lv is null");
        }
        else {
            // The adapter reads the static key/value lists, which onCreate has already filled
            // above.
            mAdapter = new ServicesAdapter(this, android.R.layout.simple_expandable_list_item_1);

            // A transparent, zero-height divider leaves no gap between rows.
            lv.setDivider(new ColorDrawable(0x00000000));
            lv.setDividerHeight(0);

            lg.info("ChoiceStyle2 no Gap between items");

            // Setup Disclaimer
            tv = findViewById(R.id.info_lbl_disclaimer);
            if (tv != null) {
                tv.setText(StartActivity.gDisclaimer);
            }

            // Assign adapter to ListView
            lv.setAdapter(mAdapter);

            // Listen for ListView Item Click
            lv.setOnItemClickListener(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("title", mTitle);
        outState.putSerializable("keys", (Serializable) mKeys);
        outState.putSerializable("values", (Serializable) mValues);
        // desc is read again from the launching intent, since onCreate keeps it only in a local
        // variable.
        outState.putSerializable("desc", getIntent().getStringExtra("desc"));
    }

    @Override
    public void onBackPressed() {
        Logger lg = new Logger(mClass, "onBackPressed");
        lg.info("called");
        // Finishes directly instead of calling super, so the toolbar arrow, the back key and
        // onBackClick all close the screen the same way.
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Logger lg = new Logger(mClass, "onCancel");
        // Cancelling a dialog that reports to this activity also closes the screen.
        finish();
    }

    public void onBackClick(View v) {
        onBackPressed();
    }

    public void onMenuClick(View v) {
        Logger lg = new Logger(mClass, "onMenuClick");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view,
                            int position, long id) {
        Logger lg = new Logger(mClass, "onItemClicked");
        // Rows are for display only; a click just logs its position.
        lg.info("Position " + position);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Logger lg = new Logger(mClass, "onTrimMemory");

        try {
            // Both Runtime calls only read memory figures, and their results are discarded.
            Runtime rt = Runtime.getRuntime();
            rt.freeMemory();
            rt.totalMemory();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Adapter for the key/value list view.
    private static class ServicesAdapter extends BaseAdapter {
        Context mContext;
        private LayoutInflater mInflater;

        static class ViewHolder {
            TextView key;
            TextView value;
        }

        public ServicesAdapter(Context context, int textViewResourceId) {
            super();
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // The row count follows the keys list, and a null list gives zero rows. getView reads
            // values at the same index, so values needs at least as many entries as keys.
            return mKeys != null ? mKeys.size() : 0;
        }

        public Object getItem(int position) {
            // Items and ids are just the position; getView fetches the row contents itself.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position,
                            View convertView, ViewGroup parent) {
            ViewHolder holder;
            Logger lg = new Logger("Info", "getView");

            String key = mKeys.get(position);
            String value = mValues.get(position);

            // A new row is inflated only when no recycled view is offered. Its key and value views
            // are cached in a holder on the view tag and reused on later calls.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.lv_info, null);

                holder = new ViewHolder();

                holder.key = convertView.findViewById(R.id.info_lv_key);
                if (holder.key != null) {
                    // The text views are made non-focusable so the row itself can receive item
                    // clicks.
                    holder.key.setFocusable(false);
                    holder.key.setFocusableInTouchMode(false);
                } else {
                    lg.error("info_lv_key field not found");
                }

                holder.value = convertView.findViewById(R.id.info_lv_value);
                if (holder.value != null) {
                    holder.value.setFocusable(false);
                    holder.value.setFocusableInTouchMode(false);
                } else {
                    lg.error("info_lv_value field not found");
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (holder.key != null) {
                // Keys that start with "---" show a blank key, leaving only the value on that row.
                if (key.startsWith("---")) {
                    holder.key.setText(" ");
                }
                else {
                    holder.key.setText(key);
                }
            }
            if (holder.value != null) {
                holder.value.setText(value);
            }

            return convertView;
        }
    } // ServicesAdapter
}
