/*
 * Runs UnityCamera through a game's calls: GetInstance, play, then three rounds of a preview
 * frame, a frame event and UpdateImage. It prints GetRun and the render thread's draw count at
 * each step, using the test class's helpers to pump both loopers.
 */
package com.MineRix.UnityCamera;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * Plays the Unity game's part: the calls a game's scripts make, with Robolectric standing in for
 * the device and its camera. It prints what the calls return and asserts nothing.
 * Start it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void playTheGame() throws InterruptedException {
		// Clearing the singleton makes GetInstance build a new camera even after other tests in
		// the same run.
		UnityCamera.instance = null;
		UnityCamera camera = UnityCamera.GetInstance();
		System.out.println("GetInstance(): GetRun() = " + camera.GetRun()
				+ ", getOutTexture() = " + camera.getOutTexture());

		camera.play();
		UnityCameraTest.runCameraThread();
		System.out.println("play(): GetRun() = " + camera.GetRun());

		ShadowCamera device = shadowOf(camera.mCamera);
		for (int frame = 1; frame <= 3; frame++) {
			device.invokePreviewCallback(device.getAddedCallbackBuffers().get(0));
			UnityCameraTest.postFrameAvailable(camera.cameraTexture);
			camera.UpdateImage();
			// The pause gives the render thread time to draw between frames.
			Thread.sleep(20);
			System.out.println("frame " + frame + ": GetRun() = " + camera.GetRun()
					+ ", render thread draws = " + camera.renderThread.getRun());
		}

		camera.renderThread.isStoped = true;
		camera.renderThread.join(2000);
	}
}
