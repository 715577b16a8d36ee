/*
 * Shows the user's followed streams in a two-column grid, split into a live section and an offline
 * section, each introduced by a full-width header. loadFollowList fetches the list for the
 * logged-in user and puts each entry into followingList when its status is "0" and into
 * offlineList otherwise. FollowAdapter then maps flat positions onto these two lists. The list
 * loads on resume while both lists are empty, on pull-to-refresh, on the error view's retry and on
 * each EventBus follow event, so bus registration spans onCreate to onDestroy. Guests see a login
 * prompt instead.
 */
package com.kq.kanqiu.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import com.kq.kanqiu.activity.user.LoginActivity;
import com.kq.kanqiu.base.BaseTitleActivity;
import com.kq.kanqiu.model.EvenbusMessage;
import com.kq.kanqiu.model.FollowData;
import com.kq.kanqiu.model.LiveInfo;
import com.kq.kanqiu.net.HttpManage;
import com.kq.kanqiu.net.UrlConfig;
import com.kq.kanqiu.util.AppState;
import com.kq.kanqiu.util.DensityUtil;
import com.kq.kanqiu.view.ErrorView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 关注列表
 */

public class FollowActivity extends BaseTitleActivity {

    RecyclerView recyclerView;
    SmartRefreshLayout refreshLayout;
    /**
     * Entries with status "0"; the adapter shows them first, under the "直播中" header.
     */
    List<LiveInfo> followingList;
    /**
     * Entries with any other status, shown after the live section under the "未开播" header.
     */
    List<LiveInfo> offlineList;
    ErrorView errorView;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_follow;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void findViews() {
        recyclerView = findViewById(R.id.rvFollow);
        refreshLayout = findViewById(R.id.viewRefreshLayout);
        errorView = new ErrorView(this, findViewById(R.id.errorLayout));
    }

    @Override
    protected void initData() {
        // The lists are created once and later only cleared and refilled, since the adapter and
        // onResume read these same fields.
        followingList = new ArrayList<>();
        offlineList = new ArrayList<>();
   }

    @Override
    protected void initListeners() {
        super.initListeners();
        errorView.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same error view serves both the login prompt and network errors, so its
                // button either retries or opens the login screen, depending on the login state at
                // click time.
                if (AppState.UserManager.isLogin()) {
                    loadFollowList();
                } else {
                    Intent intent = new Intent(FollowActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            }
        });
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout layout) {
                loadFollowList();

            }
        });
    }

    @Override
    protected void initViews() {
        setupRecyclerView();
    }

    public void setupRecyclerView() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        // Header rows (view type 1) take both columns and live items take one, so each section
        // starts on a new row. Before an adapter is set, every position counts as one column.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (recyclerView.getAdapter() == null) {
                    return 1;
                } else {
                    if (recyclerView.getAdapter().getItemViewType(position) == 0) {
                        return 1;
                    } else {
                        return 2;
                    }
                }
            }
        });
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                parent.getChildAdapterPosition(view);
                // Every item gets a left and a bottom margin of global_margin; onCreateViewHolder
                // subtracts three margins from the screen width when it sizes the two columns.
                outRect.left = (int) getResources().getDimension(R.dimen.global_margin);
                outRect.bottom = (int) getResources().getDimension(R.dimen.global_margin);
            }
        });
        recyclerView.setAdapter(new FollowAdapter());
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    @Override
    public void onResume() {
        // Only an empty screen triggers a load on resume; once data exists, updates come from
        // pull-to-refresh or the follow event.
        if (offlineList.size() == 0 && followingList.size() == 0) {
            loadFollowList();
        }
        super.onResume();
    }

    public void loadFollowList() {
        if (!AppState.UserManager.isLogin()) {
            errorView.showError("您没有登录,请先登录",
                    "去登录",
                    R.mipmap.icon_not_data,
                    R.drawable.shape_rect_white_r5);
            return;
        }
        // The full-screen loading state is shown only when nothing is displayed yet, so a
        // pull-to-refresh over existing items keeps them visible.
        if (followingList.size() == 0 && offlineList.size() == 0) {
            errorView.showLoading();
        }
        // The login check above must stay first, because the url is built from the current user's
        // uuid.
        String url = UrlConfig.getBaseUrl() + "v1/user/follow/" + AppState.UserManager.getUser().uuid;
        HttpManage.request(HttpManage.createApi().getFollowList(url), this, false, new HttpManage.ResultListener() {
            @Override
            public void success(Object data) {
                handleFollowData((FollowData) data);
            }

            public void handleFollowData(FollowData followData) {
                // A null response keeps the previous lists. Otherwise both lists are cleared
                // first, so repeated loads do not duplicate entries.
                if (followData != null) {
                    followingList.clear();
                    offlineList.clear();
                    for (LiveInfo liveInfo : followData.follow) {
                        if ("0".equals(liveInfo.status)) {
                            followingList.add(liveInfo);
                        } else {
                            offlineList.add(liveInfo);
                        }
                    }
                }
                refreshLayout.finishRefresh();
                errorView.hide();
                recyclerView.getAdapter().notifyDataSetChanged();
                // The empty state is shown after the hide call, so an account with no follows ends
                // on the "暂无关注" message rather than an empty grid.
                if (offlineList.size() == 0 && followingList.size() == 0) {
                    errorView.showEmpty("暂无关注", null, R.mipmap.icon_not_data);
                }
            }

            @Override
            public void error(int code, String msg) {
                // Ends the pull-to-refresh as failed after a 2000 ms delay, then shows the error
                // message with the network icon.
                refreshLayout.finishRefresh(2000, false, false);
                errorView.showError(msg, R.mipmap.icon_no_network);

            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void followChange(EvenbusMessage evenbusMessage) {
        // Other actions posted on the same bus are ignored; only the follow action reloads the
        // list.
        if ("EVENBUS_FOLLOW_ACTION".equals(evenbusMessage.action)) {
            loadFollowList();
        }
    }

    /**
     * Flattens the two lists into one sequence of rows. With 3 live and 2 offline entries the rows
     * are: 0 the live header, 1 to 3 live items, 4 the offline header, 5 and 6 offline items, 7
     * rows in all. With no live entries the live header disappears and row 0 is the offline
     * header.
     */
    class FollowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        //须知
        class TitleViewHolder extends RecyclerView.ViewHolder {
            public TitleViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }

        //直播
        class LiveViewHolder extends RecyclerView.ViewHolder {
            SimpleDraweeView coverImage;
            SimpleDraweeView headImage;
            TextView sportsType;
            TextView anchorName;
            TextView peopleNum;
            TextView liveName;
            View notPlayLayout;

            public LiveViewHolder(@NonNull View itemView) {
                super(itemView);
                coverImage = itemView.findViewById(R.id.ivImage);
                headImage = itemView.findViewById(R.id.ivHead);
                sportsType = itemView.findViewById(R.id.tvSportsType);
                anchorName = itemView.findViewById(R.id.tvAnchor);
                peopleNum = itemView.findViewById(R.id.tvPeopleNum);
                liveName = itemView.findViewById(R.id.tvLiveName);
                notPlayLayout = itemView.findViewById(R.id.flNotPlay);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is always a header when rows exist. The offline header sits at
            // followingList.size()+1 only when the live section exists.
            if (position == 0
                    || (position == followingList.size() + 1 && followingList.size() > 0)
                    ) {
                return 1;
            } else {
                return 0;
            }

        }

        public LiveInfo getLiveInfo(int position) {
            if (getItemViewType(position) == 0) {
                if (position <= followingList.size()) {
                    return followingList.get(position - 1);
                } else {
                    // Skips the live items and the one or two headers before the offline section:
                    // with 3 live entries, position 5 maps to 5-3-2 = 0, and with none, position 1
                    // maps to 1-0-1 = 0.
                    int index = position - followingList.size() - (followingList.size() == 0 ?
                            1 : 2);
                    return offlineList.get(index);
                }
            }
            // Header positions have no LiveInfo and return null; onBindViewHolder calls this only
            // for type 0.
            return null;
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == 0) {
                View liveItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live, null);
                SimpleDraweeView simpleDraweeView = liveItemView.findViewById(R.id.ivImage);
                // Column width is the screen width minus three global margins, halved. The cover
                // is 16:9 with integer division, so a width of 500 gives 500/16*9 = 31*9 = 279
                // pixels of height.
                int liveItemWidth = (int) (DensityUtil.getScreenWidth((Activity) parent.getContext()) - parent.getContext().getResources().getDimension(R.dimen.global_margin) * 3) / 2;
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(liveItemWidth, liveItemWidth / 16 * 9);
                simpleDraweeView.setLayoutParams(layoutParams);
                holder = new LiveViewHolder(liveItemView);
            } else if (viewType == 1) {
                // Headers are plain TextViews built in code; their text, style and icon are set in
                // onBindViewHolder.
                TextView text = new TextView(parent.getContext());
                holder = new TitleViewHolder(text);
            }
            return holder;
        }

        public void bindLiveItem(LiveViewHolder viewHolder, LiveInfo liveInfo) {
            viewHolder.coverImage.setImageURI(liveInfo.img);
            viewHolder.headImage.setImageURI(liveInfo.head_pic);
            String sportsType = "";
            // Joins live_type and match with a dash when both exist: "A" and "B" give "A-B", only
            // "B" gives "B", only "A" gives "A".
            sportsType += liveInfo.live_type == null ? "" : liveInfo.live_type;
            sportsType += "".equals(sportsType) ?
                    liveInfo.match == null ? "" : liveInfo.match :
                    liveInfo.match == null ? "" : "-" + liveInfo.match;
            viewHolder.sportsType.setText(sportsType);
            viewHolder.anchorName.setText(liveInfo.nickname);
            viewHolder.liveName.setText(liveInfo.title);
            // A missing count shows as "0". The not-playing overlay shows for every status except
            // "0".
            viewHolder.peopleNum.setText(liveInfo.count == null ? "0" : liveInfo.count);
            viewHolder.notPlayLayout.setVisibility("0".equals(liveInfo.status) ? View.GONE : View.VISIBLE);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the detail screen with this item's room number and its full LiveInfo.
                    LiveDetailsActivity.start(v.getContext(), liveInfo.room_num, liveInfo);
                }
            });
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type == 0) {
                bindLiveItem((LiveViewHolder) holder, getLiveInfo(position));
            } else if (type == 1) {
                TextView titleText = (TextView) holder.itemView;
                titleText.setTextColor(getResources().getColor(R.color.textcolor1));
                titleText.setTextSize(16);
                titleText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                titleText.setCompoundDrawablePadding(DensityUtil.dp2px(FollowActivity.this, 5));
                Drawable drawable;
                // Position 0 with live entries is the "直播中" header. Every other header, including
                // position 0 when there are no live entries, is the "未开播" header.
                if (position == 0 && followingList.size() > 0) {
                    drawable = getResources().getDrawable(R.mipmap.icon_playback_true);
                    titleText.setText("直播中");
                } else {
                    drawable = getResources().getDrawable(R.mipmap.icon_playback_false);
                    titleText.setText("未开播");
                }
                // setCompoundDrawables draws only with bounds set, so they are set here to the
                // drawable's own minimum size.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                titleText.setCompoundDrawables(drawable, null, null, null);

            }
        }

        @Override
        public int getItemCount() {
            // Each non-empty list adds its entries plus one header row; when both lists are empty
            // the count is 0.
            return 0
                    + followingList.size()
                    + offlineList.size()
                    + (followingList.size() == 0 ? 0 : 1)
                    + (offlineList.size() == 0 ? 0 : 1);
        }
    }

}
