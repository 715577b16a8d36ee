/*
 * RecyclerView adapter for a row of anchor avatars. setData only swaps the list, so callers must
 * notify the adapter themselves. Each item view gets one click listener when it is created.
 * Binding stores the current LiveUser as the view's tag, and the listener reads that tag, so a
 * recycled view opens the room it now shows.
 */
package com.kq.kanqiu.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.kq.kanqiu.R;
import com.kq.kanqiu.activity.LiveDetailsActivity;
import com.kq.kanqiu.model.LiveUser;

import java.util.List;

/**
 * 比赛的主播头像（横向一行），可点时点击进入该主播的直播间
 */
public class AnchorAdapter extends RecyclerView.Adapter {

    List<LiveUser> anchors;
    /**
     * Read at click time, so changing it also affects views already on screen.
     */
    boolean selectable = true;

    public void setData(List<LiveUser> anchors) {
        this.anchors = anchors;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public int getItemCount() {
        // A list that was never set counts as zero items.
        return anchors == null ? 0 : anchors.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_anchor, parent, false);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectable) {
                    // Only the room number identifies the room here; null is passed for the room
                    // details.
                    LiveDetailsActivity.start(v.getContext(), ((LiveUser) v.getTag()).room_num, null);
                }
            }
        });
        return new DefaultViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        LiveUser anchor = anchors.get(position);
        holder.itemView.setTag(anchor);
        ((SimpleDraweeView) holder.itemView).setImageURI(anchor.head_pic);
    }
}
