/*
 * Builds the expanded push screen entirely in code: a vertical root holding a toolbar and a scroll
 * view, into which the title, timestamp, HTML message and link of one notification are added in
 * that order. The notification is CacheUtils' current entry, and every colour and font comes from
 * StartActivity's shared statics, so it follows the colours chosen for the menu screen.
 */
package com.dratavel.edu;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.StrUtils;

import java.util.Map;

/**
 * PushViewActivity
 * The expanded view of the notification the menu panel shows (CacheUtils' current entry): its
 * title, date and time, HTML text and attachment link, in the push panel's colours. There is no
 * layout for it: the views are built here.
 */
public class PushViewActivity extends AppCompatActivity
{
	private static final String mClass = "PushViewActivity";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger logger = new Logger(mClass, "onCreate");

		// As on the menu panel: tint and title colours of -1, or tinting off, mean black.
		int tintColour = Color.BLACK;
		int titleColour = Color.BLACK;
		if (StartActivity.gEnablePushTinting)
		{
			if (StartActivity.gPushTintColour != -1)
				tintColour = StartActivity.gPushTintColour;
			if (StartActivity.gPushTitleColour != -1)
				titleColour = StartActivity.gPushTitleColour;
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(StartActivity.gMenuScreenBGColour);
		Toolbar toolbar = new Toolbar(this);
		root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ScrollView scroll = new ScrollView(this);
		// Zero height with weight 1 makes the scroll view take all the height left under the
		// toolbar.
		root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		// 12 dp in pixels: at a density of 2.0 this gives 24 px on each side.
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		content.setPadding(pad, pad, pad, pad);
		scroll.addView(content);
		setContentView(root);

		setToolbar(toolbar);

		Map.Entry<Long, Notification> entry = CacheUtils.getNotificationCurrentEntry();
		// The entry is null when no current key is set, for example when the store is empty;
		// ceilingEntry returns the entry at the current key, or the next newer one if that key has
		// been removed.
		Notification notification = (entry != null) ? entry.getValue() : null;

		TextView titleView = new TextView(this);
		StartActivity.setDefaultBoldFont(titleView);
		titleView.setTextColor(titleColour);
		titleView.setTextSize(20);
		content.addView(titleView);
		if (notification == null)
		{
			logger.warn("No current notification");
			titleView.setText(R.string.NoNotifications);
			// With no notification, the screen shows only the title view with the NoNotifications
			// text; the timestamp, message and link are not added.
			return;
		}
		titleView.setText(notification.getTitle());

		TextView timeStampView = new TextView(this);
		StartActivity.setDefaultFont(timeStampView);
		timeStampView.setTextColor(tintColour);
		timeStampView.setText(notification.getDate() + " " + notification.getTime());
		content.addView(timeStampView);

		String text = StrUtils.stripEscapedQuotes(notification.getMessage());
		WebView messageView = new WebView(this);
		// A transparent background lets the root's menu screen colour show behind the message.
		messageView.setBackgroundColor(Color.TRANSPARENT);
		// A missing message is loaded as an empty page, not passed on as null.
		messageView.loadDataWithBaseURL(null, text != null ? text : "", "text/html; charset=utf-8", "UTF-8", null);
		content.addView(messageView);

		String link = notification.getLinkUrl();
		// The link is shown as plain text and only when it is not empty; no click handler is
		// attached here.
		if (link != null && link.length() > 0)
		{
			TextView linkView = new TextView(this);
			StartActivity.setDefaultFont(linkView);
			linkView.setTextColor(tintColour);
			linkView.setText(link);
			content.addView(linkView);
		}
	}

	/**
	 * setToolbar
	 * Nav bar colours and font, and a back arrow in the nav bar text colour, as on the other screens.
	 */
	private void setToolbar(Toolbar toolbar)
	{
		Logger logger = new Logger(mClass, "setToolbar");

		getWindow().setStatusBarColor(StartActivity.gNavBarColour);
		StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);
		toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
		toolbar.setBackgroundColor(StartActivity.gNavBarColour);
		toolbar.setTitle(getTitle());
		// applyFontForToolbarTitle only sets the font on the child TextView whose text equals the
		// title, so it is called again after setTitle. The call before the title is set may find
		// no such view.
		StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);

		setSupportActionBar(toolbar);
		// getSupportActionBar can return null, so the back arrow setup is skipped in that case.
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			Drawable backArrow = ContextCompat.getDrawable(this, R.drawable.nui_leftarrow);
			if (backArrow != null)
			{
				// The drawable is mutated before tinting so that other users of nui_leftarrow keep
				// their own colour.
				backArrow = backArrow.mutate();
				backArrow.setColorFilter(new PorterDuffColorFilter(StartActivity.gNavBarTextColour, PorterDuff.Mode.SRC_ATOP));
				getSupportActionBar().setHomeAsUpIndicator(backArrow);
			}
			else
			{
				logger.warn("No nui_leftarrow");
			}
		}
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The nav bar arrow acts like the back key and closes this screen.
				onBackPressed();
			}
		});
	}
}
