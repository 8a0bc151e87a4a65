/*
 * Robolectric tests that drive UnityCamera through its static singleton, checking camera setup,
 * preview start, frame callbacks, the render thread's life and the autofocus mode switch. Each
 * test starts with the cached instance cleared. Teardown stops any render thread that is still
 * running, because the instance and its thread outlive a single test. Two helpers stand in for the
 * device: one fires the SurfaceTexture frame event and drains the main looper, and the other
 * drains the camera thread's looper so that work queued by play() runs at once.
 */
package com.MineRix.UnityCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.os.Looper;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class UnityCameraTest {

	@Before
	public void resetInstance() {
		// GetInstance hands back the cached instance once one is set, as the assertSame check
		// below shows, so clearing it makes each test build a new camera.
		UnityCamera.instance = null;
	}

	@After
	public void stopRenderThread() throws InterruptedException {
		if (UnityCamera.instance != null && UnityCamera.instance.renderThread != null) {
			// Setting the flag lets the render loop end, and the bounded join keeps a stuck thread
			// from hanging the suite.
			UnityCamera.instance.renderThread.isStoped = true;
			UnityCamera.instance.renderThread.join(2000);
		}
	}

	/** What the camera would do when a new frame reaches the SurfaceTexture. */
	static void postFrameAvailable(SurfaceTexture texture) {
		ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
				ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
		// The frame listener is delivered through the main looper, so idling it here runs the
		// callback before the helper returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void runCameraThread() {
		// Work that play() queues on mCameraThread runs only when that looper is idled.
		shadowOf(UnityCamera.mCameraThread.getLooper()).idle();
	}

	@Test
	public void getInstanceOpensBackCameraAndSetsUpOutputTexture() {
		int[] lastTexture = new int[1];
		// Generating a texture first records the last name handed out, so the expected output
		// texture is the next name after it.
		GLES20.glGenTextures(1, lastTexture, 0);

		UnityCamera camera = UnityCamera.GetInstance();

		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		Camera.Size size = camera.mCamera.getParameters().getPreviewSize();
		assertEquals(640, size.width);
		assertEquals(480, size.height);
		List<byte[]> buffers = shadowOf(camera.mCamera).getAddedCallbackBuffers();
		assertEquals(3, buffers.size());
		for (byte[] buffer : buffers) {
			assertEquals(464896, buffer.length);
		}
		assertEquals(600, camera.GetRun());
		// initFBO generates the first texture after lastTexture, before the render thread starts.
		assertEquals(lastTexture[0] + 1, camera.getOutTexture());
		assertSame(camera, UnityCamera.GetInstance());

		// With glRender cleared, getOutTexture reports -1 instead of a texture name.
		camera.glRender = null;
		assertEquals(-1, camera.getOutTexture());
	}

	@Test
	public void playStartsPreviewAndFramesAdvanceRun() {
		UnityCamera camera = UnityCamera.GetInstance();
		ShadowCamera shadowCamera = shadowOf(camera.mCamera);

		camera.play();
		runCameraThread();

		assertTrue(shadowCamera.isPreviewing());
		// Running the queued play() work lowers GetRun from 600 to 599.
		assertEquals(599, camera.GetRun());

		byte[] frame = shadowCamera.getAddedCallbackBuffers().get(0);
		shadowCamera.invokePreviewCallback(frame);
		List<byte[]> buffers = shadowCamera.getAddedCallbackBuffers();
		// Handing a frame to the preview callback adds the same array back, so the list grows from
		// 3 to 4 with that buffer at the end.
		assertEquals(4, buffers.size());
		assertSame(frame, buffers.get(3));

		postFrameAvailable(camera.cameraTexture);
		postFrameAvailable(camera.cameraTexture);
		// Two frame events raise GetRun from 599 to 609.
		assertEquals(609, camera.GetRun());
		camera.UpdateImage();
	}

	@Test
	public void renderThreadDrawsUntilStopped() throws InterruptedException {
		RenderThread renderThread = UnityCamera.GetInstance().renderThread;

		assertTrue(renderThread.isAlive());
		int draws = renderThread.getRun();
		// The render thread really runs, so sleeping lets it draw, and a higher count shows it
		// loops by itself.
		Thread.sleep(50);
		assertTrue(renderThread.getRun() > draws);

		renderThread.isStoped = true;
		renderThread.join(2000);
		assertFalse(renderThread.isAlive());
	}

	@Test
	public void autoFocusSwitchesToContinuousPictureOnlyAfterSuccess() {
		UnityCamera camera = UnityCamera.GetInstance();
		ShadowCamera shadowCamera = shadowOf(camera.mCamera);
		Camera.Parameters params = camera.mCamera.getParameters();
		shadowOf(params).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO,
				Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		params.setFocusAreas(Collections.singletonList(new Camera.Area(new Rect(-10, -10, 10, 10), 1)));
		camera.mCamera.setParameters(params);

		camera.play();
		runCameraThread();
		assertTrue(shadowCamera.hasRequestedAutoFocus());
		shadowCamera.invokeAutoFocusCallback(false, camera.mCamera);
		// A failed focus leaves the mode at auto.
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.mCamera.getParameters().getFocusMode());

		camera.play();
		runCameraThread();
		// Preview is stopped first, so isPreviewing afterwards shows that the success callback
		// restarted it.
		camera.mCamera.stopPreview();
		shadowCamera.invokeAutoFocusCallback(true, camera.mCamera);
		params = camera.mCamera.getParameters();
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, params.getFocusMode());
		assertNull(params.getFocusAreas());
		assertTrue(shadowCamera.isPreviewing());

		params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		// With continuous-picture no longer supported, a successful focus keeps the auto mode.
		shadowOf(params).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
		camera.mCamera.setParameters(params);
		camera.play();
		runCameraThread();
		shadowCamera.invokeAutoFocusCallback(true, camera.mCamera);
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.mCamera.getParameters().getFocusMode());
	}
}
