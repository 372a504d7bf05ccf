/*
 * Spaces RecyclerView grid items by column so that every inner gap equals space while each item
 * gives up the same width, and puts space below every item.
 */
package io.github.tellerel.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class GridItemDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int space;
    private final int part;

    public GridItemDecoration(int spanCount, int space) {
        this.spanCount = spanCount;
        this.space = space;
        // horizontal space each item gives up so that all columns keep the same width
        part = space * (spanCount - 1) / spanCount;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, RecyclerView parent, @NonNull RecyclerView.State state) {
        int index = parent.getChildLayoutPosition(view) % spanCount;
        // For example, spanCount 3 and space 30 give part 20, so columns 0, 1 and 2 get left 0,
        // 10, 20 and right 20, 10, 0, and each inner gap is 30.
        int addLeft = index * part;
        outRect.left = Math.round((float) addLeft / (spanCount - 1));
        outRect.right = part - outRect.left;
        outRect.top = 0;
        outRect.bottom = space;
    }
}
