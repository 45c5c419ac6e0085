package com.dratavel.edu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * ScrollableWebView
 * The WebView of the notification text. A double tap on it is reported to the callback as
 * eventReceived(0, "DoubleTap", null), which opens the full push view; every touch still goes on
 * to the WebView, so scrolling and links work as usual.
 */
public class ScrollableWebView extends WebView
{
	private Callback mCallback;
	private GestureDetector mGestureDetector;

	public ScrollableWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				if (mCallback == null)
					return false;
				mCallback.eventReceived(0, "DoubleTap", null);
				return true;
			}
		});
	}

	public void setCallBack(Callback pCallback)
	{
		mCallback = pCallback;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		mGestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
}
