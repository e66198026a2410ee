// Stand-in for the recording engine's video side (see RecorderClient): it only holds the open camera.
package renbevan.huayuan.com.bipai.client;

import android.hardware.Camera;

public class VideoClient {
	private Camera camera;

	VideoClient(Camera camera) {
		this.camera = camera;
	}

	public Camera getCamera() {
		return camera;
	}
}
