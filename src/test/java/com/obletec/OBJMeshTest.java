/*
 * Loads a twelve-faced mesh with and without its hull and checks the fan triangulation, the
 * splitting of corners and the hull buffer.
 */
package com.obletec;

import static org.junit.Assert.*;

import java.nio.IntBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OBJMeshTest {

	@Test
	public void polygonFacesBecomeFansAndTheHullIsOnlyThePositions()
	{
		OBJMesh mesh = new OBJMesh();
		mesh.loadpureMESH(RuntimeEnvironment.getApplication(), R.raw.d12hull, true);
		// 12 pentagons, each 3 triangles around its first corner.
		assertEquals(108, mesh.getIndexCount());
		IntBuffer ib = mesh.getIndexArray();
		// The second triangle shares the first triangle's first corner and starts from its third,
		// as a fan does.
		assertEquals(ib.get(0), ib.get(3));
		assertEquals(ib.get(2), ib.get(4));
		assertEquals(ib.get(0), ib.get(6));
		// 20 positions, but 60 drawn corners, each with its own face's normal.
		assertEquals(60, mesh.getHull().capacity());
		// 60 corners give 60 × 3 position floats and 60 × 2 UV floats, while the hull's 60 floats
		// are 20 positions × 3.
		assertEquals(180, mesh.getVertexPosArray().capacity());
		assertEquals(120, mesh.getVertexUVArray().capacity());

		OBJMesh body = new OBJMesh();
		body.loadpureMESH(RuntimeEnvironment.getApplication(), R.raw.d12numhull, false);
		assertNull(body.getHull());
	}
}
