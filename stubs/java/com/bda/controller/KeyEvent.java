package com.bda.controller;

/**
 * Stand-in for the MOGA pad SDK's key event (a device's SDK): a key code (android.view.KeyEvent's
 * codes) and its action (android.view.KeyEvent.ACTION_DOWN or ACTION_UP).
 */
public class KeyEvent
{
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
