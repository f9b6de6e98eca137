/*
 * Reads the theme's listDivider drawable once, then has getItemOffsets reserve a gap under each
 * row as tall as that drawable and onDraw paint the drawable into each gap; a theme without a
 * divider gets no gap and nothing drawn.
 */
package com.aldevel.app.yourcloset.view.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider below every row of a vertical list.
 */
public final class ListItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;

    public ListItemDecoration(Context context) {
        // The lookup asks for a single attribute, so its drawable is at index 0; recycle releases
        // the TypedArray once the drawable is taken.
        final TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = attributes.getDrawable(0);
        attributes.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom edge gets space, so a missing divider reserves 0 pixels.
        outRect.set(0, 0, 0, divider == null ? 0 : divider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) return;
        final int left = parent.getPaddingLeft();
        // Left and right stay inside the list's padding and are the same for every row.
        final int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adding translationY keeps the divider under a row while it animates; a child ending
            // at 200 with a 4 px bottom margin and translation −10.4 gives top 200 + 4 − 10 = 194.
            final int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }
}
