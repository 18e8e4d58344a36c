package com.calranor.uaf.pad;

import android.util.SparseBooleanArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * The key and axis state of one game pad or joystick, kept from its key and motion events. The
 * D-pad (hat) position is kept as the last axis values, x then y.
 */
public class InputDeviceState
{
	/** The device id whose input came last. */
	public static int mLastId = -1;

	/** True while the device scan finds this device. */
	public boolean mIsChecked = false;
	public float[] mLastEvtAxisValues = new float[2];

	private final SparseBooleanArray mKeys = new SparseBooleanArray();

	public static boolean isJoystickAxis(int source)
	{
		return (source & InputDevice.SOURCE_CLASS_JOYSTICK) != 0;
	}

	/**
	 * Game pad buttons and D-pad keys are kept; other keys are left to normal dispatch.
	 */
	private static boolean isPadKey(int keyCode)
	{
		return KeyEvent.isGamepadButton(keyCode)
				|| (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER);
	}

	public boolean onKeyDown(KeyEvent event)
	{
		if (!isPadKey(event.getKeyCode()))
			return false;
		mKeys.put(event.getKeyCode(), true);
		return true;
	}

	public boolean onKeyUp(KeyEvent event)
	{
		if (!isPadKey(event.getKeyCode()))
			return false;
		mKeys.put(event.getKeyCode(), false);
		return true;
	}

	public boolean onJoystickMotion(MotionEvent event)
	{
		mLastEvtAxisValues[0] = event.getAxisValue(MotionEvent.AXIS_HAT_X);
		mLastEvtAxisValues[1] = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
		return true;
	}

	public int getKeyCount()
	{
		return mKeys.size();
	}

	public int getKeyCode(int index)
	{
		return mKeys.keyAt(index);
	}

	public boolean isKeyPressed(int index)
	{
		return mKeys.valueAt(index);
	}

	public boolean isDpadPressed()
	{
		return mLastEvtAxisValues[0] != 0.f || mLastEvtAxisValues[1] != 0.f;
	}
}
