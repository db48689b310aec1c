package com.eltefen.media;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the decoded video into Unity's texture with OpenGL ES 2.0. The decoder renders frames to
 * the Surface of an external (OES) texture, and DrawFrame copies the newest one into Unity's
 * texture through a framebuffer. Runs on Unity's render thread, except SaveBuffer.
 */
public class ZanPlayerRenderer
{
	protected static String TAG = "ZanPlayerRenderer";

	protected static final String VERTEX_SHADER =
		"attribute vec4 aPosition;\n" +
		"attribute vec4 aTexCoord;\n" +
		"uniform mat4 uTexMatrix;\n" +
		"varying vec2 vTexCoord;\n" +
		"void main() {\n" +
		"	gl_Position = aPosition;\n" +
		"	vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
		"}\n";

	protected static final String FRAGMENT_SHADER =
		"#extension GL_OES_EGL_image_external : require\n" +
		"precision mediump float;\n" +
		"varying vec2 vTexCoord;\n" +
		"uniform samplerExternalOES sTexture;\n" +
		"void main() {\n" +
		"	gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
		"}\n";

	/**
	 * The whole target as a triangle strip: x, y, u, v for each corner.
	 */
	protected static final float[] QUAD = { -1, -1, 0, 0,   1, -1, 1, 0,   -1, 1, 0, 1,   1, 1, 1, 1 };

	protected int mWidth;
	protected int mHeight;
	protected int mTexOutID;
	protected int mTexWidth;
	protected int mTexHeight;

	protected int mTexExternalID;
	protected int mFramebuffer;
	protected int mProgram;
	protected int mTexMatrixLocation;
	protected FloatBuffer mQuad;
	protected float[] mTexMatrix = new float[16];

	protected SurfaceTexture mSurfaceTexture;
	protected Surface mSurface;

	protected ByteBuffer mFrame;

	public void Init(int width, int height)
	{
		mWidth = width;
		mHeight = height;
		mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mQuad.put(QUAD).position(0);
	}

	public void Term()
	{
		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
		}
		if (mSurfaceTexture != null) {
			mSurfaceTexture.release();
			mSurfaceTexture = null;
		}
		deleteGLObjects();
	}

	/**
	 * Unity's texture to draw into. The first call makes the external texture and the Surface that
	 * the decoder renders to; the decoder stays bound to it, so a later call only changes the target.
	 */
	public void SetTexture(int texId, int width, int height)
	{
		mTexOutID = texId;
		mTexWidth = width;
		mTexHeight = height;

		if (mSurfaceTexture == null) {
			createGLObjects();
			mSurfaceTexture = new SurfaceTexture(mTexExternalID);
			mSurfaceTexture.setDefaultBufferSize(mWidth, mHeight);
			mSurface = new Surface(mSurfaceTexture);
		}
	}

	public Surface GetSurface()
	{
		return mSurface;
	}

	/**
	 * Makes the GL objects again after Unity's GL context was recreated, and moves the
	 * SurfaceTexture onto the new external texture.
	 */
	public void OnContextCreated()
	{
		createGLObjects();
		if (mSurfaceTexture != null) {
			try {
				mSurfaceTexture.detachFromGLContext();
			} catch (RuntimeException e) {
				Log.d(TAG, "Old GL context already gone");
			}
			mSurfaceTexture.attachToGLContext(mTexExternalID);
		}
	}

	/**
	 * Latches the newest decoded frame and draws it into Unity's texture.
	 */
	public void DrawFrame()
	{
		SurfaceTexture surfaceTexture = mSurfaceTexture;
		if (surfaceTexture == null) {
			return;
		}
		surfaceTexture.updateTexImage();
		surfaceTexture.getTransformMatrix(mTexMatrix);

		bindTarget();
		GLES20.glUseProgram(mProgram);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexExternalID);
		GLES20.glUniformMatrix4fv(mTexMatrixLocation, 1, false, mTexMatrix, 0);
		mQuad.position(0);
		GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, mQuad);
		mQuad.position(2);
		GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, mQuad);
		GLES20.glEnableVertexAttribArray(0);
		GLES20.glEnableVertexAttribArray(1);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	/**
	 * Keeps a copy of a decoded frame for DrawTexture. Called from the playback thread.
	 */
	public synchronized void SaveBuffer(ByteBuffer buf, MediaCodec.BufferInfo info)
	{
		if (mFrame == null || mFrame.capacity() < info.size) {
			mFrame = ByteBuffer.allocateDirect(info.size);
		}
		ByteBuffer source = buf.duplicate();
		source.position(info.offset);
		source.limit(info.offset + info.size);
		mFrame.clear();
		mFrame.put(source);
		mFrame.flip();
	}

	/**
	 * Uploads the saved frame, as RGBA of the video's size, into Unity's texture.
	 */
	public synchronized void DrawTexture()
	{
		if (mFrame == null || mFrame.remaining() < mWidth * mHeight * 4) {
			return;
		}
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexOutID);
		GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mFrame);
	}

	public void ClearFrame()
	{
		bindTarget();
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	protected void bindTarget()
	{
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mTexOutID, 0);
		GLES20.glViewport(0, 0, mTexWidth, mTexHeight);
	}

	protected void createGLObjects()
	{
		int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		mTexExternalID = ids[0];
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexExternalID);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

		GLES20.glGenFramebuffers(1, ids, 0);
		mFramebuffer = ids[0];

		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glBindAttribLocation(mProgram, 0, "aPosition");
		GLES20.glBindAttribLocation(mProgram, 1, "aTexCoord");
		GLES20.glLinkProgram(mProgram);
		GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, ids, 0);
		if (ids[0] != GLES20.GL_TRUE) {
			Log.w(TAG, "Program link failed: " + GLES20.glGetProgramInfoLog(mProgram));
		}
		mTexMatrixLocation = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
	}

	protected int loadShader(int type, String source)
	{
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	protected void deleteGLObjects()
	{
		if (mProgram != 0) {
			GLES20.glDeleteProgram(mProgram);
			GLES20.glDeleteFramebuffers(1, new int[] { mFramebuffer }, 0);
			GLES20.glDeleteTextures(1, new int[] { mTexExternalID }, 0);
			mProgram = 0;
		}
	}
}
