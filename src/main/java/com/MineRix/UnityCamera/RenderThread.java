package com.MineRix.UnityCamera;

public class RenderThread extends Thread{

	
	volatile boolean isStoped = false;
	int getRunCount = 0;
	GLRender mRender;
	public void setGLRender(GLRender render){
		mRender = render;
	}
	
	@Override
	public void run() {
		
		// Loops until isStoped is set; mRender must be set before start().
		while (!isStoped) {
			mRender.nativeRender();
			getRunCount++;
		}

	}
	
	public int getRun(){
		return getRunCount;
	}
	

}
