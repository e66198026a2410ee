// Stand-in for the recording engine's listener (see client.RecorderClient): told the video size.
package renbevan.huayuan.com.bipai.core.listener;

public interface IVideoChange {
	void onVideoSizeChanged(int width, int height);
}
