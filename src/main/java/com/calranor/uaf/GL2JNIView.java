package com.calranor.uaf;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GLES 2 surface the engine draws on. Its renderer sets the engine up on the surface, then
 * draws one engine frame per render request while stopJNI is false and the view is started.
 */
public class GL2JNIView extends GLSurfaceView
{
	/** The main data package file the engine reads. */
	public static String sMainPackageFile;
	/** Set once the engine must not be called any more (after an engine assert). */
	public static boolean stopJNI = false;

	private boolean mPlayingVideo = false;
	private boolean mVideoStoped = true;
	private boolean mStarted = true;

	public GL2JNIView(Context context)
	{
		super(context);
		setEGLContextClientVersion(2);
		setRenderer(new Renderer());
	}

	public void setPlayingVideo(boolean playing) { mPlayingVideo = playing; }
	public void setVideoStoped(boolean stoped) { mVideoStoped = stoped; }
	public boolean isVideoStoped() { return mVideoStoped; }

	public void onStart()
	{
		mStarted = true;
	}

	public void onRestart()
	{
		mStarted = true;
		requestRender();
	}

	public void onStop()
	{
		mStarted = false;
	}

	public void onDestroy()
	{
		mStarted = false;
	}

	private class Renderer implements GLSurfaceView.Renderer
	{
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
		}

		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			if (!stopJNI)
				UAFJNILib.init(width, height, sMainPackageFile);
		}

		public void onDrawFrame(GL10 gl)
		{
			if (!stopJNI && mStarted)
				UAFJNILib.step();
		}
	}
}
