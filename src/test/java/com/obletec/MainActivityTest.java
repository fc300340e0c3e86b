/*
 * Runs MainActivity under Robolectric with a shadow accelerometer and a renderer started by
 * GLThread, then drives it with touches and sensor readings. Touches are given in the top square's
 * units and converted back to pixels. Each test therefore names a control by where it is drawn: a
 * corner for a button, radius 0.7 to 0.9 for the ring, and y below -1 for the bars.
 */
package com.obletec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.Surface;

import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	ActivityController<MainActivity> controller;
	MainActivity activity;
	GLRenderer renderer;

	@Before
	public void start() throws Exception
	{
		// The sensor must exist before setup(), since onResume looks up the default accelerometer
		// and registers for it.
		shadowOf(sensors).addSensor(accelerometer);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		renderer = activity.renderer;
		GLThread.start(renderer, activity.surface.getWidth(), activity.surface.getHeight());
	}

	/** Sends the actions at (x, y) in the top square's units. */
	void touch(float x, float y, int... actions)
	{
		float width = activity.surface.getWidth();
		for(int action : actions)
		{
			// Inverts onTouch's mapping: px = (x + 1)w/2 and py = (1 - y)w/2, both scaled by
			// width; with w 320 the point (0.8, -1.2) lands at (288, 352), inside the lower
			// square.
			activity.surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (x + 1.0f)*width/2.0f, (1.0f - y)*width/2.0f, 0));
		}
	}

	void tap(float x, float y)
	{
		touch(x, y, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
	}

	void tilt(float x, float y, float z)
	{
		// Delivered to the registered listener, whose onSensorChanged copies the three values into
		// renderer.accel.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build());
	}

	@Test
	public void menuDrawsAtStartWithTheAccelerometerUntilPause() throws Exception
	{
		assertTrue(activity.surface.getWidth() > 0);
		GLThread.frames(renderer, 1);
		assertTrue(renderer.is_menu);
		assertTrue(shadowOf(sensors).hasListener(activity, accelerometer));
		controller.pause();
		assertFalse(shadowOf(sensors).hasListener(activity));
	}

	@Test
	public void rollThrowsTheDieIntoTheGameWhereAClackPlays() throws Exception
	{
		// (0.8, 0.8) has |x| + |y| = 1.6 > 1, which puts it in the top-right Roll triangle.
		touch(0.8f, 0.8f, MotionEvent.ACTION_DOWN);
		assertEquals(MainActivity.PRESSED, renderer.RollSelected, 0.0f);
		touch(0.8f, 0.8f, MotionEvent.ACTION_UP);
		// Every touch first resets each button to 1, and UP does not count as held, so the brush
		// goes back to 1.
		assertEquals(1.0f, renderer.RollSelected, 0.0f);
		assertFalse(renderer.is_menu);
		assertTrue(renderer.trigger_roll);
		// Polls for at most 300 frames, so a die that never lands fails the test instead of
		// hanging it.
		for(int i = 0; i < 300 && !shadowOf(renderer.sounds).wasResourcePlayed(R.raw.clack30); i++)
		{
			GLThread.frames(renderer, 1);
		}
		assertTrue(shadowOf(renderer.sounds).wasResourcePlayed(R.raw.clack30));
		// The game answers Roll and Exit only.
		tap(-0.8f, -0.8f);
		tap(0.8f, -0.8f);
		assertFalse(renderer.trigger_die_switch);
		assertFalse(renderer.color_toggle);
	}

	@Test
	public void tiltTurnsGravityByTheRotationAndWakesASleepingDie() throws Exception
	{
		tilt(0.0f, 9.8f, 0.0f);
		tap(0.8f, 0.8f);
		for(int i = 0; i < 600 && renderer.die_body.isActive(); i++)
		{
			GLThread.frames(renderer, 1);
		}
		GLThread.frames(renderer, 1);
		assertFalse(renderer.die_body.isActive());
		// Expected gravity is 0.7 of the reading, 9.8 × 0.7 = 6.86, along -y.
		assertTrue(renderer.dynamicsWorld.getGravity(new Vector3f()).epsilonEquals(new Vector3f(0.0f, -6.86f, 0.0f), 1e-4f));

		// Turned a quarter to landscape, the reading moves to x and gravity still points down the screen.
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		tilt(9.8f, 0.0f, 0.0f);
		GLThread.frames(renderer, 1);
		assertTrue(renderer.dynamicsWorld.getGravity(new Vector3f()).epsilonEquals(new Vector3f(0.0f, -6.86f, 0.0f), 1e-4f));
		assertTrue(renderer.die_body.isActive());
	}

	@Test
	public void switchCyclesThroughTheSixDice() throws Exception
	{
		for(int i = 1; i <= 6; i++)
		{
			int before = renderer.selection;
			tap(-0.8f, -0.8f);
			// The tap only sets trigger_die_switch; after the next frame the selection has moved
			// on, wrapping from 5 back to 0.
			GLThread.frames(renderer, 1);
			assertEquals((before + 1) % 6, renderer.selection);
			assertSame(renderer.dice_bodies[renderer.selection], renderer.die_body);
			assertSame(renderer.numberedDice[renderer.selection], renderer.Die);
			assertTrue(renderer.dynamicsWorld.getCollisionObjectArray().contains(renderer.die_body));
			// The count stays at seven, so the old die body left the world when the new one
			// joined.
			assertEquals(7, renderer.dynamicsWorld.getNumCollisionObjects());
		}
	}

	@Test
	public void ringTouchSetsTheHueOfTheEditedSet()
	{
		Vector4f numbers = new Vector4f(renderer.number_color_selected);
		// (0, 0.8) has radius 0.8, inside the ring, and with color_toggle false the body set is
		// the one edited.
		tap(0.0f, 0.8f);
		// 90° is halfway through the second sector.
		assertTrue(renderer.final_color_selected.epsilonEquals(new Vector4f(0.5f, 1.0f, 0.0f, 1.0f), 1e-4f));
		assertSame(renderer.color_selected, renderer.final_color_selected);
		assertEquals(0.8f, renderer.color_selection_position.y, 1e-5f);
		assertEquals(numbers, renderer.number_color_selected);
	}

	@Test
	public void barTouchesSetSaturationAndBrightnessKeepingTheOther()
	{
		float brightness = renderer.brightness_selection_position.x;
		// y -1.2 is below -1, so touchColorBars gets y 0.8, which is the saturation bar, and sets
		// saturation to 0.4/2 + 0.5 = 0.7.
		tap(0.4f, 0.8f - 2.0f);
		assertEquals(0.4f, renderer.saturation_selection_position.x, 1e-5f);
		assertEquals(brightness, renderer.brightness_selection_position.x, 1e-5f);
		// Ratio (0.4 + 0.8)/1.6 = 0.75 toward the hue from white.
		assertEquals(renderer.color_selected.x*0.75f + 0.25f, renderer.saturation_selected.x, 1e-5f);

		// Brightness becomes -0.4/2 + 0.5 = 0.3, which appears below as the ratio (-0.4 + 0.8)/1.6
		// = 0.25 of the saturated colour.
		tap(-0.4f, 0.4f - 2.0f);
		assertEquals(-0.4f, renderer.brightness_selection_position.x, 1e-5f);
		assertEquals(0.4f, renderer.saturation_selection_position.x, 1e-5f);
		assertEquals(renderer.saturation_selected.y*0.25f, renderer.brightness_selected.y, 1e-5f);
	}

	@Test
	public void toggleSwitchesTheEditedSetWithoutChangingColours()
	{
		Vector4f body = new Vector4f(renderer.brightness_selected);
		Vector4f numbers = new Vector4f(renderer.number_brightness_selected);
		// The bottom-right toggle flips color_toggle and re-mixes the number set from its own
		// markers, so final_* now point at the number set while every colour keeps its value.
		tap(0.8f, -0.8f);
		assertTrue(renderer.color_toggle);
		assertSame(renderer.number_brightness_selected, renderer.final_brightness_selected);
		assertSame(renderer.number_saturation_selection_position, renderer.final_saturation_selection_position);
		assertTrue(body.epsilonEquals(renderer.brightness_selected, 1e-5f));
		assertTrue(numbers.epsilonEquals(renderer.number_brightness_selected, 1e-5f));

		tap(0.0f, 0.8f);
		assertTrue(renderer.number_color_selected.epsilonEquals(new Vector4f(0.5f, 1.0f, 0.0f, 1.0f), 1e-4f));
		assertTrue(body.epsilonEquals(renderer.brightness_selected, 1e-5f));
	}

	@Test
	public void exitLeavesTheGameAndFromTheMenuFinishes()
	{
		// Roll enters the game, Exit there returns to the menu, and finish is called only by Exit
		// from the menu.
		tap(0.8f, 0.8f);
		tap(-0.8f, 0.8f);
		assertTrue(renderer.is_menu);
		assertFalse(activity.isFinishing());
		tap(-0.8f, 0.8f);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void holdingThePreviewDieStopsItsTurn() throws Exception
	{
		// Radius about 0.14 is inside the preview die's circle, so DOWN sets menu_die_controlled
		// and the turn stops; UP clears it again.
		touch(0.1f, 0.1f, MotionEvent.ACTION_DOWN);
		Quat4f held = new Quat4f(renderer.menu_die_quat);
		GLThread.frames(renderer, 2);
		assertEquals(held, renderer.menu_die_quat);
		touch(0.1f, 0.1f, MotionEvent.ACTION_UP);
		GLThread.frames(renderer, 1);
		assertNotEquals(held, renderer.menu_die_quat);
	}
}
