package com.calranor.uaf.pad;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.InputDevice;

/**
 * Keeps the connected game pads and joysticks, by device id. A Bluetooth connect or disconnect
 * arms the rescan countdown (in timer ticks) that GameActivity.checkGamePad runs down.
 */
public class BluetooothReceiver extends BroadcastReceiver
{
	public static int mCheckBtdeviceConnected = 0;
	public static SparseArray<InputDeviceState> mInputDeviceStates = new SparseArray<InputDeviceState>();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
			mCheckBtdeviceConnected = 150;
	}

	/**
	 * Scans the input devices: a new pad or joystick gets a state, and the state of one that is
	 * gone is dropped.
	 */
	public static void checkBtdeviceConnected(boolean isAmazon)
	{
		SparseArray<InputDeviceState> found = new SparseArray<InputDeviceState>();
		for (int id : InputDevice.getDeviceIds())
		{
			InputDevice device = InputDevice.getDevice(id);
			if (device == null)
				continue;
			int sources = device.getSources();
			if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
					|| (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
			{
				InputDeviceState state = mInputDeviceStates.get(id);
				if (state == null)
					state = new InputDeviceState();
				state.mIsChecked = true;
				found.put(id, state);
			}
		}
		mInputDeviceStates = found;
	}

	/**
	 * The engine numbers pads from 0 in the order of their device ids, as the states are kept.
	 */
	public static int getGameControllerIdx(boolean isAmazon, int pad)
	{
		return pad;
	}
}
