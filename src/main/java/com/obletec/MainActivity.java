package com.obletec;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import javax.vecmath.Vector4f;

import org.lwjgl.util.vector.Vector2f;

/**
 * The launcher. Shows GLRenderer in a GLSurfaceView, copies the accelerometer into its accel and
 * maps touches onto what it draws. The top square is the view's width square at its top, in the
 * square's own units (x and y from -1 to 1, y up); the square below it holds the two bars.
 */
public class MainActivity extends Activity implements SensorEventListener, View.OnTouchListener {

	/**
	 * Brush alpha of a button while a finger is on it; 1 is up.
	 */
	static final float PRESSED = 0.5f;

	GLSurfaceView surface;
	GLRenderer renderer;
	SensorManager sensors;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		renderer = new GLRenderer(this);
		surface = new GLSurfaceView(this);
		surface.setEGLContextClientVersion(3);
		surface.setRenderer(renderer);
		surface.setOnTouchListener(this);
		setContentView(surface);
		sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		surface.onResume();
		sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onPause() {
		super.onPause();
		surface.onPause();
		sensors.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		System.arraycopy(event.values, 0, renderer.accel, 0, 3);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX()*2.0f/v.getWidth() - 1.0f;
		float y = 1.0f - event.getY()*2.0f/v.getWidth();
		float radius = (float) Math.hypot(x, y);
		int action = event.getActionMasked();
		boolean held = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
		boolean lifted = action == MotionEvent.ACTION_UP;

		renderer.RollSelected = 1.0f;
		renderer.ExitSelected = 1.0f;
		renderer.SwitchSelected = 1.0f;
		renderer.ColorToggleSelected = 1.0f;
		renderer.menu_die_controlled = false;

		if(renderer.is_menu && y < -1.0f)
		{
			// The square below runs from y = -1 to -3; 2 is added to put it in its own units.
			touchColorBars(x, y + 2.0f);
		}
		else if(renderer.is_menu && radius >= 0.7f && radius <= 0.9f)
		{
			// The wheel is drawn over the buttons, so it takes the touch first.
			renderer.initColorWheel(new Vector2f(x/radius, -y/radius), !renderer.color_toggle);
		}
		else if(renderer.is_menu && radius < 0.7f)
		{
			renderer.menu_die_controlled = held;
		}
		else if(y >= -1.0f && Math.abs(x) + Math.abs(y) > 1.0f)
		{
			touchButton(x, y, held, lifted);
		}
		return true;
	}

	/**
	 * The corner triangles: top-right Roll, top-left Exit, bottom-left Switch and bottom-right the
	 * colour toggle. The game has only Roll and Exit.
	 */
	void touchButton(float x, float y, boolean held, boolean lifted)
	{
		if(y > 0.0f && x > 0.0f)
		{
			if(held) renderer.RollSelected = PRESSED;
			if(lifted)
			{
				renderer.is_menu = false;
				renderer.trigger_roll = true;
			}
		}
		else if(y > 0.0f)
		{
			if(held) renderer.ExitSelected = PRESSED;
			if(lifted && renderer.is_menu) finish();
			else if(lifted) renderer.is_menu = true;
		}
		else if(renderer.is_menu && x < 0.0f)
		{
			if(held) renderer.SwitchSelected = PRESSED;
			if(lifted) renderer.trigger_die_switch = true;
		}
		else if(renderer.is_menu)
		{
			if(held) renderer.ColorToggleSelected = PRESSED;
			if(lifted)
			{
				renderer.color_toggle = !renderer.color_toggle;
				mixEditedSet();
			}
		}
	}

	/**
	 * The saturation bar (y 0.7 to 0.9) and the brightness bar (y 0.3 to 0.5), x from -0.8 to
	 * 0.8. A bar's value v lies at x = (v - 0.5) × 2; the other bar keeps its value.
	 */
	void touchColorBars(float x, float y)
	{
		float saturation = renderer.final_saturation_selection_position.x/2.0f + 0.5f;
		float brightness = renderer.final_brightness_selection_position.x/2.0f + 0.5f;
		if(Math.abs(x) > 0.8f)
		{
			return;
		}
		else if(y >= 0.7f && y <= 0.9f)
		{
			saturation = x/2.0f + 0.5f;
		}
		else if(y >= 0.3f && y <= 0.5f)
		{
			brightness = x/2.0f + 0.5f;
		}
		else
		{
			return;
		}
		renderer.initColorBars(saturation, brightness, !renderer.color_toggle);
		mixEditedSet();
	}

	/**
	 * Mixes the edited set's colours again from its own hue marker, which lies 0.8 from the
	 * centre; initColorWheel also points final_* at that set.
	 */
	void mixEditedSet()
	{
		Vector4f hue = renderer.color_toggle ? renderer.number_color_selection_position : renderer.color_selection_position;
		renderer.initColorWheel(new Vector2f(hue.x/0.8f, -hue.y/0.8f), !renderer.color_toggle);
	}
}
