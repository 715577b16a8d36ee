/*
 * Lists the rooms saved by the live detail page from the local greenDAO table, newest first. It
 * uses LiveGridAdapter only to build each row for the base list page. Everything is read
 * synchronously, so loading finishes within the same call.
 */
package com.kq.kanqiu.activity.user;

import android.view.View;
import android.view.ViewGroup;

import com.kq.kanqiu.R;
import com.kq.kanqiu.adapter.LiveGridAdapter;
import com.kq.kanqiu.base.BaseTitleListActivity2;
import com.kq.kanqiu.db.greendao.DaoHelper;
import com.kq.kanqiu.model.LiveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 观看历史：直播详情页保存的房间，最近观看的在前
 */
public class HistoryActivity extends BaseTitleListActivity2 {

    List<LiveInfo> rooms = new ArrayList<>();
    /**
     * Built on rooms, so it always reads whatever loadData last put there.
     */
    LiveGridAdapter adapter = new LiveGridAdapter(rooms);

    @Override
    protected void initData() {
        super.initData();
        setTitleText("观看历史");
    }

    @Override
    public void loadData() {
        rooms.clear();
        rooms.addAll(DaoHelper.getInstance(this).daoSession.getLiveInfoDao().loadAll());
        // Sorts by saveTime in descending order: entries saved at 300 and 100 come out as 300,
        // then 100.
        Collections.sort(rooms, new Comparator<LiveInfo>() {
            @Override
            public int compare(LiveInfo a, LiveInfo b) {
                return Long.compare(b.saveTime, a.saveTime);
            }
        });
        refreshList();
        if (rooms.isEmpty()) {
            stateView.showEmpty("暂无观看记录", null, R.mipmap.icon_not_data);
        } else {
            stateView.showContent();
        }
        // Marked finished at once, since the database read has already completed.
        setLoadFinished(true);
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        return adapter.getView(position, convertView, parent);
    }
}
