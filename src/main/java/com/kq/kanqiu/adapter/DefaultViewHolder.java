/*
 * Looks up child views by id once and keeps them in a SparseArray, so later lookups skip
 * findViewById. findViewAs casts the result and throws ClassCastException when the view has
 * another type.
 */
package com.kq.kanqiu.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

/**
 * 按 id 查找并缓存 itemView 中的子 View
 */
public class DefaultViewHolder extends RecyclerView.ViewHolder {
    SparseArray<View> views = new SparseArray<>();

    public DefaultViewHolder(View itemView) {
        super(itemView);
    }

    public View findView(int id) {
        View view = views.get(id);
        // An id that is not found is stored as null, so it is searched for again on each call.
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return view;
    }

    public <T extends View> T findViewAs(int id, Class<T> type) {
        return type.cast(findView(id));
    }
}
