/*
 * Fills a grid with one cell per filtered tag, shown either as a group header or as a checkbox the
 * user ticks to choose that tag. A tick writes the chosen flag onto the matching tag in
 * StartActivity.gAllTags, records the position in a set and marks the adapter as changed;
 * getSelectedTags later reads those flags back. A tag that carries an auth code opens a password
 * dialog instead. The dialog sends the code to the server through StartActivity.gRestapi, and the
 * tag only becomes chosen when onRestapiResult reports success for the checkbox and tag that the
 * dialog stored.
 */
package com.dratavel.edu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.Callback;
import com.dratavel.lib.restapi.UrlConstants;
import com.dratavel.lib.utils.MoResources;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Custom Grid View Adapter for T2
 */
public class GridViewAdapterT2 extends BaseAdapter implements Callback {
    /**
     * Set to true by each accepted tick, untick or successful login, and read through hasChange so
     * the caller can tell whether the selection changed.
     */
    private boolean mChanges;
    /**
     * Checkbox and tag of the pending password check. The dialog's confirm button stores them when
     * it sends a code, and onRestapiResult uses them when the answer arrives.
     */
    private CheckBox mLoginCB;
    private Tag mLoginTag;
    private boolean mUserType;
    private boolean mLoginSuccessful;
    private Context mContext;
    private boolean mIsLockedProfileScreen;
    /**
     * Positions whose checkbox is ticked, stored as strings such as "3"; the shown code only uses
     * its size in log messages.
     */
    private HashSet<String> mClickedSet = new HashSet<String>();

    /**
     * Copy of StartActivity.gFilteredTags taken on the first getCount call and kept afterwards, so
     * later changes to that global list do not change the rows of this adapter.
     */
    private List<Tag> mPaddedTags = null;
    private static final String mClass = "GvaT2";

    /**
     * Per-cell state attached to the cell layout as its view tag; the checkbox is created even
     * when a header is shown in its place.
     */
    static class ViewHolder {
        public LinearLayout mLayout;
        public CheckBox mCheckBox;
        public TextView mGroupHeader;
        public boolean mShowAsGroupHeader;
        public boolean mIsSpacer;
        public String mText;
        public boolean mEnabled;
    }

    /**
     * Starts with no recorded changes; the tag list is not read until getCount runs.
     */
    public GridViewAdapterT2(Context pContext, boolean theLockStatus) {
        Logger lg = new Logger(mClass, "GvaT2");

        mContext = pContext;

        mUserType = false;
        mChanges = false;

        mIsLockedProfileScreen = theLockStatus;

    }

    /**
     * Lets the caller overwrite the change flag that clicks and logins set to true.
     */
    public void setChangesStatus(boolean pStatus) {
        mChanges = pStatus;
    }

    public boolean hasChange() {
        return mChanges;
    }

    @Override
    public int getCount() {
        Logger lg = new Logger(mClass, "getCount");

        // A null global list counts as empty, which gives zero rows.
        int n = (StartActivity.gFilteredTags != null ? StartActivity.gFilteredTags.size() : 0);

        // Only the first call fills the cache, and n is ignored on later calls. For example, 5
        // filtered tags at the first call give 5 rows even if the global list later grows to 7.
        if (mPaddedTags == null) {
            mPaddedTags = new ArrayList<>();

            for (int theIndex = 0; theIndex < n; theIndex++) {
                Tag curr = StartActivity.gFilteredTags.get(theIndex);
                mPaddedTags.add(curr);
            }
        }
        if (mPaddedTags != null) {
            return mPaddedTags.size();
        }
        else {
            return 0;
        }
    }

    /**
     * Get the list of tags that has been chosen
     * @return list of chosen tags
     */
    public List<String> getSelectedTags() {
        // Scans every tag in StartActivity.gAllTags, not only the displayed ones, and collects
        // each chosen tag's push tag. Returns an empty list when none are chosen and null when the
        // global list is missing.
        List<String> selectedTags = null;
        Logger lg = new Logger(mClass, "getSelectedTags");

        if (StartActivity.gAllTags != null) {
            selectedTags = new ArrayList<String>();
            for (Tag t : StartActivity.gAllTags) {
                if (t.isChosen()) {
                    selectedTags.add(t.getPushTag());
                }
            }
        }
        else {
            lg.error("StartActivity.gAllTags is null");
        }

        return selectedTags;
    }

    @Override
    public Object getItem(int position) {
        // Items are not exposed through the adapter; getView reads the cached tag list directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Get Padded Tag
     *
     * @param position index into the padded tags
     * @return the tag, or null if position is out of range
     */
    private Tag getPaddedTag(int position) {
        Logger lg = new Logger(mClass, "getPaddedTag");

        // Negative or too-large positions give null instead of throwing.
        if ((position < 0) || (position >= mPaddedTags.size())) {
            return null;
        }
        else {
            return mPaddedTags.get(position);
        }
    }

    /**
     * Get View
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Logger logger = new Logger(mClass, "getView");

        final String ftext;
        // Checkbox id derived from the position; for example, position 3 gets 21003.
        final int id = 21000 + position;

        final Tag ftag = getPaddedTag(position);
        if (ftag != null) {
            ftext = ftag.getLabel();
        }
        else {
            ftext = "";
        }

        // A new holder and layout are built on every call, and convertView is replaced, so
        // recycled views are not reused.
        ViewHolder holder = new ViewHolder();

        // Categories with groups render as a text header with no checkbox. Spacer tags also render
        // as a header, but with empty text.
        if (ftag.isCategory() && ftag.hasGroups()) {
            holder.mShowAsGroupHeader = true;
        }
        else {
            holder.mShowAsGroupHeader = false;
        }

        if (ftag.isSpacer()) {
            holder.mIsSpacer = true;
            holder.mShowAsGroupHeader = true;
        }
        else {
            holder.mIsSpacer = false;
        }

        holder.mLayout = new LinearLayout(mContext);
        holder.mLayout.setOrientation(LinearLayout.VERTICAL);

        holder.mCheckBox = new CheckBox(mContext);
        holder.mCheckBox.setId(id);

        // Only one child is added, either the header or the checkbox. Category checkboxes get the
        // title style so they stand apart from their indented members.
        if (holder.mShowAsGroupHeader) {
            holder.mGroupHeader = new TextView(mContext);
            holder.mGroupHeader.setTextSize(10);
            holder.mGroupHeader.setTextAppearance(mContext, R.style.TextAppearance_AppCompat_Title);
            holder.mLayout.addView(holder.mGroupHeader);
        }
        else {
            if (ftag.isCategory()) {
                holder.mCheckBox.setTextAppearance(mContext, R.style.TextAppearance_AppCompat_Title);
            }
            holder.mLayout.addView(holder.mCheckBox);
        }

        holder.mEnabled = true;

        convertView = holder.mLayout;
        convertView.setTag(holder);

        // The tag label is used as a string resource name and translated before display.
        String txt = MoResources.getStringResourceByName(ftext);
        if (holder.mShowAsGroupHeader) {
            if (holder.mIsSpacer) {
                holder.mGroupHeader.setText("");
            }
            else {
                holder.mGroupHeader.setText(txt);
            }
        }
        else {
            if (ftag.isCategory()) {
                holder.mCheckBox.setText(txt);
            }
            else {
                // Non-category tags are indented by four spaces under their category.
                holder.mCheckBox.setText("    " + txt);
            }
        }

        // Restores the tick from the tag's chosen flag and records the position, so the set
        // already holds tags chosen before any click.
        holder.mCheckBox.setChecked(ftag.isChosen());
        if (ftag.isChosen()) {
            mClickedSet.add("" + position);
        }

        holder.mText = ftext;
        holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CheckBox cb = (CheckBox) v;

                // The click acts on the StartActivity.gAllTags entry found by this tag's
                // reference, so the flag that changes is the one getSelectedTags reads.
                Tag tag = StartActivity.gAllTags.get(ftag.getReference());
                if (tag == null) {
                    logger.error("tag is null");
                }
                else {
                    logger.info("curr boxes Clicked " + mClickedSet.size());
                    // A tag without an auth code follows the checkbox both ways. For an auth-code
                    // tag, a tick opens the password dialog and the box stays ticked until the
                    // result arrives or the dialog unticks it.
                    if (!(tag.hasAuthCode())) {
                        tag.setChosen(cb.isChecked());
                        mChanges = true;
                        if (cb.isChecked()) {
                            mClickedSet.add("" + position);
                            logger.info("increase Clicked to " + mClickedSet.size());
                        }
                        else {
                            mClickedSet.remove("" + position);
                            logger.info("decrease Clicked to " + mClickedSet.size());
                        }
                    }
                    else {
                        // tag has a auth code
                        if (tag.isChosen()) {
                            // Unticking an auth-code tag needs no password. The checkbox has
                            // already toggled itself to unticked before this listener runs.
                            logger.info("Uncheck tag>" + tag.getLabel() + "<");
                            tag.setChosen(false);
                            mClickedSet.remove("" + position);
                            logger.info("decrease2 Clicked to " + mClickedSet.size());
                            mChanges = true;
                        }
                        else {
                            // Allow user to Enter Password
                            login(tag, cb);
                        }
                    }
                }
            }
        });

        return convertView;
    }

    /*
        Result from the login code check on server
     */
    @Override
    public void onRestapiResult(int requestCode, int resultCode) {
        Logger lg = new Logger(mClass, "onRestapiResult");

        lg.info("RequestCode " + requestCode + " resultCode " + resultCode);

        // Only answers to the code check are handled here. A resultCode of 1 means the code was
        // accepted, and any other value unticks the pending checkbox. This relies on the confirm
        // button having stored mLoginCB and mLoginTag before it sent the request.
        if (requestCode == UrlConstants.GET_CATCONFIRM) {
            if (resultCode == 1) {
                // Login successful
                // Set Checkbox & Tag.isChosen
                mLoginCB.setChecked(true);
                // The tag stored at confirm time is the StartActivity.gAllTags entry that was
                // passed to login, so getSelectedTags will now include it.
                mLoginTag.setChosen(true);
                mChanges = true;

                lg.info("login successful");
                Toast.makeText(mContext, R.string.registered, Toast.LENGTH_LONG).show();
            }
            else {
                mLoginCB.setChecked(false);
                Toast.makeText(mContext, R.string.invalidcode, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Registers this adapter as the REST callback under "login" before any request can be sent, so
     * the answer reaches onRestapiResult.
     */
    private void login(final Tag pTag, final CheckBox pCB) {
        final CheckBox theCB = pCB;
        final Tag theTag = pTag;
        final Logger lg = new Logger(mClass, "login");

        lg.info("Called");

        EditText txtPassword;

        if (StartActivity.gRestapi == null) {
            lg.error("RestAPI is not initialised");
        }
        else {
            StartActivity.gRestapi.setCallback("login", this);
        }

        // A fresh dialog is built from the confirm_codet2 layout on each call. Each button lookup
        // is checked for null before it is used.
        final Dialog login = new Dialog(mContext);
        login.setContentView(R.layout.confirm_codet2);
        login.setTitle("Password");

        Button btnLogin = login.findViewById(R.id.t2btnconfirm);
        Button btnCancel = login.findViewById(R.id.t2btncancel);

        String translated = MoResources.getStringResourceByName(pTag.getLabel());
        TextView prompt = login.findViewById(R.id.t2prompt);
        if (prompt != null) {
            // The prompt reads the translated enter-password string followed by the translated tag
            // label.
            String txt = MoResources.getString(R.string.enterpassword) + " " + translated;
            lg.info("PROMPT >" + txt + "<");
            prompt.setText(txt);
        }

        txtPassword = login.findViewById(R.id.t2txtcode);

        if (btnLogin != null) {
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A blank or whitespace-only password sends nothing: the box is unticked, a
                    // toast repeats the prompt and the dialog stays open.
                    if ((txtPassword.getText().toString().trim().length() > 0) ) {
                        // These are stored only when a request is about to go out, so a cancelled
                        // dialog leaves any earlier pending pair in place.
                        mLoginCB = theCB;
                        mLoginTag = theTag;

                        if (StartActivity.gRestapi == null) {
                            lg.error("RestAPI is not initialised");
                        } else {
                            // Sends the tag's code with the trimmed password; the answer arrives
                            // later in onRestapiResult.
                            StartActivity.gRestapi.checkConfCode(pTag.getCode(), txtPassword.getText().toString().trim(), "PV.login");
                        }
                        // The dialog closes right after the request is sent, before any result has
                        // arrived.
                        login.dismiss();
                    } else {
                        // Password absent
                        theCB.setChecked(false);
                        Toast.makeText(mContext, MoResources.getString(R.string.enterpassword) + translated, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        else {
            lg.error("No Resource for btnLogin");
        }
        if (btnCancel != null) {
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only unticks the box that the click had ticked; the tag's chosen flag
                    // is left as it was.
                    theCB.setChecked(false);
                    lg.info("Cancel click");
                    login.dismiss();
                }
            });
        }
        else {
            lg.error("No Resource for btnCancel");
        }
        // Back or a tap outside closes the dialog as Cancel does.
        login.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                theCB.setChecked(false);
            }
        });

        login.show();
    }
} // GridViewAdapterT2
