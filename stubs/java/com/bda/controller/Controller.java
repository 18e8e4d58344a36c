package com.bda.controller;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for the MOGA pad SDK's controller service (a device, not served by the registries).
 * No MOGA controller can be connected here: every state reads disconnected (0) and every axis 0,
 * and the listener hears nothing from it, so nothing is kept for it.
 */
public class Controller
{
	private Controller()
	{
	}

	public static Controller getInstance(Context context)
	{
		return new Controller();
	}

	public boolean init()
	{
		return true;
	}

	public void setListener(ControllerListener listener, Handler handler)
	{
	}

	public void onResume()
	{
	}

	public void onPause()
	{
	}

	public void exit()
	{
	}

	public int getState(int state)
	{
		return StateEvent.ACTION_DISCONNECTED;
	}

	public float getAxisValue(int axis)
	{
		return 0.f;
	}
}
