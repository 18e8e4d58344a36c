package com.bda.controller;

/**
 * Stand-in for the MOGA pad SDK's state event (a device's SDK): which state changed and to what.
 */
public class StateEvent
{
	public static final int STATE_CONNECTION = 1;
	public static final int STATE_CURRENT_PRODUCT_VERSION = 4;
	public static final int ACTION_DISCONNECTED = 0;
	public static final int ACTION_CONNECTED = 1;

	private final int mState;
	private final int mAction;

	public StateEvent(int state, int action)
	{
		mState = state;
		mAction = action;
	}

	public int getState() { return mState; }
	public int getAction() { return mAction; }
}
