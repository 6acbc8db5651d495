/*
 * A ListView with a drag-sized header for pull-to-refresh and a "查看更多" footer for paging.
 * onTouchEvent adds up the drag distance in pullDown and pullUp and resizes the header while the
 * finger moves. On release it either holds the header at HEADER_HEIGHT and calls onRefresh, or
 * collapses it. An upward drag at the list end past the threshold calls loadMore. The refreshing
 * and loading flags block repeat calls until the owner calls stopRefresh or stopLoadMore.
 */
package cn.pribetia.tcm.yaodian.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的列表。顶部拉下超过REFRESH_DISTANCE后松手调用onRefresh，
 * 底部"查看更多"被点击或在末尾上拉时调用onLoadMore。
 */
public class XListView extends ListView {
	private static final int REFRESH_DISTANCE = 60;// 触发刷新/加载的拖动距离(px)
	private static final int HEADER_HEIGHT = 80;// 刷新中头部的高度(px)

	private final LinearLayout header;
	private final TextView headerHint;
	private final TextView headerTime;
	private final TextView footer;
	private IXListViewListener listener;
	/**
	 * Tracks whether the footer is attached, so setPullLoadEnable adds or removes it only on a
	 * real change and never adds it twice.
	 */
	private boolean pullLoadEnable = false;
	private boolean refreshing = false;
	private boolean loading = false;
	private float lastY = -1;// 上次触摸的位置，-1为未按下
	private int pullDown = 0;// 顶部拉下的距离
	private int pullUp = 0;// 底部上拉的距离

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = new LinearLayout(context) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// ListView量高度为0的子项时不限高度，头部会撑开成文字的高度；这里按设定的高度量
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getLayoutParams().height, MeasureSpec.EXACTLY));
			}
		};
		header.setOrientation(LinearLayout.VERTICAL);
		header.setGravity(Gravity.CENTER);
		headerHint = new TextView(context);
		headerTime = new TextView(context);
		header.addView(headerHint);
		header.addView(headerTime);
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		// isSelectable is false, so the header is never treated as a clickable item.
		addHeaderView(header, null, false);

		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setPadding(0, 24, 0, 24);
		footer.setText("查看更多");
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	/** 是否显示底部"查看更多" */
	public void setPullLoadEnable(boolean enable) {
		if (enable && !pullLoadEnable) {
			addFooterView(footer, null, false);
		} else if (!enable && pullLoadEnable) {
			removeFooterView(footer);
		}
		pullLoadEnable = enable;
	}

	public void stopRefresh() {
		refreshing = false;
		pullDown = 0;
		// A release during a refresh leaves the header open, so the owner calls this when its
		// refresh ends to collapse it.
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		loading = false;
		footer.setText("查看更多");
	}

	public void setRefreshTime(String time) {
		headerTime.setText("最近更新：" + time);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// 按下可能被子项接收，此时从第一次移动算起
			int dy = lastY < 0 ? 0 : (int) (ev.getRawY() - lastY);
			lastY = ev.getRawY();
			// Because pullDown > 0 also qualifies, dragging back up shrinks an open header.
			// Math.max clamps at zero: pullDown 50 with dy -70 gives 0.
			if (!refreshing && getFirstVisiblePosition() == 0 && (pullDown > 0 || dy > 0)) {
				pullDown = Math.max(0, pullDown + dy);
				headerHint.setText(pullDown > REFRESH_DISTANCE ? "松开刷新" : "下拉刷新");
				setHeaderHeight(pullDown);
			} else if (pullLoadEnable && getLastVisiblePosition() == getCount() - 1 && dy < 0) {
				// dy is negative when the finger moves up, so it is subtracted to build a positive
				// distance. Three moves of -30 give pullUp 90, which is past 60.
				pullUp -= dy;
			}
			break;
		// Every action other than DOWN and MOVE counts as a release, CANCEL included.
		default:// 松手
			// The pull must exceed the threshold: a pullDown of 61 starts a refresh, while 60
			// collapses the header.
			if (!refreshing && pullDown > REFRESH_DISTANCE) {
				refreshing = true;
				headerHint.setText("正在刷新...");
				setHeaderHeight(HEADER_HEIGHT);
				if (listener != null) {
					listener.onRefresh();
				}
			} else if (!refreshing) {
				pullDown = 0;
				setHeaderHeight(0);
			}
			// pullUp is reset after every release, so upward drags do not add up across separate
			// gestures.
			if (pullUp > REFRESH_DISTANCE) {
				loadMore();
			}
			pullUp = 0;
			lastY = -1;
			break;
		}
		// super still gets every event, so normal scrolling and item clicks keep working.
		return super.onTouchEvent(ev);
	}

	private void loadMore() {
		// This guard serves both the footer click and the pull-up, so neither can start a second
		// load while one is running.
		if (pullLoadEnable && !loading && listener != null) {
			loading = true;
			footer.setText("正在加载...");
			listener.onLoadMore();
		}
	}

	private void setHeaderHeight(int height) {
		// 改同一个LayoutParams：新建的会丢掉ListView记下的头部类型，头部便被当作列表项复用
		header.getLayoutParams().height = height;
		header.requestLayout();
	}
}
