/*
 * A RecyclerView that asks a listener for the next page once the last adapter item becomes visible
 * during a scroll. noMore works as a lock: firing sets it, so further scrolls stay quiet until the
 * caller passes false to onComplete after a page arrives, or true to stop for good. Loading is
 * triggered only with a LinearLayoutManager, a set adapter and a listener.
 */
package com.up72.childrendub.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * 滑到最后一项时加载下一页
 */
public class LoadMoreRecyclerView extends RecyclerView {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener listener;
    private boolean noMore;

    public LoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LayoutManager manager = getLayoutManager();
                if (listener != null && !noMore && manager instanceof LinearLayoutManager && getAdapter() != null
                        && ((LinearLayoutManager) manager).findLastVisibleItemPosition() >= getAdapter().getItemCount() - 1) {
                    noMore = true;
                    listener.onLoadMore();
                }
            }
        });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.listener = listener;
    }

    /**
     * 一次加载结束；noMore 为 true 时不再加载
     */
    public void onComplete(boolean noMore) {
        this.noMore = noMore;
    }
}
