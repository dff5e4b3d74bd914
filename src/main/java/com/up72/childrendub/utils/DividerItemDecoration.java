/*
 * Draws a divider drawable after each visible child of a RecyclerView and reserves room for it.
 * getItemOffsets adds the drawable's intrinsic height below each item in vertical mode, or its
 * intrinsic width to the item's right otherwise. onDraw paints the drawable into exactly that gap.
 * Without a drawable both methods do nothing. setDrawable returns this so it can be chained onto
 * construction.
 */
package com.up72.childrendub.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 列表分割线，orientation 为 LinearLayoutManager.VERTICAL 时线在每项下方，HORIZONTAL 时在每项右侧
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final int orientation;
    private Drawable drawable;

    public DividerItemDecoration(Context context, int orientation) {
        this.orientation = orientation;
    }

    public DividerItemDecoration setDrawable(Drawable drawable) {
        this.drawable = drawable;
        return this;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (drawable == null) return;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Any orientation other than VERTICAL takes the horizontal branch.
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Spans the child's width from its bottom edge down by the intrinsic height; a
                // child with bottom 200 and a 2 px drawable gets the band from 200 to 202.
                drawable.setBounds(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + drawable.getIntrinsicHeight());
            } else {
                drawable.setBounds(child.getRight(), child.getTop(), child.getRight() + drawable.getIntrinsicWidth(), child.getBottom());
            }
            drawable.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (drawable == null) return;
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, drawable.getIntrinsicHeight());
        } else {
            // Only the right edge is padded, matching where onDraw paints in this mode.
            outRect.set(0, 0, drawable.getIntrinsicWidth(), 0);
        }
    }
}
