package com.galnonor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with a header row and a "Load more" footer which asks its
 * listener for the next page when the footer is tapped or scrolled to.
 */
public class XListView extends ListView {

	private static final String TEXT_LOAD_MORE = "Load more";
	private static final String TEXT_LOADING = "Loading...";
	private static final String TEXT_ALL_LOADED = "All songs loaded";

	private IXListViewListener mListViewListener;
	private OnScrollListener mScrollListener;
	private View mHeaderView;
	private LinearLayout mFooterView;
	private TextView mFooterText;

	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;
	private boolean mAllLoaded = false;

	/** Callbacks for refresh and load more. */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	public XListView(Context context) {
		super(context);
		initView(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		// header row: always there (callers use position - 1), empty as
		// pull refresh has no UI
		mHeaderView = new View(context);
		addHeaderView(mHeaderView, null, false);

		// footer: a container, so that hiding the text leaves no gap
		mFooterView = new LinearLayout(context);
		mFooterText = new TextView(context);
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		mFooterText.setPadding(padding, padding, padding, padding);
		mFooterText.setGravity(Gravity.CENTER);
		mFooterText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		mFooterView.addView(mFooterText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(mFooterView, null, true);
		updateFooter();

		super.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE
						&& getLastVisiblePosition() >= getCount()
								- getFooterViewsCount()) {
					startLoadMore();
				}
				if (mScrollListener != null) {
					mScrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (mScrollListener != null) {
					mScrollListener.onScroll(view, firstVisibleItem,
							visibleItemCount, totalItemCount);
				}
			}
		});
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	/** A tap on the footer loads more; header and footer are no rows. */
	@Override
	public boolean performItemClick(View view, int position, long id) {
		if (position >= getCount() - getFooterViewsCount()) {
			startLoadMore();
			return true;
		}
		if (position < getHeaderViewsCount()) {
			return false;
		}
		return super.performItemClick(view, position, id);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
	}

	/** Shows or hides the footer. */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		updateFooter();
	}

	/** Ends the running load. */
	public void stopLoadMore() {
		mPullLoading = false;
		updateFooter();
	}

	/** Resets the state before the first page is loaded. */
	public void onFirstLoad() {
		mPullLoading = false;
		mAllLoaded = false;
		updateFooter();
	}

	/** No more pages: stop asking until the next onFirstLoad. */
	public void onAllItemsLoaded() {
		mPullLoading = false;
		mAllLoaded = true;
		updateFooter();
	}

	private void startLoadMore() {
		if (!mEnablePullLoad || mPullLoading || mAllLoaded
				|| mListViewListener == null) {
			return;
		}
		mPullLoading = true;
		updateFooter();
		mListViewListener.onLoadMore();
	}

	private void updateFooter() {
		mFooterText.setVisibility(mEnablePullLoad ? View.VISIBLE : View.GONE);
		if (mAllLoaded) {
			mFooterText.setText(TEXT_ALL_LOADED);
		} else if (mPullLoading) {
			mFooterText.setText(TEXT_LOADING);
		} else {
			mFooterText.setText(TEXT_LOAD_MORE);
		}
	}
}
