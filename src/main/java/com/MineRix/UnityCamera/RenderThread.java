package com.MineRix.UnityCamera;

import android.opengl.EGL14;

public class RenderThread extends Thread{

	
	volatile boolean isStoped = false;
	int getRunCount = 0;
	GLRender mRender;
	public void setGLRender(GLRender render){
		mRender = render;
	}
	
	@Override
	public void run() {
		
		// Loops until isStoped is set; mRender must be set before start(). The GL calls need
		// GLRender's context, which its setup left current on no thread.
		EGL14.eglMakeCurrent(mRender.mEGLDisplay, mRender.mEglSurface, mRender.mEglSurface, mRender.mEGLContext);
		while (!isStoped) {
			mRender.nativeRender();
			getRunCount++;
		}

	}
	
	public int getRun(){
		return getRunCount;
	}
	

}
