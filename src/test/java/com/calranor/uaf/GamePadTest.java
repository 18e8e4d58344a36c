/*
 * Checks how GameActivity tracks game pads and passes their keys and axes to the engine. Pads are
 * added to and removed from the shadow InputManager. Key and motion events are then dispatched
 * into a built activity, or fed to its controller-SDK listener. What the engine was told is read
 * back from log lines under the UAFEngine tag. The receiver's static device table and connection
 * counter are reset before each test because they outlive any single activity.
 */
package com.calranor.uaf;

import static com.calranor.uaf.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.bda.controller.StateEvent;
import com.calranor.uaf.pad.BluetooothReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GamePadTest
{
	/**
	 * Device id of the registered pad; events carrying any other id, such as 9 below, come from no
	 * known pad.
	 */
	private static final int PAD = 5;

	private InputManager inputManager;

	@Before
	public void setUp()
	{
		// Fresh static state, so a pad seen by an earlier test does not count as already connected
		// here.
		BluetooothReceiver.mInputDeviceStates = new SparseArray<>();
		BluetooothReceiver.mCheckBtdeviceConnected = 0;
		inputManager = app().getSystemService(InputManager.class);
	}

	private void connectPad()
	{
		// Registers device PAD with both gamepad and joystick sources in the shadow input manager.
		shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(PAD).setName("pad")
				.setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
	}

	private static KeyEvent key(int action, int code, int device)
	{
		long now = SystemClock.uptimeMillis();
		// Builds the event with repeat, meta state, scan code and flags all 0, the given device id
		// and a gamepad source.
		return new KeyEvent(now, now, action, code, 0, 0, device, 0, 0, InputDevice.SOURCE_GAMEPAD);
	}

	private static MotionEvent hat(float x, float y)
	{
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.setAxisValue(MotionEvent.AXIS_HAT_X, x);
		coords.setAxisValue(MotionEvent.AXIS_HAT_Y, y);
		// A single-pointer ACTION_MOVE from device PAD with joystick source, carrying the hat axes
		// that d-pad directions arrive on.
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties, new MotionEvent.PointerCoords[] { coords },
				0, 0, 1, 1, PAD, 0, InputDevice.SOURCE_JOYSTICK, 0);
	}

	/** The axis values the engine was told last. */
	private static String lastAxes()
	{
		// Keeps only the axis pushes; get(size - 1) throws if the engine was never sent any.
		List<String> axes = logs("UAFEngine");
		axes.removeIf(call -> !call.startsWith("nativeSetPadAxisValues"));
		return axes.get(axes.size() - 1);
	}

	@Test
	public void aConnectedPadIsFoundByTheScanAndTheEngineIsTold()
	{
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity game = controller.get();
		Intent connected = new Intent(BluetoothDevice.ACTION_ACL_CONNECTED);
		// Pausing and resuming must not register the receiver twice; the next line expects exactly
		// one.
		controller.pause().resume();
		assertEquals(1, shadowOf(app()).getReceiversForIntent(connected).size());
		assertFalse(game.isGamePadConnected());
		// The pad is added after startup, so it is only found once the ACL_CONNECTED broadcast
		// triggers a new scan.
		connectPad();
		app().sendBroadcast(connected);
		waitFor(game::isGamePadConnected);
		waitFor(() -> logs("UAFEngine").contains("setGamePadConnected(true)"));

		shadowOf(inputManager).removeInputDevice(PAD);
		app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		waitFor(() -> !game.isGamePadConnected());
		// Destroying the activity must unregister the receiver; the following check expects none
		// left for the intent.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(app()).getReceiversForIntent(connected).isEmpty());
	}

	@Test
	public void padKeysAndAxesReachTheEngine()
	{
		// Here the pad exists before the activity is created, so it is known from the start.
		connectPad();
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

		// The key is consumed, and pad index 0 maps to device PAD.
		assertTrue(game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, PAD)));
		assertTrue(game.isGamePadKeyPressed(0, KeyEvent.KEYCODE_BUTTON_A));
		game.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, PAD));
		assertFalse(game.isGamePadKeyPressed(0, KeyEvent.KEYCODE_BUTTON_A));
		// Device 9 is not a known pad, so B is not recorded for index 0.
		game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 9));
		assertFalse(game.isGamePadKeyPressed(0, KeyEvent.KEYCODE_BUTTON_B));

		// Each call pushes the pad's current axes to the engine, formatted with two decimals; no
		// motion yet gives 0.00, 0.00.
		game.getGamePadAxisValues(0, 0);
		assertEquals("nativeSetPadAxisValues(0, 0.00, 0.00)", lastAxes());
		// Hat x 1 and y -1 come back as "1.00, -1.00" on the next push.
		game.dispatchGenericMotionEvent(hat(1.f, -1.f));
		game.getGamePadAxisValues(0, 0);
		assertEquals("nativeSetPadAxisValues(0, 1.00, -1.00)", lastAxes());
		// Index 1 has no device behind it, so it reports zero axes and no pressed keys.
		game.getGamePadAxisValues(1, 0);
		assertEquals("nativeSetPadAxisValues(1, 0.00, 0.00)", lastAxes());
		assertFalse(game.isGamePadKeyPressed(1, KeyEvent.KEYCODE_BUTTON_A));
	}

	@Test
	public void theMogaControllerAnswersWhileItIsTheActiveOne()
	{
		int sdk = Build.VERSION.SDK_INT;
		// The activity is built while SDK_INT reads 19, and the finally restores the real level so
		// later code and tests see it.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
		GameActivity game;
		try
		{
			connectPad();
			game = Robolectric.buildActivity(GameActivity.class).setup().get();
		}
		finally
		{
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		// A connection event makes the SDK controller the active one.
		game.mMogaListener.onStateEvent(new StateEvent(StateEvent.STATE_CONNECTION, StateEvent.ACTION_CONNECTED));
		game.mMogaListener.onKeyEvent(new com.bda.controller.KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		// Stick x -0.5 and y 0.25 appear as "-0.50, 0.25" in the next axis push.
		game.mMogaListener.onMotionEvent(new com.bda.controller.MotionEvent(-0.5f, 0.25f, 0.f, 0.f));
		assertTrue(game.isMogaControllerActive());
		assertTrue(game.isGamePadKeyPressed(0, KeyEvent.KEYCODE_DPAD_LEFT));
		game.getGamePadAxisValues(0, 0);
		assertEquals("nativeSetPadAxisValues(0, -0.50, 0.25)", lastAxes());

		// A key from the system pad hands control back and drops the keys the SDK controller held.
		game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, PAD));
		assertFalse(game.isMogaControllerActive());
		assertFalse(game.isGamePadKeyPressed(0, KeyEvent.KEYCODE_DPAD_LEFT));
	}
}
