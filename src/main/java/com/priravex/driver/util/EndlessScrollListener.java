package com.priravex.driver.util;

import android.widget.AbsListView;

/**
 * Pages a list as it scrolls: built with the page already loaded (TripsActivity loads page 0
 * itself), it asks for the next page each time the last row comes into view, while
 * hasMoreDataToLoad() is true. A page is asked for once; the next is asked for only after more
 * rows have arrived.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

	private int currentPage;

	/**
	 * The row count when the last page was asked for; while the list still holds that many rows,
	 * the page is loading.
	 */
	private int requestedAtCount = -1;

	public EndlessScrollListener(int currentPage) {
		this.currentPage = currentPage;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (totalItemCount == 0 || totalItemCount == requestedAtCount) {
			return;
		}
		if (firstVisibleItem + visibleItemCount >= totalItemCount
				&& hasMoreDataToLoad()) {
			requestedAtCount = totalItemCount;
			currentPage++;
			MyLog.d("EndlessScrollListener", "load page " + currentPage);
			loadMoreData(currentPage);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	protected abstract void loadMoreData(int page);

	protected abstract boolean hasMoreDataToLoad();
}
