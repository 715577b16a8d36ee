/*
 * Adds a fixed gap to the right and below every RecyclerView item except the last.
 */
package com.kq.kanqiu.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 列表项之间的间距：横向间距加在右边，纵向间距加在下边，最后一项不加
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private final int horizontalSpace;
    private final int verticalSpace;

    public SpacesItemDecoration(int horizontalSpace, int verticalSpace) {
        this.horizontalSpace = horizontalSpace;
        this.verticalSpace = verticalSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // NO_POSITION covers views that are being removed. Both offsets apply in either layout
        // direction; with 5 items, positions 0 to 3 get the gaps and position 4 gets none.
        if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.right += horizontalSpace;
            outRect.bottom += verticalSpace;
        }
    }
}
