package com.obletec;

import android.os.AsyncTask;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Plays the GL thread's part, which Robolectric's GLSurfaceView never does: it hands GLRenderer
 * a GL10 made by Proxy, the GL driver's stand-in, and calls the renderer's callbacks in order.
 */
class GLThread {
	static final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> null);

	static void start(GLRenderer renderer, int width, int height)
	{
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, width, height);
	}

	/**
	 * Draws frames about 16 ms apart, so each physics step covers a frame's time, and waits for
	 * the step a game frame starts, as the next frame would.
	 */
	static void frames(GLRenderer renderer, int count) throws Exception
	{
		for(int i = 0; i < count; i++)
		{
			renderer.onDrawFrame(gl);
			Object step = renderer.physics;
			if(step != null) ((AsyncTask<?, ?, ?>) step).get();
			Thread.sleep(16);
		}
	}
}
