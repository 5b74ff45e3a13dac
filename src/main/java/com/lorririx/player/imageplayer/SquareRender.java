/*
 * A GL ES 2.0 renderer that draws one shared mesh with one shader program. The rectangle gets an
 * orthographic projection; the sphere gets a perspective one rotated by pitch and yaw. A picture
 * is decoded by load(), in onSurfaceCreated or by resetTexture on the caller's thread, and
 * uploaded in onDrawFrame when mDirty is set. Video frames are latched from the SurfaceTexture
 * every frame, together with their texture transform. Setters may run on the UI thread while the
 * GL thread reads the fields, so mode, zoom and angles take effect on the next frame.
 */
package com.lorririx.player.imageplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.lorririx.log.Log;
import com.lorririx.player.videoplayer.BFSurface;

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a 360° picture (an equirectangular image from a path or URL, or a video's frames through
 * a SurfaceTexture) on the inside of a sphere seen from its centre, or flat as a 2:1 rectangle;
 * in double screen once for each half of the view (one per eye).
 */
public class SquareRender implements GLSurfaceView.Renderer {
	private static final String TAG = "SquareRender";
	/** The texture name of a video's frames; a video view's GL context holds no other texture. */
	public static final int TEXTURE_VIDEO = 1;
	private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
	/**
	 * The sphere is STACKS × SLICES quads of two triangles, 6 vertices each: 32 × 64 × 6 = 12288
	 * vertices, stored after the rectangle's 6.
	 */
	private static final int STACKS = 32, SLICES = 64, RECT = 6, SPHERE = STACKS * SLICES * 6;
	/**
	 * uTex maps the mesh's u,v to texture coordinates: a flip for bitmaps, the SurfaceTexture's
	 * matrix for video.
	 */
	private static final String VERTEX = "uniform mat4 uMvp; uniform mat4 uTex; attribute vec4 aPos; attribute vec4 aUv;"
			+ " varying vec2 vUv; void main() { gl_Position = uMvp * aPos; vUv = (uTex * aUv).xy; }";
	/**
	 * %s becomes sampler2D for pictures or samplerExternalOES for video.
	 */
	private static final String FRAGMENT = "precision mediump float; uniform %s uImage; varying vec2 vUv;"
			+ " void main() { gl_FragColor = texture2D(uImage, vUv); }";
	/** x, y, z, u, v of the rectangle's 6 vertices, then of the sphere's triangles (v = 0 at the bottom). */
	private static final FloatBuffer sMesh = mesh();

	private final SurfaceTexture mVideo;
	/**
	 * These volatile fields are written by resetTexture on the caller's thread and read on the GL
	 * thread.
	 */
	private volatile String mPath;
	private volatile Bitmap mBitmap;
	private volatile boolean mDirty;
	private boolean mSphere, mDouble;
	private float mPitch, mYaw, mFov = 90f;
	/**
	 * Start at 1 so the aspect ratio never divides by zero before a size is known.
	 */
	private int mWidth = 1, mHeight = 1;
	private int mMvpLoc, mTexLoc;
	private final float[] mTex = new float[16], mMvp = new float[16];

	/** A picture from a file path or an http URL (loaded when the GL surface is made); sphere or flat. */
	public SquareRender(boolean sphere, Context context, String path) {
		this(sphere, null);
		mPath = path;
		// Together with the next two lines this maps t to 1 - v, so v = 0 (the mesh's bottom)
		// samples the bitmap's last row.
		Matrix.setIdentityM(mTex, 0);
		mTex[5] = -1f; // a bitmap's first row is at t = 0
		mTex[13] = 1f;
	}

	/** A video's frames, which a decoder draws into a Surface over this SurfaceTexture. */
	public SquareRender(boolean sphere, SurfaceTexture video) {
		mSphere = sphere;
		mVideo = video;
	}

	public void setScreen(int width, int height) {
		// Clamped to at least 1 so the aspect ratio never divides by zero.
		mWidth = Math.max(width, 1);
		mHeight = Math.max(height, 1);
	}

	public void displayShpere() {
		mSphere = true;
	}

	public void displayRect() {
		mSphere = false;
	}

	public void setDoubleScreen(boolean isDouble) {
		mDouble = isDouble;
	}

	/** Turns the view by degrees: up/down, then left/right. */
	public void setDelta(float pitch, float yaw) {
		// Pitch stops at ±90°, so the view never passes over a pole. Yaw wraps and keeps its sign:
		// 350 + 20 gives 10, and -370 gives -10.
		mPitch = Math.max(-90f, Math.min(90f, mPitch + pitch));
		mYaw = (mYaw + yaw) % 360f;
	}

	/** Zooms by a factor (a pinch's ratio of finger spreads): above 1 in, below 1 out. */
	public void scale(float factor) {
		// Zero, negative, infinite and NaN factors are ignored. Otherwise the field of view is
		// divided by the factor and held within 30–120°, for example 90 / 1.5 = 60.
		if (factor > 0 && !Float.isInfinite(factor))
			mFov = Math.max(30f, Math.min(120f, mFov / factor));
	}

	/** Loads another picture (on the caller's thread) and has the surface show it. */
	public void resetTexture(String path, BFSurface surface) {
		// Decoding here, not on the GL thread, keeps frames drawing while it loads; a failed load
		// leaves the current picture in place.
		Bitmap bitmap = load(path);
		if (bitmap != null) {
			mPath = path;
			mBitmap = bitmap;
			mDirty = true;
			// The bitmap and mDirty are set before the frame is requested, so the next onDrawFrame
			// uploads it.
			surface.requestRender();
		}
	}

	private static Bitmap load(String path) {
		if (path == null || path.length() == 0)
			return null;
		try {
			// Anything that does not start with "http" is treated as a file path.
			if (!path.startsWith("http"))
				return BitmapFactory.decodeFile(path);
			InputStream in = new URL(path).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Errors are logged and give null, the same result as a file that does not decode.
			Log.e(TAG, "can not load " + path + ": " + e);
			return null;
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Runs on the GL thread each time a context is created, so the program, attributes and
		// texture are all set up again here.
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
		// Video must declare the external-image extension before its sampler type can be used.
		GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, mVideo == null
				? String.format(FRAGMENT, "sampler2D")
				: "#extension GL_OES_EGL_image_external : require\n" + String.format(FRAGMENT, "samplerExternalOES")));
		GLES20.glLinkProgram(program);
		GLES20.glUseProgram(program);
		mMvpLoc = GLES20.glGetUniformLocation(program, "uMvp");
		mTexLoc = GLES20.glGetUniformLocation(program, "uTex");
		for (int i = 0; i < 2; i++) {
			int loc = GLES20.glGetAttribLocation(program, i == 0 ? "aPos" : "aUv");
			FloatBuffer b = sMesh.duplicate(); // the mesh is shared by every view's GL thread
			// Stride 20 bytes is five floats per vertex: position starts at float 0, and u,v start
			// at float 3.
			b.position(i == 0 ? 0 : 3);
			GLES20.glVertexAttribPointer(loc, i == 0 ? 3 : 2, GLES20.GL_FLOAT, false, 20, b);
			GLES20.glEnableVertexAttribArray(loc);
		}
		int target = mVideo == null ? GLES20.GL_TEXTURE_2D : GL_TEXTURE_EXTERNAL_OES;
		// For video no texture is generated; the name TEXTURE_VIDEO is bound as it is.
		int[] tex = {TEXTURE_VIDEO};
		if (mVideo == null)
			GLES20.glGenTextures(1, tex, 0);
		GLES20.glBindTexture(target, tex[0]);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// The first picture is decoded here on the GL thread, unless resetTexture already supplied
		// one.
		if (mVideo == null && mBitmap == null)
			mBitmap = load(mPath);
		mDirty = mBitmap != null; // a new context holds no picture yet
	}

	private static int shader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	private static FloatBuffer mesh() {
		FloatBuffer b = ByteBuffer.allocateDirect((RECT + SPHERE) * 20).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// The (u, v) corners of a unit quad's two triangles: (0,0),(1,0),(0,1) and
		// (0,1),(1,0),(1,1).
		int[] corners = {0, 0, 1, 0, 0, 1, 0, 1, 1, 0, 1, 1};
		// The rectangle spans x -1..1 and y -0.5..0.5, the 2:1 shape of an equirectangular
		// picture, with u,v equal to the corner.
		for (int k = 0; k < 12; k += 2)
			b.put(new float[] {corners[k] * 2 - 1, corners[k + 1] - 0.5f, 0, corners[k], corners[k + 1]});
		for (int i = 0; i < STACKS; i++)
			for (int j = 0; j < SLICES; j++)
				for (int k = 0; k < 12; k += 2) {
					// For example, stack 16, slice 32, corner (0,0) gives u = 0.5 and v = 0.5, so
					// lat 0 and lon 0 and the point (0, 0, -1), straight ahead of the unrotated
					// camera.
					float u = (float) (j + corners[k]) / SLICES, v = (float) (i + corners[k + 1]) / STACKS;
					double lat = Math.PI * (v - 0.5), lon = 2 * Math.PI * (u - 0.5);
					b.put(new float[] {(float) (Math.cos(lat) * Math.sin(lon)), (float) Math.sin(lat),
							(float) (-Math.cos(lat) * Math.cos(lon)), u, v});
				}
		b.position(0);
		return b;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The GL thread reports the view's real size here, replacing the size setScreen was given
		// earlier.
		setScreen(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		if (mVideo != null) {
			// Latches the newest decoded frame into the bound external texture; the transform is
			// read after it because it can change from frame to frame.
			mVideo.updateTexImage();
			mVideo.getTransformMatrix(mTex);
		} else if (mDirty) {
			mDirty = false;
			// Cleared before the upload, so a resetTexture that lands meanwhile sets it again and
			// its picture is uploaded on the next frame.
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);
		}
		GLES20.glUniformMatrix4fv(mTexLoc, 1, false, mTex, 0);
		// In double screen each eye gets half the width: 1920 gives two 960-pixel viewports at x 0
		// and 960, and the aspect is per eye.
		int eyes = mDouble ? 2 : 1, w = mWidth / eyes;
		// zoom scales the flat view as mFov scales the sphere: 90° gives 1, and 60° gives about
		// 0.67, which shows less.
		float aspect = (float) w / mHeight, zoom = mFov / 90f;
		for (int eye = 0; eye < eyes; eye++) {
			GLES20.glViewport(eye * w, 0, w, mHeight);
			if (mSphere) {
				// Near 0.1 and far 10 enclose the unit sphere around the eye at the origin.
				Matrix.perspectiveM(mMvp, 0, mFov, aspect, 0.1f, 10f);
				// rotateM post-multiplies, so vertices are turned by yaw first and then by pitch;
				// looking up therefore stays about the view's own horizontal axis.
				Matrix.rotateM(mMvp, 0, mPitch, 1, 0, 0);
				Matrix.rotateM(mMvp, 0, mYaw, 0, 1, 0);
			} else {
				// At zoom 1 the rectangle's half-width of 1 fills the viewport, and the vertical
				// range follows the aspect, so the picture keeps its 2:1 shape.
				Matrix.orthoM(mMvp, 0, -zoom, zoom, -zoom / aspect, zoom / aspect, -1, 1);
			}
			GLES20.glUniformMatrix4fv(mMvpLoc, 1, false, mMvp, 0);
			// The sphere's vertices start after the rectangle's 6 in the shared buffer.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, mSphere ? RECT : 0, mSphere ? SPHERE : RECT);
		}
	}
}
