/*
 * Hosts a pager of four live-list pages with a tab strip, a search button and pull-to-refresh. One
 * request fetches a single HomeData object. The fragment keeps it and delivers the same object to
 * every existing page, each of which was also given its label's type key. Pages created later get
 * the stored data, or the stored error, in getItem. Other components trigger a reload by posting
 * HOME_DATA_ACTION, and pull-to-refresh tells each page before reloading.
 */
package com.kq.kanqiu.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.kq.kanqiu.R;
import com.kq.kanqiu.activity.SearchActivity;
import com.kq.kanqiu.base.BaseFragmnet;
import com.kq.kanqiu.callback.DataCallback;
import com.kq.kanqiu.model.EvenbusMessage;
import com.kq.kanqiu.model.HomeData;
import com.kq.kanqiu.model.Label;
import com.kq.kanqiu.net.HttpManage;
import com.kq.kanqiu.net.UrlConfig;
import com.kq.kanqiu.util.DensityUtil;
import com.kq.kanqiu.view.PagerTabView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Tab2Fragment extends BaseFragmnet {
    /**
     * Action this fragment listens for to reload the home data.
     */
    public final static String HOME_DATA_ACTION = Tab2Fragment.class.getName() + ".ACTION_EGET_HOME_DATA";
    SmartRefreshLayout refreshLayout;
    PagerTabView<Label> tabStrip;
    ViewPager viewPager;
    View tabTypeView;
    View titleView;
    Tab2PagerAdapter pagerAdapter;
    ImageView searchView;
    /**
     * The last successful response; it is never cleared, so later pages still get it after a
     * failed refresh.
     */
    HomeData homeData;
    String errorMessage;
    List<Label> labels = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.fragment_tab1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initView(View view) {
        refreshLayout = view.findViewById(R.id.viewRefreshLayout);
        viewPager = view.findViewById(R.id.mLiveViewPager);
        tabTypeView = view.findViewById(R.id.viewTabType);
        titleView = view.findViewById(R.id.flTitle);
        searchView = view.findViewById(R.id.ivSearch);
        initTabStrip();
    }

    @Override
    public void initData() {
        // Four labels in tab order; their `type` values become each page's argument and type key.
        labels.clear();
        labels = new ArrayList<>();
        labels.add(new Label("全部", "0"));
        labels.add(new Label("足球", "2"));
        labels.add(new Label("篮球", "1"));
        labels.add(new Label("其他", "3"));
    }

    @Override
    public void initListener() {
        super.initListener();

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Existing pages are told a pull refresh has started before the reload.
                for (Label label : labels) {
                    if (label.fragment != null && label.fragment instanceof DataCallback)
                        ((DataCallback) label.fragment).onPullRefresh();
                }

                loadHomeData();
            }
        });
    }

    @Override
    public void afterInitView(View view) {
        // A limit of 5 exceeds the four pages, so all of them stay alive once created.
        viewPager.setOffscreenPageLimit(5);
        pagerAdapter = new Tab2PagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setData(labels);
        pagerAdapter.notifyDataSetChanged();
        loadHomeData();
    }

    public void initTabStrip() {
        tabStrip = new PagerTabView<>(tabTypeView, viewPager);
        tabStrip.setTextColor(Color.parseColor("#5A5A5A"));
        tabStrip.setSelectedTextColor(Color.BLACK);
        tabStrip.setIndicatorWidth(DensityUtil.dp2px(getActivity(), 30.0F));
        tabStrip.setIndicatorHeight(DensityUtil.dp2px(getActivity(), 4.0F));
        tabStrip.setFixedWidth(true, DensityUtil.getScreenWidth(getActivity()) - DensityUtil.dp2px(getActivity(), 80.0F));
        tabStrip.setOnSetTextListener(new PagerTabView.OnSetTextListener<Label>() {
            @Override
            public CharSequence getTabText(Label data) {
                if (data != null) {
                    return data.name;
                }

                return "";
            }
        });
    }

    public void loadHomeData() {
        for (Label label : labels) {
            // Pages refresh their state before the request, and again after data arrives.
            if (label.fragment != null && label.fragment instanceof DataCallback)
                ((DataCallback) label.fragment).updateState();
        }

        String url = UrlConfig.getBaseIP() + "v1/index.json";
        // Reset before the request, so a page built after a later success shows no old error.
        errorMessage = null;
        HttpManage.request(HttpManage.createApi().getHomeData(url), this, false, new HttpManage.ResultListener() {
            @Override
            public void success(Object data) {
                onHomeDataLoaded((HomeData) data);
            }

            public void onHomeDataLoaded(HomeData data) {
                // Ends the refresh animation before the new data is stored and delivered.
                finishRefresh(true);
                homeData = data;

                for (Label label : labels) {
                    // onDataLoaded runs before updateState, so the state is computed from the new
                    // data.
                    if (label.fragment != null && label.fragment instanceof DataCallback) {
                        ((DataCallback) label.fragment).onDataLoaded(homeData);
                        ((DataCallback) label.fragment).updateState();
                    }
                }
            }

            @Override
            public void error(int code, String message) {
                // Stored so pages created later also show the failure.
                errorMessage = message;

                for (Label label : labels) {
                    if (label.fragment != null && label.fragment instanceof DataCallback)
                        ((DataCallback) label.fragment).showError(message);
                }

                finishRefresh(false);
            }
        });
    }

    public void finishRefresh(boolean success) {
        if (success) {
            refreshLayout.finishRefresh();
        } else {
            // For failure, SmartRefreshLayout's finishRefresh(delay, success, noMoreData) ends the
            // refresh after 2000 ms, marked failed, without a no-more-data flag.
            refreshLayout.finishRefresh(2000, success, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getHomeData(EvenbusMessage message) {
        // Messages with any other action are ignored.
        if (HOME_DATA_ACTION.equals(message.action))
            loadHomeData();
    }

    /**
     * Creates each page once and caches it in its Label. The arguments, type key, data and error
     * are applied again every time getItem runs, not only on creation.
     */
    class Tab2PagerAdapter extends FragmentPagerAdapter {
        public Tab2PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Label label = labels.get(position);
            Fragment fragment = label.fragment;

            if (fragment == null)
                fragment = new LiveListFragment();

            label.fragment = fragment;
            Bundle bundle = new Bundle();
            bundle.putString("type", label.type);
            fragment.setArguments(bundle);

            if (fragment instanceof DataCallback) {
                ((DataCallback) fragment).setTypeKey(label.type);

                // After a success followed by a failed refresh, a newly built page gets the old
                // data and then the error.
                if (homeData != null)
                    ((DataCallback) fragment).onDataLoaded(homeData);

                if (errorMessage != null)
                    ((DataCallback) fragment).showError(errorMessage);
            }

            return fragment;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes the ViewPager treat every page as changed whenever
            // notifyDataSetChanged runs.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            if (labels == null) {
                return 0;
            } else {
                return labels.size();
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }

        @Override
        public long getItemId(int position) {
            // The fragment tag id is `lxconfig_id` parsed as a number, falling back to the
            // position when that field is null or not a number.
            long id = position;

            try {
                if (labels.get(position).lxconfig_id != null)
                    id = Long.parseLong(labels.get(position).lxconfig_id);
            } catch (Exception e) {
            }

            return id;
        }
    }
}
