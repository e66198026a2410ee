// Stand-in for the recording engine's preview view (see client.RecorderClient): a TextureView
// that measures to the given width/height ratio, filling its space in mode 1 and fitting inside
// it otherwise.
package renbevan.huayuan.com.bipai.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AspectTextureView extends TextureView {
	private int mode;
	private double ratio;

	public AspectTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAspectRatio(int mode, double ratio) {
		this.mode = mode;
		this.ratio = ratio;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		if (ratio > 0 && w > 0 && h > 0) {
			boolean widthLimits = w / ratio <= h;
			if (widthLimits == (mode != 1)) h = (int) (w / ratio);
			else w = (int) (h * ratio);
		}
		setMeasuredDimension(w, h);
	}
}
