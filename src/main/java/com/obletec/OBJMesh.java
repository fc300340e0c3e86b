/*
 * Parses the OBJ text in one pass into lists of positions, UVs and normals plus a table of
 * distinct corner strings, then in a second pass fills the vertex buffers in corner order and the
 * index buffer with fan triangles. Call loadpureMESH before any getter; until then the getters
 * return null.
 */
package com.obletec;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A mesh read from a Wavefront OBJ raw resource with v, vt, vn and f v/vt/vn lines. Each distinct
 * v/vt/vn corner becomes one vertex, and a polygon face becomes a fan of triangles around its
 * first corner. The buffers are direct and in native order, ready for glVertexAttribPointer.
 */
public class OBJMesh {

	FloatBuffer VertexPos;
	FloatBuffer VertexNormal;
	FloatBuffer VertexUV;
	IntBuffer Indices;
	/**
	 * Null unless loadpureMESH ran with hull true; then it holds one x, y, z triple per v line, in
	 * file order, with no corner duplicates.
	 */
	FloatBuffer Hull;

	/**
	 * With hull true the file's v positions are also kept, as flat x, y, z triples, for
	 * getHull().
	 */
	public void loadpureMESH(Context context, int resId, boolean hull)
	{
		ArrayList<float[]> positions = new ArrayList<float[]>();
		ArrayList<float[]> uvs = new ArrayList<float[]>();
		ArrayList<float[]> normals = new ArrayList<float[]>();
		// Keyed by a corner's raw text such as 1/2/3, so a repeated corner reuses its index;
		// corner_list keeps the same texts in first-seen order, which becomes the vertex order.
		HashMap<String, Integer> corners = new HashMap<String, Integer>();
		ArrayList<String> corner_list = new ArrayList<String>();
		ArrayList<Integer> indices = new ArrayList<Integer>();

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resId)))) {
			String line;
			while((line = reader.readLine()) != null)
			{
				// A blank line yields one empty token, and comment or unknown lines match no tag,
				// so both are skipped.
				String[] parts = line.trim().split("\\s+");
				if(parts[0].equals("v"))
				{
					positions.add(readFloats(parts, 3));
				}
				else if(parts[0].equals("vt"))
				{
					uvs.add(readFloats(parts, 2));
				}
				else if(parts[0].equals("vn"))
				{
					normals.add(readFloats(parts, 3));
				}
				else if(parts[0].equals("f"))
				{
					int[] face = new int[parts.length - 1];
					for(int i = 0; i < face.length; i++)
					{
						Integer index = corners.get(parts[i+1]);
						if(index == null)
						{
							index = corner_list.size();
							corners.put(parts[i+1], index);
							corner_list.add(parts[i+1]);
						}
						face[i] = index;
					}
					// A face of n corners adds n - 2 triangles, so a pentagon a b c d e gives abc,
					// acd and ade; a face with fewer than three corners adds none.
					for(int i = 2; i < face.length; i++)
					{
						indices.add(face[0]); indices.add(face[i-1]); indices.add(face[i]);
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		VertexPos = newFloatBuffer(corner_list.size()*3);
		VertexUV = newFloatBuffer(corner_list.size()*2);
		VertexNormal = newFloatBuffer(corner_list.size()*3);
		// Lookups wait until the whole file is read, so a face may name v, vt or vn lines that
		// come after it; each corner must carry all three numbers, which OBJ counts from 1.
		for(String corner : corner_list)
		{
			String[] refs = corner.split("/");
			VertexPos.put(positions.get(Integer.parseInt(refs[0]) - 1));
			VertexUV.put(uvs.get(Integer.parseInt(refs[1]) - 1));
			VertexNormal.put(normals.get(Integer.parseInt(refs[2]) - 1));
		}
		// Rewinding sets the position back to 0, so GL reads each buffer from its start.
		VertexPos.rewind();
		VertexUV.rewind();
		VertexNormal.rewind();

		Indices = ByteBuffer.allocateDirect(indices.size()*4).order(ByteOrder.nativeOrder()).asIntBuffer();
		for(int index : indices)
		{
			Indices.put(index);
		}
		Indices.rewind();

		if(hull)
		{
			Hull = newFloatBuffer(positions.size()*3);
			for(float[] p : positions)
			{
				Hull.put(p);
			}
			Hull.rewind();
		}
	}

	private static float[] readFloats(String[] parts, int count)
	{
		float[] values = new float[count];
		for(int i = 0; i < count; i++)
		{
			// Takes the first count numbers after the tag and ignores any further ones.
			values[i] = Float.parseFloat(parts[i+1]);
		}
		return values;
	}

	private static FloatBuffer newFloatBuffer(int floats)
	{
		return ByteBuffer.allocateDirect(floats*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	public FloatBuffer getVertexPosArray()
	{
		return VertexPos;
	}

	public FloatBuffer getVertexNormalArray()
	{
		return VertexNormal;
	}

	public FloatBuffer getVertexUVArray()
	{
		return VertexUV;
	}

	public IntBuffer getIndexArray()
	{
		return Indices;
	}

	public int getIndexCount()
	{
		// Indices is allocated to exactly the number of indices, so this is three times the
		// triangle count.
		return Indices.capacity();
	}

	public FloatBuffer getHull()
	{
		return Hull;
	}
}
