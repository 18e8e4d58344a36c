package com.bda.controller;

/**
 * Stand-in for the MOGA pad SDK's key event (a device's SDK): a key code (android.view.KeyEvent's
 * codes) and its action, ACTION_DOWN or ACTION_UP.
 */
public class KeyEvent
{
	public static final int ACTION_DOWN = android.view.KeyEvent.ACTION_DOWN;
	public static final int ACTION_UP = android.view.KeyEvent.ACTION_UP;

	private final int mAction;
	private final int mKeyCode;

	public KeyEvent(int action, int keyCode)
	{
		mAction = action;
		mKeyCode = keyCode;
	}

	public int getAction() { return mAction; }
	public int getKeyCode() { return mKeyCode; }
}
