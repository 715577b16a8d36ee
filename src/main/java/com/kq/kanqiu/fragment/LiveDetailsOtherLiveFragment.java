/*
 * Fetches recommended live rooms from the server and shows them as cards in a two-column grid,
 * with an ErrorView covering the loading, empty and failure states. initView builds the grid and
 * its spacing, initListener makes the error view retry the request, and initData attaches the
 * adapter before the first load. loadLives replaces liveList on success and calls refreshList,
 * while the inner adapter reads liveList directly for its count and items. Tapping a card opens
 * LiveDetailsActivity for that card's room number.
 */
package com.kq.kanqiu.fragment;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.kq.kanqiu.R;
import com.kq.kanqiu.activity.LiveDetailsActivity;
import com.kq.kanqiu.base.BaseFragmnet;
import com.kq.kanqiu.model.LiveInfo;
import com.kq.kanqiu.model.LiveUser;
import com.kq.kanqiu.net.HttpManage;
import com.kq.kanqiu.net.UrlConfig;
import com.kq.kanqiu.util.DensityUtil;
import com.kq.kanqiu.view.ErrorView;

import java.util.List;

public class LiveDetailsOtherLiveFragment extends BaseFragmnet {
    List<LiveInfo> liveList;
    RecyclerView recyclerView;

    ErrorView errorView;

    @Override
    public void initView(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        errorView = new ErrorView(this.getActivity(),view.findViewById(R.id.errorLayout));
        GridLayoutManager layoutManager = new GridLayoutManager(this.getActivity(),2);
        // Every card gets a top and a left margin, and cards at odd positions also get a right
        // margin. With two columns the odd positions form the right column, so each row has three
        // horizontal margins, matching the three subtracted in onCreateViewHolder. For example,
        // position 3 is in the right column and gets top, left and right margins.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                //outRect.right、left、top、bottom设置item的间距
                int position = parent.getChildAdapterPosition(view);
                outRect.top = (int) getResources().getDimension(R.dimen.global_margin);
                outRect.left = (int) getResources().getDimension(R.dimen.global_margin);
                if(position%2==1){
                    outRect.right = (int) getResources().getDimension(R.dimen.global_margin);
                }
            }

            @Override
            public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }
        });
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void initListener() {
        super.initListener();

        // errorView is created in initView, so initView has to run before this listener is
        // attached.
        errorView.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadLives();
            }
        });
    }

    @Override
    public void initData() {
        // The adapter is set before the first request, so refreshList finds it when the response
        // arrives.
        recyclerView.setAdapter(new LiveAdapter());
        loadLives();
    }

    public void refreshList(){
        // Both null checks let refreshList be called before initView or initData without failing.
        if(recyclerView!=null){
            if(recyclerView.getAdapter()!=null){
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onLazyLoad() {

    }

    public void loadLives(){
        // The loading state is shown only when nothing is on screen yet, so a reload over an
        // existing list keeps that list visible.
        if(liveList==null||liveList.size()==0){
            errorView.showLoading();
        }
        String url = UrlConfig.getBaseIP()+"pub/room_anchor_v1.json";

        HttpManage.request(HttpManage.createApi().getLiveRecommend(url), this, false, new HttpManage.ResultListener<List<LiveInfo>>() {
            @Override
            public void success(List<LiveInfo> liveInfoList) {
                // The response replaces the list even when it is null or empty, and the empty
                // message then covers the grid.
                liveList = liveInfoList;

                refreshList();
                if(liveList==null||liveList.size()==0){
                    errorView.showError("暂无推荐直播", R.mipmap.icon_not_data);
                }else{
                    errorView.hide();
                }
            }
            @Override
            public void error(int code, String info) {
                // A failure keeps the previously loaded list; the error text appears only when
                // nothing has been loaded, and tapping it calls loadLives again.
                if(liveList==null||liveList.size()==0){
                    errorView.showError(info, R.mipmap.icon_not_data);
                }else{
                    errorView.hide();
                }
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_live_details_other_live;
    }

    public void setLiveUsers(List<LiveUser> watch_list) {
    }

    class LiveAdapter extends RecyclerView.Adapter{

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live,null);
            SimpleDraweeView ivImage = itemView.findViewById(R.id.ivImage);
            // Screen width minus three global margins is split between two columns, and the height
            // follows 16:9 in integer steps. For example, a usable width of 990 gives a width of
            // 495 and a height of 495/16*9 = 30*9 = 270. The cast requires the parent's context to
            // be an Activity.
            int usableWidth = (int) (DensityUtil.getScreenWidth((Activity) parent.getContext())-parent.getContext().getResources().getDimension(R.dimen.global_margin)*3.0f);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(usableWidth/2,usableWidth/2/16*9);
            ivImage.setLayoutParams(layoutParams);
            return new LiveViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            LiveViewHolder liveViewHolder = (LiveViewHolder) holder;
            LiveInfo liveInfo = (LiveInfo) getItem(position);
            bindItem(liveViewHolder,liveInfo);
        }
        public void bindItem(LiveViewHolder liveViewHolder, LiveInfo liveInfo) {

            liveViewHolder.image.setImageURI(liveInfo.img);
            // Builds the category label: with live_type "A" and match "B" it shows "A-B", with
            // only match "B" it shows "B", and with both null it shows an empty string.
            String live_type = ""+(liveInfo.live_type==null?"":liveInfo.live_type);
            if("".equals(live_type)){
                live_type+=(liveInfo.match==null?"":liveInfo.match);
            }else{
                live_type+=(liveInfo.match==null?"":"-"+liveInfo.match);
            }
            liveViewHolder.sportsType.setText(live_type);
            liveViewHolder.anchorName.setText(liveInfo.nickname);
            liveViewHolder.liveName.setText(liveInfo.title);
            // A missing viewer count is shown as "0".
            liveViewHolder.peopleNum.setText(liveInfo.count==null?"0":liveInfo.count);
            liveViewHolder.headView.setImageURI(liveInfo.head_pic);

            liveViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click opens the details screen for this card's room_num, passing null as
                    // the third argument.
                    LiveDetailsActivity.start(v.getContext(),liveInfo.room_num,null);
                }
            });
        }

        public Object getItem(int position) {
            // Called only from onBindViewHolder, whose positions stay below getItemCount, so
            // liveList is non-null here.
            return liveList.get(position);
        }

        @Override
        public int getItemCount() {
            // A null list means zero cards rather than an error.
            if(liveList==null){
                return 0;
            }else{
                return liveList.size();
            }
        }
        class LiveViewHolder extends RecyclerView.ViewHolder {
            /**
             * Views are looked up once per holder and reused on every bind.
             */
            TextView sportsType,anchorName, liveName, peopleNum;
            SimpleDraweeView image,headView;

            public LiveViewHolder(@NonNull View itemView) {
                super(itemView);
                headView = itemView.findViewById(R.id.ivHead);
                image = itemView.findViewById(R.id.ivImage);
                sportsType = itemView.findViewById(R.id.tvSportsType);
                anchorName = itemView.findViewById(R.id.tvAnchor);
                peopleNum = itemView.findViewById(R.id.tvPeopleNum);
                liveName = itemView.findViewById(R.id.tvLiveName);
            }
        }
    }
}
