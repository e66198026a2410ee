package renbevan.huayuan.com.bipai;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * A zoom page: shows its bitmap fitted to the view, zooms with a pinch and moves with a drag, kept
 * within its edges.
 */
public class ZoomImageView extends ImageView {
	private Matrix matrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	private float lastX, lastY;

	public ZoomImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				keepInside();
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	// Scales the picture to fit the view, centred.
	private void fit() {
		Drawable d = getDrawable();
		matrix.reset();
		if (d != null && getWidth() > 0 && getHeight() > 0) {
			matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		setImageMatrix(matrix);
	}

	// Centres a side of the picture smaller than the view, and keeps a larger side covering it.
	private void keepInside() {
		RectF r = shown();
		if (r == null) return;
		matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
		setImageMatrix(matrix);
	}

	// Where the picture stands in the view now, or null before it is loaded.
	private RectF shown() {
		Drawable d = getDrawable();
		if (d == null) return null;
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		return r;
	}

	private static float shift(float start, float end, int size) {
		if (end - start <= size) return (size - end - start) / 2;
		return start > 0 ? -start : end < size ? size - end : 0;
	}

	// Lets the pager turn the page only once the picture's edge is reached.
	@Override
	public boolean canScrollHorizontally(int direction) {
		RectF r = shown();
		if (r == null) return false;
		return direction < 0 ? r.left < -0.5f : r.right > getWidth() + 0.5f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		int i = event.getActionIndex();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			i = i == 0 ? 1 : 0;
			lastX = event.getX(i);
			lastY = event.getY(i);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scaleDetector.isInProgress()) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				keepInside();
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		}
		return true;
	}
}
