/*
 * Reserves a gap after every item except the last in a RecyclerView and paints the drawable into
 * that gap. getItemOffsets sizes the gap as thickness() below each item for a vertical list, or to
 * its right otherwise. onDraw places the drawable at the same edge of each attached child, so the
 * two must agree on orientation and thickness. Any orientation other than
 * LinearLayoutManager.VERTICAL is treated as horizontal.
 */
package com.dalmeria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the given drawable between a RecyclerView's rows (or columns, for a horizontal list),
 * not after the last one. Its thickness is the drawable's intrinsic size, at least 1px.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int orientation;

    public DividerItemDecoration(Context context, int orientation, @DrawableRes int dividerRes) {
        this.divider = ContextCompat.getDrawable(context, dividerRes);
        this.orientation = orientation;
    }

    private boolean isVertical() {
        return orientation == LinearLayoutManager.VERTICAL;
    }

    private int thickness() {
        // A drawable with no intrinsic size reports -1, and a zero-size one reports 0; both give a
        // 1px divider.
        int size = isVertical() ? divider.getIntrinsicHeight() : divider.getIntrinsicWidth();
        return Math.max(size, 1);
    }

    private boolean isLast(View child, RecyclerView parent, RecyclerView.State state) {
        // Compares the adapter position with the last index of the state's item count, so the
        // check follows the data set rather than which child happens to be last on screen.
        return parent.getChildAdapterPosition(child) == state.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (isLast(view, parent, state))
            outRect.set(0, 0, 0, 0);
        else if (isVertical())
            outRect.set(0, 0, 0, thickness());
        else
            outRect.set(0, 0, thickness(), 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent, state))
                continue;
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (isVertical()) {
                // The bottom margin and the current Y translation are added so the divider starts
                // right under the item, even while an animation is moving it.
                int top = child.getBottom() + lp.bottomMargin + Math.round(child.getTranslationY());
                divider.setBounds(parent.getPaddingLeft(), top,
                        parent.getWidth() - parent.getPaddingRight(), top + thickness());
            } else {
                int left = child.getRight() + lp.rightMargin + Math.round(child.getTranslationX());
                divider.setBounds(left, parent.getPaddingTop(),
                        left + thickness(), parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(c);
        }
    }
}
