package com.youth.sg;

import android.widget.AbsListView;

/**
 * Asks for the next page when the list is scrolled near its end. Page 0 is loaded by the owner,
 * so the first request is page 1; each page is asked for once, after the previous one arrived.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
	/** How many items before the end a request is sent. */
	private int visibleThreshold = 5;
	private int currentPage = 0;
	private int previousTotalItemCount = 0;
	private boolean loading = true;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (totalItemCount < previousTotalItemCount) {
			// The owner emptied the list to load page 0 again, so paging starts over.
			currentPage = 0;
			previousTotalItemCount = totalItemCount;
			loading = true;
		}
		if (loading && totalItemCount > previousTotalItemCount) {
			loading = false;
			previousTotalItemCount = totalItemCount;
		}
		if (!loading && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
			loading = true;
			currentPage++;
			onLoadMore(currentPage, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public abstract void onLoadMore(int page, int totalItemsCount);
}
