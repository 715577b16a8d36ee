/*
 * Shows one category of live streams in a two-column grid under a title bar, where the category
 * comes from the "type" argument. initData builds the table that maps a key to a LiveType and
 * creates the adapter. afterInitView reads both, so it must run after initData. onDataLoaded
 * copies the matching HomeData list into liveList, and refreshView then shows the grid, a "暂无数据"
 * placeholder or the error screen before redrawing. errorMessage is shared state: showError sets
 * it, and the retry click clears it and posts HOME_DATA_ACTION on the default EventBus.
 */
package com.kq.kanqiu.fragment;

import android.graphics.Rect;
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
import com.kq.kanqiu.adapter.DefaultViewHolder;
import com.kq.kanqiu.base.BaseFragmnet;
import com.kq.kanqiu.callback.DataCallback;
import com.kq.kanqiu.model.EvenbusMessage;
import com.kq.kanqiu.model.HomeData;
import com.kq.kanqiu.model.LiveInfo;
import com.kq.kanqiu.model.LiveType;
import com.kq.kanqiu.util.DensityUtil;
import com.kq.kanqiu.view.ErrorView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveListFragment extends BaseFragmnet implements DataCallback<HomeData> {
    TextView titleView;
    RecyclerView recyclerView;
    LiveAdapter adapter;
    /**
     * Backing list for LiveAdapter; refreshView and getItemCount both branch on whether it is
     * null, empty or filled.
     */
    List<LiveInfo> liveList;
    /**
     * Maps the category keys "0" to "4" to the title text and icons used by afterInitView.
     */
    Map<String, LiveType> typeMap;
    /**
     * Key into typeMap and into the HomeData lists; initData overwrites any value given earlier
     * through setTypeKey with the "type" argument.
     */
    String typeKey;
    ErrorView errorView;
    /**
     * Last reported error, kept so refreshView can show it again even if the error arrived before
     * the views existed.
     */
    String errorMessage;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_live_list;
    }

    @Override
    public void initView(View parent) {
        recyclerView = parent.findViewById(R.id.rvLive);
        titleView = parent.findViewById(R.id.tvName);
        errorView = new ErrorView(getActivity(), parent.findViewById(R.id.errorLayout));
    }

    @Override
    public void initData() {
        // The arguments must be non-null and hold "type", and afterInitView expects that key to be
        // one of the five put into typeMap below.
        Bundle bundle = getArguments();
        typeKey = bundle.getString("type");
        // Keeps a list that onDataLoaded may already have created and filled before initData ran.
        if (liveList == null) {
            liveList = new ArrayList<>();
        }
        typeMap = new HashMap<>();
        typeMap.put("2", new LiveType("足球", R.mipmap.icon_football_en, R.mipmap.icon_football, null));
        typeMap.put("1", new LiveType("篮球", R.mipmap.icon_basketball_en, R.mipmap.icon_basketball, null));
        typeMap.put("3", new LiveType("其他", R.mipmap.icon_other_en, R.mipmap.icon_other, null));
        // Keys "0", "3" and "4" share the same pair of icons and differ only in their name.
        typeMap.put("0", new LiveType("全部", R.mipmap.icon_other_en, R.mipmap.icon_other, null));
        typeMap.put("4", new LiveType("热门", R.mipmap.icon_other_en, R.mipmap.icon_other, null));

        adapter = new LiveAdapter();
    }

    @Override
    public void initListener() {
        super.initListener();
        errorView.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping the stored message means a later refresh with an empty list shows the
                // no-data text instead of the stale error.
                errorMessage = null;
                EventBus.getDefault().post(new EvenbusMessage(Tab2Fragment.HOME_DATA_ACTION, null));
            }
        });
    }

    @Override
    public void afterInitView(View parent) {
        LiveType type = typeMap.get(typeKey);
        titleView.setText(type.name);
        Drawable left = getResources().getDrawable(type.icon);
        Drawable right = getResources().getDrawable(type.englishImage);
        // setCompoundDrawables draws a drawable only within its bounds, so each one is sized to
        // its own minimum width and height first.
        left.setBounds(0, 0, left.getMinimumWidth(), left.getMinimumHeight());
        right.setBounds(0, 0, right.getMinimumWidth(), right.getMinimumHeight());
        titleView.setCompoundDrawables(left, null, right, null);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                    @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                float margin = getResources().getDimension(R.dimen.global_margin);
                // Each grid cell gets a bottom gap of global_margin; horizontal spacing comes from
                // the padding set in bindItem instead.
                outRect.bottom = (int) margin;
            }
        });
        recyclerView.setAdapter(adapter);
        // Shows at once any list or error that arrived before the view was built.
        refreshView();
    }

    @Override
    public void onDataLoaded(HomeData data) {
        if (liveList == null) {
            liveList = new ArrayList<>();
        }
        // Cleared before refilling, so a repeated load replaces the rows instead of appending to
        // them.
        liveList.clear();
        if ("1".equals(typeKey)) { // 篮球
            liveList.addAll(data.anchor.basketball);
        } else if ("2".equals(typeKey)) {// 足球
            liveList.addAll(data.anchor.football);
        } else if ("3".equals(typeKey)) { // 其他
            liveList.addAll(data.anchor.other);
        } else if ("4".equals(typeKey)) { // 热门
            liveList.addAll(data.anchor.hot);
        } else if ("0".equals(typeKey)) {// 全部
            liveList.addAll(data.anchor.hot);
        }
        refreshView();
    }

    @Override
    public void showError(String message) {
        errorMessage = message;
        // errorView is null until initView runs, so an earlier error is only stored here and shown
        // later by refreshView.
        if (errorView != null) {
            errorView.showError(message, R.mipmap.icon_no_network);
        }
    }

    @Override
    public void clearError() {
        errorMessage = null;
    }

    @Override
    public void refreshView() {
        // Outcomes: a null list with no message only clears the message; a null list with a
        // message shows the error; an empty list shows the error if there is one and "暂无数据"
        // otherwise; any rows show the content.
        if (errorView != null) {
            if (liveList == null) {
                if (errorMessage == null) {
                    clearError();
                } else {
                    showError(errorMessage);
                }
            } else if (liveList.size() == 0) {
                if (errorMessage == null) {
                    errorView.show("暂无数据");
                } else {
                    errorView.showError(errorMessage, R.mipmap.icon_no_network);
                }
            } else {
                errorView.showContent();
            }
        }
        // adapter is created in initData, so a refresh that happens before initData skips the
        // redraw.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setTypeKey(String typeKey) {
        this.typeKey = typeKey;
    }

    /**
     * Binds liveList into the grid; it reads the outer fragment's list directly, so refreshView's
     * notifyDataSetChanged is what tells it about changes.
     */
    class LiveAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItem((DefaultViewHolder) holder, position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        @NonNull
        public DefaultViewHolder createItemView(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.item_live, null);
            DefaultViewHolder holder = new DefaultViewHolder(itemView);
            SimpleDraweeView imageView = (SimpleDraweeView) holder.findView(R.id.ivImage);
            // two columns share the screen width minus three margins; images are 16:9
            int width = (int) (DensityUtil.getScreenWidth(getActivity()) - getActivity().getResources().getDimension(
                    R.dimen.global_margin) * 3);
            // For example, a 1080 px screen with a 32 px margin gives (1080 - 96) / 2 = 492 px
            // wide and 492 / 16 * 9 = 30 * 9 = 270 px tall, because the integer division runs
            // first.
            width = width / 2;
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(width, width / 16 * 9));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The LiveInfo comes from the tag that bindItem sets, so one listener per view
                    // follows whatever item is bound to that view.
                    LiveInfo liveInfo = (LiveInfo) v.getTag();
                    LiveDetailsActivity.start(getActivity(), liveInfo.room_num, null);
                }
            });
            return holder;
        }

        public void bindItem(@NonNull DefaultViewHolder holder, int position) {
            int margin = (int) getResources().getDimension(R.dimen.global_margin);
            // Even positions are the left column of the two-span grid and get the full left
            // margin; odd positions, the right column, get half, e.g. 32 px and 16 px.
            if (position % 2 == 0) {
                holder.itemView.setPadding(margin, 0, 0, 0);
            } else {
                holder.itemView.setPadding(margin / 2, 0, 0, 0);
            }
            LiveInfo liveInfo = liveList.get(position);
            holder.itemView.setTag(liveInfo);
            holder.findViewAs(R.id.ivImage, SimpleDraweeView.class).setImageURI(liveInfo.img);
            holder.findViewAs(R.id.ivHead, SimpleDraweeView.class).setImageURI(liveInfo.head_pic);
            // String concatenation turns live_type into text whatever its declared type is.
            String type = "" + liveInfo.live_type;
            holder.findViewAs(R.id.tvSportsType, TextView.class).setText(type);
            holder.findViewAs(R.id.tvAnchor, TextView.class).setText(liveInfo.nickname);
            holder.findViewAs(R.id.tvLiveName, TextView.class).setText(liveInfo.title);
            holder.findViewAs(R.id.tvPeopleNum, TextView.class)
                    .setText(liveInfo.count == null ? "0" : liveInfo.count);

        }

        @Override
        public int getItemCount() {
            if (liveList == null) {
                return 0;
            }
            return liveList.size();
        }

    }
}
