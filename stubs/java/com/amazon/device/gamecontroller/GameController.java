package com.amazon.device.gamecontroller;

import android.content.Context;

/**
 * Stand-in for the Amazon game controller SDK (a device's SDK, not served by the registries):
 * there are no Amazon controllers here, so initialising finds nothing to set up.
 */
public class GameController
{
	public static void init(Context context)
	{
	}
}
