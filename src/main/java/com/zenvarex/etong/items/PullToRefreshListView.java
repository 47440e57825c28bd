/*
 * ListView with a pull-down header and a load-more hook. Touch handling runs a state machine
 * through DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH and REFRESHING. The header is hidden by a
 * negative top padding equal to its height and is revealed by reducing that padding as the finger
 * drags down at half speed. A release past the threshold enters REFRESHING and calls
 * OnRefreshListener, and the caller must call onRefreshComplete to hide the header again.
 * Separately, onScroll calls OnDownRefreshListener when the last row is visible, and isDownLoading
 * blocks repeat calls until onDownRefreshComplete.
 */
package com.zenvarex.etong.items;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvarex.etong.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 可下拉刷新的列表
 * 在列表顶部下拉超过头部高度后松开，调用 OnRefreshListener；
 * 滚动到最后一项时调用 OnDownRefreshListener（加载更早的内容），直到 onDownRefreshComplete 前不会再次调用。
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {
	private static final String TAG = "=== PullToRefreshListView ===";

	// 状态
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	// 手指移动距离与头部露出距离的比例
	private static final int RATIO = 2;

	private View mHeader;
	private ImageView mImgArrow;
	private ProgressBar mProgress;
	private TextView mTxtTips;
	private TextView mTxtUpdatedAt;

	private int mHeaderHeight;
	private int mPullThreshold;
	private int mState = DONE;
	/**
	 * Set once a gesture has a start Y taken while the first row is visible; cleared on up or
	 * cancel.
	 */
	private boolean isRecorded = false;
	private int mStartY;

	private boolean isDownLoading = false;

	private OnRefreshListener mRefreshListener;
	private OnDownRefreshListener mDownRefreshListener;

	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnDownRefreshListener {
		void onRefresh();
	}

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mImgArrow = (ImageView) mHeader.findViewById(R.id.pull_to_refresh_image);
		mProgress = (ProgressBar) mHeader.findViewById(R.id.pull_to_refresh_progress);
		mTxtTips = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
		mTxtUpdatedAt = (TextView) mHeader.findViewById(R.id.pull_to_refresh_updated_at);

		// Measured with UNSPECIFIED specs because the header has not been laid out yet. This gives
		// its natural height, which sets the hiding padding.
		mHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeader.getMeasuredHeight();
		// 拉出整个头部才算数，且至少要拉出一定距离
		int minHeight = (int) (30 * context.getResources().getDisplayMetrics().density);
		// The floor is 30 dp in pixels. For example, on a density 2.0 screen that is 60 px, so a
		// 50 px header still needs 60 px of reveal before a release refreshes.
		mPullThreshold = Math.max(mHeaderHeight, minHeight);

		// Added as not selectable and with no data object. getHeaderViewsCount then counts it, and
		// onScroll subtracts it.
		addHeaderView(mHeader, null, false);
		setOnScrollListener(this);
		// Applies the DONE padding so the header starts hidden.
		changeHeaderView(DONE);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	public void setOnDownRefreshListener(OnDownRefreshListener listener) {
		mDownRefreshListener = listener;
	}

	/**
	 * 下拉刷新结束，收起头部
	 */
	public void onRefreshComplete() {
		// Only a refresh that was running updates the time. In any other state the call just
		// resets to DONE without a stamp.
		if (mState == REFRESHING) {
			mTxtUpdatedAt.setText("最近更新：" + sdf.format(new Date()));
			mTxtUpdatedAt.setVisibility(View.VISIBLE);
		}
		changeHeaderView(DONE);
	}

	/**
	 * 加载更早的内容结束，之后滚到底部可再次加载
	 */
	public void onDownRefreshComplete() {
		isDownLoading = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A start point is taken only when the first row (the header) is visible, so drags in
			// the middle of the list never reveal the header.
			if (getFirstVisiblePosition() == 0) {
				isRecorded = true;
				mStartY = y;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// Covers a gesture that began lower in the list and scrolled up to the top: the start
			// point is taken at the first move that finds the top.
			if (!isRecorded && getFirstVisiblePosition() == 0) {
				isRecorded = true;
				mStartY = y;
			}
			if (isRecorded && mState != REFRESHING) {
				// Integer division by RATIO. For example, moving from y=100 to y=260 gives 80, and
				// with an 80 px header the padding becomes 0, so the header shows in full.
				int distance = (y - mStartY) / RATIO;
				if (distance > 0 && getFirstVisiblePosition() == 0) {
					mHeader.setPadding(0, distance - mHeaderHeight, 0, 0);
					if (distance >= mPullThreshold) {
						changeHeaderView(RELEASE_TO_REFRESH);
					} else {
						changeHeaderView(PULL_TO_REFRESH);
					}
					// Keeps the list at position 0 while the header grows, so the drag reveals the
					// header instead of scrolling the rows.
					setSelection(0);
				} else if (mState != DONE) {
					changeHeaderView(DONE);
				}
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mState == RELEASE_TO_REFRESH) {
				changeHeaderView(REFRESHING);
				Log.d(TAG, "onTouchEvent() >>>>> refresh");
				if (mRefreshListener != null) {
					mRefreshListener.onRefresh();
				} else {
					// With no listener, nothing would call onRefreshComplete, so the header is
					// hidden at once.
					changeHeaderView(DONE);
				}
			} else if (mState == PULL_TO_REFRESH) {
				// A release short of the threshold just hides the header.
				changeHeaderView(DONE);
			}
			isRecorded = false;
			break;
		}
		// The event always goes on to ListView, so normal scrolling and item clicks keep working
		// alongside the pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// 只有页头时不算有内容
		int dataCount = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
		if (dataCount <= 0 || visibleItemCount <= 0) {
			return;
		}
		// True when the last item is on screen, for example first 6 plus 5 visible is 11, which is
		// at least a total of 11.
		if (firstVisibleItem + visibleItemCount >= totalItemCount
				&& !isDownLoading && mDownRefreshListener != null) {
			Log.d(TAG, "onScroll() >>>>> down refresh");
			// Set before calling the listener, so a scroll event during the call cannot start a
			// second load.
			isDownLoading = true;
			mDownRefreshListener.onRefresh();
		}
	}

	private void changeHeaderView(int state) {
		mState = state;
		switch (state) {
		case PULL_TO_REFRESH:
			mProgress.setVisibility(View.GONE);
			mImgArrow.setVisibility(View.VISIBLE);
			mImgArrow.setRotation(0);
			mTxtTips.setText(R.string.pull_to_refresh_pull_label);
			break;

		case RELEASE_TO_REFRESH:
			mProgress.setVisibility(View.GONE);
			mImgArrow.setVisibility(View.VISIBLE);
			mImgArrow.setRotation(180);
			mTxtTips.setText(R.string.pull_to_refresh_release_label);
			break;

		case REFRESHING:
			// Zero padding shows the header at its natural height while refreshing, however far it
			// was pulled.
			mHeader.setPadding(0, 0, 0, 0);
			mProgress.setVisibility(View.VISIBLE);
			mImgArrow.setVisibility(View.GONE);
			mTxtTips.setText(R.string.pull_to_refresh_refreshing_label);
			break;

		case DONE:
		default:
			mHeader.setPadding(0, -mHeaderHeight, 0, 0);
			mProgress.setVisibility(View.GONE);
			mImgArrow.setVisibility(View.VISIBLE);
			mImgArrow.setRotation(0);
			mTxtTips.setText(R.string.pull_to_refresh_pull_label);
			break;
		}
	}
}
