/*
 * Opens a camera at 640x480, streams its preview into a SurfaceTexture and starts a RenderThread
 * that keeps drawing the latest frame into GLRender's offscreen texture. GetInstance creates one
 * shared instance on first call; construction makes GLRender share with the GL context current on
 * that thread. play() starts preview and autofocus on a handler thread.
 */
package com.MineRix.UnityCamera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import java.io.IOException;

public class UnityCamera {

	/**
	 * Set only by GetInstance; SurfaceCallback reads it on every frame.
	 */
	public static UnityCamera instance = null;
	
	Camera mCamera;
	public int previewFormat;
	/**
	 * Matches GLRender's default 640x480 output size, though the two are set separately.
	 */
	int mPreviewWidth = 640, mPreviewHeight = 480;
	public byte[][] mPreviewBuffers;

	GLRender glRender;
	SurfaceTexture cameraTexture;
	RenderThread renderThread;
	
	static Handler	mCameraHandler, mSurfaceHandler;
	static HandlerThread mCameraThread, mSurfaceThread;
    
	/**
	 * Static, so it reaches the camera through instance; each frame adds 5 to Count. The frame
	 * itself is latched by GLRender.nativeRender on the render thread's context.
	 */
	private static SurfaceTexture.OnFrameAvailableListener SurfaceCallback = 
			new SurfaceTexture.OnFrameAvailableListener() {
		public void onFrameAvailable(SurfaceTexture surfaceTexture) {
			instance.Count+=5;
		}
	};
	
	
	/**
	 * Returned by GetRun: -100 at first, 600 once the constructor finishes, 599 when play's task
	 * runs, then 5 more per frame.
	 */
	int Count = -100; 
	public static UnityCamera GetInstance(){
		
		if (instance == null) 
		{
			Log.e("KKK1", " before : glGetError: 0x" );
			instance = new UnityCamera();
			Log.e("KKK1", " after : glGetError: 0x" );
		}

		return instance;
	}
	

	/**
	 * Order matters: initCamera creates cameraTexture and initGL creates glRender, and
	 * setSurfaceTexture needs both.
	 */
	public UnityCamera() {

		InitializeThreads();

		initCamera();
		initGL();
		
		Count = 600;
		if (cameraTexture != null) {
			glRender.setSurfaceTexture(cameraTexture);
			renderThread = new RenderThread();
			renderThread.setGLRender(glRender);
			renderThread.start();
		}
		
	}

	void InitializeThreads() {

		mCameraThread = new HandlerThread("EasyCamThread", Process.THREAD_PRIORITY_FOREGROUND);
		mCameraThread.start();
		mCameraHandler = new Handler(mCameraThread.getLooper());
	}

	void initGL() {
		glRender = new GLRender();
	}

	void initCamera(){
		if (mPreviewBuffers == null) {
			// 12 bits per pixel plus some headroom
			int bufSize = mPreviewWidth * mPreviewHeight * 12 / 8 + 4096;
			int bufCount = 3;
			mPreviewBuffers = new byte[bufCount][bufSize];
		}
		
		// 创建用于绑定纹理的对象
		// Detached: GLRender.nativeRender attaches it to a texture of its own for each frame.
		cameraTexture = new SurfaceTexture(false);
		//设置用于接受有数据的回调函数
		cameraTexture.setOnFrameAvailableListener(SurfaceCallback);

		mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
		
		try {
			//设置预览使用的纹理
			mCamera.setPreviewTexture(cameraTexture);
		} catch (IOException e) {
			// A failed setPreviewTexture is only printed; setup continues.
			e.printStackTrace();
		}
		Camera.Parameters parameters = mCamera.getParameters() ;
		parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
		mCamera.setParameters(parameters);		
		
		previewFormat = parameters.getPreviewFormat();
		
		// With setPreviewCallbackWithBuffer, frames go only into queued buffers, so all three are
		// queued in advance.
		for (int i = 0; i < mPreviewBuffers.length; i++) {
			mCamera.addCallbackBuffer(mPreviewBuffers[i]);
		}
	
	}
	
	public void play() {
		// runs on mCameraThread
		mCameraHandler.post(new Runnable() {
			public void run() {
				mCamera.setPreviewCallbackWithBuffer(PreviewDataCallback);
				mCamera.startPreview();
				mCamera.autoFocus(autoFocusCB);
				
				Count = 599;
			}
		});
	}
	
	
	Camera.PreviewCallback PreviewDataCallback = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Re-queues the buffer just delivered so the three keep rotating; without it, delivery
			// stops once all three are used.
			mCamera.addCallbackBuffer(data);
		}
	};
	
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// After a successful focus, switches to continuous-picture focus where supported and
			// clears focus areas so the camera picks its own.
			if (success) {
				camera.cancelAutoFocus();
				Camera.Parameters params = camera.getParameters();
				if (params.getSupportedFocusModes().contains(
						Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				}
				if (params.getMaxNumFocusAreas() > 0) {
					params.setFocusAreas(null);
				}
				camera.setParameters(params);
				camera.startPreview();
			}
		}
	};
    
	/**
	 * -1 means no GLRender exists.
	 */
	public int  getOutTexture(){
		if (glRender != null ) {
			return glRender.getOutTexture();
		}
		else {
			return -1;
		}
		
	}
	
	public int GetRun(){
		return Count;
	}
	
	public void UpdateImage(){
		cameraTexture.updateTexImage();
	}
}
