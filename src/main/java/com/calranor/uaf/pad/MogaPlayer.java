package com.calranor.uaf.pad;

import android.util.SparseIntArray;
import android.view.KeyEvent;

/**
 * The MOGA controller's state as its listener receives it: connection, product version, the
 * action of each key (KeyEvent.ACTION_DOWN or ACTION_UP by key code) and the axes.
 */
public class MogaPlayer
{
	public int mConnection = 0;
	public int mControllerVersion = 0;
	public float mAxisX;
	public float mAxisY;
	public float mAxisZ;
	public float mAxisRZ;
	/** Set by MOGA input, cleared by input from another pad. */
	public boolean mIsTheActiveController = false;
	public SparseIntArray mKeys = new SparseIntArray();

	/**
	 * Starts with these axis values.
	 */
	public MogaPlayer(float axisX, float axisY, float axisZ)
	{
		mAxisX = axisX;
		mAxisY = axisY;
		mAxisZ = axisZ;
	}

	public boolean isDPadPressed()
	{
		return mKeys.get(KeyEvent.KEYCODE_DPAD_UP, -1) == KeyEvent.ACTION_DOWN
				|| mKeys.get(KeyEvent.KEYCODE_DPAD_DOWN, -1) == KeyEvent.ACTION_DOWN
				|| mKeys.get(KeyEvent.KEYCODE_DPAD_LEFT, -1) == KeyEvent.ACTION_DOWN
				|| mKeys.get(KeyEvent.KEYCODE_DPAD_RIGHT, -1) == KeyEvent.ACTION_DOWN;
	}
}
