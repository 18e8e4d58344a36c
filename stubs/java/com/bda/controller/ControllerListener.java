package com.bda.controller;

/**
 * Stand-in for the MOGA pad SDK's listener (a device's SDK, not served by the registries).
 */
public interface ControllerListener
{
	void onKeyEvent(KeyEvent event);

	void onMotionEvent(MotionEvent event);

	void onStateEvent(StateEvent event);
}
