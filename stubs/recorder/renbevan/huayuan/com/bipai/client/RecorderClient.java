// Stand-in for the recording engine (camera capture, GL watermark filter, H.264/AAC encoder and
// muxer), which is not rebuilt here: it opens the camera, shows its preview and appends the raw
// preview frames to the video file while recording. No renderer, encoder or audio.
package renbevan.huayuan.com.bipai.client;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import renbevan.huayuan.com.bipai.core.listener.IVideoChange;
import renbevan.huayuan.com.bipai.filter.image.DrawMultiImageFilter;
import renbevan.huayuan.com.bipai.filter.softaudiofilter.SetVolumeAudioFilter;
import renbevan.huayuan.com.bipai.model.RecordConfig;
import renbevan.huayuan.com.bipai.model.Size;

public class RecorderClient {
	private RecordConfig config;
	private VideoClient videoClient;
	private IVideoChange videoChangeListener;
	private DrawMultiImageFilter hardVideoFilter;
	private SetVolumeAudioFilter softAudioFilter;
	private OutputStream video;

	public boolean prepare(Context context, RecordConfig config) {
		this.config = config;
		Camera camera;
		try {
			camera = Camera.open(config.getDefaultCamera());
		} catch (RuntimeException e) {
			return false;
		}
		if (camera == null) return false;
		videoClient = new VideoClient(camera);
		camera.setPreviewCallback(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				appendFrame(data);
			}
		});
		return true;
	}

	private synchronized void appendFrame(byte[] data) {
		if (video == null || data == null) return;
		try {
			video.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Size getVideoSize() {
		return config.getTargetVideoSize();
	}

	public VideoClient getVideoClient() {
		return videoClient;
	}

	public void setVideoChangeListener(IVideoChange listener) {
		videoChangeListener = listener;
	}

	public void setHardVideoFilter(DrawMultiImageFilter filter) {
		hardVideoFilter = filter;
	}

	public void setSoftAudioFilter(SetVolumeAudioFilter filter) {
		softAudioFilter = filter;
	}

	public void startPreview(SurfaceTexture texture, int width, int height) {
		try {
			videoClient.getCamera().setPreviewTexture(texture);
		} catch (IOException e) {
			e.printStackTrace();
		}
		videoClient.getCamera().startPreview();
		if (videoChangeListener != null) {
			videoChangeListener.onVideoSizeChanged(getVideoSize().getWidth(), getVideoSize().getHeight());
		}
	}

	public void updatePreview(int width, int height) {
	}

	public void stopPreview(boolean releaseTexture) {
		videoClient.getCamera().stopPreview();
	}

	public synchronized void startRecording() throws IOException {
		video = new FileOutputStream(config.getSaveVideoPath());
	}

	public synchronized void stopRecording() {
		try {
			if (video != null) video.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		video = null;
	}

	public void destroy() {
		stopRecording();
		videoClient.getCamera().release();
	}
}
