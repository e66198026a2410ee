// Stand-in for the recording engine's settings (see client.RecorderClient): it holds what it is
// given; the stand-in reads the camera, the size and the save path.
package renbevan.huayuan.com.bipai.model;

public class RecordConfig {
	private Size targetVideoSize;
	private boolean square;
	private int bitRate;
	private int videoFPS;
	private int videoGOP;
	private int renderingMode;
	private int defaultCamera;
	private int frontCameraDirectionMode;
	private int backCameraDirectionMode;
	private String saveVideoPath;

	public static RecordConfig obtain() {
		return new RecordConfig();
	}

	public void setTargetVideoSize(Size size) {
		targetVideoSize = size;
	}

	public Size getTargetVideoSize() {
		return targetVideoSize;
	}

	public void setSquare(boolean square) {
		this.square = square;
	}

	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}

	public void setVideoFPS(int fps) {
		videoFPS = fps;
	}

	public void setVideoGOP(int gop) {
		videoGOP = gop;
	}

	public void setRenderingMode(int mode) {
		renderingMode = mode;
	}

	public void setDefaultCamera(int camera) {
		defaultCamera = camera;
	}

	public int getDefaultCamera() {
		return defaultCamera;
	}

	public void setFrontCameraDirectionMode(int mode) {
		frontCameraDirectionMode = mode;
	}

	public void setBackCameraDirectionMode(int mode) {
		backCameraDirectionMode = mode;
	}

	public void setSaveVideoPath(String path) {
		saveVideoPath = path;
	}

	public String getSaveVideoPath() {
		return saveVideoPath;
	}
}
