package com.dratavel.edu;

import android.app.Activity;

/**
 * Screens that react to StateEventDef events extend this and redraw in updateActivity.
 */
public abstract class UpdatableActivity extends Activity
{
	/**
	 * Updates the activity's display to show changes or new values
	 * after an event.
	 * 
	 * @param event ID of the StateEventDef event
	 * @param msg null or other text such as a company name.
	 */
    public abstract void updateActivity(int event, String msg);
	
}
