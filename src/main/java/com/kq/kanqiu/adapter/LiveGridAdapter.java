/*
 * ListView adapter for live room cards, built on the list passed in and kept by reference. Callers
 * change that list and call notifyDataSetChanged. A new card gets one click listener, and each
 * getView stores the current LiveInfo as the card's tag. The listener reads that tag to open
 * LiveDetailsActivity with the room number and the whole LiveInfo.
 */
package com.kq.kanqiu.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.kq.kanqiu.R;
import com.kq.kanqiu.activity.LiveDetailsActivity;
import com.kq.kanqiu.model.LiveInfo;

import java.util.List;

/**
 * 直播间卡片（item_live）列表，点击进入直播间
 */
public class LiveGridAdapter extends BaseAdapter {

    List<LiveInfo> liveList;

    public LiveGridAdapter(List<LiveInfo> liveList) {
        this.liveList = liveList;
    }

    @Override
    public int getCount() {
        // A null list is shown as empty.
        return liveList == null ? 0 : liveList.size();
    }

    @Override
    public LiveInfo getItem(int position) {
        return liveList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live, parent, false);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LiveInfo liveInfo = (LiveInfo) v.getTag();
                    LiveDetailsActivity.start(v.getContext(), liveInfo.room_num, liveInfo);
                }
            });
        }
        LiveInfo liveInfo = getItem(position);
        convertView.setTag(liveInfo);
        ((SimpleDraweeView) convertView.findViewById(R.id.ivImage)).setImageURI(liveInfo.img);
        ((SimpleDraweeView) convertView.findViewById(R.id.ivHead)).setImageURI(liveInfo.head_pic);
        ((TextView) convertView.findViewById(R.id.tvSportsType)).setText(liveInfo.live_type == null ? "" : liveInfo.live_type);
        ((TextView) convertView.findViewById(R.id.tvAnchor)).setText(liveInfo.nickname);
        ((TextView) convertView.findViewById(R.id.tvLiveName)).setText(liveInfo.title);
        ((TextView) convertView.findViewById(R.id.tvPeopleNum)).setText(liveInfo.count == null ? "0" : liveInfo.count);
        return convertView;
    }
}
