/*
 * Copies the MOGA controller's key, axis and state events into the MogaPlayer held in mMogaPlayer.
 * That field must be set before any events arrive, because every handler dereferences it.
 */
package com.calranor.uaf.pad;

import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

/**
 * Keeps mMogaPlayer up to date from the MOGA controller's events; key and motion input makes it
 * the active controller.
 */
public class MogaControllerListener implements ControllerListener
{
	public MogaPlayer mMogaPlayer = null;

	public void onKeyEvent(KeyEvent event)
	{
		// Stores the raw action for each key code, so the latest event for a key overwrites the
		// earlier one.
		mMogaPlayer.mKeys.put(event.getKeyCode(), event.getAction());
		mMogaPlayer.mIsTheActiveController = true;
	}

	public void onMotionEvent(MotionEvent event)
	{
		mMogaPlayer.mAxisX = event.getAxisValue(android.view.MotionEvent.AXIS_X);
		mMogaPlayer.mAxisY = event.getAxisValue(android.view.MotionEvent.AXIS_Y);
		mMogaPlayer.mAxisZ = event.getAxisValue(android.view.MotionEvent.AXIS_Z);
		mMogaPlayer.mAxisRZ = event.getAxisValue(android.view.MotionEvent.AXIS_RZ);
		mMogaPlayer.mIsTheActiveController = true;
	}

	public void onStateEvent(StateEvent event)
	{
		// Only connection and product-version states are kept, each taken from the event's action.
		if (event.getState() == StateEvent.STATE_CONNECTION)
			mMogaPlayer.mConnection = event.getAction();
		else if (event.getState() == StateEvent.STATE_CURRENT_PRODUCT_VERSION)
			mMogaPlayer.mControllerVersion = event.getAction();
	}
}
