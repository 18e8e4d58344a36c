package com.bda.controller;

/**
 * Stand-in for the MOGA pad SDK's motion event (a device's SDK): the stick axes, by
 * android.view.MotionEvent's axis numbers.
 */
public class MotionEvent
{
	private final float mX, mY, mZ, mRz;

	public MotionEvent(float x, float y, float z, float rz)
	{
		mX = x;
		mY = y;
		mZ = z;
		mRz = rz;
	}

	public float getAxisValue(int axis)
	{
		switch (axis)
		{
			case android.view.MotionEvent.AXIS_X: return mX;
			case android.view.MotionEvent.AXIS_Y: return mY;
			case android.view.MotionEvent.AXIS_Z: return mZ;
			case android.view.MotionEvent.AXIS_RZ: return mRz;
			default: return 0.f;
		}
	}
}
