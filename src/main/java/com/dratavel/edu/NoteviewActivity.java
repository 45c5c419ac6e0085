/*
 * Shows an HTML note that arrives in the starting Intent, in a web view under a toolbar coloured
 * from StartActivity's global settings, and offers share and print actions. onCreate takes the
 * HTML-escaped "uri" extra and the "name" extra as the title, and unescapes the text once. That
 * unescaped text is what is displayed, shared and printed. Printing loads the same HTML into a
 * second WebView and builds the print job only after that page finishes loading. onResume and
 * onCancel both report finished work to StartActivity.
 */
package com.dratavel.edu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

public class NoteviewActivity extends AppCompatActivity implements DialogInterface.OnCancelListener  {

    private static final String mClass ="NVA";
    private String mHtmlTitle;
    private String mHtmlText;
    /**
     * Static, so all instances of this activity share these values, and each run of onCreate
     * overwrites them.
     */
    private static int mBackground, mRowBackground;
    /**
     * Keeps the print-only WebView referenced from doWebViewPrint until its page has loaded.
     * onPageFinished then sets it back to null.
     */
    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState)  {
        Logger logger = new Logger(mClass, "onCr");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.noteview);

        mRowBackground = StartActivity.gMenuButtonBGColour;
        mBackground = 0x00000000;

        // gDefaultBgColour can be null, and then the menu screen colour is used instead. For
        // example, a null default gives gMenuScreenBGColour.
        int lBackground = StartActivity.gDefaultBgColour != null ? StartActivity.gDefaultBgColour : StartActivity.gMenuScreenBGColour;

        RelativeLayout lrl = findViewById(R.id.webview_details);
       if(lrl != null)
       {
           lrl.setBackgroundColor(lBackground);
       }
        ScrollableWebView wv = findViewById(R.id.nv_text);

        // Get the html text and title from the Intent that started this Activity.
        Intent intent = getIntent();
        String lText = intent.getStringExtra("uri");
        mHtmlTitle = intent.getStringExtra("name");
        // The extra arrives escaped, for example &lt;p&gt;, so it is turned back into markup
        // before loading.
        mHtmlText = StringEscapeUtils.unescapeHtml4(lText);
         wv.setVerticalScrollBarEnabled(true);
    // Pinch zoom stays on. The next setting only hides the on-screen zoom buttons.
    wv.getSettings().setBuiltInZoomControls(true);
        // Set to No Zoom controls
        wv.getSettings().setDisplayZoomControls(false);
        // If the "uri" extra is missing, mHtmlText is null; that null is then loaded as it is,
        // and sharing is skipped.
        wv.loadDataWithBaseURL(null, mHtmlText, "text/html; charset=utf-8", "UTF-8", null);

        // Get a handle to the toolbar
        Toolbar toolbar = findViewById(R.id.nv_toolbar);
        if(toolbar != null) {
            // The comparison is strict, so API 21 itself keeps the default status bar and only 22
            // and later get gNavBarColour.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                if (window != null) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(StartActivity.gNavBarColour);
                }
            }
            // The font is applied again after setTitle below, so the note's name shown in the
            // title also gets gLato.
            StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);


            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            toolbar.setBackgroundColor(StartActivity.gNavBarColour);
            toolbar.setTitle(mHtmlTitle);
            StartActivity.applyFontForToolbarTitle(toolbar,StartActivity.gLato);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            // The toolbar's up arrow goes through onBackPressed, which only finishes the activity.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
        else
        {
            logger.error("Unable to retrieve notetoolbar");
            return;
        }

        return;
    }

     @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger logger = new Logger(mClass, "onCreateOptionsMenu");
        logger.info("inflating ---  shareMenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share, menu);
        // Returning true shows the menu from R.menu.share. onPrepareOptionsMenu expects that menu
        // to contain mv_share.
        return true;
    }

     @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Logger logger = new Logger(mClass, "onPrepareOptionsMenu");
        logger.info("Menu "+menu.toString() + "<");
        MenuItem item = menu.findItem(R.id.mv_share);
        ShareActionProvider actionProvider;
        // The cast assumes mv_share is declared with a ShareActionProvider. A different provider
        // type would throw here.
        actionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
         // If message is null dont set a share intent
         if (mHtmlText!= null) {

             // Create a share intent
             Intent share = new Intent();
             // The subject is the note title and the text is the unescaped HTML, sent as
             // text/html.
             share.setAction(Intent.ACTION_SEND);
             share.setType("text/html");
             share.putExtra(Intent.EXTRA_SUBJECT, mHtmlTitle);
             share.putExtra(Intent.EXTRA_TEXT, mHtmlText);

             // A new share intent is built each time the framework prepares the menu, so it always
             // carries the current title and text.
             actionProvider.setShareIntent(share);

         } else {
             logger.error("Notification is null");

         }
        return super.onPrepareOptionsMenu(menu);
    }

     @Override
    public void onBackPressed() {
        Logger logger = new Logger(mClass, "onBackPressed");
        logger.info("finish activity");

        finish();
    }


     @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger logger = new Logger(mClass, "onOptionsItemSelected");
        logger.info("Item >" + item.toString() + "<");
        // Only mv_print is handled here. Share is driven by its action provider, and up navigation
        // is handled by the toolbar listener set in onCreate.
        switch (item.getItemId()) {
 
 
            case R.id.mv_print:
                doWebViewPrint();
 
 
                return true;
 
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
         super.onResume();
        // Reported every time this screen comes to the front, not only the first time.
        StartActivity.workFinished();
    }

    // Called when a progress dialog is cancelled
    @Override
    public void onCancel(DialogInterface dialog) {
        Logger logger = new Logger(mClass,"onCancel");
        // When a progress dialog that uses this listener is cancelled, the work is marked finished
        // and the note screen closes.
        StartActivity.workFinished();
        finish();

    }
    public void onBackClick(View v) {
        onBackPressed();
    }

    public void onMenuClick(View v)
    {
        Logger logger = new Logger(mClass,"onMenuClick");
    }

      @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        Logger logger = new Logger(mClass,"onTrimMemory");

        try {
            Runtime rt = Runtime.getRuntime();

            long freeMemory = rt.freeMemory();
            long totalMemory = rt.totalMemory();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Created on the first print. Each job from createWebPrintJob is appended, and no method here
     * removes entries.
     */
    List<PrintJob> mPrintJobs;

    private void doWebViewPrint() {
        // Create a WebView object specifically for printing
        Logger logger = new Logger(mClass,"doWebViewPrint");
        // A separate WebView prints its own copy of the HTML, so the on-screen ScrollableWebView
        // is left untouched.
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets this WebView load any URL the page navigates to itself.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                logger.info("page finished loading " + url);
                // The print adapter is created only once the page has loaded, so the printed
                // document holds the full content.
                createWebPrintJob(view);
                mWebView = null;
            }
        });

        // Unlike the on-screen load, the MIME type here carries no charset. UTF-8 is passed as the
        // separate encoding argument.
        webView.loadDataWithBaseURL(null, mHtmlText, "text/HTML", "UTF-8", null);

// Keep a reference to WebView object until you pass the PrintJob to
        // the PrintManager
        mWebView = webView;
    }

    private void createWebPrintJob(WebView webView) {

// Get a PrintManager instance
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

// Get a print adapter instance
        String lJobName = getString(R.string.app_name) + " Document";
        // The job name is the app name plus " Document". It is used both for the adapter and for
        // the print job.
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(lJobName);

// Create a print job with name and adapter instance
       PrintJob printJob = printManager.print(lJobName, printAdapter,
                new PrintAttributes.Builder().build());

// Save the job object for later status checking
        if (mPrintJobs == null) {
            mPrintJobs = new ArrayList<>();
        }
        // Jobs are kept so their status can be checked later. Each print adds one entry.
        mPrintJobs.add(printJob);
    }
}
