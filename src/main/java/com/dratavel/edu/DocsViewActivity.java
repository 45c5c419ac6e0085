package com.dratavel.edu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.VolleyError;
import com.android.volley.Request;
import com.artifex.mupdf.MuPDFActivity;
import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.Doc;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.restapi.UrlConstants;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Lists the documents held in StartActivity.gDocs. Tapping one shows it from the cache, or fetches
 * it from the server and then opens it in the PDF viewer.
 */
public class DocsViewActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener,
        Callback,
        DialogInterface.OnCancelListener,
        NetworkController.ResultListener {

    private static final String mClass = "DocsViewActivity";

    /**
     * These are static and are set again in each onCreate, so the adapter always reads the colours
     * of the latest instance.
     */
    private static int mBackground, mRowBackground;

    MoCache mCache = MoCache.getInstance();


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger l = new Logger(mClass, "onCreate");

        // Odd rows use this colour when banding is in effect. Even rows use the transparent
        // background.
        mRowBackground = StartActivity.gMenuButtonBGColour;

        // Just make this the background colour for now
        mBackground = Color.TRANSPARENT;

        // Tell the OS to use this layout
        setContentView(R.layout.docs);

        // Give the action bar a go
        Toolbar toolbar = findViewById(R.id.docstoolbar);

        // Apply status bar colour to match

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(StartActivity.gNavBarColour);
            }
        }

        toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);

        StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);

        toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
        toolbar.setBackgroundColor(StartActivity.gNavBarColour);
        toolbar.setTitle("Family Docs");

        // Set the support action bar to the toolbar so we can tint the back key
        setSupportActionBar(toolbar);

        // Enable the Up button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });
        // Check that there are documents - report error if not

        if (StartActivity.gDocs == null) {
            // Without documents, the list and labels are left unset and the screen stays empty
            // apart from the toolbar.
            l.error("Null Intent Context");
            return;
        }

        l.info("No of Docs " + StartActivity.gDocs.size());

        // Now get the list view and populate it
        ListView lv = findViewById(R.id.docs_lv_results);
        if (lv == null) {
            l.error("lv is null");
            return;
        }

        // Set the number of documents available
        int n = 0;

        // Get the result from the array
        if (StartActivity.gDocs != null) {
            // gDocs is known to be non-null here because of the early return above.
            n = StartActivity.gDocs.size();
        }


        TextView countView = findViewById(R.id.docs_numberof);
        if (countView != null) {
            String sn = "" + n + " documents are available at this time:";
            countView.setText(sn);
        }

        TextView disclaimerView = findViewById(R.id.docs_lbl_disclaimer);
        if (disclaimerView != null) {
            disclaimerView.setText(StartActivity.gDisclaimer);
        }


            // The adapter reads gDocs directly on every call, so it shows whatever that list holds
            // when the view redraws.
            lv.setAdapter(new EfficientAdapter(DocsViewActivity.this));
            lv.setOnItemClickListener(this);


    } // End of onCreate

    /**
     * This is called when the activity is left on the back button. Need to get back to the main menu.
     */
    @Override
    public void onBackPressed() {

        Logger l = new Logger(mClass, "onBackPressed");

        l.info("Back called - go to menu");
        // Back returns to the main menu, closing the documents screens above it.
        showMenu();

    } // End of onBackPressed

    /**
     * Called when the activity is brought to the top of the stack
     */
    @Override
    public void onResume() {
        Logger l = new Logger(mClass, "onResume");

        l.info("Called");

        // Remove working dialog
        StartActivity.workFinished();

        // The working indicator is cleared before super.onResume, so it is already gone when this
        // screen returns, for example after the PDF viewer closes.
        super.onResume();

    } // End of onResume

    /**
     * Called when a document to display is clicked.
     *
     * @param parent The list view
     * @param view The row clicked
     * @param position Position of the row
     * @param id Id of the row
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger l = new Logger(mClass, "onItemClick");
        // The row position indexes gDocs directly. This relies on the adapter order matching the
        // list.
        Doc d = StartActivity.gDocs.get(position);

        l.info("" + position + " >" + d.getDocTitle() + "< FN >" + d.getDocPath() + "<");

        // The cache is keyed by the document path. A hit skips the network request entirely.
        if (!mCache.docExists(d.getDocPath())) {
            getDoc(d);
        } else {
            l.info(">" + d.getDocPath() + "< is in cache");
            showDoc(d.getDocPath());
        }
    } // End of onItemClick

    @Override
    public void onCancel(DialogInterface dialog) {

        Logger l = new Logger(mClass, "onCancel");

        l.info("called");
        StartActivity.workFinished();
        // Cancelling the progress dialog of a fetch closes this screen, not only the request.
        finish();
    }

    @Override
    public void eventReceived(int code, String reference, String extra) {
        Logger l = new Logger(mClass, "eventReceived");
        // This screen does not act on callback events. Any event that arrives is only logged.
        l.warn("Unexpected event " + code + " ref >" + reference + "< Title >" + extra + "<");
    }

    @Override
    protected void onPause() {
        Logger l = new Logger(mClass, "onPause");
        l.info("Called");
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger l = new Logger(mClass, "onStop");
        l.warn("++++++ STOPPED ++++++");
    }

    // Data Holder for the base adapter
    private static class EfficientAdapter extends BaseAdapter {

        // View holder for the children contained in each group
        static class ViewHolder {
            TextView doctitle;
            TextView doctext;
        }

        /**
         * The inflater is obtained once in the constructor and reused for every new row.
         */
        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {

            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);

        }

        /**
         * The number of items in the list is determined by the number of documents
         * in our array.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            int sz = 0;
            if (StartActivity.gDocs != null) {
                sz = StartActivity.gDocs.size();
            }
            return sz;
        }

        /**
         * Since the data comes from an array, just returning the index is
         * sufficache to get at the data. If we were using a more complex data
         * structure, we would return whatever object represents one row in the
         * list.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            // Returns the position itself, not the Doc, so callers must look the row up in gDocs.
            return position;
        }

        /**
         * Use the array index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid
            // unneccessary
            // calls to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is
            // no need
            // to re-inflate it. We only inflate a new View when the convertView
            // supplied
            // by ListView is null.
            if (convertView == null) {
                // Inflating with a null parent means the root layout parameters of the row are not
                // applied from the list.
                convertView = mInflater.inflate(R.layout.lv_docs_rs, null);

                // Creates a ViewHolder and store references to the child TextView.
                holder = new ViewHolder();
                holder.doctext = convertView.findViewById(R.id.doc_detail);
                holder.doctitle = convertView.findViewById(R.id.doc_title);

                holder.doctext.setTextColor(Color.BLACK);
                StartActivity.setDefaultFont(holder.doctext);

                StartActivity.setDefaultFont(holder.doctitle);
                holder.doctitle.setTextColor(StartActivity.gNavBarColour);

                // Bind the holder to the convertView object (Meaning convertView
                // has known holder).
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView.
                holder = (ViewHolder) convertView.getTag();
            }

            // Backgrounds are set only for styles 1 and 2. In other styles a recycled row keeps
            // whatever background it had.
            if (StartActivity.gAppStyle == 1 || StartActivity.gAppStyle == 2) {
                if (!StartActivity.gShowChoiceSeparatorLine) {
                    // Without separator lines, rows alternate colours. For example, positions 0,
                    // 2, 4 are transparent and 1, 3 use mRowBackground.
                    if (position % 2 == 0) {
                        convertView.setBackgroundColor(mBackground);
                    } else {
                        convertView.setBackgroundColor(mRowBackground);
                    }
                } else {
                    convertView.setBackgroundColor(mBackground);
                }
            }

            // Access the data structure to get the content for the row
            Doc d = StartActivity.gDocs.get(position);

            // Get the title for this option
            String title = d.getDocTitle();

            // If the date or name is empty, trim removes the outer space around the dash. For
            // example, a blank name gives "date -".
            String detail = d.getDocDate() + " - " + d.getStudentName();

            // Add the title
            holder.doctitle.setText(title);

            // Set the content
            holder.doctext.setText(detail.trim());

            // Return the view associated with each row
            return convertView;
        }

    }
    // End of EfficientAdapter

    @Override
    public void onResult(int reqCode, boolean result, JSONObject jresult, VolleyError error, ProgressDialog pd) {

        Logger l = new Logger(mClass, "onResult");

        String jsonRet = null;
        if (jresult != null) {
            jsonRet = jresult.toString();
        }

        // A 401 here means the stored credentials were refused. Every other failure shows one
        // generic login message.
        if (!result) {
            int statusCode = 0;
            if (error != null && error.networkResponse != null) {
                statusCode = error.networkResponse.statusCode;
            }

            l.info("StatusCode " + statusCode);

            // 401 indicates bad password
            if (statusCode == 401) {
                l.error("Password incorrect");
                Toast.makeText(DocsViewActivity.this,
                        "The password is incorrect. Please re-enter.", Toast.LENGTH_LONG).show();

                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }

                return;
            }

            l.error("Error for ReqCode " + reqCode + " success " + result + " json >" + jsonRet + "<");

            // This also covers a status of 0, when no network response was received.
            Toast.makeText(this, "Unrecognised or disabled login / Password, please correct and try again", Toast.LENGTH_LONG).show();
        }

        if (result) {
            if (jresult != null) {
                String fn = null;
                try {
                    // A reply without a "pdf" key leaves fn null, so nothing is opened and only
                    // the dialog is dismissed.
                    fn = jresult.getString("pdf");
                } catch (Exception e) {
                    l.error("Exc " + e.getMessage());
                }

                try {
                    l.info("FN >" + fn + "<");

                    if (fn != null) {
                        // The returned name is passed to showDoc as the cache key, so it is
                        // expected to already resolve through the cache.
                        showDoc(fn);
                    }
                } catch (Exception e) {
                    l.error("Exc " + e.getMessage());
                }
            }
        }

        // Stop the progress dialog
        if (pd != null && pd.isShowing()) {
            // This runs on success and on non-401 failures. The 401 path dismisses the dialog
            // itself before returning.
            pd.dismiss();
        }

    }

    /**
     * Create the value for an HTTP BASIC authorisation header.
     * @param login Login name
     * @param studentId Student id
     * @return The Authorization header value
     */
    private String getBasicAuth(String login, String studentId) {
        Logger l = new Logger(mClass, "getBasicAuth");

        // Make the key required by the interface
        String phoneId = Data.getString("phoneid");

        // Stays 0 if the package lookup fails, so the header ends in "/0".
        int versionCode = 0;

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);

            if (info != null) {
                versionCode = info.versionCode;
            }
        } catch (Exception e) {
            l.error("INfo Exc: " + e.getMessage());
        }

        // Encode the basic authorisation
        String userPassword = StartActivity.gSchoolCode + "/" + login + "/" + studentId + ":" + phoneId + "/" + versionCode;
        String encoding = null;

        try {
            // NO_WRAP keeps the encoded credentials on one line, since a line break would break
            // the header value.
            encoding = Base64.encodeToString(userPassword.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            l.error("Encode Exc: " + e.getMessage());
        }

        return "Basic " + encoding;
    }
    // End of getBasicAuth

    /**
     * Retrieve the doc via API
     *
     * @param d Document to retrieve
     */
    private void getDoc(Doc d) {

        Logger l = new Logger(mClass, "getDoc");

        l.info("Get doc " + d.getDocId() + " title >" + d.getDocTitle() + "<");

        // The household and student ids come from the document itself, not from the logged-in
        // globals.
        String hhId = "" + d.getFamilyId();

        String studentId = "" + d.getStudentId();

        String docId = "" + d.getDocId();

        HashMap<String, String> hdrs = new HashMap<>();

        // The header uses the document's student id, so fetching documents for different students
        // sends different credentials.
        hdrs.put("Authorization", getBasicAuth("vs-" + StartActivity.gDocLogin, studentId));

        hdrs.put("docid", docId);
        hdrs.put("docpath", d.getDocPath());
        hdrs.put("householdid", hhId);
        hdrs.put("studentid", studentId);

        // Set up the REST call
        NetworkController.getInstance().connect(this, UrlConstants.GET_DOC,
                Request.Method.GET,
                hdrs, null, this);

    } // End of getDoc

    /**
     * This goes back to the menu activity below, closing this one and the screens between.
     */
    private void showMenu() {

        Logger l = new Logger(mClass, "showMenu");

        // Return to the main menu
        try {
            Intent intent = new Intent();
            intent.setClass(DocsViewActivity.this, MenuViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);

        } catch (Exception e) {
            l.error("Exc; " + e.getMessage());
        }

    }

    private void showDoc(String file) {

        Logger l = new Logger(mClass, "showDoc");

        Intent intent;

        try {

            // Launch the PDF viewer with this file
            String ref = mCache.getFQCachePath(file);

            l.info("ref >" + ref + "<");

            // The cache gives back a full path string that is parsed as-is. A plain file path
            // yields a Uri with no scheme.
            Uri u = Uri.parse(ref);

            intent = new Intent();
            // This is an explicit Intent, so the bundled MuPDF viewer always handles it and no
            // chooser is shown.
            intent.setClass(this, MuPDFActivity.class);
            intent.setAction(Intent.ACTION_VIEW);

            intent.setData(u);

            startActivity(intent);

        } catch (Exception e) {
            l.error("Exc: " + e.getMessage() + " file >" + file + "<");
            e.printStackTrace();
        }
    }
}
// End of DocsViewActivity
