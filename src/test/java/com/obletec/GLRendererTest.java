/*
 * Drives GLRenderer through GLThread's surface callbacks and frames. It checks that the dice get
 * colliders from their hull points, that each world gets its walls, what menu and game frames do,
 * that a thrown die comes to rest, and shadowproj's projection.
 */
package com.obletec;

import static org.junit.Assert.*;

import android.renderscript.Matrix4f;

import com.bulletphysics.collision.shapes.StaticPlaneShape;

import java.nio.FloatBuffer;

import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLRendererTest {

	/**
	 * JUnit builds a new test object for each test, so each test starts from a fresh renderer.
	 */
	GLRenderer renderer = new GLRenderer(RuntimeEnvironment.getApplication());

	@Test
	public void allSixDiceLoadWithAColliderFromTheirHull() throws Exception
	{
		GLThread.start(renderer, 320, 640);
		// Expected hull point count for each die, in Dice order; the last hull float must equal
		// the z of the collider's last point.
		int[] corners = {4, 8, 6, 12, 20, 12};
		for(int d = 0; d < 6; d++)
		{
			FloatBuffer hull = renderer.Dice[d].getHull();
			assertEquals(corners[d], renderer.dice_colliders[d].getNumPoints());
			assertEquals(hull.get(hull.capacity() - 1), renderer.dice_colliders[d].getPoints().get(corners[d] - 1).z, 0.0f);
			assertTrue(renderer.numberedDice[d].getIndexCount() > 0);
			assertTrue(renderer.diceNumbers[d].getIndexCount() > 0);
		}
		assertSame(renderer.dice_bodies[renderer.selection], renderer.die_body);
	}

	@Test
	public void sixWallsStandAroundTheStartOnceInEachWorld()
	{
		GLThread.start(renderer, 320, 640);
		renderer.onSurfaceChanged(GLThread.gl, 640, 320);
		// Six walls plus the die body, and the second onSurfaceChanged adds nothing.
		assertEquals(7, renderer.dynamicsWorld.getNumCollisionObjects());
		// A lost context builds a new world, which needs its own walls.
		GLThread.start(renderer, 320, 640);
		assertEquals(7, renderer.dynamicsWorld.getNumCollisionObjects());
		Vector3f start = new Vector3f(0.0f, 0.0f, -29.0f);
		for(int i = 0; i < 6; i++)
		{
			StaticPlaneShape wall = (StaticPlaneShape) renderer.wall_body[i].getCollisionShape();
			// The start point lies on the side each plane's normal faces: n · p is greater than
			// the plane constant.
			assertTrue(wall.getPlaneNormal(new Vector3f()).dot(start) > wall.getPlaneConstant());
		}
	}

	@Test
	public void menuFrameTurnsThePreviewAndGameFrameStepsThePhysics() throws Exception
	{
		GLThread.start(renderer, 320, 640);
		Quat4f turn = new Quat4f(renderer.menu_die_quat);
		GLThread.frames(renderer, 1);
		assertNotEquals(turn, renderer.menu_die_quat);
		renderer.is_menu = false;
		// Called directly rather than through frames, so the step is started but not waited for.
		renderer.onDrawFrame(GLThread.gl);
		assertNotNull(renderer.physics);
	}

	@Test
	public void thrownDieFallsAndStopsOnTheFloorInsideTheBox() throws Exception
	{
		GLThread.start(renderer, 320, 640);
		renderer.accel[1] = 9.8f;
		renderer.is_menu = false;
		renderer.trigger_roll = true;
		GLThread.frames(renderer, 2);
		for(int i = 0; i < 600 && renderer.die_body.isActive(); i++)
		{
			GLThread.frames(renderer, 1);
		}
		assertFalse(renderer.die_body.isActive());
		Vector3f p = renderer.die_body.getCenterOfMassPosition(new Vector3f());
		assertTrue(p.y > -9.6f && p.y < -8.1f);
		assertTrue(Math.abs(p.x) < 4.8f);
		assertTrue(p.z > -32.0f && p.z < -20.8f);
	}

	@Test
	public void shadowOfAPointFallsOnTheWallAlongTheLightRay()
	{
		// The expected point is where the ray from (0, 0, -20) through (1, -5, -26) meets y =
		// -9.59: the ray falls 5 per step, so it takes 9.59/5 = 1.918 steps, giving x 1.918 and z
		// -20 - 6 × 1.918 = -31.508.
		Matrix4f s = renderer.shadowproj(9.59f, new float[] {0.0f, 1.0f, 0.0f}, new float[] {0.0f, 0.0f, -20.0f});
		float[] m = s.getArray();
		float[] point = {1.0f, -5.0f, -26.0f, 1.0f};
		float[] out = new float[4];
		for(int row = 0; row < 4; row++)
		{
			for(int col = 0; col < 4; col++)
			{
				// getArray is read column-major, with element (row, col) at col × 4 + row.
				out[row] += m[col*4 + row]*point[col];
			}
		}
		assertEquals(1.918f, out[0]/out[3], 1e-3f);
		assertEquals(-9.59f, out[1]/out[3], 1e-3f);
		assertEquals(-31.508f, out[2]/out[3], 1e-3f);
	}
}
