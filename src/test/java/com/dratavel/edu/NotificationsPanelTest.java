/*
 * Tests the notifications panel on the menu opened from a saved profile, whose three stored
 * messages are shown newest first. Arrows and swipes page between them, with deleted ones skipped
 * and paging stopping at both ends. Taps open the attachment in the PDF viewer or the push view,
 * and deleting, pull-to-refresh and an incoming push each reload the panel. gUsePushStyle2 is
 * reset in tearDown because the paging test sets it.
 */
package com.dratavel.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dratavel.TestBackend;
import com.dratavel.dratavel.R;
import com.artifex.mupdf.MuPDFActivity;
import com.dratavel.lib.cache.CacheUtils;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The notifications panel on the menu: messages 101-103 reach the saved profile (Whole School, Year 7). */
@RunWith(RobolectricTestRunner.class)
public class NotificationsPanelTest
{
	private MenuViewActivity mMenu;

	@Before
	public void setUp() throws Exception
	{
		TestBackend.start();
		mMenu = Robolectric.buildActivity(MenuViewActivity.class, FirstScreen.open(true)).setup().get();
		// The panel fills asynchronously, so each test starts only once the newest title is shown.
		assertTrue(TestBackend.waitFor(() -> title().equals("Year 7 trip")));
	}

	@After
	public void tearDown()
	{
		StartActivity.gUsePushStyle2 = false;
		TestBackend.stop();
	}

	private String title()
	{
		return ((TextView) mMenu.findViewById(R.id.pv_notificationtitle)).getText().toString();
	}

	private View view(int id)
	{
		return mMenu.findViewById(id);
	}

	private Intent started()
	{
		return FirstScreen.app().getNextStartedActivity();
	}

	/** A quick horizontal swipe over the panel, from x0 to x1. */
	private void swipe(float x0, float x1)
	{
		// Three events at y = 1 over 20 ms, with the move halfway between x0 and x1. A decreasing
		// x pages to older messages.
		View panel = view(R.id.notification_panel);
		long t = SystemClock.uptimeMillis();
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 1, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, 1, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, 1, 0));
	}

	@Test
	public void theNewestIsShownAndOlderOnesOpenTheirAttachmentAndPushView()
	{
		assertEquals("10-09-2024\n14:00", ((TextView) view(R.id.pv_notificationtimestamp)).getText().toString());
		// The newest message is shown, so there is nothing newer and the right arrow is hidden.
		assertEquals(View.INVISIBLE, view(R.id.pv_rightArrow).getVisibility());
		view(R.id.pv_leftArrow).performClick();
		assertEquals("Term dates", title());
		assertEquals(View.VISIBLE, view(R.id.pv_rightArrow).getVisibility());

		view(R.id.pv_attachment).performClick();
		assertTrue(TestBackend.waitFor(() -> FirstScreen.app().peekNextStartedActivity() != null));
		Intent pdf = started();
		assertEquals(MuPDFActivity.class.getName(), pdf.getComponent().getClassName());
		View viewer = Robolectric.buildActivity(MuPDFActivity.class, pdf).setup().get().findViewById(android.R.id.content);
		String shown = ((TextView) ((ViewGroup) ((ViewGroup) viewer).getChildAt(0)).getChildAt(0)).getText().toString();
		// The viewer's first text view must report a one-page document.
		assertTrue(shown, shown.endsWith("1 page"));

		view(R.id.pv_notificationtitle).performClick();
		assertEquals(PushViewActivity.class.getName(), started().getComponent().getClassName());
		View text = view(R.id.pv_notificationtextwv);
		long t = SystemClock.uptimeMillis();
		// The loop runs twice, at t and at t + 100, giving two quick taps on the message text. One
		// push view intent must then be queued.
		for (long d = t; d <= t + 100; d += 100) {
			text.dispatchTouchEvent(MotionEvent.obtain(d, d, MotionEvent.ACTION_DOWN, 10, 10, 0));
			text.dispatchTouchEvent(MotionEvent.obtain(d, d + 20, MotionEvent.ACTION_UP, 10, 10, 0));
		}
		assertEquals(PushViewActivity.class.getName(), started().getComponent().getClassName());

		view(R.id.pv_deletenotification).performClick();
		assertEquals("Welcome back", title());
		// Deleting the shown message moves to the next older one, and two of the three messages
		// remain.
		assertEquals(2, CacheUtils.getNotificationCount());
	}

	@Test
	public void pullToRefreshAndAPushReloadThePanel() throws Exception
	{
		view(R.id.pv_deletenotification).performClick();
		assertEquals("Term dates", title());
		// mListener is private, so it is read by reflection and onRefresh is called directly
		// instead of performing a pull gesture.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(view(R.id.swipeContainer))).onRefresh();
		assertTrue(TestBackend.waitFor(() -> title().equals("Year 7 trip")));
		// The refresh brings back the deleted newest message, and the count returns to three.
		assertEquals(3, CacheUtils.getNotificationCount());

		// The push goes through the app's receiver, and the panel must switch to its title.
		FirstScreen.push("Sports day moved", "{\"m\":\"Now on Friday\",\"d\":\"12-12-2026\",\"t\":\"09:30\",\"i\":\"900\",\"HM\":\"Y\"}");
		assertTrue(TestBackend.waitFor(() -> title().equals("Sports day moved")));
	}

	@Test
	public void aStoredNotificationWhoseEndDateHasPassedIsNotShown() throws Exception
	{
		String yesterday = new SimpleDateFormat("dd-MM-yyyy").format(new Date(System.currentTimeMillis() - 86400000L));
		// The end date is set to the day before today.
		FirstScreen.push("Cake sale today", "{\"m\":\"In the hall\",\"i\":\"950\",\"ed\":\"" + yesterday + "\"}");
		// The menu is rebuilt after the push so the panel loads from what is stored. The newest
		// message is still the one shown, with no newer one to its right.
		mMenu = Robolectric.buildActivity(MenuViewActivity.class).setup().get();
		assertEquals("Year 7 trip", title());
		assertEquals(View.INVISIBLE, view(R.id.pv_rightArrow).getVisibility());
		assertEquals(3, CacheUtils.getNotificationCount());
	}

	@Test
	public void pagingSkipsDeletedOnesAndStopsAtBothEnds()
	{
		swipe(250, 20);		// right to left: older, as the left arrow
		assertEquals("Term dates", title());
		view(R.id.pv_deletenotification).performClick();
		assertEquals("Welcome back", title());
		// The oldest message is shown, so the left arrow is hidden and clicking it changes
		// nothing.
		assertEquals(View.INVISIBLE, view(R.id.pv_leftArrow).getVisibility());
		view(R.id.pv_leftArrow).performClick();
		assertEquals("Welcome back", title());

		// Paging newer from the oldest skips the deleted middle message.
		view(R.id.pv_rightArrow).performClick();
		assertEquals("Year 7 trip", title());
		assertEquals(View.INVISIBLE, view(R.id.pv_rightArrow).getVisibility());
		swipe(20, 250);
		assertEquals("Year 7 trip", title());
		// In style 2 the arrows stay visible at the ends, using the inactive drawables.
		StartActivity.gUsePushStyle2 = true;	// the ends show inactive arrows
		swipe(250, 20);
		assertEquals("Welcome back", title());
		ImageView left = (ImageView) view(R.id.pv_leftArrow);
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(R.drawable.pnleftinactive, shadowOf(left.getDrawable()).getCreatedFromResId());
		swipe(20, 250);
		assertEquals("Year 7 trip", title());

		view(R.id.pv_deletenotification).performClick();
		assertEquals("Welcome back", title());
		// Once the last message is deleted, the panel shows the no-notifications text and hides
		// the delete button.
		view(R.id.pv_deletenotification).performClick();
		assertEquals(mMenu.getString(R.string.NoNotifications), title());
		assertEquals(View.GONE, view(R.id.pv_deletenotification).getVisibility());
	}
}
