package renbevan.huayuan.com.bipai;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The meeting list: a ListView whose first row is a header of no height. Pulling the list down from
 * the top opens the header, and releasing it once it is fully shown asks for a fresh list. Because of
 * the header, item positions run one ahead of the adapter's.
 */
public class ReFlashListView extends ListView {
	private static final byte STATE_REST = 0;
	private static final byte STATE_PULL = 1;
	private static final byte STATE_RELEASE = 2;
	private static final byte STATE_REFRESHING = 3;

	private TextView header;
	private int headerHeight;
	private byte state = STATE_REST;
	private float startY = -1;
	private OnRefreshListener onRefreshListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public ReFlashListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerHeight = (int) (48 * getResources().getDisplayMetrics().density);
		// ListView measures a header of layout height 0 by its text, so the header keeps to its own.
		header = new TextView(context) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getLayoutParams().height, MeasureSpec.EXACTLY));
			}
		};
		header.setGravity(Gravity.CENTER);
		header.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header, null, false);
		setHeader(STATE_REST, 0);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/** Puts the header back to rest after a refresh. */
	public void onRefreshComplete() {
		setHeader(STATE_REST, 0);
	}

	private void setHeader(byte newState, int pulled) {
		state = newState;
		header.setText(state == STATE_REFRESHING ? "正在刷新" : state == STATE_RELEASE ? "松开刷新" : "下拉刷新");
		header.getLayoutParams().height = state == STATE_REFRESHING ? headerHeight : pulled;
		header.requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (startY < 0 && getFirstVisiblePosition() == 0) startY = ev.getY();
			if (startY >= 0 && state != STATE_REFRESHING) {
				int pulled = (int) ((ev.getY() - startY) / 2);
				if (pulled > 0) {
					setHeader(pulled >= headerHeight ? STATE_RELEASE : STATE_PULL, pulled);
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			if (state == STATE_REST || state == STATE_REFRESHING) break;
			if (state == STATE_RELEASE) {
				setHeader(STATE_REFRESHING, 0);
				if (onRefreshListener != null) onRefreshListener.onRefresh();
			} else {
				setHeader(STATE_REST, 0);
			}
			// The list saw the pull's down but none of its moves: a cancel ends its touch without a tap on the row.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
