/*
 * Title activity with a pull-to-refresh ListView and an ErrorView state page. findViews binds them
 * and sets an adapter that asks getItemCount and getItemView. It also routes both pull-to-refresh
 * and the error click to loadData. Pull-to-refresh starts disabled; setRefreshEnabled turns it on,
 * and setLoadFinished(true) ends the refresh animation after a load.
 */
package com.kq.kanqiu.base;

import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.kq.kanqiu.R;
import com.kq.kanqiu.view.ErrorView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

/**
 * 标题栏 + 可下拉刷新的列表 + 状态页。列表行由 getItemCount/getItemView 提供，
 * 下拉刷新和状态页的点击都调用 loadData。自定义布局需 include layout_base_refresh_list
 */
public abstract class BaseTitleListActivity2 extends BaseTitleActivity {
    protected ListView listView;
    protected SmartRefreshLayout refreshLayout;
    protected ErrorView stateView;

    /**
     * Row data lives in the subclass; refreshList only makes the list ask getItemCount and
     * getItemView again.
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
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItemView(position, convertView, parent);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_base_title_list;
    }

    @Override
    protected void findViews() {
        // Runs after the base class finds its views; everything below needs the ids from the
        // layout returned by getLayoutId.
        super.findViews();
        listView = findViewById(R.id.listView);
        refreshLayout = findViewById(R.id.refreshLayout);
        stateView = new ErrorView(this, findViewById(R.id.errorLayout));
        listView.setAdapter(adapter);
        // Refresh stays off until setRefreshEnabled(true), so a plain list can't be pulled.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout layout) {
                loadData();
            }
        });
        stateView.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
    }

    public abstract int getItemCount();

    public abstract View getItemView(int position, View convertView, ViewGroup parent);

    @Override
    public void loadData() {
    }

    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    public void setListPadding(int horizontal, int vertical) {
        // Turning clipping off lets rows scroll through the padding instead of being cut off at
        // its edge.
        listView.setClipToPadding(false);
        listView.setPadding(horizontal, vertical, horizontal, vertical);
    }

    public void setDivider(int height, int color) {
        listView.setDivider(new ColorDrawable(color));
        listView.setDividerHeight(height);
    }

    public void setRefreshEnabled(boolean enabled) {
        refreshLayout.setEnableRefresh(enabled);
    }

    /**
     * 状态页正显示加载中时为 true
     */
    public boolean isLoading() {
        return stateView.isLoading();
    }

    /**
     * 加载完成时结束下拉刷新
     */
    public void setLoadFinished(boolean finished) {
        // false is ignored, so the refresh indicator keeps running until a call with true.
        if (finished) {
            refreshLayout.finishRefresh();
        }
    }
}
