// Stand-in for the recording engine's size type (see client.RecorderClient).
package renbevan.huayuan.com.bipai.model;

public class Size {
	private int width;
	private int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
