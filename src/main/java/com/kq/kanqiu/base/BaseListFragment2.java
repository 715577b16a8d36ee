/*
 * Fragment showing a ListView whose adapter forwards every row question to the fragment's own
 * getItemCount, getView, getItemViewType and getViewTypeCount, so subclasses never write an
 * adapter. initView binds the list and wraps errorLayout in an ErrorView, and initListener makes
 * that view's error click call loadData. By default, loadData shows the content, refreshes the
 * rows and then calls onLoadFinished.
 */
package com.kq.kanqiu.base;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.kq.kanqiu.R;
import com.kq.kanqiu.view.ErrorView;

/**
 * 列表 Fragment：ListView 的行由 getItemCount/getView/getItemViewType/getViewTypeCount 提供，
 * 状态页点击调用 loadData。自定义布局需 include layout_base_list
 */
public abstract class BaseListFragment2 extends BaseFragmnet {
    protected ListView listView;
    protected ErrorView stateView;

    /**
     * Built together with the fragment but attached to listView only in initView.
     */
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return BaseListFragment2.this.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return BaseListFragment2.this.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return BaseListFragment2.this.getView(position, convertView, parent);
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.layout_base_list;
    }

    @Override
    public void initView(View view) {
        // These ids must exist in the inflated layout, so a custom getLayoutId must keep them.
        listView = view.findViewById(R.id.listView);
        stateView = new ErrorView(getActivity(), view.findViewById(R.id.errorLayout));
        listView.setAdapter(adapter);
    }

    @Override
    public void initListener() {
        stateView.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
    }

    public abstract int getItemCount();

    public abstract View getView(int position, View convertView, ViewGroup parent);

    /**
     * Must return a value from 0 to getViewTypeCount() - 1; for example, with two types only 0 or
     * 1 are allowed.
     */
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * ListView reads this when the adapter is set, so an override should return a fixed number.
     */
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * 数据由外部设置时没有可加载的内容：直接显示列表并结束加载
     */
    public void loadData() {
        // Content is shown before the rows are refreshed, and onLoadFinished runs last so
        // overrides see the updated list.
        stateView.showContent();
        notifyDataChanged();
        onLoadFinished();
    }

    public void onLoadFinished() {
    }

    public void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Only usable after initView, because listView is null before that.
     */
    public void setDivider(int height, int color) {
        listView.setDivider(new ColorDrawable(color));
        listView.setDividerHeight(height);
    }
}
