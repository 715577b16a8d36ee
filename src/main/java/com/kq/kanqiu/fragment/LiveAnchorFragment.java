/*
 * Shows one live room's anchor as a header row followed by one row per match, with rows produced
 * through getItemCount and getView. setData supplies the room number, anchor and matches together.
 * Position 0 always goes to bindAnchorView, and any later position n goes to bindMatchView for
 * match n-1. The fragment stays registered with the default EventBus from onCreate to onDestroy,
 * and a follow event for the same room number updates the following flag and asks for a rebind.
 * Each match row shows a finished, live or not-started badge, chosen by comparing the start time
 * with the current clock.
 */
package com.kq.kanqiu.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.kq.kanqiu.R;
import com.kq.kanqiu.base.BaseListFragment2;
import com.kq.kanqiu.model.EvenbusMessage;
import com.kq.kanqiu.model.LiveInfo;
import com.kq.kanqiu.model.MatchInfo;
import com.kq.kanqiu.util.TimeUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LiveAnchorFragment extends BaseListFragment2{
    LiveInfo anchor;
    List<MatchInfo> matches;

    /**
     * Room number that incoming follow events are compared against; while it is null, every follow
     * event is ignored.
     */
    String roomNum;
    /**
     * Follow state for this room, set either through setFollowing or by a matching EventBus follow
     * event.
     */
    boolean following;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so onEvenBusFollow can be delivered at
        // any point between these two callbacks.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * All three values are replaced before notifyDataChanged, so getItemCount and both binders see
     * a consistent room, anchor and match list; a null matches list leaves only the header row.
     */
    public void setData(String roomNum,LiveInfo anchor,List<MatchInfo> matches){
        this.anchor = anchor;
        this.matches = matches;
        this.roomNum = roomNum;
        notifyDataChanged();
    }

    @Override
    public void initView(View view) {
        super.initView(view);
    }

    @Override
    public void initData() {
        super.initData();
    }

    @Override
    public void onLoadFinished() {

    }

    public void setFollowing(boolean following) {
        this.following = following;
        notifyDataChanged();
    }

    @Override
    public void initListener() {
        super.initListener();
    }

    @Override
    public int getItemCount() {
        // A null list still yields one row, so the header is always present; for example, three
        // matches give four rows.
        if(matches==null){
            return 1;
        }else{
            return 1+matches.size();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Later positions are shifted down by one, so position 1 binds matches.get(0).
        if(position==0){
            return bindAnchorView(convertView);
        }else{
            return bindMatchView(position-1,convertView);
        }
    }

    public View bindAnchorView(View convertView) {
        if(convertView==null){
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_live_anchor, null);
        }
        SimpleDraweeView ivAnchorHead = convertView.findViewById(R.id.ivAnchorHead);
        TextView tvAnchorName = convertView.findViewById(R.id.tvAnchorName);
        TextView tvPopularity = convertView.findViewById(R.id.tvPopularity);
        TextView tvFollowNum = convertView.findViewById(R.id.tvFollowNum);
        RelativeLayout rlAnchor = convertView.findViewById(R.id.rlAnchor);
        LinearLayout llNotData = convertView.findViewById(R.id.llNotData);

        // Without an anchor, only the anchor block is hidden; the same row still carries the
        // empty-state block below.
        if(anchor==null){
            rlAnchor.setVisibility(View.GONE);
        }else{
            rlAnchor.setVisibility(View.VISIBLE);
            ivAnchorHead.setImageURI(anchor.head_pic);
            tvAnchorName.setText(anchor.nickname==null?"":anchor.nickname);
            tvPopularity.setText(""+anchor.count);
            tvFollowNum.setText(""+anchor.follow);
        }
        // The empty-state block sits in the header row, which is the only row when there are no
        // matches.
        if(matches==null||matches.size()==0){
            llNotData.setVisibility(View.VISIBLE);
        }else{
            llNotData.setVisibility(View.GONE);
        }

        return convertView;
    }

    public View bindMatchView(int position, View convertView) {
        if(convertView==null){
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_live_match, null);
        }
        // position has already been shifted by getView, so it indexes matches directly.
        MatchInfo matchInfo = matches.get(position);
        View rlLayout = convertView.findViewById(R.id.rlLayout);
        TextView tvTime = convertView.findViewById(R.id.tvTime);
        ImageView ivHot = convertView.findViewById(R.id.ivHot);
        SimpleDraweeView ivHomeLogo = convertView.findViewById(R.id.ivHomeLogo);
        TextView tvHomeTeam = convertView.findViewById(R.id.tvHomeTeam);
        SimpleDraweeView ivVisitingLogo = convertView.findViewById(R.id.ivVisitingLogo);
        TextView tvVisitingTeam = convertView.findViewById(R.id.tvVisitingTeam);
        TextView tvLeague = convertView.findViewById(R.id.tvLeague);
        TextView tvMatchStatus = convertView.findViewById(R.id.tvMatchStatus);

        ivHomeLogo.setImageURI(matchInfo.home_logo);
        tvHomeTeam.setText(matchInfo.home_name==null?"":matchInfo.home_name);
        ivVisitingLogo.setImageURI(matchInfo.visiting_logo);
        tvVisitingTeam.setText(matchInfo.visiting_name==null?"":matchInfo.visiting_name);
        tvLeague.setText(matchInfo.title==null?"":matchInfo.title);

        // Appending "000" to the start-time text multiplies it by 1000 (1600000000 becomes
        // 1600000000000), treating match_time as seconds and the result as milliseconds.
        tvTime.setText(TimeUtil.formatTime(matchInfo.match_time + "000", "HH:mm"));
        // a match counts as finished three hours after its start time
        if (TimeUtil.parseMillis(matchInfo.match_time + "000") + 3*3600*1000<System.currentTimeMillis()||matchInfo.status_int == 1) {
            Drawable statusIcon=getResources().getDrawable(R.mipmap.icon_playback_white);
            // setCompoundDrawables draws with the drawable's existing bounds, so each icon is
            // first given its intrinsic size.
            statusIcon.setBounds(0, 0, statusIcon.getIntrinsicWidth(), statusIcon.getIntrinsicHeight());
            tvMatchStatus.setCompoundDrawables(statusIcon, null, null,  null);
            tvMatchStatus.setText("已结束");
            tvMatchStatus.setBackgroundResource(R.drawable.shape_rect_gray_r50);
            tvMatchStatus.setTextColor(getResources().getColor(R.color.white));
        } else {
            if(TimeUtil.parseMillis(matchInfo.match_time + "000")<System.currentTimeMillis()){
                Drawable statusIcon=getResources().getDrawable(R.mipmap.icon_playback_true);
                statusIcon.setBounds(0, 0, statusIcon.getIntrinsicWidth(), statusIcon.getIntrinsicHeight());
                tvMatchStatus.setCompoundDrawables(statusIcon, null, null,  null);
                tvMatchStatus.setText("直播中");
                tvMatchStatus.setBackgroundResource(R.drawable.shape_btn_bg_r50);
                tvMatchStatus.setTextColor(getResources().getColor(R.color.tabcolor));
            }else{
                Drawable statusIcon=getResources().getDrawable(R.mipmap.icon_playback_white);
                statusIcon.setBounds(0, 0, statusIcon.getIntrinsicWidth(), statusIcon.getIntrinsicHeight());
                tvMatchStatus.setCompoundDrawables(statusIcon, null, null,  null);
                tvMatchStatus.setText("未开始");
                tvMatchStatus.setBackgroundResource(R.drawable.shape_rect_gray_r50);
                tvMatchStatus.setTextColor(getResources().getColor(R.color.white));
            }
        }

        // Only the last match row gets the bottom-rounded background, and every other row is reset
        // to plain white, because a recycled row may still carry the rounded one.
        if(position==matches.size()-1){
            rlLayout.setBackgroundResource(R.drawable.shape_rect_white_bottom_r4);
        }else{
            rlLayout.setBackgroundColor(getResources().getColor(R.color.white));
        }
        return convertView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvenBusFollow(EvenbusMessage message){
        if("EVENBUS_FOLLOW_ACTION".equals(message.action)){
            Bundle followInfo = (Bundle) message.object;
            String roomNum = followInfo.getString("roomNum");
            boolean isFollow = followInfo.getBoolean("isFollow");
            // Events for other rooms leave the follow state untouched.
            if(this.roomNum != null && this.roomNum.equals(roomNum)){
                this.following = isFollow;
                notifyDataChanged();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The header reports type 0 and every match row type 1. Both binders inflate only when
        // convertView is null and otherwise assume it already has their own layout, so a recycled
        // view must come from a row of the same type.
        if(position == 0) return 0;
        else return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

}
