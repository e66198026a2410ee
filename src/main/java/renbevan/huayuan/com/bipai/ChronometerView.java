package renbevan.huayuan.com.bipai;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A countdown shown as text: start() counts from the base seconds down to 0, once a second, and
 * tells the listener the seconds left at each tick.
 */
public class ChronometerView extends TextView {
	private long baseSeconds;
	private long seconds;
	private OnTickChangeListener onTickChangeListener;

	public interface OnTickChangeListener {
		void onTickChanged(ChronometerView view, long seconds);
	}

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			seconds--;
			show();
			if (seconds > 0) postDelayed(this, 1000);
			if (onTickChangeListener != null) onTickChangeListener.onTickChanged(ChronometerView.this, seconds);
		}
	};

	public ChronometerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBaseSeconds(long base) {
		baseSeconds = base;
		seconds = base;
		show();
	}

	public void setOnTickChangeListener(OnTickChangeListener listener) {
		onTickChangeListener = listener;
	}

	public void start() {
		removeCallbacks(tick);
		seconds = baseSeconds;
		show();
		postDelayed(tick, 1000);
	}

	public void stop() {
		removeCallbacks(tick);
	}

	private void show() {
		setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
	}
}
