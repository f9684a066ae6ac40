package com.obnonia.freemp3downloads.widget;

import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Asks for the next page when the user scrolls to within a few rows of the end of the list.
 * It stays silent while the list is empty, because the first page is loaded by the screen
 * itself. After a request it waits until the list has grown, so a page that brings nothing
 * stops further requests.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    /**
     * How many rows before the end the next page is asked for.
     */
    private int visibleThreshold = 5;
    /**
     * The page last asked for; page 0 is the one the screen loads itself.
     */
    private int currentPage = 0;
    /**
     * Item count when the last page was asked for.
     */
    private int previousTotalItemCount = 0;
    private boolean loading = false;

    /**
     * @param page            the page to load, counting from 1 for the first one after the
     *                        screen's own
     * @param totalItemsCount how many items the list holds now, without header and footer rows
     */
    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        int itemCount = totalItemCount;
        if (view instanceof ListView) {
            ListView listView = (ListView) view;
            itemCount -= listView.getHeaderViewsCount() + listView.getFooterViewsCount();
        }
        if (itemCount <= 0) {
            return;
        }

        if (loading && itemCount > previousTotalItemCount) {
            loading = false;
        }

        if (!loading && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
            loading = true;
            previousTotalItemCount = itemCount;
            currentPage++;
            onLoadMore(currentPage, itemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
