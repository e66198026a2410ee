// Stand-in for the recording engine's GL watermark filter (see client.RecorderClient): it only
// holds the images and where they go; nothing is drawn.
package renbevan.huayuan.com.bipai.filter.image;

import android.content.Context;
import android.graphics.Rect;

import java.util.ArrayList;

public class DrawMultiImageFilter {
	private ArrayList<ImageDrawData> images;

	public DrawMultiImageFilter(Context context, ArrayList<ImageDrawData> images) {
		this.images = images;
	}

	public static class ImageDrawData {
		public String path;
		public Rect rect;
	}
}
