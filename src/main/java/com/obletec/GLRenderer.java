/*
 * Draws one physics-driven die on an OpenGL ES 3.0 surface, along with a menu for choosing the die
 * type and the colors of its body and numbers. onSurfaceCreated builds geometry buffers, shader
 * programs, meshes and a JBullet world that holds one of six die bodies. onSurfaceChanged sizes
 * the projection and adds six wall planes. onDrawFrame draws either the roll scene or the menu; in
 * the roll scene it starts a PhysicsThread that applies accelerometer gravity, steps the world,
 * moves a spring-driven light and plays a collision sound. initColorBars and initColorWheel turn
 * marker positions into colors, which the draw code reads through the final_ fields.
 */
package com.obletec;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.renderscript.Matrix4f;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.bulletphysics.collision.broadphase.BroadphaseInterface;
import com.bulletphysics.collision.broadphase.DbvtBroadphase;
import com.bulletphysics.collision.dispatch.CollisionDispatcher;
import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.collision.dispatch.DefaultCollisionConfiguration;
import com.bulletphysics.collision.narrowphase.ManifoldPoint;
import com.bulletphysics.collision.narrowphase.PersistentManifold;
import com.bulletphysics.collision.shapes.ConvexHullShape;
import com.bulletphysics.collision.shapes.StaticPlaneShape;
import com.bulletphysics.dynamics.DiscreteDynamicsWorld;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.RigidBodyConstructionInfo;
import com.bulletphysics.dynamics.constraintsolver.ConstraintSolver;
import com.bulletphysics.dynamics.constraintsolver.SequentialImpulseConstraintSolver;
import com.bulletphysics.linearmath.Clock;
import com.bulletphysics.linearmath.DefaultMotionState;
import com.bulletphysics.linearmath.MatrixUtil;
import com.bulletphysics.linearmath.QuaternionUtil;
import com.bulletphysics.linearmath.Transform;
import com.bulletphysics.util.ObjectArrayList;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.vecmath.Matrix3f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import org.lwjgl.util.vector.Vector2f;

/**
 * Renderer for the dice screen. GLSurfaceView calls onSurfaceCreated, then onSurfaceChanged, then
 * onDrawFrame, all on its GL thread. onSurfaceChanged uses proj, view, menu_view and dynamicsWorld
 * made in onSurfaceCreated, so that order must hold. Physics steps run in a PhysicsThread, and each
 * frame joins the previous step before it touches die_body.
 */
public class GLRenderer implements GLSurfaceView.Renderer {

	/**
	 * Builds a planar shadow matrix that flattens geometry onto the plane N·p + D = 0 as seen from
	 * a point light at L. Each element is (N·L + D)·δ minus L_i times the plane vector (N, D).
	 * Example: N = (0,1,0), D = 9.6 (the floor y = -9.6), L = (0,0,-20) and the point (2,-5,-20)
	 * give (19.2, -48, -100, 5), which divides down to (3.84, -9.6, -20). That is where the ray
	 * from the light through the point meets the floor.
	 */
	Matrix4f shadowproj(float D, float[] N, float[] L)
	{
		Matrix4f ShadowProj = new Matrix4f();
		float ndotl = N[0]*L[0] + N[1]*L[1] + N[2]*L[2];

        // set takes (column, row), so these four calls fill row 0 column by column, and the last
        // column holds the -L·D translation terms.
        ShadowProj.set(0,0,ndotl + D - L[0]*N[0]);
        ShadowProj.set(1,0,0.0f - L[0]*N[1]);
        ShadowProj.set(2,0,0.0f - L[0]*N[2]);
        ShadowProj.set(3,0,0.0f - L[0]*D);
 
        ShadowProj.set(0,1,0.0f - L[1]*N[0]);
        ShadowProj.set(1,1,ndotl + D - L[1]*N[1]);
        ShadowProj.set(2,1,0.0f - L[1]*N[2]);
        ShadowProj.set(3,1,0.0f - L[1]*D);
 
        ShadowProj.set(0,2,0.0f - L[2]*N[0]);
        ShadowProj.set(1,2,0.0f - L[2]*N[1]);
        ShadowProj.set(2,2,ndotl + D - L[2]*N[2]);
        ShadowProj.set(3,2,0.0f - L[2]*D);

        // The bottom row (-N, N·L) makes w' equal to the point's distance term, so the perspective
        // divide sends the point along the light ray. A point level with the light gets w' = 0.
        ShadowProj.set(0,3,0.0f - N[0]);
        ShadowProj.set(1,3,0.0f - N[1]);
        ShadowProj.set(2,3,0.0f - N[2]);
        ShadowProj.set(3,3,ndotl);

        return ShadowProj;
	}
	
	/**
	 * Used from API 21 on. It builds a pool tagged as game sound effects, with at most 20 sounds
	 * playing at once.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	   protected void createSoundPoolWithBuilder() {
	      AudioAttributes attributes = new AudioAttributes.Builder()
	      .setUsage(AudioAttributes.USAGE_GAME)
	        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
	        .build();
	      sounds = new SoundPool.Builder()
	        .setAudioAttributes(attributes)
	        .setMaxStreams(20)
	        .build();
	   }

	   /**
	    * Fallback for older APIs. It keeps the same 20-stream limit on the music stream, and its
	    * last argument is the sample-rate conversion quality.
	    */
	   protected void createSoundPoolWithConstructor() {
	      sounds = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
	   }
	

	/**
	 * Runs on the GL thread each time the context is created. It sets GL state, reloads sounds,
	 * starts the background mesh load, fills client-side buffers, compiles shaders, waits for the
	 * loader, builds colliders and the physics world, and finally picks a random die. loaded goes
	 * true only after all of that.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // This Clock is read and reset by both the menu branch of onDrawFrame and PhysicsThread,
        // so each reading covers the time since the last reset from either side.
        timer = new Clock();

		int i;
		Random fr = new Random();

		// LEQUAL lets a fragment at equal depth pass, so a later draw at the same depth can cover
		// an earlier one.
		GLES30.glEnable(GLES30.GL_DEPTH_TEST);
        GLES30.glClearDepthf(1.0f);
        GLES30.glDepthFunc(GLES30.GL_LEQUAL);
        GLES30.glDepthMask(true);

        // Back faces are culled and counter-clockwise faces are front, so every index list built
        // below must wind CCW as seen from the camera.
        GLES30.glEnable(GLES30.GL_CULL_FACE);
        GLES30.glCullFace(GLES30.GL_BACK);
        GLES30.glFrontFace(GLES30.GL_CCW);

        // Standard alpha blending. The menu shader's brush alpha (RollSelected and the other
        // Selected floats) relies on it.
        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);
        //The lines below set the viewport to the resolution of the user's screen
        
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        
        // Gives the first frame a viewport; onSurfaceChanged replaces it with the surface's own
        // size.
        GLES30.glViewport(0, 0, width, height);    

		int sound_priority = 1;

        // onSurfaceCreated runs again when the GL context is recreated, so the previous pool is
        // released before a new one is made.
        if (sounds != null)
        {
            sounds.release();
        }
        // SoundPool.Builder exists only from LOLLIPOP, so older devices take the constructor path.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            createSoundPoolWithBuilder();
        }
        else
        {
            createSoundPoolWithConstructor();
        }
        
		// load() returns the sound ID that play() takes. These return values are not kept, and
		// PhysicsThread plays ID 1 directly.
		sounds.load(context, R.raw.clack30, sound_priority);
	    sounds.load(context, R.raw.clack2, sound_priority);
	    sounds.load(context, R.raw.clack20, sound_priority);
		sounds.load(context, R.raw.blub, sound_priority);
		sounds.load(context, R.raw.blub3, sound_priority);
		
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	    float actVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    float volume = actVolume / maxVolume;
		
	    // A priority is set on each sample once it finishes loading. It uses the local
	    // sound_priority (1), not the field of the same name (0).
	    sounds.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
	    {
	        @Override
	        public void onLoadComplete(SoundPool soundPool, int sampleId,
	                                   int status) {
	    		soundPool.setPriority(sampleId, sound_priority);
	        }
	    });
	    	   
		//The d12 and d20 meshes are loaded in a separate thread while the rest is set up here
		LoadThread loading = (LoadThread) new LoadThread().execute("");

        // Scratch arrays reused for every vertex. put() copies their current values into the
        // buffer, so overwriting them afterwards is harmless.
        float[] vert_pos = new float[3];
        float[] vert_color = new float[3];
        float[] vert_uv = new float[2];
        
		// Sizes are in bytes. 24000 bytes hold 6000 floats (2000 wheel vertices × 3) or 6000 ints
		// (1000 ring segments × 2 triangles × 3). The buffers are direct and in native order
		// because GL reads them straight from client memory.
		Color_Wheel_Verts = ByteBuffer.allocateDirect(24000).order(ByteOrder.nativeOrder()).asFloatBuffer();
		Color_Wheel_Colors = ByteBuffer.allocateDirect(24000).order(ByteOrder.nativeOrder()).asFloatBuffer();
		Color_Wheel_Indices = ByteBuffer.allocateDirect(24000).order(ByteOrder.nativeOrder()).asIntBuffer();
		// 96 bytes = 8 vertices × 3 floats, 64 bytes = 8 × 2 UV floats, and 48 bytes = 12 indices,
		// which is four triangles.
		Menu_Verts = ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder()).asFloatBuffer();
		Menu_TexCoords = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
		Menu_Indices = ByteBuffer.allocateDirect(48).order(ByteOrder.nativeOrder()).asIntBuffer();
		
		//We will load the points around the menu quad, starting at the bottom right and moving clockwise.
		//Each point on the quad has a UV (texture) coordinate that corresponds to the regions on the texture.

		vert_pos[0] =  1.0f; vert_pos[1] = -1.0f;  vert_pos[2] = 0.1f; 
		vert_uv[0] = 1.0f; vert_uv[1] = 0.0f; 
		Menu_Verts.put(vert_pos);
		Menu_TexCoords.put(vert_uv);
		vert_pos[0] =  0.0f; vert_pos[1] = -1.0f;  vert_pos[2] = 0.1f; 
		vert_uv[0] = 0.5f; vert_uv[1] = 0.0f; 
		Menu_Verts.put(vert_pos);
		Menu_TexCoords.put(vert_uv);
		vert_pos[0] = -1.0f; vert_pos[1] = -1.0f;  vert_pos[2] = 0.1f; 
		vert_uv[0] = 0.0f; vert_uv[1] = 0.0f; 
		Menu_Verts.put(vert_pos);
		Menu_TexCoords.put(vert_uv);
		vert_pos[0] = -1.0f; vert_pos[1] = 0.0f; vert_pos[2] = 0.1f; 
		vert_uv[0] = 0.0f; vert_uv[1] = 0.5f; 
		Menu_Verts.put(vert_pos);
		Menu_TexCoords.put(vert_uv);
		vert_pos[0] = -1.0f; vert_pos[1] = 1.0f; vert_pos[2] = 0.1f; 
		vert_uv[0] = 0.0f; vert_uv[1] = 1.0f; 
		Menu_Verts.put(vert_pos);
		Menu_TexCoords.put(vert_uv);
		vert_pos[0] =  0.0f; vert_pos[1] = 1.0f;  vert_pos[2] = 0.1f; 
		vert_uv[0] = 0.5f; vert_uv[1] = 1.0f; 
		Menu_Verts.put(vert_pos);
		Menu_TexCoords.put(vert_uv);
		vert_pos[0] = 1.0f; vert_pos[1] = 1.0f; vert_pos[2] = 0.1f; 
		vert_uv[0] = 1.0f; vert_uv[1] = 1.0f; 
		Menu_Verts.put(vert_pos);
		Menu_TexCoords.put(vert_uv);
		// The eight rim points go around the [-1,1] square with no center vertex, so Menu_Indices
		// can only form the four corner triangles.
		vert_pos[0] =  1.0f; vert_pos[1] = 0.0f;  vert_pos[2] = 0.1f; 
		vert_uv[0] = 1.0f; vert_uv[1] = 0.5f; 
		Menu_Verts.put(vert_pos);
		Menu_TexCoords.put(vert_uv);			

		// Each of the 1000 steps adds an outer vertex (radius 0.9) at even index 2i and an inner
		// vertex (radius 0.7) at 2i+1, which gives a ring.
		for(i = 0; i < 1000; i++)
		{
			// The angle runs from 0 up to just under 2π. Example: i = 250 gives π/2.
			float angle = (float) (i/1000.0 * 2.0 * Math.PI);
			float px = (float) Math.cos(angle);
			float py = (float) Math.sin(angle);
			vert_pos[0] = 0.9f*px; vert_pos[1] = 0.9f*py; vert_pos[2] = 0.1f;
			Color_Wheel_Verts.put(vert_pos);
			vert_pos[0] = 0.7f*px; vert_pos[1] = 0.7f*py; vert_pos[2] = 0.1f;
			Color_Wheel_Verts.put(vert_pos);
			
			// Six 60° sectors ramp the hue red → yellow → green → cyan → blue → magenta → red.
			// Example: angle π/2 is in the second sector with ratio 0.5, so the color is (0.5, 1,
			// 0).
			if(angle < (float)Math.PI/3.0f)
			{
				float ratio = angle/((float)Math.PI/3.0f);
				vert_color[0] = 1.0f; vert_color[1] = 1.0f*ratio; vert_color[2] = 0.0f;
			}
			else if(angle < 2.0f*(float)Math.PI/3.0f)
			{
				float ratio = (angle - (float)Math.PI/3.0f)/((float)Math.PI/3.0f);
				vert_color[0] = 1.0f*(1.0f - ratio); vert_color[1] = 1.0f; vert_color[2] = 0.0f;
			}
			else if(angle < (float)Math.PI)
			{
				float ratio = (angle - 2.0f*(float)Math.PI/3.0f)/((float)Math.PI/3.0f);
				vert_color[0] = 0.0f; vert_color[1] = 1.0f; vert_color[2] = 1.0f*ratio;
			}
			else if(angle < 4.0f*(float)Math.PI/3.0f)
			{
				float ratio = (angle - (float)Math.PI)/((float)Math.PI/3.0f);
				vert_color[0] = 0.0f; vert_color[1] = 1.0f*(1.0f - ratio); vert_color[2] = 1.0f;
			}
			else if(angle < 5.0f*(float)Math.PI/3.0f)
			{
				float ratio = (angle - 4.0f*(float)Math.PI/3.0f)/((float)Math.PI/3.0f);
				vert_color[0] = 1.0f*ratio; vert_color[1] = 0.0f; vert_color[2] = 1.0f;
			}
			else
			{
				float ratio = (angle - 5.0f*(float)Math.PI/3.0f)/((float)Math.PI/3.0f);
				vert_color[0] = 1.0f; vert_color[1] = 0.0f; vert_color[2] = 1.0f*(1.0f - ratio);
			}
			// The outer and inner vertices share one color, so the hue changes around the ring but
			// not across its width.
			Color_Wheel_Colors.put(vert_color);
			Color_Wheel_Colors.put(vert_color);
		}
		
		
		// Each bar has four vertices (48 bytes = 12 floats). Both bars share one six-index list
		// (24 bytes).
		Saturation_Bar_Verts = ByteBuffer.allocateDirect(48).order(ByteOrder.nativeOrder()).asFloatBuffer();
		Saturation_Bar_Colors = ByteBuffer.allocateDirect(48).order(ByteOrder.nativeOrder()).asFloatBuffer();
		Color_Bar_Indices = ByteBuffer.allocateDirect(24).order(ByteOrder.nativeOrder()).asIntBuffer();

		Brightness_Bar_Verts = ByteBuffer.allocateDirect(48).order(ByteOrder.nativeOrder()).asFloatBuffer();
		Brightness_Bar_Colors = ByteBuffer.allocateDirect(48).order(ByteOrder.nativeOrder()).asFloatBuffer();

		// Vertex 0 of the saturation bar is at (0.8, 0.9). Its color here is only a start value,
		// because the menu draw overwrites the right-hand colors each frame.
		vert_pos[0] = 0.8f; vert_pos[1] = 0.9f; vert_pos[2] = 0.1f;
		vert_color[0] = 1.0f;   vert_color[1] = 0.0f; vert_color[2] = 0.0f;
		Saturation_Bar_Verts.put(vert_pos);
		Saturation_Bar_Colors.put(vert_color);
		// The brightness bar is the same shape moved 0.4 lower, so it spans y 0.3 to 0.5 against
		// the saturation bar's 0.7 to 0.9.
		vert_pos[1] -= 0.4f;
		Brightness_Bar_Verts.put(vert_pos);
		Brightness_Bar_Colors.put(vert_color);

		vert_pos[0] = 0.8f; vert_pos[1] = 0.7f; vert_pos[2] = 0.1f;
		vert_color[0] = 1.0f;   vert_color[1] = 0.0f; vert_color[2] = 0.0f;
		Saturation_Bar_Verts.put(vert_pos);
		Saturation_Bar_Colors.put(vert_color);
		vert_pos[1] -= 0.4f;
		Brightness_Bar_Verts.put(vert_pos);
		Brightness_Bar_Colors.put(vert_color);
		
		// The left ends are x = -0.8. The saturation bar fades to white there, so its gradient
		// runs from white to the pure hue.
		vert_pos[0] = -0.8f; vert_pos[1] = 0.7f; vert_pos[2] = 0.1f;
		vert_color[0] = 1.0f; vert_color[1] = 1.0f; vert_color[2] = 1.0f; 
		Saturation_Bar_Verts.put(vert_pos);
		Saturation_Bar_Colors.put(vert_color);
		vert_pos[1] -= 0.4f;
		Brightness_Bar_Verts.put(vert_pos);
		// The brightness bar's left end is black, so it runs from black to the saturated color.
		vert_color[0] = 0.0f; vert_color[1] = 0.0f; vert_color[2] = 0.0f; 
		Brightness_Bar_Colors.put(vert_color);

		vert_pos[0] = -0.8f; vert_pos[1] = 0.9f; vert_pos[2] = 0.1f;
		vert_color[0] = 1.0f; vert_color[1] = 1.0f; vert_color[2] = 1.0f; 
		Saturation_Bar_Verts.put(vert_pos);
		Saturation_Bar_Colors.put(vert_color);
		vert_pos[1] -= 0.4f;
		Brightness_Bar_Verts.put(vert_pos);
		vert_color[0] = 0.0f; vert_color[1] = 0.0f; vert_color[2] = 0.0f; 
		Brightness_Bar_Colors.put(vert_color);
				
		// Step i joins outer i, inner i+1, outer i+2 and inner i+3 into a quad made of two CCW
		// triangles. 1000 steps × 6 = 6000 indices, which matches the draw count in the menu.
		for(i = 0; i < 2000; i += 2)
		{
			if(i < 1998)
			{
				Color_Wheel_Indices.put(i); Color_Wheel_Indices.put(i+3); Color_Wheel_Indices.put(i+1);
				Color_Wheel_Indices.put(i); Color_Wheel_Indices.put(i+2); Color_Wheel_Indices.put(i+3);
			}
			else
			{
				// The last step wraps to vertices 0 and 1 and closes the ring.
				Color_Wheel_Indices.put(i); Color_Wheel_Indices.put(1); Color_Wheel_Indices.put(i+1);
				Color_Wheel_Indices.put(i); Color_Wheel_Indices.put(0); Color_Wheel_Indices.put(1);
			}
		}
		
		// i = 7, 5, 3 give (7,6,5) top-right, (5,4,3) top-left and (3,2,1) bottom-left, then
		// (1,0,7) is bottom-right. So index offsets 0, 3, 6 and 9 select those corners in the draw
		// code.
		for(i = 7; i > 1; i -= 2)
		{
			Menu_Indices.put(i); Menu_Indices.put(i-1); Menu_Indices.put(i-2);
		}
		Menu_Indices.put(1); Menu_Indices.put(0); Menu_Indices.put(7);
		
		// The quad 0,1,2,3 splits into (0,2,1) and (0,3,2). Both are CCW for the bar vertex order
		// above.
		Color_Bar_Indices.put(0);
		Color_Bar_Indices.put(2);
		Color_Bar_Indices.put(1);
		Color_Bar_Indices.put(0);
		Color_Bar_Indices.put(3);
		Color_Bar_Indices.put(2);
		
		// put() left each position at the end. GL reads a client Buffer from its current position,
		// so each one is rewound to 0.
		Color_Wheel_Verts.rewind();
		Color_Wheel_Colors.rewind();
		Color_Wheel_Indices.rewind();
		Menu_Verts.rewind();
		Menu_TexCoords.rewind();
		Menu_Indices.rewind();
		Saturation_Bar_Verts.rewind();
		Saturation_Bar_Colors.rewind();
		Brightness_Bar_Verts.rewind();
		Brightness_Bar_Colors.rewind();
		Color_Bar_Indices.rewind();

		// Each die has three meshes: a hull in Dice (loaded with true, and used for the collider
		// and the shadow), a numbered body in numberedDice, and the number glyphs in diceNumbers.
		// Indices 0 to 3 load here and 4 and 5 load in LoadThread.
		Disc_Selector = new OBJMesh();
		Disc_Selector.loadpureMESH(context, R.raw.colordisc, false);

		Dice[0] = new OBJMesh();
		Dice[0].loadpureMESH(context, R.raw.d4hull, true);
		numberedDice[0] = new OBJMesh();
		numberedDice[0].loadpureMESH(context, R.raw.d4numhull, false);
		diceNumbers[0] = new OBJMesh();
		diceNumbers[0].loadpureMESH(context, R.raw.d4numbers, false);
		
		Dice[1] = new OBJMesh();
		Dice[1].loadpureMESH(context, R.raw.d6hull, true);
		numberedDice[1] = new OBJMesh();
		numberedDice[1].loadpureMESH(context, R.raw.d6numhull, false);
		diceNumbers[1] = new OBJMesh();
		diceNumbers[1].loadpureMESH(context, R.raw.d6numbers, false);
		
		Dice[2] = new OBJMesh();
		Dice[2].loadpureMESH(context, R.raw.d8hull, true);
		numberedDice[2] = new OBJMesh();
		numberedDice[2].loadpureMESH(context, R.raw.d8numhull, false);
		diceNumbers[2] = new OBJMesh();
		diceNumbers[2].loadpureMESH(context, R.raw.d8numbers, false);
		
		Dice[3] = new OBJMesh();
		Dice[3].loadpureMESH(context, R.raw.d10hull, true);
		numberedDice[3] = new OBJMesh();
		numberedDice[3].loadpureMESH(context, R.raw.d10numhull, false);
		diceNumbers[3] = new OBJMesh();
		diceNumbers[3].loadpureMESH(context, R.raw.d10numbers, false);
		
		Box = new OBJMesh();
		Box.loadpureMESH(context, R.raw.unitcube, false);
		
		// createProgram returns 0 when linking fails, and the location lookups below then find
		// nothing. The attribute and uniform names must match the shader sources.
		String vs_source = readRawTextFile(context, R.raw.plvertex); //first we take the vertex source of the shader from the raw resource.
	    String ps_source = readRawTextFile(context, R.raw.plpixel); //then the fragment shader
	    pointlight_shader = createProgram(vs_source, ps_source); //then combine them together to form one shader program

	    vert_pos_aLoc = GLES30.glGetAttribLocation(pointlight_shader, "aPosition");
	    vert_norm_aLoc = GLES30.glGetAttribLocation(pointlight_shader, "aNormal");
	    vert_uv_aLoc = GLES30.glGetAttribLocation(pointlight_shader, "aTexcoord");
	    vert_MVP_uLoc = GLES30.glGetUniformLocation(pointlight_shader, "uMVPMat");
	    vert_M_uLoc = GLES30.glGetUniformLocation(pointlight_shader, "uMMat");

	    pix_Dif_Dist_uLoc = GLES30.glGetUniformLocation(pointlight_shader, "uLight_Dif_Dist");
	    pix_Spec_Pow_uLoc = GLES30.glGetUniformLocation(pointlight_shader, "uLight_Spec_Pow");
	    pix_Light_Pos_uLoc = GLES30.glGetUniformLocation(pointlight_shader, "uLight_Pos");
	    pix_Camera_Pos_uLoc = GLES30.glGetUniformLocation(pointlight_shader, "uCamera_Pos");

	    String vs_shadow_source = readRawTextFile(context, R.raw.shadowvert);
	    String ps_shadow_source = readRawTextFile(context, R.raw.shadowpixel);
	    shadow_shader = createProgram(vs_shadow_source, ps_shadow_source);

	    shadow_MVP_uLoc = GLES30.glGetUniformLocation(shadow_shader, "uMVPMat");
	    shadow_pos_aLoc = GLES30.glGetAttribLocation(shadow_shader, "aPosition");

	    String vs_vcolor_source = readRawTextFile(context, R.raw.poscolor_vert);
	    String ps_vcolor_source = readRawTextFile(context, R.raw.poscolor_pix);
	    vcolor_shader = createProgram(vs_vcolor_source, ps_vcolor_source);
	    
	    vcolor_pos_aLoc = GLES30.glGetAttribLocation(vcolor_shader, "aPosition");
	    vcolor_color_aLoc = GLES30.glGetAttribLocation(vcolor_shader, "aColor");


	    String vs_pos2d_source = readRawTextFile(context, R.raw.pos2dvert); //we're using a slightly modified shader to show the selector
	    String ps_pos2d_source = readRawTextFile(context, R.raw.pos2dpixel);
	    disccolor_shader = createProgram(vs_pos2d_source, ps_pos2d_source);
	    
	    disccolor_vertpos_aLoc = GLES30.glGetAttribLocation(disccolor_shader, "aPosition");
	    disccolor_position_uLoc = GLES30.glGetUniformLocation(disccolor_shader, "uPosVec");
	    disccolor_color_uLoc = GLES30.glGetUniformLocation(disccolor_shader, "uColor");

	    String vs_menu_source = readRawTextFile(context, R.raw.menuvertex);
	    String ps_menu_source = readRawTextFile(context, R.raw.menupixel);
	    menu_shader = createProgram(vs_menu_source, ps_menu_source);
	    	    
	    menuv_pos_aLoc = GLES30.glGetAttribLocation(menu_shader, "aPosition");
	    menuv_uv_aLoc = GLES30.glGetAttribLocation(menu_shader, "aTexCoord");
	    menup_activecol_uLoc = GLES30.glGetUniformLocation(menu_shader, "uActiveColor");
	    menup_inactivecol_uLoc = GLES30.glGetUniformLocation(menu_shader, "uInactiveColor");
	    menup_brushcolor_uLoc = GLES30.glGetUniformLocation(menu_shader, "uBrushColor");

	    // Initial marker positions and colors for both color sets. initColorBars and
	    // initColorWheel overwrite most of them further down in this method.
	    color_toggle = false;
		color_selection_position = new Vector4f(-0.8f, 0.0f,0.0f,0.0f);
		color_selected = new Vector4f(0.0f, 1.0f, 1.0f,  1.0f);
		saturation_selection_position = new Vector4f(0.8f, 0.8f, 0.0f, 0.0f);
		saturation_selected = new Vector4f(0.0f, 1.0f, 1.0f, 1.0f);
		brightness_selection_position = new Vector4f(0.8f, 0.4f, 0.0f, 0.0f);
		brightness_selected = new Vector4f(0.0f, 1.0f, 1.0f, 1.0f);

		// The number hue marker starts at 60° on radius 0.8, which is (0.4, 0.693), and its color
		// (1,1,0) is the wheel color at that angle.
		number_color_selection_position = new Vector4f(0.8f*((float) Math.cos(1.0f*2.0f*(float)Math.PI/6.0f)), 0.8f*((float) Math.sin(1.0f*2.0f*(float)Math.PI/6.0f)), 0.0f, 0.0f);
		number_color_selected = new Vector4f(1.0f, 1.0f, 0.0f, 1.0f);
		number_saturation_selection_position = new Vector4f(0.0f, 0.8f, 0.0f, 0.0f);
		number_saturation_selected = new Vector4f(1.0f, 1.0f, 0.5f, 1.0f);
		number_brightness_selection_position = new Vector4f(0.8f, 0.4f, 0.0f, 0.0f);
		number_brightness_selected = new Vector4f(1.0f, 1.0f, 0.5f, 1.0f);
		
		// These assign references, not copies. Until initColorWheel reassigns them,
		// final_color_selected and color_selected are the same object, and a change through one
		// shows in the other.
		final_color_selected = color_selected;
		final_saturation_selected = saturation_selected;
		final_brightness_selected = brightness_selected;
		final_color_selection_position = color_selection_position;
		final_saturation_selection_position = saturation_selection_position;
		final_brightness_selection_position = brightness_selection_position;
		
		//Now we build the view and projection matrices, we'll be using vertical FOV of 30 degrees. We don't have the screen size for the moment so we arn't able to compute the horizontal FOV
		die_world = new Matrix4f();
		box_world = new Matrix4f();
		view = new Matrix4f();
		proj = new Matrix4f();
		// The box center sits at z = -26. The walls added in onSurfaceChanged bound z between -32
		// and -20.8 around it.
		box_world.loadTranslate(0.0f, 0.0f, -26.0f);
		Matrix4f scale = new Matrix4f();
		scale.loadScale(2.0f,2.0f,2.0f);
		die_world.loadTranslate(5.0f, 0.0f, -30.0f);
		die_world.multiply(scale); //We multiply by a scale factor of 2
		
		menu_view = new Matrix4f();
		
		// We need to send the lights to uniform locations in the shader: the diffuse color with its range,
		// and the specular color with its power
		float[] light_dif_range = {0.0f, 1.0f, 1.0f, 20.0f};
		// Specular color white with power 128. The first three diffuse values are a color and the
		// fourth is the range, and onDrawFrame replaces them every frame.
		float[] light_spec_pow = {1.0f, 1.0f, 1.0f, 128.0f};
		float[] light_pos = {0.0f, 0.0f, 0.0f};
		float[] Camera_pos = {0.0f, 0.0f, 0.0f};
		
		GLES30.glUseProgram(pointlight_shader);
	    GLES30.glUniform4fv(pix_Dif_Dist_uLoc, 1,  light_dif_range, 0);
	    GLES30.glUniform4fv(pix_Spec_Pow_uLoc, 1, light_spec_pow, 0);
	    GLES30.glUniform3fv(pix_Light_Pos_uLoc, 1, light_pos, 0);
	    GLES30.glUniform3fv(pix_Camera_Pos_uLoc, 1, Camera_pos, 0);
		
		// Builds the menu texture with a full mipmap chain, which its mipmapped minification
		// filter needs.
		MenuTexture =  loadPow2Texture(gl, context, R.raw.menu);
		
		GLES30.glEnable(GLES30.GL_TEXTURE_2D);
		
		// Blocks until LoadThread finishes, because the collider loop below reads Dice[4] and
		// Dice[5], which that task fills.
		try {
			loading.get();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		} catch (ExecutionException e1) {
			e1.printStackTrace();
		}
		
		// Reads each hull as consecutive xyz triples with absolute get(), so the buffer's position
		// does not matter. Its capacity must be a multiple of 3.
		for(int d = 0; d < 6; d++)
		{
			FloatBuffer v = Dice[d].getHull();
			int num = v.capacity();
			ObjectArrayList<Vector3f> die_verts = new ObjectArrayList<Vector3f>();
			for(i = 0; i < num; i+=3)
			{
				die_verts.add(new Vector3f(v.get(i+0), v.get(i+1), v.get(i+2)));
			}
			dice_colliders[d] = new ConvexHullShape(die_verts);
		}
		
		//the next few commands set up the physics engine
		collisionConfiguration = new DefaultCollisionConfiguration();
		dispatcher = new CollisionDispatcher(collisionConfiguration);
		broadphase = new DbvtBroadphase();
		solver = new SequentialImpulseConstraintSolver();
		dynamicsWorld = new DiscreteDynamicsWorld(dispatcher, broadphase, solver, collisionConfiguration);
		isinit = false; // the new world has no walls yet
		// Gravity starts at zero; PhysicsThread sets it each step from the accelerometer.
		dynamicsWorld.setGravity(new Vector3f(0.0f, 0.0f, 0.0f));
		
		// All six bodies are built at the start, but only die_body is in the world at any moment.
		// The menu switch removes one body and adds the next.
		for(int d = 0; d < 6; d++)
		{
			// die dynamic rigid body
			Transform die_startTransform = new Transform();
			die_startTransform.setIdentity();
			// The die starts at z = -29, between the back wall at -32 and the box center at -26.
			die_startTransform.origin.set(0.0f, 0.0f, -29.0f);
	
			// A mass above zero makes the body dynamic. calculateLocalInertia then derives the
			// inertia from the hull's shape.
			float diemass = .1f;
	 
			Vector3f dielocalInertia = new Vector3f(0.0f,0.0f,0.0f);
			dice_colliders[d].calculateLocalInertia(diemass, dielocalInertia);
			
			DefaultMotionState die_motion_state = new DefaultMotionState(die_startTransform);
			dice_bodies[d] = new RigidBody(new RigidBodyConstructionInfo(diemass, die_motion_state, dice_colliders[d], dielocalInertia));
			// Bullet combines friction and restitution by multiplying the two bodies' values, so
			// against the walls (1.0 each) the die's 0.3 is what takes effect.
			dice_bodies[d].setFriction(.3f);
			dice_bodies[d].setRestitution(.3f);
			// Below 0.2 linear and 0.25 angular speed the body may go to sleep. PhysicsThread watches
			// for that through isActive().
			dice_bodies[d].setSleepingThresholds(0.2f, 0.25f);
		}
		
		// Both arrays stay zero until new sensor readings are written in. Until then PhysicsThread
		// computes zero gravity.
		accel[0] = 0.0f; accel[1] = 0.0f; accel[2] = 0.0f;
		prev_accel[0] = 0.0f; prev_accel[1] = 0.0f; prev_accel[2] = 0.0f;
			
		// Menu die orientation starts as the identity, a zero-angle turn about z.
		menu_die_mat = new Matrix3f();
		menu_die_mat.setIdentity();
		menu_die_quat = new Quat4f();
		QuaternionUtil.setRotation(menu_die_quat, new Vector3f(0.0f, 0.0f, 1.0f), 0.0f);
		
		// dX and dY fall in [-5, 5). They are the menu die's spin rates, and their direction also
		// seeds the hue choice below.
		dX = 10.0f*(fr.nextFloat() - 0.5f);
		dY = 10.0f*(fr.nextFloat() - 0.5f);
		
		light_netacceleration = new Vector3f(0.0f,0.0f,0.0f);
		light_velocity = new Vector3f(0.0f,0.0f,0.0f);
		light_position = new Vector3f(0.0f,0.0f,-20.0f);
		light_anchor_position = new Vector3f(0.0f,0.0f,-20.0f);
		spring_constant = 0.9f;
		
		// Must run before initColorWheel, which blends with sat_ratio and bri_ratio. Inputs in
		// [0.5, 1) map to X in [0, 0.8] and to ratios in [0.5, 1].
		initColorBars(0.5f + fr.nextFloat()*0.5f, 0.5f + fr.nextFloat()*0.5f, true);
		initColorBars(0.5f + fr.nextFloat()*0.5f, 0.5f + fr.nextFloat()*0.5f, false);
		    		    
		// normalise() makes the vector unit length, which initColorWheel requires. Numbers get
		// this direction's hue and the body gets the opposite one, 180° apart on the wheel.
		Vector2f randvec = new Vector2f(dX, dY);
		randvec.normalise();
		
		initColorWheel(randvec, false);
		// The body-color call comes last, so when setup finishes the final_ fields point at the
		// body-color set.
		randvec.negate();
		initColorWheel(randvec, true);
		
		// Yields a die index from 0 to 5, used for all three mesh arrays and the body array.
		selection = fr.nextInt(100);
		selection %= 6;
		Die = numberedDice[selection];
		shadowDie = Dice[selection];
		numberDie = diceNumbers[selection];
		
		// Only the selected body is added. The other five stay out of the world until chosen.
		die_body = dice_bodies[selection];
		dynamicsWorld.addRigidBody(die_body);
		// Set last, after every field above is ready.
		loaded = true;
	}
	
	/**
	 * Returns the magnitude. Zero and -0.0 take the first branch and come back as 0.0.
	 */
	public float abs(float a)
	{
		if(a <= 0.0)
		{
			return 0.0f - a;
		}
		else
		{
			return a;
		}
	}

	/**
	 * The roll branch draws the box, five planar shadows, the die and its numbers, then the Roll
	 * and Exit corner buttons, and launches the next physics step. The menu branch spins the
	 * preview die and draws it, the four buttons, the color wheel, both bars and three selector
	 * discs. It runs no physics.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
       // Store Matrices
		Matrix4f m = new Matrix4f();
		Matrix4f v = new Matrix4f();
		Matrix4f p = new Matrix4f();
		Matrix4f r = new Matrix4f();

		float[] light_dif_range;
        
		// The clear color is whatever was last set. The menu branch sets 0.05 grey and it stays in
		// effect here.
		GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
		
		if(!is_menu)
		{	
			// AsyncTask.get() waits for the step started last frame, so die_body is read only
			// after stepping ends. Setting physics to null stops the next frame from waiting
			// again.
			if(physics != null)
			{
				try {
					physics.get();
					physics = null;
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
			
			// Copies the body's current pose out of the motion state for drawing.
			Transform die_trans = new Transform();
			die_body.getWorldTransform(die_trans);
	        
			GLES30.glUseProgram(pointlight_shader);
			
			die_world.loadTranslate(2.6f, 0.0f, -ztrans);
			
			javax.vecmath.Matrix4f world = new javax.vecmath.Matrix4f();
			die_trans.getMatrix(world);
			
			// javax fields are mRowCol and set takes (column, row), so each line copies one
			// column. die_world ends up as the full physics transform, translation included.
			die_world.set(0,0,world.m00); die_world.set(0,1,world.m10); die_world.set(0,2,world.m20); die_world.set(0,3,world.m30);
			die_world.set(1,0,world.m01); die_world.set(1,1,world.m11); die_world.set(1,2,world.m21); die_world.set(1,3,world.m31);
			die_world.set(2,0,world.m02); die_world.set(2,1,world.m12); die_world.set(2,2,world.m22); die_world.set(2,3,world.m32);
			die_world.set(3,0,world.m03); die_world.set(3,1,world.m13); die_world.set(3,2,world.m23); die_world.set(3,3,world.m33);
			// r keeps the die's model matrix for the shadow, body and number draws below.
			r.load(die_world); 
			
			//when color is set, it replaces the diffuse color of the light used for the box
			float[] col = color.get();
			// The fourth entry is the light range, 35 here against 20 at setup.
			light_dif_range = new float[] {1.0f, 1.0f, 1.0f, 35.0f};
			// color is an AtomicReference so another thread can hand over a color. null keeps the
			// box light white.
			if(col != null)
			{
				light_dif_range[0] = col[0];  light_dif_range[1] = col[1];  light_dif_range[2] = col[2]; 
			}				
			
			float[] light_spec_pow = {1.0f, 1.0f, 1.0f, 128.0f};
			float[] light_pos = {light_position.x, light_position.y, light_position.z};
			float[] Camera_pos = {0.0f, 0.0f, 0.0f};
			
			GLES30.glUseProgram(pointlight_shader);
		    GLES30.glUniform4fv(pix_Dif_Dist_uLoc, 1,  light_dif_range, 0);
		    GLES30.glUniform4fv(pix_Spec_Pow_uLoc, 1, light_spec_pow, 0);
		    GLES30.glUniform3fv(pix_Light_Pos_uLoc, 1, light_pos, 0);
		    GLES30.glUniform3fv(pix_Camera_Pos_uLoc, 1, Camera_pos, 0);
			
		    // Box model = translation to z -26 × BoxScale, so the box stretches with the screen
		    // aspect set in onSurfaceChanged.
		    m.load(box_world);
		    m.multiply(BoxScale);
		    v.load(view);
		    p.load(proj);
		    
		    // view holds the camera's own transform, so it is inverted to get the view matrix. MVP
		    // = proj × view⁻¹ × model, because multiply() post-multiplies.
		    v.inverse();
		    v.multiply(m);
		    p.multiply(v);

		    // The model matrix goes up separately so the shader can light in world space, while
		    // MVP positions the vertex.
		    GLES30.glUniformMatrix4fv(vert_M_uLoc, 1, false, m.getArray(), 0);
			GLES30.glUniformMatrix4fv(vert_MVP_uLoc, 1, false, p.getArray(), 0);

			FloatBuffer vb2 = Box.getVertexPosArray();
			FloatBuffer nb2 = Box.getVertexNormalArray();
		    FloatBuffer uvb2 = Box.getVertexUVArray();
		    IntBuffer ib2 = Box.getIndexArray();
		    
		    // Strides 12 and 8 are tightly packed float3 and float2 data.
		    GLES30.glEnableVertexAttribArray(0);
	        GLES30.glVertexAttribPointer(vert_pos_aLoc,3,GLES30.GL_FLOAT,false,12,vb2);
		    GLES30.glEnableVertexAttribArray(1);
		   	GLES30.glVertexAttribPointer(vert_norm_aLoc,3,GLES30.GL_FLOAT,false,12,nb2);
		   	GLES30.glEnableVertexAttribArray(2);
		   	GLES30.glVertexAttribPointer(vert_uv_aLoc,2,GLES30.GL_FLOAT,false,8,uvb2);

		   	GLES30.glDrawElements(GLES30.GL_TRIANGLES, Box.getIndexCount(), GLES30.GL_UNSIGNED_INT, ib2);

	        // The die body is lit with the body color after saturation and brightness, so the
	        // brightness_selected choice tints the die.
	        light_dif_range = new float[] {brightness_selected.x, brightness_selected.y, brightness_selected.z, 35.0f};
			light_spec_pow = new float[] {1.0f, 1.0f, 1.0f, 128.0f};
			light_pos = new float[]{light_position.x, light_position.y, light_position.z};
			Camera_pos = new float[]{0.0f, 0.0f, 0.0f};
			
			FloatBuffer vb = null;
			IntBuffer ib = null;
			// The shadow pass feeds positions only, since the flattened hull needs no normals or
			// UVs.
			GLES30.glUseProgram(shadow_shader);
		    vb = shadowDie.getVertexPosArray();
		    FloatBuffer nb = shadowDie.getVertexNormalArray();
		    FloatBuffer uvb = shadowDie.getVertexUVArray();
		    ib = shadowDie.getIndexArray();
		    
		    GLES30.glEnableVertexAttribArray(0);
			GLES30.glVertexAttribPointer(shadow_pos_aLoc,3,GLES30.GL_FLOAT,false,12,vb);

		    float[] n = new float[3];

		    //Here we are drawing the shadows
		    for(int i = 0; i < 5; i++)
		    {
				// For planes 0 to 4 (floor, ceiling, both sides and back) the hull is flattened
				// from the light onto that plane. Plane 5, at z = -20.8, gets no shadow.
				n[0] = plane_normal[i].x; n[1] = plane_normal[i].y; n[2] = plane_normal[i].z; 
				// D = -plane_d - 0.01 moves the target plane 0.01 along its inward normal, off the
				// wall surface, so the shadow does not share the wall's depth.
				Matrix4f s = shadowproj(-plane_d[i]-0.01f, n, light_pos);
				// Shadow model = flatten × die pose, so the die is posed first and then squashed
				// onto the plane.
				s.multiply(r);
				v.load(view);
				p.load(proj);
				v.inverse();
				v.multiply(s);
				p.multiply(v);
				GLES30.glUniformMatrix4fv(shadow_MVP_uLoc, 1, false, p.getArray(), 0);
				GLES30.glDrawElements(GLES30.GL_TRIANGLES, shadowDie.getIndexCount(), GLES30.GL_UNSIGNED_INT, ib);
			}
		    
		    vb = Die.getVertexPosArray();
		    nb = Die.getVertexNormalArray();
		    uvb = Die.getVertexUVArray();
		    ib = Die.getIndexArray();

		    GLES30.glEnableVertexAttribArray(0);
			GLES30.glVertexAttribPointer(shadow_pos_aLoc,3,GLES30.GL_FLOAT,false,12,vb);

		    GLES30.glUseProgram(pointlight_shader);
		    GLES30.glUniform4fv(pix_Dif_Dist_uLoc, 1,  light_dif_range, 0);
		    GLES30.glUniform4fv(pix_Spec_Pow_uLoc, 1, light_spec_pow, 0);
		    GLES30.glUniform3fv(pix_Light_Pos_uLoc, 1, light_pos, 0);
		    GLES30.glUniform3fv(pix_Camera_Pos_uLoc, 1, Camera_pos, 0);

		    v.load(view);
		    p.load(proj);
		    v.inverse();
		    v.multiply(r);
		    p.multiply(v);

		    // Same pose r as the shadows. The full MVP is rebuilt because p and v were changed
		    // inside the shadow loop.
		    GLES30.glUniformMatrix4fv(vert_M_uLoc, 1, false, r.getArray(), 0);
			GLES30.glUniformMatrix4fv(vert_MVP_uLoc, 1, false, p.getArray(), 0);
			GLES30.glEnableVertexAttribArray(0);
			GLES30.glVertexAttribPointer(vert_pos_aLoc,3,GLES30.GL_FLOAT,false,12,vb);
		    GLES30.glEnableVertexAttribArray(1);
		   	GLES30.glVertexAttribPointer(vert_norm_aLoc,3,GLES30.GL_FLOAT,false,12,nb);
		   	GLES30.glEnableVertexAttribArray(2);
		   	GLES30.glVertexAttribPointer(vert_uv_aLoc,2,GLES30.GL_FLOAT,false,8,uvb);

		   	GLES30.glDrawElements(GLES30.GL_TRIANGLES, Die.getIndexCount(), GLES30.GL_UNSIGNED_INT, ib);

		   	vb = numberDie.getVertexPosArray();
		    nb = numberDie.getVertexNormalArray();
		    uvb = numberDie.getVertexUVArray();
		    ib = numberDie.getIndexArray();
		    
		    GLES30.glEnableVertexAttribArray(0);
			GLES30.glVertexAttribPointer(shadow_pos_aLoc,3,GLES30.GL_FLOAT,false,12,vb);

		    // The numbers get the number color as diffuse, so they contrast with the body color
		    // drawn just before.
		    light_dif_range = new float[] {number_brightness_selected.x, number_brightness_selected.y, number_brightness_selected.z, 35.0f};
			GLES30.glUniform4fv(pix_Dif_Dist_uLoc, 1,  light_dif_range, 0);

		   	GLES30.glUseProgram(pointlight_shader);
		    GLES30.glUniform4fv(pix_Spec_Pow_uLoc, 1, light_spec_pow, 0);
		    GLES30.glUniform3fv(pix_Light_Pos_uLoc, 1, light_pos, 0);
		    GLES30.glUniform3fv(pix_Camera_Pos_uLoc, 1, Camera_pos, 0);

		    v.load(view);
		    p.load(proj);
		    v.inverse();
		    v.multiply(r);
		    p.multiply(v);

		    GLES30.glUniformMatrix4fv(vert_M_uLoc, 1, false, r.getArray(), 0);
			GLES30.glUniformMatrix4fv(vert_MVP_uLoc, 1, false, p.getArray(), 0);
			GLES30.glEnableVertexAttribArray(0);
			GLES30.glVertexAttribPointer(vert_pos_aLoc,3,GLES30.GL_FLOAT,false,12,vb);
		    GLES30.glEnableVertexAttribArray(1);
		   	GLES30.glVertexAttribPointer(vert_norm_aLoc,3,GLES30.GL_FLOAT,false,12,nb);
		   	GLES30.glEnableVertexAttribArray(2);
		   	GLES30.glVertexAttribPointer(vert_uv_aLoc,2,GLES30.GL_FLOAT,false,8,uvb);

		   	GLES30.glDrawElements(GLES30.GL_TRIANGLES, numberDie.getIndexCount(), GLES30.GL_UNSIGNED_INT, ib);
		   	
		   	// The buttons are drawn in a square viewport the width of the screen at its top: y
		   	// starts at height - width and the side is width.
		   	GLES30.glUseProgram(menu_shader);
			GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, MenuTexture);
			// Example: a 1080×1920 surface gives a viewport from y 840 to 1920.
			GLES30.glViewport(0, screen_height-screen_width, screen_width, screen_width);
		
		    GLES30.glEnableVertexAttribArray(0);
		    GLES30.glVertexAttribPointer(menuv_pos_aLoc, 3, GLES30.GL_FLOAT, false, 12, Menu_Verts);
		    GLES30.glEnableVertexAttribArray(1);
		    GLES30.glVertexAttribPointer(menuv_uv_aLoc, 2, GLES30.GL_FLOAT, false, 8, Menu_TexCoords);
		    // The active and inactive colors go to the menu shader; the brush alpha RollSelected
		    // is the button's selection state.
		    GLES30.glUniform4f(menup_activecol_uLoc, 0.0f, 0.0f, 1.0f, 1.0f);
		    GLES30.glUniform4f(menup_inactivecol_uLoc, 1.0f, 1.0f, 1.0f, 1.0f);
		    GLES30.glUniform4f(menup_brushcolor_uLoc, 1.0f, 1.0f, 1.0f, RollSelected);
		    Menu_Indices.position(0);
		    // Offset 0 is the top-right corner triangle (Roll). Three indices draw one triangle,
		    // and the rewind leaves position 0 for the next user.
		    GLES30.glDrawElements(GLES30.GL_TRIANGLES, 3, GLES30.GL_UNSIGNED_INT, Menu_Indices);
		    Menu_Indices.rewind();
		    
		    GLES30.glUniform4f(menup_activecol_uLoc, 1.0f, 0.0f, 0.0f, 1.0f);
		    GLES30.glUniform4f(menup_inactivecol_uLoc, 1.0f, 1.0f, 1.0f, 1.0f);
		    GLES30.glUniform4f(menup_brushcolor_uLoc, 1.0f, 1.0f, 1.0f, ExitSelected);
		    Menu_Indices.position(3);
		    GLES30.glDrawElements(GLES30.GL_TRIANGLES, 3, GLES30.GL_UNSIGNED_INT, Menu_Indices);
		    Menu_Indices.rewind();
		    
		    // The full-screen viewport comes back before the next frame's world draw.
		    GLES30.glViewport(0, 0, screen_width, screen_height);
		    
			// The menu branch replaces proj with a 15° square projection, so the roll projection
			// is rebuilt here as in onSurfaceChanged.
			proj.loadPerspective(30.0f,  (float)screen_width/(float)screen_height, 15.75f, 100.0f);
		    
			// Starts the next physics step while GL finishes this frame. The next call to
			// onDrawFrame waits for it before reading die_body.
			physics = (PhysicsThread) new PhysicsThread().execute("");
		}
		else
		{
			if(physics != null)
			{
				try {
					physics.get();
					physics = null;
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
			
			// Moves to the next die and wraps 5 to 0. The old body leaves the world before the new
			// one joins, so the world never holds two dice.
			if(trigger_die_switch)
			{
				selection++;
				if(selection > 5){selection = 0;}
				// The new body keeps the pose and velocity it had when it was last removed.
				dynamicsWorld.removeRigidBody(die_body);
				Die = numberedDice[selection];
				shadowDie = Dice[selection];
				numberDie = diceNumbers[selection];
				die_body = dice_bodies[selection];
				dynamicsWorld.addRigidBody(die_body);
				trigger_die_switch = false;
			}
			
			// Bullet's Clock counts microseconds, and any frame over 50 ms counts as 16 ms.
			// PhysicsThread resets the same timer, so each reading covers the time since the last
			// reset by either side.
			dt = (float) timer.getTimeMicroseconds();
		 	timer.reset();
		 	if(dt/1000000.0f > (1.0f/20.0f))
		 	{
		 		dt = 16000.001f; //clamp the time step after a long frame
		 	}
		 	
		 	//the clear color from color is overridden right after by the fixed menu background
		 	float[] col = color.get();
		 	if(col != null)
		 	{
		 		GLES30.glClearColor(col[0] ,col[1], col[2], 1.0f);
		 	}
		 	
		 	GLES30.glClearColor(0.05f ,0.05f, 0.05f, 1.0f);
			// Color was already cleared at the top of the frame, so only depth is cleared again
			// here.
			GLES30.glClear(GLES30.GL_DEPTH_BUFFER_BIT);
			
			float[] light_spec_pow = new float[] {1.0f, 1.0f, 1.0f, 128.0f};
			float[] light_pos = new float[]{light_position.x, light_position.y, light_position.z};
			float[] Camera_pos = new float[]{0.0f, 0.0f, 0.0f};
			
			GLES30.glUseProgram(pointlight_shader); //specular and positional values are common across all pixel shaders.
			GLES30.glUniform4fv(pix_Spec_Pow_uLoc, 1, light_spec_pow, 0);
			GLES30.glUniform3fv(pix_Light_Pos_uLoc, 1, light_pos, 0);
			GLES30.glUniform3fv(pix_Camera_Pos_uLoc, 1, Camera_pos, 0);
			
			rot += dt*0.0001f;
			
			// When menu_die_controlled is false, the preview die spins by itself at a rate set by
			// dX and dY. The turn per frame is not scaled by dt.
			if(!menu_die_controlled)
			{
				Quat4f q = new Quat4f();
				// Adds a small yaw and pitch each frame. Example: dX = 5 gives -0.05 rad of yaw
				// per frame.
				QuaternionUtil.setEuler(q, -dX*0.01f, -dY*0.01f, 0.0f);
				menu_die_quat.mul(q);
				menu_die_quat.normalize();
				// Renormalizing stops rounding error from piling up over repeated multiplications,
				// so the quaternion stays a pure rotation.
				MatrixUtil.setRotation(menu_die_mat, menu_die_quat);
		
				// Resets the 4×4 so its translation and bottom row come out as identity, and only
				// the 3×3 block is filled.
				menu_die_rotation.loadIdentity();
				float[] ar = menu_die_rotation.getArray();
				// The row-major 3×3 fields go into column-major slots, so menu_die_rotation holds
				// the transpose of menu_die_mat.
				ar[0] = menu_die_mat.m00;  ar[1] = menu_die_mat.m01;  ar[2] = menu_die_mat.m02;
				ar[4] = menu_die_mat.m10;  ar[5] = menu_die_mat.m11;  ar[6] = menu_die_mat.m12;
				ar[8] = menu_die_mat.m20;  ar[9] = menu_die_mat.m21;  ar[10] = menu_die_mat.m22;
				
				// Keeps the spin speed |(dX, dY)| between 5 and 6. Above 6 it shrinks and below 5
				// it grows, each time by 0.001·dt/300 of its value.
				Vector3f dampen = new Vector3f(dX, dY, 0.0f);
				float mag = dampen.length();
				
				Random fr = new Random();
				// A zero speed would stay zero forever, so it is reseeded with small random
				// components in [-0.5, 0.5).
				if(mag == 0.0f)
				{
					dX = fr.nextFloat()-0.5f;
					dY = fr.nextFloat()-0.5f;
				}
				else if(mag > 6.0f)
				{
					// Example: dt = 16000 µs gives 0.001·16000/300 ≈ 0.053, so the speed drops
					// about 5.3% this frame.
					dampen.scale(0.001f);
					dX -= dampen.x*dt/300.0f;
					dY -= dampen.y*dt/300.0f;
				}
				else if(mag < 5.0f)
				{
					// Same factor upward. A speed of 4 becomes about 4.21 at dt = 16000 µs.
					dampen.scale(0.001f);
					dX += dampen.x*dt/300.0f;
					dY += dampen.y*dt/300.0f;
				}
			}
			
			// The preview die is drawn into the top square, the same area as the buttons and the
			// color wheel.
			GLES30.glViewport(0, screen_height-screen_width, screen_width, screen_width);
			
			// Aspect 1 matches the square viewport, and the narrow 15° view makes the die at z -30
			// fill most of it.
			proj.loadPerspective(15.0f, 1.0f, 0.5f, 100.0f); //this renders the die rotating in the square at the top of the screen
			
			light_dif_range = new float[] {brightness_selected.x, brightness_selected.y, brightness_selected.z, 35.0f};
			
			GLES30.glUniform4fv(pix_Dif_Dist_uLoc, 1,  light_dif_range, 0);
			
			FloatBuffer vb = Die.getVertexPosArray();
		    FloatBuffer nb = Die.getVertexNormalArray();
		    FloatBuffer uvb = Die.getVertexUVArray();
		    IntBuffer ib = Die.getIndexArray();
		 
		    GLES30.glEnableVertexAttribArray(0);
			GLES30.glVertexAttribPointer(shadow_pos_aLoc,3,GLES30.GL_FLOAT,false,12,vb);
			// The preview die sits 30 units in front of the menu camera, turned by the accumulated
			// spin.
			r.loadIdentity();
			r.translate(0.0f, 0.0f, -30.0f);
			r.multiply(menu_die_rotation);
			
			// menu_view is an identity translation, so its inverse leaves r unchanged.
			v.load(menu_view);
			p.load(proj);
		    v.inverse();
		    v.multiply(r);
		    p.multiply(v);
		    
		    GLES30.glUniformMatrix4fv(vert_M_uLoc, 1, false, r.getArray(), 0);
			GLES30.glUniformMatrix4fv(vert_MVP_uLoc, 1, false, p.getArray(), 0);

		    GLES30.glEnableVertexAttribArray(0);
			GLES30.glVertexAttribPointer(vert_pos_aLoc,3,GLES30.GL_FLOAT,false,12,vb);
		    GLES30.glEnableVertexAttribArray(1);
		   	GLES30.glVertexAttribPointer(vert_norm_aLoc,3,GLES30.GL_FLOAT,false,12,nb);
		   	GLES30.glEnableVertexAttribArray(2);
		   	GLES30.glVertexAttribPointer(vert_uv_aLoc,2,GLES30.GL_FLOAT,false,8,uvb);

		   	GLES30.glDrawElements(GLES30.GL_TRIANGLES, Die.getIndexCount(), GLES30.GL_UNSIGNED_INT, ib);
		   	
		   	light_dif_range = new float[] {number_brightness_selected.x, number_brightness_selected.y, number_brightness_selected.z, 35.0f};
			GLES30.glUniform4fv(pix_Dif_Dist_uLoc, 1,  light_dif_range, 0);
		   	
		   	vb = numberDie.getVertexPosArray();
		    nb = numberDie.getVertexNormalArray();
		    uvb = numberDie.getVertexUVArray();
		    ib = numberDie.getIndexArray();

		    GLES30.glEnableVertexAttribArray(0);
			GLES30.glVertexAttribPointer(shadow_pos_aLoc,3,GLES30.GL_FLOAT,false,12,vb);

			r.loadIdentity();
			r.translate(0.0f, 0.0f, -30.0f);
			r.multiply(menu_die_rotation);
			
			v.load(menu_view);
			p.load(proj);
		    v.inverse();
		    v.multiply(r);
		    p.multiply(v);
		    
		    GLES30.glUniformMatrix4fv(vert_M_uLoc, 1, false, r.getArray(), 0);
			GLES30.glUniformMatrix4fv(vert_MVP_uLoc, 1, false, p.getArray(), 0);

		    GLES30.glEnableVertexAttribArray(0);
			GLES30.glVertexAttribPointer(vert_pos_aLoc,3,GLES30.GL_FLOAT,false,12,vb);
		    GLES30.glEnableVertexAttribArray(1);
		   	GLES30.glVertexAttribPointer(vert_norm_aLoc,3,GLES30.GL_FLOAT,false,12,nb);
		   	GLES30.glEnableVertexAttribArray(2);
		   	GLES30.glVertexAttribPointer(vert_uv_aLoc,2,GLES30.GL_FLOAT,false,8,uvb);

		   	GLES30.glDrawElements(GLES30.GL_TRIANGLES, numberDie.getIndexCount(), GLES30.GL_UNSIGNED_INT, ib);
		   	
			// The menu texture's corner triangles are drawn over the preview die in the same top
			// square.
			GLES30.glUseProgram(menu_shader);
			GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, MenuTexture);
			GLES30.glViewport(0, screen_height-screen_width, screen_width, screen_width);
			
			GLES30.glEnableVertexAttribArray(0);
		    GLES30.glVertexAttribPointer(menuv_pos_aLoc, 3, GLES30.GL_FLOAT, false, 12, Menu_Verts);
		    GLES30.glEnableVertexAttribArray(1);
		    GLES30.glVertexAttribPointer(menuv_uv_aLoc, 2, GLES30.GL_FLOAT, false, 8, Menu_TexCoords);
		    
		    // The color-toggle button at offset 9 (bottom-right) shows the body color as active
		    // and the number color as inactive, with the brush color set to whichever set final_
		    // points at.
		    GLES30.glUniform4f(menup_activecol_uLoc, brightness_selected.x, brightness_selected.y, brightness_selected.z, 1.0f);
		    GLES30.glUniform4f(menup_inactivecol_uLoc, number_brightness_selected.x, number_brightness_selected.y, number_brightness_selected.z, 1.0f);
		    GLES30.glUniform4f(menup_brushcolor_uLoc, final_brightness_selected.x, final_brightness_selected.y, final_brightness_selected.z, ColorToggleSelected);
		    // Offset 9 is triangle (1,0,7), the bottom-right corner.
		    Menu_Indices.position(9);
		    GLES30.glDrawElements(GLES30.GL_TRIANGLES, 3, GLES30.GL_UNSIGNED_INT, Menu_Indices);
		    Menu_Indices.rewind();
		    
		    GLES30.glUniform4f(menup_activecol_uLoc, 0.0f, 0.0f, 1.0f, 1.0f);
		    GLES30.glUniform4f(menup_inactivecol_uLoc, 1.0f, 1.0f, 1.0f, 1.0f);
		    GLES30.glUniform4f(menup_brushcolor_uLoc, 1.0f, 1.0f, 1.0f, RollSelected);
		    Menu_Indices.position(0);
		    GLES30.glDrawElements(GLES30.GL_TRIANGLES, 3, GLES30.GL_UNSIGNED_INT, Menu_Indices);
		    Menu_Indices.rewind();
		
		    GLES30.glUniform4f(menup_activecol_uLoc, 1.0f, 0.0f, 0.0f, 1.0f);
		    GLES30.glUniform4f(menup_inactivecol_uLoc, 1.0f, 1.0f, 1.0f, 1.0f);
		    GLES30.glUniform4f(menup_brushcolor_uLoc, 1.0f, 1.0f, 1.0f, ExitSelected);
		    Menu_Indices.position(3);
		    GLES30.glDrawElements(GLES30.GL_TRIANGLES, 3, GLES30.GL_UNSIGNED_INT, Menu_Indices);
		    Menu_Indices.rewind();
		    
		    GLES30.glUniform4f(menup_activecol_uLoc, brightness_selected.x, brightness_selected.y, brightness_selected.z, 1.0f);
		    GLES30.glUniform4f(menup_inactivecol_uLoc, number_brightness_selected.x, number_brightness_selected.y, number_brightness_selected.z, 1.0f);
		    GLES30.glUniform4f(menup_brushcolor_uLoc, final_brightness_selected.x, final_brightness_selected.y, final_brightness_selected.z, SwitchSelected);
		    // Offset 6 is triangle (3,2,1), the bottom-left corner, used for the die-switch
		    // button.
		    Menu_Indices.position(6);
		    GLES30.glDrawElements(GLES30.GL_TRIANGLES, 3, GLES30.GL_UNSIGNED_INT, Menu_Indices);
		    Menu_Indices.rewind();
		    
		    GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);
			GLES30.glEnable(GLES30.GL_BLEND);
		    // The color wheel uses per-vertex color with no lighting or texture.
		    GLES30.glUseProgram(vcolor_shader);
			GLES30.glViewport(0, screen_height-screen_width, screen_width, screen_width);
			
			GLES30.glEnableVertexAttribArray(0);
		    GLES30.glVertexAttribPointer(vcolor_pos_aLoc, 3, GLES30.GL_FLOAT, false, 12, Color_Wheel_Verts);
		    GLES30.glEnableVertexAttribArray(1);
		    GLES30.glVertexAttribPointer(vcolor_color_aLoc, 3, GLES30.GL_FLOAT, false, 12, Color_Wheel_Colors);
		    // 6000 indices cover all 1000 ring quads.
		    GLES30.glDrawElements(GLES30.GL_TRIANGLES, 6000, GLES30.GL_UNSIGNED_INT, Color_Wheel_Indices);
		    
		    // The bars go in a second screen-wide square directly under the first. Example:
		    // 1080×1920 gives y 840 - 1080 = -240, so the square runs from -240 to 840 and part of
		    // it is off-screen.
		    GLES30.glViewport(0, screen_height-screen_width-screen_width, screen_width, screen_width);

		    GLES30.glEnableVertexAttribArray(0);
		    GLES30.glVertexAttribPointer(vcolor_pos_aLoc, 3, GLES30.GL_FLOAT, false, 12, Saturation_Bar_Verts);
		    GLES30.glEnableVertexAttribArray(1);
		    // Vertices 0 and 1 are the bar's right end. They get the pure picked hue, and the left
		    // end stays white. Absolute put() does not move the position.
		    Saturation_Bar_Colors.put(0, final_color_selected.x); Saturation_Bar_Colors.put(1, final_color_selected.y); Saturation_Bar_Colors.put(2, final_color_selected.z);
		    Saturation_Bar_Colors.put(3, final_color_selected.x); Saturation_Bar_Colors.put(4, final_color_selected.y); Saturation_Bar_Colors.put(5, final_color_selected.z);
		    Saturation_Bar_Colors.rewind();

		    GLES30.glVertexAttribPointer(vcolor_color_aLoc, 3, GLES30.GL_FLOAT, false, 12, Saturation_Bar_Colors);
		    GLES30.glDrawElements(GLES30.GL_TRIANGLES, 6, GLES30.GL_UNSIGNED_INT, Color_Bar_Indices);

		    GLES30.glEnableVertexAttribArray(0);
		    GLES30.glVertexAttribPointer(vcolor_pos_aLoc, 3, GLES30.GL_FLOAT, false, 12, Brightness_Bar_Verts);
		    GLES30.glEnableVertexAttribArray(1);
		    // The brightness bar's right end gets the saturated color, so the bar shows that color
		    // fading to black on the left.
		    Brightness_Bar_Colors.put(0, final_saturation_selected.x); Brightness_Bar_Colors.put(1, final_saturation_selected.y); Brightness_Bar_Colors.put(2, final_saturation_selected.z);
		    Brightness_Bar_Colors.put(3, final_saturation_selected.x); Brightness_Bar_Colors.put(4, final_saturation_selected.y); Brightness_Bar_Colors.put(5, final_saturation_selected.z);
		    GLES30.glVertexAttribPointer(vcolor_color_aLoc, 3, GLES30.GL_FLOAT, false, 12, Brightness_Bar_Colors);
		    GLES30.glDrawElements(GLES30.GL_TRIANGLES, 6, GLES30.GL_UNSIGNED_INT, Color_Bar_Indices);

		    GLES30.glViewport(0, screen_height-screen_width, screen_width, screen_width);
		    
		    // Draws the hue marker disc at the selected position in the top square, filled with
		    // the selected hue. uPosVec receives the marker position.
		    GLES30.glUseProgram(disccolor_shader);
			GLES30.glUniform4f(disccolor_position_uLoc, final_color_selection_position.x, final_color_selection_position.y, final_color_selection_position.z, final_color_selection_position.w);
			GLES30.glUniform4f(disccolor_color_uLoc, final_color_selected.x, final_color_selected.y, final_color_selected.z, final_color_selected.w);
			
			vb = Disc_Selector.getVertexPosArray();
		    ib = Disc_Selector.getIndexArray();
		    
		    GLES30.glEnableVertexAttribArray(0);
			GLES30.glVertexAttribPointer(disccolor_vertpos_aLoc,3,GLES30.GL_FLOAT,false,12,vb);

			GLES30.glDrawElements(GLES30.GL_TRIANGLES, Disc_Selector.getIndexCount(), GLES30.GL_UNSIGNED_INT, ib);
			
			// The saturation and brightness markers are drawn in the lower square, where the bars
			// are.
			GLES30.glViewport(0, screen_height-screen_width-screen_width, screen_width, screen_width);
		    
		    GLES30.glUseProgram(disccolor_shader);
			GLES30.glUniform4f(disccolor_position_uLoc, final_saturation_selection_position.x, final_saturation_selection_position.y, final_saturation_selection_position.z, final_saturation_selection_position.w);
			GLES30.glUniform4f(disccolor_color_uLoc, final_saturation_selected.x, final_saturation_selected.y, final_saturation_selected.z, final_saturation_selected.w);
			
			vb = Disc_Selector.getVertexPosArray();
		    ib = Disc_Selector.getIndexArray();
		    
		    GLES30.glEnableVertexAttribArray(0);
			GLES30.glVertexAttribPointer(disccolor_vertpos_aLoc,3,GLES30.GL_FLOAT,false,12,vb);

			GLES30.glDrawElements(GLES30.GL_TRIANGLES, Disc_Selector.getIndexCount(), GLES30.GL_UNSIGNED_INT, ib);
			
			GLES30.glViewport(0, screen_height-screen_width-screen_width, screen_width, screen_width);
		    
		    GLES30.glUseProgram(disccolor_shader);
			GLES30.glUniform4f(disccolor_position_uLoc, final_brightness_selection_position.x, final_brightness_selection_position.y, final_brightness_selection_position.z, final_brightness_selection_position.w);
			GLES30.glUniform4f(disccolor_color_uLoc, final_brightness_selected.x, final_brightness_selected.y, final_brightness_selected.z, final_brightness_selected.w);
			
			vb = Disc_Selector.getVertexPosArray();
		    ib = Disc_Selector.getIndexArray();
		    
		    GLES30.glEnableVertexAttribArray(0);
			GLES30.glVertexAttribPointer(disccolor_vertpos_aLoc,3,GLES30.GL_FLOAT,false,12,vb);

			GLES30.glDrawElements(GLES30.GL_TRIANGLES, Disc_Selector.getIndexCount(), GLES30.GL_UNSIGNED_INT, ib);

		    // Restores the full-screen viewport and the roll projection, so a frame on the roll
		    // screen starts from the usual state.
		    GLES30.glViewport(0, 0, screen_width, screen_height);
		    
			proj.loadPerspective(30.0f,  (float)screen_width/(float)screen_height, 15.75f, 100.0f);
		}
	}
	
	/**
	 * Loads the d12 and d20 meshes (indices 4 and 5) on a background thread while onSurfaceCreated
	 * builds everything else. onSurfaceCreated blocks on get() before reading them, and the empty
	 * callbacks add nothing.
	 */
	private class LoadThread extends AsyncTask<String, Void, String>{
		public LoadThread()
		{
			
		}
		
		@Override
		protected void onPreExecute() {
		}

		/**
		 * Writes only slots 4 and 5 of the three mesh arrays, so it never touches the slots the GL
		 * thread fills.
		 */
		@Override
		protected String doInBackground(String... params) {						
			Dice[4] = new OBJMesh();
			Dice[4].loadpureMESH(context, R.raw.d12hull, true);
			
			numberedDice[4] = new OBJMesh();
			numberedDice[4].loadpureMESH(context, R.raw.d12numhull, false);
			
			diceNumbers[4] = new OBJMesh();
			diceNumbers[4].loadpureMESH(context, R.raw.d12numbers, false);
			
			Dice[5] = new OBJMesh();
			Dice[5].loadpureMESH(context, R.raw.d20hull, true);
			
			numberedDice[5] = new OBJMesh();
			numberedDice[5].loadpureMESH(context, R.raw.d20numhull, false);
			
			diceNumbers[5] = new OBJMesh();
			diceNumbers[5].loadpureMESH(context, R.raw.d20numbers, false);
			
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}}
	
	/**
	 * One physics pass per frame: an optional new roll, gravity from the accelerometer, sleep and
	 * wake handling, the spring light, seven world steps and contact sounds. It touches die_body,
	 * timer, dt and the light fields, which is why onDrawFrame waits for it first.
	 */
	private class PhysicsThread extends AsyncTask<String, Void, String>{
		public PhysicsThread()
		{
	
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {	
			// trigger_roll is cleared once consumed, so each request throws the die exactly once.
			if(trigger_roll)
			{
				Transform die_startTransform = new Transform();
				float[] arr = new float[4]; 
				Vector3f axis = new Vector3f(r.nextFloat()-0.5f, r.nextFloat()-0.5f, r.nextFloat()-0.5f);
				axis.normalize();
				// A random rotation of up to about ±90° (±1.57 rad) about a random unit axis,
				// turned into an (x, y, z, w) quaternion with sin and cos of half the angle.
				float angle = (r.nextFloat()-0.5f)*3.14f;
				arr[0] = (float) (axis.x*Math.sin(angle/2.0f));
				arr[1] = (float) (axis.y*Math.sin(angle/2.0f));
				arr[2] = (float) (axis.z*Math.sin(angle/2.0f));
				arr[3] = (float) (Math.cos(angle/2.0f));
				die_startTransform.setRotation(new Quat4f(arr));
				
				// The throw starts at z = -26.4, near the box center.
				die_startTransform.origin.set(0.0f, 0.0f, -26.4f);
				die_body.setWorldTransform(die_startTransform);
				
				// (u - 0.5)·100 lies in [-50, 50), and adding 100 in the same direction pushes the
				// size to [100, 150). Example: u = 0.7 gives 20, then 120. u = 0.5 gives 0, which
				// signum leaves at 0.
				float x = (r.nextFloat() -0.5f)*100.0f; float sign = Math.signum(x); x += 100.0f*sign;
				float y = (r.nextFloat() -0.5f)*100.0f; sign = Math.signum(y); y += 100.0f*sign;
				float z = (r.nextFloat() -0.5f)*100.0f; sign = Math.signum(z); z += 100.0f*sign;	
				
				die_body.setAngularVelocity(new Vector3f(x, y, z));
				
				// The linear velocity is drawn the same way, so each axis gets speed 100 to 150 in
				// a random direction.
				x = (r.nextFloat() -0.5f)*100.0f; sign = Math.signum(x); x += 100.0f*sign;
				y = (r.nextFloat() -0.5f)*100.0f; sign = Math.signum(y); y += 100.0f*sign;
				z = (r.nextFloat() -0.5f)*100.0f; sign = Math.signum(z); z += 100.0f*sign;	
				
				if(x < 50.0f && x > -50.0f)
					x += 100.0f*Math.signum(x);
				
				if(y < 50.0f && y > -50.0f)
					y += 100.0f*Math.signum(y);
				
				if(z < 50.0f && z > -50.0f)
					z += 100.0f*Math.signum(z);
				
				die_body.setLinearVelocity(new Vector3f(x, y, z));
				
				trigger_roll = false;
				
				// Wakes the body in case it was sleeping, so the new velocities are integrated.
				// frozen = false lets sleep be detected again.
				die_body.activate();
				frozen = false;
			}
			// dt is in microseconds, from the timer the menu branch shares. A step after a stall
			// is clamped to 16 ms, so the die does not jump.
			dt = (float) timer.getTimeMicroseconds();
		  	timer.reset();
		  	if(dt/1000000.0f > (1.0f/20.0f))
			{
				dt = 16000.001f; //clamp the time step after a long frame
			}
		  	
		  	// t counts the microseconds since the last collision sound and is reset to 0 whenever
		  	// one plays.
		  	t += dt;
		  	
		  	Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		  	// Display rotations are quarter turns. For ROTATION_90 and ROTATION_270 the sensor's x
		  	// and y are swapped, and each case flips signs differently. Gravity is 0.7 of the
		  	// reading, and z is the same in every case.
		  	int rotation = display.getRotation(); 
		  	//gravity follows the accelerometer, remapped for the screen rotation
		  	if(rotation == Surface.ROTATION_270)
		  	{
		  		// Example for ROTATION_270: accel (0, 9.8, 0) gives gravity (-6.86, 0, 0).
		  		dynamicsWorld.setGravity(new Vector3f(-0.7f*accel[1], 0.7f*accel[0], -0.7f*accel[2]));
		  	}
		  	else if(rotation == Surface.ROTATION_90)
		  	{
		  		dynamicsWorld.setGravity(new Vector3f(0.7f*accel[1], -0.7f*accel[0], -0.7f*accel[2]));
		  	}
		  	else if(rotation == Surface.ROTATION_180)
		  	{
		  		dynamicsWorld.setGravity(new Vector3f(0.7f*accel[0], 0.7f*accel[1], -0.7f*accel[2]));
		  	}
		  	else //I'll just assume everything else is ROTATION_0
		  	{
		  		// Example for ROTATION_0: a device standing upright reads about (0, 9.8, 0), which
		  		// gives gravity (0, -6.86, 0), so the die falls toward the bottom of the screen.
		  		dynamicsWorld.setGravity(new Vector3f(-0.7f*accel[0], -0.7f*accel[1], -0.7f*accel[2]));
		  	}
		  	
		  	prev_accel[0] = accel[0]; prev_accel[1] = accel[1]; prev_accel[2] = accel[2];
		  	
		  	// Bullet stops integrating a sleeping body, so a later tilt would not move it. The
		  	// accelerometer reading is captured when the body falls asleep, to compare against
		  	// later.
		  	if(die_body.isActive() == false && frozen == false)
		  	{
		  		capped_accel = new Vector3f(accel);
		  		frozen = true;
		  	}
		  	else if(frozen)
		  	{
		  		// The body wakes once the reading moves more than 0.5 from the captured one.
		  		// Example: (0, 9.8, 0) to (0.6, 9.8, 0) is 0.6 away and wakes it.
		  		Vector3f a = new Vector3f(accel);
		  		a.sub(capped_accel);
		  		if(a.length() > 0.5)
		  		{
		  			die_body.activate(); frozen = false;
		  		}
		  	}
		  	
		  	// The light is a damped spring: a = -100·accel + 1500·(anchor - position) -
		  	// 15·velocity. It sits still where -100·accel is balanced by the pull, for example
		  	// 0.65 below the anchor in y when accel is (0, 9.8, 0).
		  	Vector3f light_gravity_accel = new Vector3f(-1.0f*accel[0], -1.0f*accel[1], -1.0f*accel[2]); 
		  	light_gravity_accel.scale(100.0f);
		  	
		  	Vector3f dif = new Vector3f(light_anchor_position.x,light_anchor_position.y,light_anchor_position.z);
		  	dif.sub(light_position);
		  	@SuppressWarnings("unused")
            float dist = dif.length();
		  	// dif is scaled in place and reused as the spring term. dist was taken before that
		  	// scaling.
		  	Vector3f light_spring_accel = dif;
		  	light_spring_accel.scale(1500.0f);
		  	
		  	Vector3f damp = new Vector3f(light_velocity.x, light_velocity.y, light_velocity.z);
		  	damp.scale(-15.0f);
		  	
		  	light_netacceleration = light_gravity_accel;
		  	light_netacceleration.add(light_spring_accel);
		  	light_netacceleration.add(damp);
		  	
		  	// dt is converted to seconds here. Example: dt = 16000 µs scales the acceleration by
		  	// 0.016.
		  	light_netacceleration.scale(dt/1000000.0f);
		  	
		  	// Velocity is updated before position, and the position then moves with the new
		  	// velocity (semi-implicit Euler).
		  	light_velocity.add(light_netacceleration);
		  	
		  	Vector3f lvel = new Vector3f(light_velocity.x, light_velocity.y, light_velocity.z);
		  	lvel.scale(dt/1000000.0f);
		  	light_position.add(lvel);
		  	
		  	// Seven calls per frame. With Bullet's default arguments each call runs at most one
		  	// fixed 1/60 s step and carries leftover time forward, so one frame can advance the
		  	// die up to seven fixed steps.
		  	for(int update = 0; update < 7; update++)
		  	{
				// The die's state is captured before the step, so the contact loop can measure how
				// much the velocity changed.
				Vector3f avel0 = new Vector3f(0.0f, 0.0f, 0.0f);
				Vector3f vel0 = new Vector3f(0.0f, 0.0f, 0.0f);
				Vector3f center0 = new Vector3f(0.0f, 0.0f, 0.0f);
				die_body.getCenterOfMassPosition(center0);
				die_body.getVelocityInLocalPoint(vel0, vel0);
				die_body.getAngularVelocity(avel0);			
				dynamicsWorld.applyGravity();
				dynamicsWorld.stepSimulation(dt/1000000.0f);
			 
				// Looks at every contact manifold the dispatcher holds after the step. Only points
				// with negative distance, meaning the shapes overlap, are treated as impacts.
				int numManifolds = dynamicsWorld.getDispatcher().getNumManifolds();
				for (int i = 0; i < numManifolds; i++) {
					PersistentManifold contactManifold =  dynamicsWorld.getDispatcher().getManifoldByIndexInternal(i);
					CollisionObject body0 = (CollisionObject)contactManifold.getBody0();
					@SuppressWarnings("unused")
                    CollisionObject body1 = (CollisionObject)contactManifold.getBody1();
					
					int numContacts = contactManifold.getNumContacts();
					for (int j = 0; j < numContacts; j++) {
						ManifoldPoint pt = contactManifold.getContactPoint(j);
						if (pt.getDistance() < 0.f) {
							Vector3f ptA = new Vector3f();
							Vector3f ptB = new Vector3f();
							pt.getPositionWorldOnA(ptA);
							pt.getPositionWorldOnB(ptB);
							Vector3f normalOnB = pt.normalWorldOnB;
			
							Vector3f vel = new Vector3f(0.0f, 0.0f, 0.0f);
							Vector3f center = new Vector3f(0.0f, 0.0f, 0.0f);

							die_body.getCenterOfMassPosition(center);
							die_body.getVelocityInLocalPoint(vel, vel);
							vel.sub(vel0);
							float mag = vel.length(); //I use this value for sound effect volume
							// After normalizing, vel is the direction of the velocity change. Its
							// dot product with the contact normal tells how squarely the hit
							// landed.
							vel.normalize();
							
							// d > 0.7 means the velocity change lies within about 46° of the
							// contact normal.
							float d = vel.dot(normalOnB);
	
							//play a collision sound on a strong hit after a cooldown, or on a sudden jump in impact strength
							if(((mag > 0.6f && d > .7f && t/1000000.0f > 0.055f) || (Math.min(mag/30.0f, 1.0f) - prev_mag > 0.25f)))
							{
								// A velocity change of 30 or more plays at full volume. Example:
								// mag 15 gives volume 0.5.
								float vol = mag/30.0f;
								if(vol > 1.0){vol = 1.0f;}
								// Plays sample ID 1 with equal left and right volume, priority 0,
								// no loop and normal rate.
								sounds.play(1,vol,vol, 0, 0, 1);
								t = 0.0f;
								// prev_mag changes only when a sound plays, so the jump test
								// compares against the last impact that made a sound.
								prev_mag = Math.min(mag/30.0f, 1.0f);
							}
			
						}
					}
				}
		  	}
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}
	
	
	
	public FloatBuffer QuadVertPosBuffer;
	public float QuadVertPos[] = {0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f};
	public FloatBuffer ShipTextureBuffer;
	public float QuadVertUV[] = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};
	public int []  textures = new int[1];
	/**
	 * The GL texture name returned by loadPow2Texture for the menu buttons.
	 */
	int MenuTexture;
	
	public Context context;
	/**
	 * Filled in onSurfaceChanged and read by the shadow loop, so no roll frame can be drawn before
	 * onSurfaceChanged runs.
	 */
	Vector3f[] plane_normal;
	float[] plane_d;
	/**
	 * Goes true only at the end of onSurfaceCreated.
	 */
	boolean loaded = false;
	SoundPool sounds;
	
	
	//Matrices
	Matrix4f menu_view;
	
	/**
	 * die_world is rebuilt from the physics pose every roll frame. box_world is fixed at z -26.
	 */
	Matrix4f die_world;
	Matrix4f box_world;
	/**
	 * Rebuilt in onSurfaceChanged from the screen aspect: x = aspect·19.2, y = 19.2, z = 12.
	 */
	Matrix4f BoxScale = new Matrix4f();
	/**
	 * view and menu_view hold camera transforms and are inverted at draw time. proj switches
	 * between the roll and menu projections within one menu frame.
	 */
	Matrix4f view;
	Matrix4f proj;
		
	//Vertex Pixel Shader with Textures uLocs
	int pointlight_shader;
	int vert_pos_aLoc;
	int vert_norm_aLoc;
	int vert_MVP_uLoc;
	int vert_M_uLoc;
	int vert_uv_aLoc;
	
	int pix_Dif_Dist_uLoc;
	int pix_Spec_Pow_uLoc;
	int pix_Light_Pos_uLoc;
	int pix_Camera_Pos_uLoc;
	
	int shadow_shader;
	int shadow_MVP_uLoc;
	int shadow_pos_aLoc;
	
	int vcolor_shader;
	int vcolor_pos_aLoc;
	int vcolor_color_aLoc;
	
	//Specialty shader uLocs and aLocs
	int disccolor_shader;
	int disccolor_vertpos_aLoc;
	int disccolor_position_uLoc;
	int disccolor_color_uLoc;
	
	int menu_shader;
	int menuv_pos_aLoc;
	int menuv_uv_aLoc;
	int menup_activecol_uLoc;
	int menup_inactivecol_uLoc;
	int menup_brushcolor_uLoc;
	
	/**
	 * Client-side geometry for the menu color controls, built once in onSurfaceCreated.
	 */
	FloatBuffer Color_Wheel_Verts;
	FloatBuffer Color_Wheel_Colors;
	IntBuffer Color_Wheel_Indices;
	FloatBuffer Saturation_Bar_Verts;
	FloatBuffer Saturation_Bar_Colors;
	FloatBuffer Brightness_Bar_Verts;
	FloatBuffer Brightness_Bar_Colors;
	IntBuffer Color_Bar_Indices;
	/**
	 * The number-color set. initColorWheel and initColorBars fill it when their bodyColor argument
	 * is false.
	 */
	public Vector4f number_color_selection_position;
	public Vector4f number_saturation_selection_position;
	public Vector4f number_brightness_selection_position;
	public Vector4f number_color_selected;
	public Vector4f number_saturation_selected;
	public Vector4f number_brightness_selected;
	
	/**
	 * The body-color set. It is used when bodyColor is true, and the die body's light reads
	 * brightness_selected.
	 */
	public Vector4f color_selection_position;
	public Vector4f saturation_selection_position;
	public Vector4f brightness_selection_position;
	public Vector4f color_selected;
	public Vector4f saturation_selected;
	public Vector4f brightness_selected;
	/**
	 * These point at whichever set initColorWheel wrote last, and the menu's bars, markers and
	 * button brush read through them.
	 */
	public Vector4f final_color_selection_position;
	public Vector4f final_saturation_selection_position;
	public Vector4f final_brightness_selection_position;
	public Vector4f final_color_selected;
	public Vector4f final_saturation_selected;
	public Vector4f final_brightness_selected;
	
	FloatBuffer Menu_Verts;
	FloatBuffer Menu_TexCoords;
	IntBuffer Menu_Indices;
	
	public boolean color_toggle; //true corresponds to the number color bar
	
	/**
	 * Lets a color be handed to the GL thread without locking. null means no color has been
	 * supplied.
	 */
	public AtomicReference<float[]> color = new AtomicReference<float[]>();
	
	public GLSurfaceView surfaceview;
	public Socket my_connection;
	
	Random fr;
	/**
	 * Bullet Clock reporting microseconds. The menu branch and PhysicsThread both reset it.
	 */
	Clock timer;

	boolean frozen = false;
	Vector3f capped_accel = null; //for the frozen case
	/**
	 * Strength, in [0, 1], of the last impact that made a sound. The jump test at the contacts
	 * compares against it.
	 */
	float prev_mag = 0.0f;

	/**
	 * Position, velocity and acceleration of the spring-driven point light. The anchor is its rest
	 * point at z -20.
	 */
	Vector3f light_netacceleration;
	Vector3f light_velocity;
	Vector3f light_position;
	Vector3f light_anchor_position;
	float spring_constant;
	
	public int active_die;
	OBJMesh shadowDie;
	OBJMesh Die;
	OBJMesh numberDie;
	/**
	 * Indexed by selection from 0 to 5. Slots 4 and 5 are filled by LoadThread.
	 */
	OBJMesh Dice[] = new OBJMesh[6];
	OBJMesh numberedDice[] = new OBJMesh[6];
	OBJMesh diceNumbers[] = new OBJMesh[6];
	OBJMesh Disc_Selector;
	OBJMesh Box;
	/**
	 * The body currently in dynamicsWorld. The draw code and PhysicsThread read their pose and
	 * velocity from it.
	 */
	RigidBody die_body;
	RigidBody dice_bodies[] = new RigidBody[6];
	RigidBody[] wall_body;
	/**
	 * Index of the current die, from 0 to 5, shared by the mesh and body arrays.
	 */
	int selection;
	
	/**
	 * Both flags are cleared once handled: trigger_roll in PhysicsThread and trigger_die_switch in
	 * the menu branch.
	 */
	boolean trigger_roll = false;
	boolean trigger_die_switch = false;
	
	/**
	 * Passed as the brush alpha of each menu button.
	 */
	float ExitSelected = 1.0f;
	float RollSelected = 1.0f;
	float SwitchSelected = 1.0f;
	float ColorToggleSelected = 1.0f;
	
	float dX = 0.0f; //moves along x axis of menu die, corresponds to up and down screen tilt
	float dY = 0.0f; //moves along y axis of menu die, corresponds to left and right screen tilt
	Matrix3f menu_die_mat;
	/**
	 * When true, the menu die's automatic spin and speed control are skipped. initColorWheel sets
	 * it back to false.
	 */
	boolean menu_die_controlled = false;
	Quat4f menu_die_quat;
	/**
	 * Holds the transpose of menu_die_mat inside a 4×4 with no translation.
	 */
	Matrix4f menu_die_rotation = new Matrix4f();
	
	/**
	 * Says whether the current world already has its walls. A new world sets it false, and
	 * onSurfaceChanged adds walls once and sets it true.
	 */
	boolean isinit = false;
	
	ConvexHullShape die_collider;
	/**
	 * One convex hull collider per die type, built from the Dice hull meshes.
	 */
	ConvexHullShape dice_colliders[] = new ConvexHullShape[6];
	StaticPlaneShape[] wall_collider;
	
	BroadphaseInterface broadphase;
	DefaultCollisionConfiguration collisionConfiguration;
    CollisionDispatcher dispatcher;
    ConstraintSolver solver;
    DiscreteDynamicsWorld dynamicsWorld;
	
	RigidBodyConstructionInfo die_body_info;
	RigidBodyConstructionInfo dice_body_info[] = new RigidBodyConstructionInfo[6];
	RigidBodyConstructionInfo wall_body_info;
	
	/**
	 * The latest accelerometer reading in sensor axes. PhysicsThread uses it for gravity, wake-up
	 * checks and the light spring.
	 */
	float[] accel = new float[3];
	float[] prev_accel = new float[3];
	
	float rot = 0.0f;
	/**
	 * Depth used by the roll-scene draw for the die's world matrix.
	 */
	float ztrans = 30.0f;
	
	/**
	 * Not the value given to SoundPool: onSurfaceCreated uses a local sound_priority of 1.
	 */
	int sound_priority = 0;
	
	boolean tog = false;
	float mod = 0.1f;
	float t;
	
	/**
	 * Only stores the context. Every GL and physics object waits for onSurfaceCreated.
	 */
	public GLRenderer(Context ctx) {
	   context = ctx;
	}
	
	/**
	 * Random source for roll orientations and velocities in PhysicsThread.
	 */
	Random r = new Random();
	
	AdView myAdviewRef = null;
	
	/**
	 * The step started by the last roll frame, or null once it has been waited on.
	 */
	PhysicsThread physics = null;
	/**
	 * Frame time in microseconds, shared by the menu spin and PhysicsThread.
	 */
	float dt = 0.0f;
	
    /**
     * Eight viewport rectangles in a 4×2 grid, rebuilt in onSurfaceChanged.
     */
    public vp[] dice_ports = new vp[8];
	/**
	 * Starts true, so the first frames draw the menu.
	 */
	public boolean is_menu = true;

		
    /**
     * A pixel rectangle stored both as edges and as width and height.
     */
    class vp
    {
    	public int left, bottom, right, top, width, height;
    }
	
	/**
	 * Compiles both stages, links them and checks the link status. On failure it logs the info
	 * log, deletes the program and returns 0.
	 */
	public int createProgram(String vertexSource, String fragmentSource) {           
        int vertexShader = loadShader(GLES30.GL_VERTEX_SHADER, vertexSource);
        int pixelShader = loadShader(GLES30.GL_FRAGMENT_SHADER, fragmentSource);
 
        int program = GLES30.glCreateProgram();
            if (program != 0) {
            GLES30.glAttachShader(program, vertexShader);
            GLES30.glAttachShader(program, pixelShader);
            GLES30.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linkStatus, 0);
            // A link failure also covers a stage whose compile failed, because loadShader returned
            // 0 for it.
            if (linkStatus[0] != GLES30.GL_TRUE) {
                Log.e("Shader Error", "Could not link program: ");
                Log.e("Shader Error", GLES30.glGetProgramInfoLog(program));
                GLES30.glDeleteProgram(program);
                program = 0;
            }
        }
        return program;
    }
 
    /**
     * Creates, compiles and checks one shader stage. It returns 0, after logging, if the compile
     * fails.
     */
    private int loadShader(int shaderType, String source) {
        int shader = GLES30.glCreateShader(shaderType);
        if (shader != 0) {
	       GLES30.glShaderSource(shader, source);
	       GLES30.glCompileShader(shader);
	       int[] compiled = new int[1];
	       GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compiled, 0);
           if (compiled[0] == 0) {
	            Log.e("Shader Error", "Could not compile shader " + shaderType + ":");
	            Log.e("Shader Error", GLES30.glGetShaderInfoLog(shader));
	            GLES30.glDeleteShader(shader);
	            shader = 0;
	       }
        }
	   return shader;
    }
    
	/**
	 * Reads a raw resource as text, one line at a time. Every line, the last included, ends with
	 * '\n'. An IOException gives null.
	 */
	public String readRawTextFile(Context ctx, int resId)
	{
	    InputStream inputStream = ctx.getResources().openRawResource(resId);
	    InputStreamReader inputreader = new InputStreamReader(inputStream);
	    String line;
	    StringBuilder text = new StringBuilder();
	    // try-with-resources closes the reader, and with it the resource stream, however the loop
	    // ends.
	    try (BufferedReader buffreader = new BufferedReader(inputreader)) {
	        while (( line = buffreader.readLine()) != null) {
	            text.append(line);
	            text.append('\n');
	        }
	    } catch (IOException e) {
	        return null;
	    }
	    return text.toString();
	}
    
    /**
     * Fixed-function texture loader. It uses linear filtering with no mipmaps and repeat wrapping,
     * uploads the pixels through myTexImage2D, then sets a crop rectangle with negative height so
     * a draw-texture call reads the image upside down.
     */
    private int loadAlphaTexture(GL10 gl, int resourceId)
    {
    	//Generate a texture
      int[] temp = new int[1];
      gl.glGenTextures(1, temp, 0);
      int res = temp[0];

      //Bind the texture so we can edit
      gl.glBindTexture(GL10.GL_TEXTURE_2D, res);

      //Linear Filtering
      gl.glTexParameterf( GL10.GL_TEXTURE_2D,
                          GL10.GL_TEXTURE_MIN_FILTER, 
                          GL10.GL_LINEAR );
      gl.glTexParameterf( GL10.GL_TEXTURE_2D,
                          GL10.GL_TEXTURE_MAG_FILTER, 
                          GL10.GL_LINEAR );

      //Repeat the texture in both directions
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
                          GL10.GL_TEXTURE_WRAP_S, 
                          GL10.GL_REPEAT );
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
                          GL10.GL_TEXTURE_WRAP_T, 
                          GL10.GL_REPEAT );

      //Modulate the texture with the fragment color
      gl.glTexEnvf( GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE );

      //Get a handle to ourself
      Resources resources = context.getResources();

      //Open the file as a stream
      Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);

      //Use our implementation to avoid gotchas
      myTexImage2D( gl, bitmap );

      //Set the crop rectangle to the whole bitmap, flipped vertically
      ((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, new int []{0, bitmap.getHeight(), bitmap.getWidth(), -bitmap.getHeight()}, 0); 

      // The crop call casts gl to GL11, so it needs a context that implements GL11.
      return res;
    }
    
    
      /**
       * Repacks ARGB ints into RGBA bytes and uploads them as level 0.
       */
      private void myTexImage2D( GL10 gl, Bitmap bmp ) {
        int[] pixels = extractPixels( bmp );
        byte transform[] = new byte[pixels.length*4];

        int bufferCount = 0;
        for ( int i = 0; i < pixels.length; ++i ) {
            int a, r, g, b, p;

            p = pixels[i];

            r = ( p >> 16 ) & 0xFF;
            g = ( p >> 8  ) & 0xFF;
            b = ( p >> 0  ) & 0xFF;
            // a is not masked, so it is sign-extended. Example: 0x80FF2010 gives a = 0xFFFFFF80,
            // and the byte cast keeps 0x80, so the stored alpha is still correct.
            a = ( p >> 24 );

            //Store the data in RGBA order

            transform[bufferCount++] = (byte) r;
            transform[bufferCount++] = (byte) g;
            transform[bufferCount++] = (byte) b;
            transform[bufferCount++] = (byte) a;

        } //for

        //Encapsulate the data so OpenGL can read it as separate bytes
        ByteBuffer textureBuffer = ByteBuffer.wrap( transform );

        //Copy the data to the texture
        gl.glTexImage2D( GL10.GL_TEXTURE_2D,        //Target is Texture2D
                         0,                         //Base resolution level
                         GL10.GL_RGBA,              //Store as RGBA
                         bmp.getWidth(),            //Width
                         bmp.getHeight(),           //Height
                         0,                         //Border
                         GL10.GL_RGBA,              //Get as RGBA
                         GL10.GL_UNSIGNED_BYTE,     //System stores in bytes
                         textureBuffer              //The pixels
                       );
      } //myTexImage2D

      /**
       * Returns w·h ARGB ints in row order, starting at the bitmap's top-left pixel, with stride
       * w.
       */
      public static int[] extractPixels( Bitmap src ) {
        int pix[] = null; //Return value;
        int startx = 0;
        int starty = 0;
        int w = src.getWidth();
        int h = src.getHeight();

        //Get pixels in colors (ints) starting at 0,0 to w,h
        pix = new int[w * h];
        src.getPixels(pix, 0, w, startx, starty, w, h);

        //Return the pixels
        return pix;
      } //extractPixels
      
      
      /**
       * Asks GL for one unused texture name.
       */
      private static int newTextureID(GL10 gl)
      {
          int[] temp = new int[1];
          gl.glGenTextures(1, temp, 0);
          return temp[0];
      }
      
      /**
       * Decodes a resource at its true pixel size, flips it vertically and uploads a full mipmap
       * chain, halving each level down to 1×1. Example: 256×128 gives nine levels, ending with 2×1
       * and 1×1.
       */
      private int loadPow2Texture(GL10 gl, Context context, int resourceID)
      {
    	  int textureID = newTextureID(gl);

          Matrix flip = new Matrix();
          // Bitmap rows run top-down while GL's t = 0 is the bottom row, so the image is flipped
          // before upload.
          flip.postScale(1f, -1f);
          
          BitmapFactory.Options opts = new BitmapFactory.Options();
          // Without inScaled = false the decoder would rescale for screen density, and the texture
          // would not keep its stored size.
          opts.inScaled = false; // No pre-scaling
          // Read in the resource
          Bitmap temp = BitmapFactory.decodeResource(context.getResources(), resourceID, opts);
          Bitmap bmp = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), flip, true);
          temp.recycle();
          temp = null;

          // Bind the texture, so that the following calls will act on it
          gl.glBindTexture(GLES30.GL_TEXTURE_2D, textureID);

          // Linear interpolation within the nearest mipmap level for minification
          gl.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR_MIPMAP_NEAREST);

          // Linear interpolation for magnification
          gl.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
          gl.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_REPEAT);
          // And the wrapping when texture coordinates exceed a value of 1
          gl.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_REPEAT);

          int level = 0;
          // We need to track the width and height separately, in case one is reduced to a value
          // of 1 before the other, as bitmap.createScaledBitmap doesn't allow values of less than 1.
          int height = bmp.getHeight();
          int width = bmp.getWidth();
          
          // The loop must run all the way to 1×1: with a mipmapped minification filter, an
          // incomplete chain leaves the texture unusable for sampling.
          while(true) {
              // Each call to texImage2D supplies one mipmap level; level 0 is the full
              // resolution bitmap and each higher level is half the size of the previous one.
              
              GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, level, bmp, 0);
              // Stops right after uploading the 1×1 level.
              if (height == 1 && width == 1) break;

              // Increase the mipmap level, and resize for the next mipmap
              level++;
              // Each side is halved on its own and kept at least 1. Example: 4×1 becomes 2×1 and
              // then 1×1.
              width /= 2;
              height /= 2;
              if (width < 1) width = 1;
              if (height < 1) height = 1;

              // Each level is scaled from the previous one, and the previous bitmap is recycled
              // once the copy exists.
              Bitmap bmp2 = Bitmap.createScaledBitmap(bmp, width, height, true);
              bmp.recycle();
              bmp = bmp2;
          } // while
          bmp.recycle();
          bmp = null;
          
          return textureID;
      }
      
      /**
       * Maps sat and bri to a marker x via (v - 0.5)·2, clamped to [-0.8, 0.8], then to a ratio in
       * [0, 1] via (x + 0.8)/1.6. Example: sat 0.75 gives x = 0.5 and ratio 0.8125. bodyColor
       * true writes the unprefixed die-body fields, and false writes the number_ fields. Only x
       * changes; the y set earlier stays.
       */
      void initColorBars(float sat, float bri, boolean bodyColor)
      {
    	  float X = (sat - 0.5f)*2.0f;
    	  if(X > 0.8f)
    	  {
    		  X = 0.8f;
    	  }
    	  else if(X < -0.8f)
    	  {
    		  X = -0.8f;
    	  }
    	  
    	  // The ratios take effect only when initColorWheel next recomputes saturation_selected
    	  // and brightness_selected. A call to this method alone leaves the colors unchanged.
    	  if(bodyColor)
    	  {
    		  saturation_selection_position.x = X;
    		  sat_ratio = ((X + 0.8f)/1.6f);
    	  }
    	  else
    	  {
    		  number_saturation_selection_position.x = X;
    		  number_sat_ratio = ((X + 0.8f)/1.6f);
    	  }
    	  
    	  X = (bri - 0.5f)*2.0f;
    	  if(X > 0.8f)
    	  {
    		  X = 0.8f;
    	  }
    	  else if(X < -0.8f)
    	  {
    		  X = -0.8f;
    	  }
    	  
    	  if(bodyColor)
    	  {
    		  brightness_selection_position.x = X;
    		  bri_ratio = ((X + 0.8f)/1.6f);
    	  }
    	  else
    	  {
    		  number_brightness_selection_position.x = X;
    		  number_bri_ratio = ((X + 0.8f)/1.6f);
    	  }
      }
      
      /**
       * Ratio 1 means full saturation or brightness, and they start there until initColorBars
       * changes them.
       */
      float sat_ratio = 1.0f;
      float bri_ratio = 1.0f;
      
  	float number_sat_ratio = 0.5f;
	float number_bri_ratio = 1.0f;
	  
  	
      /**
       * direction must be a unit vector. The marker goes to (0.8·x, -0.8·y), and angle is that
       * marker's angle from +x in [0, 2π]. That is acos(x) when y ≤ 0, and otherwise 2π - acos(x),
       * written as acos(-x) + π. Example: (0, -1) puts the marker at (0, 0.8) with angle π/2 and
       * hue (0.5, 1, 0). bodyColor true writes the die-body fields, and false the number_ fields.
       */
      void initColorWheel(Vector2f direction, boolean bodyColor)
      {
      	// The reference axis is +x. It flips to -x when y > 0 so that acos plus π covers the lower
      	// half of the turn.
      	Vector2f normal = new Vector2f();
      	normal.x = 1.0f; normal.y = 0.0f;
      	// Choosing a color brings back the menu die's automatic spin.
      	menu_die_controlled = false;
      	
      	if(bodyColor)
      	{
          	color_selection_position.set(direction.x*0.8f, -direction.y*0.8f, 0.0f, 0.0f);
      	}
      	else
      	{
	      	number_color_selection_position.set(direction.x*0.8f, -direction.y*0.8f, 0.0f, 0.0f);
      	}
      	
      	float angle;
      	// Example: direction (0.6, 0.8) gives acos(-0.6) + π ≈ 2.21 + 3.14 = 5.36 rad, in the last
      	// sector, so the hue is magenta fading toward red.
      	if(direction.y > 0.0f)
      	{
      		normal.x = -1.0f; normal.y = 0.0f;
      		angle = (float) Math.acos(Vector2f.dot(normal, direction)) + (float) Math.PI;
      	}
      	else
      	{
      		angle = (float) (Math.acos(Vector2f.dot(normal, direction)));
      	}
      	
      	// The same six sectors as the wheel's vertex colors, so the chosen hue matches the wheel
      	// color under the marker.
      	if(bodyColor)
      	{
			if(angle < (float)Math.PI/3.0f)
			{
				float ratio = angle/((float)Math.PI/3.0f);
				color_selected.x = 1.0f; color_selected.y = 1.0f*ratio; color_selected.z = 0.0f;
			}
			else if(angle < 2.0f*(float)Math.PI/3.0f)
			{
				float ratio = (angle - (float)Math.PI/3.0f)/((float)Math.PI/3.0f);
				color_selected.x = 1.0f*(1.0f - ratio); color_selected.y = 1.0f; color_selected.z = 0.0f;
			}
			else if(angle < (float)Math.PI)
			{
				float ratio = (angle - 2.0f*(float)Math.PI/3.0f)/((float)Math.PI/3.0f);
				color_selected.x = 0.0f; color_selected.y = 1.0f; color_selected.z = 1.0f*ratio;
			}
			else if(angle < 4.0f*(float)Math.PI/3.0f)
			{
				float ratio = (angle - (float)Math.PI)/((float)Math.PI/3.0f);
				color_selected.x = 0.0f; color_selected.y = 1.0f*(1.0f - ratio); color_selected.z = 1.0f;
			}
			else if(angle < 5.0f*(float)Math.PI/3.0f)
			{
				float ratio = (angle - 4.0f*(float)Math.PI/3.0f)/((float)Math.PI/3.0f);
				color_selected.x = 1.0f*ratio; color_selected.y = 0.0f; color_selected.z = 1.0f;
			}
			else
			{
				float ratio = (angle - 5.0f*(float)Math.PI/3.0f)/((float)Math.PI/3.0f);
				color_selected.x = 1.0f; color_selected.y = 0.0f; color_selected.z = 1.0f*(1.0f - ratio);
			}
      	}
      	else
      	{
			if(angle < (float)Math.PI/3.0f)
			{
				float ratio = angle/((float)Math.PI/3.0f);
				number_color_selected.x = 1.0f; number_color_selected.y = 1.0f*ratio; number_color_selected.z = 0.0f;
			}
			else if(angle < 2.0f*(float)Math.PI/3.0f)
			{
				float ratio = (angle - (float)Math.PI/3.0f)/((float)Math.PI/3.0f);
				number_color_selected.x = 1.0f*(1.0f - ratio); number_color_selected.y = 1.0f; number_color_selected.z = 0.0f;
			}
			else if(angle < (float)Math.PI)
			{
				float ratio = (angle - 2.0f*(float)Math.PI/3.0f)/((float)Math.PI/3.0f);
				number_color_selected.x = 0.0f; number_color_selected.y = 1.0f; number_color_selected.z = 1.0f*ratio;
			}
			else if(angle < 4.0f*(float)Math.PI/3.0f)
			{
				float ratio = (angle - (float)Math.PI)/((float)Math.PI/3.0f);
				number_color_selected.x = 0.0f; number_color_selected.y = 1.0f*(1.0f - ratio); number_color_selected.z = 1.0f;
			}
			else if(angle < 5.0f*(float)Math.PI/3.0f)
			{
				float ratio = (angle - 4.0f*(float)Math.PI/3.0f)/((float)Math.PI/3.0f);
				number_color_selected.x = 1.0f*ratio; number_color_selected.y = 0.0f; number_color_selected.z = 1.0f;
			}
			else
			{
				float ratio = (angle - 5.0f*(float)Math.PI/3.0f)/((float)Math.PI/3.0f);
				number_color_selected.x = 1.0f; number_color_selected.y = 0.0f; number_color_selected.z = 1.0f*(1.0f - ratio);
			}
      	}
      	
      	// Saturation blends toward white: s = c·sat + (1 - sat). Brightness then scales toward
      	// black. Example: hue (0.5, 1, 0) with sat 0.8125 and bri 1 gives (0.594, 1, 0.188).
      	if(bodyColor)
      	{
	      	saturation_selected.x = color_selected.x*sat_ratio + (1.0f-sat_ratio);
	      	saturation_selected.y = color_selected.y*sat_ratio + (1.0f-sat_ratio);
	      	saturation_selected.z = color_selected.z*sat_ratio + (1.0f-sat_ratio);
	      	
	      	brightness_selected.x = saturation_selected.x*bri_ratio;
	      	brightness_selected.y = saturation_selected.y*bri_ratio;
	      	brightness_selected.z = saturation_selected.z*bri_ratio;
	      	
	      	// The final_ fields are pointed at the body set by reference, so later edits to that
	      	// set show up in the menu draw at once.
	      	final_color_selected = color_selected;
	      	final_saturation_selected = saturation_selected;
	      	final_brightness_selected = brightness_selected;
	      	final_color_selection_position = color_selection_position;
	      	final_saturation_selection_position = saturation_selection_position;
	      	final_brightness_selection_position = brightness_selection_position;
      	}
      	else
      	{
	    	number_saturation_selected.x = number_color_selected.x*number_sat_ratio + (1.0f-number_sat_ratio);
	      	number_saturation_selected.y = number_color_selected.y*number_sat_ratio + (1.0f-number_sat_ratio);
	      	number_saturation_selected.z = number_color_selected.z*number_sat_ratio + (1.0f-number_sat_ratio);
	      	
	      	number_brightness_selected.x = number_saturation_selected.x*number_bri_ratio;
	      	number_brightness_selected.y = number_saturation_selected.y*number_bri_ratio;
	      	number_brightness_selected.z = number_saturation_selected.z*number_bri_ratio;
	      	      	
	      	final_color_selected = number_color_selected;
	      	final_saturation_selected = number_saturation_selected;
	      	final_brightness_selected = number_brightness_selected;
	      	final_color_selection_position = number_color_selection_position;
	      	final_saturation_selection_position = number_saturation_selection_position;
	      	final_brightness_selection_position = number_brightness_selection_position;
      	}
      }
      
      /**
       * The surface size in pixels, set by onSurfaceChanged and used by every viewport in
       * onDrawFrame.
       */
      int screen_width;
      int screen_height;
      
      /**
       * Rebuilds the projection, box scale and eight viewports for the new size. The walls are
       * made only on the first call after each new world (isinit), so later size changes rescale
       * BoxScale but do not move the side walls.
       */
      @Override
      public void onSurfaceChanged(GL10 gl, int width, int height) {
      	// Stored first, since the projection, box width and viewports below all use it.
      	screen_width = width;
      	screen_height = height;
        GLES30.glViewport(0,  0,  screen_width, screen_height);
        
      	proj.loadPerspective(30.0f, (float)screen_width/(float)screen_height, 15.75f, 100.0f);
      	
      	BoxScale.loadIdentity();
      	// The box is 19.2 high and as wide as the screen aspect allows. Example: 1080×1920 gives
      	// aspect 0.5625 and width 10.8, so the side walls sit at x = ±5.4.
      	float new_width = ((float)screen_width/(float)screen_height)*19.2f;
        BoxScale.scale(new_width, 19.2f, 12.0f);

        // Puts the camera at z = 14.5. Inverting it at draw time moves the scene 14.5 back.
        view.loadTranslate(0.0f, 0.0f, 30.8f - 16.3f);//We use a translation for the view matrix because it gets inverted before its use
        
        // The menu camera sits at the origin, so the preview die at z -30 is 30 units away.
        menu_view.loadTranslate(0.0f, 0.0f, 0.0f);
        
        // Walls are built only while the current world has none. Adding them twice would put
        // duplicate planes in the world.
        if(!isinit)
        {
	        plane_d = new float[6];
	        wall_collider = new StaticPlaneShape[6];
	        plane_normal = new Vector3f[6];
		    
		    plane_normal[0] = new Vector3f(0.0f, 1.0f, 0.0f);
		    plane_normal[1] = new Vector3f(0.0f, -1.0f, 0.0f);
		    plane_normal[2] = new Vector3f(-1.0f, 0.0f, 0.0f);
		    plane_normal[3] = new Vector3f(1.0f, 0.0f, 0.0f);
		    plane_normal[4] = new Vector3f(0.0f, 0.0f, 1.0f);
		    plane_normal[5] = new Vector3f(0.0f, 0.0f, -1.0f);
	
		    // Bullet planes satisfy N·p = d, so the walls are y = -9.6, y = 9.6, x = ±width/2, z =
		    // -32 and z = -20.8. Every normal points into the box.
		    plane_d[0] = -9.6f; //These are the distances normal to the surfaces
		    plane_d[1] = -9.6f;
		    plane_d[2] = -new_width/2.0f;
		    plane_d[3] = -new_width/2.0f;
		    plane_d[4] = -32.0f;
		    plane_d[5] = (float) (25.3-4.5);
		    
	        wall_collider[0] = new StaticPlaneShape(plane_normal[0], plane_d[0]);
	        wall_collider[1] = new StaticPlaneShape(plane_normal[1], plane_d[1]);
	        wall_collider[2] = new StaticPlaneShape(plane_normal[2], plane_d[2]);
	        wall_collider[3] = new StaticPlaneShape(plane_normal[3], plane_d[3]);
	        wall_collider[4] = new StaticPlaneShape(plane_normal[4], plane_d[4]);
	        wall_collider[5] = new StaticPlaneShape(plane_normal[5], plane_d[5]);
	
	        // static wall rigid bodies
	        Transform defaultTransform = new Transform();
	        defaultTransform.setIdentity();
	        defaultTransform.origin.set(0.0f, 0.0f, 0.0f);
	 
	        float plane_mass = 0.0f;
	 
	        Vector3f planelocalInertia = new Vector3f(0.0f,0.0f,0.0f);
	        
	        // One motion state is shared by all six walls, which have mass 0 and therefore never
	        // move.
	        DefaultMotionState plane_motion_state = new DefaultMotionState(defaultTransform);
	        wall_body = new RigidBody[6];
	        wall_body[0] = new RigidBody(new RigidBodyConstructionInfo(plane_mass, plane_motion_state, wall_collider[0], planelocalInertia));
	        wall_body[1] = new RigidBody(new RigidBodyConstructionInfo(plane_mass, plane_motion_state, wall_collider[1], planelocalInertia));
	        wall_body[2] = new RigidBody(new RigidBodyConstructionInfo(plane_mass, plane_motion_state, wall_collider[2], planelocalInertia));
	        wall_body[3] = new RigidBody(new RigidBodyConstructionInfo(plane_mass, plane_motion_state, wall_collider[3], planelocalInertia));
	        wall_body[4] = new RigidBody(new RigidBodyConstructionInfo(plane_mass, plane_motion_state, wall_collider[4], planelocalInertia));
	        wall_body[5] = new RigidBody(new RigidBodyConstructionInfo(plane_mass, plane_motion_state, wall_collider[5], planelocalInertia));
	
	        for(int i = 0; i < 6; i++)
	        {
	        	// Friction and restitution of 1 let the die's own 0.3 values decide contacts,
	        	// since Bullet multiplies the two.
	        	wall_body[i].setFriction(1.0f);
	        	wall_body[i].setRestitution(1.0f);
	        	dynamicsWorld.addRigidBody(wall_body[i]);
	        }
	        
	        isinit = true;
        }
        
	    int i;
	    // Splits the surface into a 4×2 grid. Integer division can leave a few pixels on the right
	    // or top uncovered; for example, width 1081 gives four ports of 270.
	    int wd = screen_width/4;
	    int hd = screen_height/2;
	    for(i = 0; i < 4; i++)
	    {
	    	dice_ports[i] = new vp();
	    	// Ports 0 to 3 form the bottom row and ports 4 to 7 the top. Example: 1080×1920 gives
	    	// port 0 as x 0 to 270, y 0 to 960.
	    	dice_ports[i].left = i*wd; dice_ports[i].bottom = 0;                  dice_ports[i].right = (i+1)*wd; dice_ports[i].top = hd;            dice_ports[i].width = wd; dice_ports[i].height = hd;
	    	dice_ports[i+4] = new vp();
	    	dice_ports[i+4].left = i*wd; dice_ports[i+4].bottom = hd;             dice_ports[i+4].right = (i+1)*wd; dice_ports[i+4].top = screen_height; dice_ports[i+4].width = wd; dice_ports[i+4].height = hd;
	    }
      }     
}
