/*
 * Shows the logged-in user's followed rooms in a two-column grid, split into a live section and a
 * not-started section. loadFollowList fetches the list by user uuid, handleFollowData sorts items
 * by status into liveNowList and notStartedList, and the inner LiveAdapter maps grid positions
 * onto those two lists plus one header row per non-empty list. A load is started by onResume while
 * both lists are empty, by pull-to-refresh, by the error view's button and by a follow-change
 * EventBus message. ErrorView switches among the login prompt, loading, error, empty and content
 * states.
 */
package com.kq.kanqiu.fragment;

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
import com.kq.kanqiu.activity.LiveDetailsActivity;
import com.kq.kanqiu.activity.user.LoginActivity;
import com.kq.kanqiu.base.BaseFragmnet;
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

public class TabFollowFragment extends BaseFragmnet {
    RecyclerView recyclerView;
    ErrorView errorView;
    SmartRefreshLayout refreshLayout;

    /**
     * Filled only by handleFollowData: items whose status is "0" go here, all others to
     * notStartedList; both lists are created in initData and read directly by the adapter.
     */
    List<LiveInfo> liveNowList;
    List<LiveInfo> notStartedList;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_my_follow;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so followChange receives messages between
        // creation and destruction of the fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initView(View rootView) {
        refreshLayout = rootView.findViewById(R.id.viewRefreshLayout);
        recyclerView = rootView.findViewById(R.id.rvFollow);
        errorView = new ErrorView(getActivity(), rootView.findViewById(R.id.errorLayout));

    }

    @Override
    public void initData() {
        liveNowList = new ArrayList<>();
        notStartedList = new ArrayList<>();

        errorView.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button serves every error state: a logged-in user reloads, a logged-out
                // one is sent to the login screen.
                if (AppState.UserManager.isLogin()) {
                    loadFollowList();
                } else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    TabFollowFragment.this.startActivity(intent);
                }
            }
        });
    }

    @Override
    public void initListener() {
        super.initListener();
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout layout) {
                loadFollowList();
            }
        });
    }

    @Override
    public void afterInitView(View rootView) {
        setupRecyclerView();
    }

    public void setupRecyclerView() {
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        // Live items take one of the two spans so they sit side by side; section headers take both
        // spans and fill their own row. Before an adapter is attached every position counts as one
        // span.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (recyclerView.getAdapter() == null) {
                    return 1;
                } else if (recyclerView.getAdapter().getItemViewType(position) == LiveAdapter.TYPE_LIVE) {
                    return 1;
                } else {
                    return 2;
                }
            }
        });
        // Every row, header rows included, is offset by global_margin on the left and on the
        // bottom.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                // outRect 间隙
                outRect.left = (int) getResources().getDimension(R.dimen.global_margin);
                outRect.bottom = (int) getResources().getDimension(R.dimen.global_margin);
            }
        });

        recyclerView.setAdapter(new LiveAdapter());
        recyclerView.setLayoutManager(layoutManager);

    }

    @Override
    public void onResume() {
        // A reload on resume happens only while nothing has been loaded yet, so returning to the
        // tab keeps the existing list; later changes come from refresh or followChange.
        if (notStartedList.size() == 0 && liveNowList.size() == 0) {
            loadFollowList();
        }
        super.onResume();
    }

    /**
     * 获取接口数据
     */
    public void loadFollowList() {
        // Without a login there is no uuid for the URL, so the request is skipped; the refresh is
        // still finished so a pull-to-refresh does not keep spinning.
        if (!AppState.UserManager.isLogin()) {
            errorView.showError("您没有登录,请先登录", "去登录", R.mipmap.icon_not_data, R.drawable.shape_rect_white_r5);
            refreshLayout.finishRefresh();
            return;
        }

        // The full loading view appears when both sections are empty; otherwise the current items
        // stay on screen during the reload.
        if (liveNowList.size() == 0 && notStartedList.size() == 0) {
            errorView.showLoading();
        }

        // The user's uuid is appended as the last path segment of the follow endpoint.
        String url = UrlConfig.getBaseUrl() + "v1/user/follow/" + AppState.UserManager.getUser().uuid;

        HttpManage.request(HttpManage.createApi().getFollowList(url), this, false, new HttpManage.ResultListener() {
            @Override
            public void success(Object data) {
                handleFollowData((FollowData) data);
            }

            @Override
            public void error(int code, String errorMsg) {
                // Delays the end of the refresh animation by two seconds and marks it failed; the
                // lists keep their previous contents.
                refreshLayout.finishRefresh(2 * 1000, false, false);
                errorView.showError(errorMsg, R.mipmap.icon_no_network);
            }
        });
    }

    private void handleFollowData(FollowData data) {
        // A null response leaves the previous lists untouched but still ends the refresh and
        // redraws them.
        if (data != null) {
            liveNowList.clear();
            notStartedList.clear();
            for (LiveInfo item : data.follow) {
                // Only status "0" counts as live; any other value, null included, goes to the
                // not-started section.
                if ("0".equals(item.status)) {
                    liveNowList.add(item);
                } else {
                    notStartedList.add(item);
                }
            }
        }
        refreshLayout.finishRefresh();
        // showContent runs first and showEmpty replaces it when both lists are empty, so a
        // zero-item response ends in the empty state.
        errorView.showContent();
        recyclerView.getAdapter().notifyDataSetChanged();
        if (notStartedList.size() == 0 && liveNowList.size() == 0) {
            errorView.showEmpty("暂无关注", null, R.mipmap.icon_not_data);
        }
    }

    /**
     * 接收消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void followChange(EvenbusMessage message) {
        // Any other action on the shared bus is ignored; a follow change triggers a full reload.
        if ("EVENBUS_FOLLOW_ACTION".equals(message.action)) {
            loadFollowList();
        }
    }

    /**
     * 关注列表适配器
     */
    class LiveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_LIVE = 0; // 直播type
        private static final int TYPE_SECTION = 1; // 分割线type

        /**
         * Position 0 is always a header. With L live items, positions 1..L are live items and L+1
         * is the second header; with L = 0 there is a single header and every later position is an
         * item. Example with 3 live and 2 not-started: 0 header, 1-3 live, 4 header, 5-6
         * not-started.
         */
        @Override
        public int getItemViewType(int position) {
            if (position != 0 && (position != liveNowList.size() + 1 || liveNowList.size() <= 0)) {
                return TYPE_LIVE;
            }
            return TYPE_SECTION;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            if (viewType == TYPE_LIVE) {
                // Inflated without a parent, so the root layout attributes of item_live are not
                // applied as layout params.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live, null);
                // 给imageview 设置宽高(宽为屏幕一半  高为16:9)
                SimpleDraweeView imageView = view.findViewById(R.id.ivImage);
                // The width left for two columns is the screen width minus three global_margin
                // gaps, and each image gets half. The height divides before multiplying: 990 px
                // gives width 495, then 495 / 16 = 30 and height 270 instead of 278.
                int screenWidth = (int) (DensityUtil.getScreenWidth((Activity) parent.getContext()) - parent.getContext()
                            .getResources()
                            .getDimension(R.dimen.global_margin) * 3);
                imageView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth / 2, screenWidth / 2 / 16 * 9));

                holder = new LiveViewHolder(view);

            } else if (viewType == TYPE_SECTION) {
                TextView textView = new TextView(parent.getContext());
                holder = new SectionViewHolder(textView);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == TYPE_LIVE) {
                final LiveViewHolder holder = (LiveViewHolder) viewHolder;
                LiveInfo liveInfo = getLiveInfo(position);
                bindLiveItem(holder, liveInfo);
            } else if (viewType == TYPE_SECTION) {
                final TextView textView = (TextView) viewHolder.itemView;
                textView.setTextColor(getResources().getColor(R.color.textcolor1));
                textView.setTextSize(16);
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                textView.setCompoundDrawablePadding(DensityUtil.dp2px(getContext(), 5));
                Drawable drawable;
                // The live header appears only at position 0 and only when live items exist; every
                // other header, including position 0 with no live items, is the not-started
                // header.
                if (position == 0 && liveNowList.size() > 0) {
                    textView.setText("直播中");
                    drawable = getResources().getDrawable(R.mipmap.icon_playback_true_max);
                } else {
                    textView.setText("未开播");
                    drawable = getResources().getDrawable(R.mipmap.icon_playback_false_max);
                }
                // setCompoundDrawables draws nothing without bounds, so the drawable is sized to
                // its minimum dimensions first.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                textView.setCompoundDrawables(drawable, null, null, null);
            }
        }

        public void bindLiveItem(LiveViewHolder holder, final LiveInfo liveInfo) {
            holder.imageView.setImageURI(liveInfo.img);
            holder.headImageView.setImageURI(liveInfo.head_pic);

            // Joins live_type and match with "-" only when both are present: A and B give "A-B",
            // only B gives "B", neither gives an empty label.
            String type = "";
            type += liveInfo.live_type == null ? "" : liveInfo.live_type;
            type += "".equals(type) ?
                        liveInfo.match == null ? "" : liveInfo.match :
                        liveInfo.match == null ? "" : ("-" + liveInfo.match);
            holder.sportsTypeText.setText(type);
            holder.anchorText.setText(liveInfo.nickname);
            holder.liveNameText.setText(liveInfo.title);
            holder.peopleNumText.setText(liveInfo.count == null ? "0" : liveInfo.count);
            // 隐藏或显示离线
            holder.notPlayView.setVisibility("0".equals(liveInfo.status) ? View.GONE : View.VISIBLE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LiveDetailsActivity.start(v.getContext(), liveInfo.room_num, liveInfo);

                }
            });
        }

        /**
         * Returns null for header positions. Live items map to index - 1; not-started items
         * subtract the live count and one or two headers. With 3 live and 2 not-started, index 5
         * gives 5 - 3 - 2 = 0; with no live items, index 1 gives 1 - 0 - 1 = 0.
         */
        public LiveInfo getLiveInfo(int index) {
            if (getItemViewType(index) != TYPE_LIVE) {
                return null;
            }
            if (index <= liveNowList.size()) {
                return liveNowList.get(index - 1);
            }

            int notStartedIndex = index - liveNowList.size();
            notStartedIndex -= liveNowList.size() == 0 ? 1 : 2;
            return notStartedList.get(notStartedIndex);
        }

        @Override
        public int getItemCount() {
            // Adds one header per non-empty list: 3 live and 2 not-started give 7 rows, and two
            // empty lists give 0.
            return 0
                        + liveNowList.size()
                        + notStartedList.size()
                        + (liveNowList.size() == 0 ? 0 : 1)
                        + (notStartedList.size() == 0 ? 0 : 1);
        }

        /**
         * Looks up the item_live views once, so bindLiveItem only sets their content.
         */
        class LiveViewHolder extends RecyclerView.ViewHolder {
            SimpleDraweeView imageView;
            SimpleDraweeView headImageView;
            TextView sportsTypeText;
            TextView anchorText;
            TextView peopleNumText;
            TextView liveNameText;
            View notPlayView;

            public LiveViewHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.ivImage);
                headImageView = itemView.findViewById(R.id.ivHead);
                sportsTypeText = itemView.findViewById(R.id.tvSportsType);
                anchorText = itemView.findViewById(R.id.tvAnchor);
                peopleNumText = itemView.findViewById(R.id.tvPeopleNum);
                liveNameText = itemView.findViewById(R.id.tvLiveName);
                notPlayView = itemView.findViewById(R.id.flNotPlay);
            }
        }

        /**
         * Header rows are bare TextViews made in onCreateViewHolder; their text, style and icon
         * are all set in onBindViewHolder.
         */
        class SectionViewHolder extends RecyclerView.ViewHolder {
            public SectionViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }
    }
}
