/*
 * Shows a web page or an HTML snippet named by the launching Intent's "uri" and "name" extras.
 * onCreate styles the toolbar through setNavBar, enables JavaScript and DOM storage, and attaches
 * clients that log errors, auth and permission requests and drive a progress bar. It then loads
 * the string as an HTML document when it begins with "<iframe", or as a URL otherwise.
 * StartActivity.workFinished() runs after the load starts, on each resume and on dialog cancel,
 * and cancel also closes the screen.
 */
package com.dratavel.edu;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Utils;

public class WebViewActivity extends AppCompatActivity implements DialogInterface.OnCancelListener
{
	private static final String mClass = "WVA";
	private WebView mWebView;

	/**
	 * Returns without any styling when the layout has no toolbar; otherwise it colours the status
	 * bar and toolbar and routes the navigation arrow to onBackPressed.
	 */
	void setNavBar( String name)
	{

		Logger log = new Logger( mClass, "setNavBar");

		final Toolbar tb = findViewById( R.id.wvtoolbar);

		if( tb == null)
		{
			return;
		}
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getWindow();

			if( window != null)
			{
				// clear FLAG_TRANSLUCENT_STATUS flag:
				window.clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

				// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
				window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

				// finally change the color
				window.setStatusBarColor( StartActivity.gNavBarColour);
			}
		}
		StartActivity.applyFontForToolbarTitle( tb, StartActivity.gLato);
		tb.setTitle( name);

		tb.setBackgroundColor( StartActivity.gNavBarColour);
		tb.setTitleTextColor( StartActivity.gNavBarTextColour);
		StartActivity.applyFontForToolbarTitle( tb, StartActivity.gLato);


        // setSupportActionBar must run before getSupportActionBar can return an action bar backed
        // by this toolbar.
        setSupportActionBar( tb);

        if( getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled( true);
            getSupportActionBar().setDisplayShowHomeEnabled( true);
        }

        tb.setNavigationOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view)
            {
                onBackPressed();
            }
        });
	}

	@Override
	public  boolean  onCreateOptionsMenu( Menu menu)
	{
		Logger log = new Logger( mClass, "onCreateOptionsMenu");

		// Icons are tinted with the toolbar text colour at alpha 204 of 255, about 80% opacity.
		MenuTint.on(menu)
				.setMenuItemIconColor( StartActivity.gNavBarTextColour)
				.setMenuItemIconAlpha(204)
				.apply(this);

        try
        {
            // toHexString drops leading zeros, and substring(2) removes the alpha byte: 0xFF336699
            // gives "ff336699", then "#336699".
            String color = "#" + Integer.toHexString(StartActivity.gNavBarTextColour).substring(2);
            Drawable drawable = ContextCompat.getDrawable(Utils.getContext(), R.drawable.nui_leftarrow);
            drawable.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
        }
        catch (Exception e)
        {
            // Any exception here, including a null drawable or action bar, is only logged; the
            // method still returns true.
            log.error("Exc; " + e.getMessage());
        }

		return true;
	}
	@Override
	public void onCreate( Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState);

		// Window features have to be requested before setContentView, so this order is required.
		requestWindowFeature( Window.FEATURE_PROGRESS);
		setContentView( R.layout.webview);

		final Logger log = new Logger( mClass, "onCreate");

		final ProgressBar	progressBar;

		progressBar = findViewById( R.id.webprogressBar);

		Intent intent = getIntent();

		String uri = intent.getStringExtra("uri");
		String name = intent.getStringExtra( "name");

		log.info("URI >" + uri + "< name >" + name + "<");

		// A missing "uri" extra makes this call throw NullPointerException. The match is
		// case-sensitive and has no leading-space allowance, so "<IFRAME" or " <iframe" goes to
		// loadUrl instead.
		boolean iframe = uri.startsWith("<iframe");

		setNavBar(name);

		mWebView = findViewById(R.id.webViewField);

		WebSettings webSettings = mWebView.getSettings();

		if( webSettings != null)
		{
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDomStorageEnabled(true);
		}
		else
		{
			log.warn("Websettings is null");
		}

		// The overrides below only log. HTTP auth and client-cert requests fall through to the
		// default WebViewClient handling, which cancels them.
		mWebView.setWebViewClient( new WebViewClient()
		{
			@Override
			public void onReceivedError( WebView view, int errorCode, String description, String failingUrl)
			{
				log.error("WebViewClient >" + description + "<");
			}

			@Override
			public void onReceivedHttpAuthRequest( WebView view, HttpAuthHandler handler, String host, String realm)
			{
				super.onReceivedHttpAuthRequest( view, handler, host, realm);

				log.error("WebViewClient onReceiptHttpAuthRequest host >" + host + "<");
			}

			@Override
			public void onReceivedClientCertRequest( WebView view, ClientCertRequest request)
			{
				super.onReceivedClientCertRequest( view, request);

				log.error("WebViewClient onReceivedClientCertRequest host >" + request.toString() + "<");
			}
		});

		mWebView.setWebChromeClient( new WebChromeClient()
		{
			@Override
			public void onProgressChanged( WebView view, int progress)
			{
				super.onProgressChanged(view, progress);
				progressBar.setProgress( progress);

				// The bar hides at exactly 100 and shows for every lower value, so it reappears
				// when a new load starts.
				if( progress == 100)
				{
					progressBar.setVisibility( View.GONE);
				}
				else
				{
					progressBar.setVisibility( View.VISIBLE);
				}
			}

			@Override
			public void onPermissionRequest( PermissionRequest request)
			{
				// The request is only logged; it is neither granted nor denied.
				log.info("Permission " + request.toString());
			}

		});

		if( iframe)
		{
			log.info("iFrame loadUrl >" + uri + "<");

			// The string is loaded as a whole HTML document; the iframe runs with no base URL.
			mWebView.loadDataWithBaseURL(null, uri, "text/html", "utf-8", null);

		}
		else
		{
			log.info("loadUrl >" + uri + "<");

			mWebView.loadUrl(uri);
		}

		// This runs right after the load is started, not when the page finishes.
		StartActivity.workFinished();
	}

	/**
	 * Layout click handler; it finishes directly instead of going through onBackPressed.
	 */
	public void onBackClick( View v)
	{
		Logger log = new Logger( mClass, "onBackClicked");
		log.info( "Called");

		finish();
	}

	@Override
    public void onResume()
    {
		super.onResume();
		// onResume also follows onCreate at launch, so workFinished runs at least twice when the
		// screen opens.
		StartActivity.workFinished();
    }

	@Override
	public void onCancel(DialogInterface dialog)
	{
		Logger log = new Logger( mClass, "onCancel");

		log.error( "Cancel called");

		StartActivity.workFinished();
		// workFinished runs before finish, so it is called even though the screen is closing.
		finish();
	}
}
