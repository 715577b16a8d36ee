/*
 * Hosts a pager of five match lists with a tab strip, a search button and pull-to-refresh. One
 * request fetches every match, grouped by date. The raw result is posted on EventBus, then split
 * by `match_type` and the `hot` flag and handed to each page that already exists. Each slice is
 * also kept in its Label's `tag`, so pages built later start with it. Each Label holds its page
 * fragment once the adapter has created it, so the refresh listener, the loader and the adapter
 * all share `labels`. Other components can ask for a reload by posting MATCH_DATA_REQUEST_ACTION.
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
import com.kq.kanqiu.callback.ListCallback;
import com.kq.kanqiu.model.EvenbusMessage;
import com.kq.kanqiu.model.Label;
import com.kq.kanqiu.model.MatchDate;
import com.kq.kanqiu.model.MatchInfo;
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

public class Tab1Fragment extends BaseFragmnet {
    /**
     * Action of the EventBus message that carries the raw date-grouped list after each successful
     * load.
     */
    public final static String MATCH_DATA_ACTION = Tab1Fragment.class.getName() + ".ACTION_MATCH_DATA";
    /**
     * Action this fragment listens for to start loadMatchData.
     */
    public final static String MATCH_DATA_REQUEST_ACTION = Tab1Fragment.class.getName() + ".ACTION_GET_MATCH_DATA";
    SmartRefreshLayout refreshLayout;
    PagerTabView<Label> tabStrip;
    ViewPager viewPager;
    View tabTypeView;
    View titleView;
    Tab1PagerAdapter pagerAdapter;
    ImageView searchView;
    /**
     * Holds the last failure message so pages created afterwards also show it; it is reset to null
     * when each load starts.
     */
    String errorMessage;
    List<Label> labels = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.fragment_tab2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so reload requests are received
        // for the whole life of the fragment.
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
        viewPager = view.findViewById(R.id.mRacesViewPager);
        tabTypeView = view.findViewById(R.id.viewTabType);
        titleView = view.findViewById(R.id.llTitle);
        searchView = view.findViewById(R.id.ivSearch);
        initTabStrip();
    }

    @Override
    public void initData() {
        // The order is significant: onMatchDataLoaded writes slices by index 0 to 4 (all, hot,
        // type "2", type "1", the rest), so reordering or adding labels here means changing that
        // mapping too.
        labels.clear();
        labels = new ArrayList<>();
        labels.add(new Label("全部", "0"));
        labels.add(new Label("热门", "4"));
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
                // Each existing page is told a pull refresh has started before the shared reload
                // is issued.
                for (Label label : labels) {
                    if (label.fragment != null && label.fragment instanceof ListCallback)
                        ((ListCallback) label.fragment).onPullRefresh();
                }

                loadMatchData();
            }
        });
    }

    @Override
    public void afterInitView(View view) {
        pagerAdapter = new Tab1PagerAdapter(getChildFragmentManager());
        // A limit of 5 keeps all five pages alive once created, so their Label.fragment references
        // stay in use.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setData(labels);
        pagerAdapter.notifyDataSetChanged();

        loadMatchData();
    }

    public void initTabStrip() {
        tabStrip = new PagerTabView<>(tabTypeView, viewPager);
        tabStrip.setTextColor(Color.parseColor("#5A5A5A"));
        tabStrip.setSelectedTextColor(Color.BLACK);
        tabStrip.setIndicatorWidth(DensityUtil.dp2px(getActivity(), 30.0F));
        tabStrip.setIndicatorHeight(DensityUtil.dp2px(getActivity(), 4.0F));
        // Tabs share a fixed total width of screen width minus 80 dp.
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

    public void loadMatchData() {
        for (Label label : labels) {
            // Tells every existing page that a load is starting.
            if (label.fragment != null && label.fragment instanceof ListCallback)
                ((ListCallback) label.fragment).onLoadStart();
        }

        // Cleared before the request, so pages created after a success do not show an old error.
        errorMessage = null;

        String url = UrlConfig.getBaseIP() + "v1/match_all.json";
        HttpManage.request(HttpManage.createApi().getMatch(url), this, false, new HttpManage.ResultListener() {
            @Override
            public void success(Object data) {
                onMatchDataLoaded((List<MatchDate>) data);
            }

            public void onMatchDataLoaded(List<MatchDate> list) {
                // The unsplit list is broadcast before any slicing.
                EventBus.getDefault().post(new EvenbusMessage(MATCH_DATA_ACTION, list));
                List<MatchInfo> allData = new ArrayList<>();
                List<MatchInfo> type2Data = new ArrayList<>();
                List<MatchInfo> type1Data = new ArrayList<>();
                List<MatchInfo> type3Data = new ArrayList<>();
                List<MatchInfo> hotData = new ArrayList<>();
                MatchInfo matchInfo;

                for (MatchDate date : list) {
                    int size = date.data.size();

                    for (int i = 0; i < size; i++) {
                        matchInfo = date.data.get(i);

                        // Each match lands in exactly one of type1Data, type2Data or type3Data,
                        // with any value other than "1" or "2" (null included) going to type3Data.
                        // Every match also goes to allData, and to hotData when `hot` is "1".
                        // Example: match_type "2" with hot "1" ends up in type2Data, allData and
                        // hotData.
                        if ("1".equals(matchInfo.match_type)) {
                            type1Data.add(matchInfo);
                        } else if ("2".equals(matchInfo.match_type)) {
                            type2Data.add(matchInfo);
                        } else {
                            type3Data.add(matchInfo);
                        }

                        allData.add(matchInfo);

                        if ("1".equals(matchInfo.hot))
                            hotData.add(matchInfo);
                    }
                }

                // Each slice is delivered only to pages that already exist; pages not yet built
                // read the tag below instead.
                if (labels.get(0).fragment != null)
                    ((ListCallback) labels.get(0).fragment).setMatches(allData);
                if (labels.get(1).fragment != null)
                    ((ListCallback) labels.get(1).fragment).setMatches(hotData);
                if (labels.get(2).fragment != null)
                    ((ListCallback) labels.get(2).fragment).setMatches(type2Data);
                if (labels.get(3).fragment != null)
                    ((ListCallback) labels.get(3).fragment).setMatches(type1Data);
                if (labels.get(4).fragment != null)
                    ((ListCallback) labels.get(4).fragment).setMatches(type3Data);

                // Kept so pages created later start with the loaded data
                labels.get(0).tag = allData;
                labels.get(1).tag = hotData;
                labels.get(2).tag = type2Data;
                labels.get(3).tag = type1Data;
                labels.get(4).tag = type3Data;


                // Ends the pull-to-refresh animation as a success.
                refreshLayout.finishRefresh();
            }

            @Override
            public void error(int code, String message) {
                // Stored so a page created later starts in the error state.
                errorMessage = message;

                for (Label label : labels) {
                    if (label.fragment != null && label.fragment instanceof ListCallback)
                        ((ListCallback) label.fragment).showError(message);
                }

                // Passing false ends the refresh animation marked as failed.
                refreshLayout.finishRefresh(false);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMatchData(EvenbusMessage message) {
        // Messages with any other action are ignored.
        if (MATCH_DATA_REQUEST_ACTION.equals(message.action))
            loadMatchData();
    }

    /**
     * Builds pages lazily from `labels` and caches each one in its Label, so the same fragment
     * instance is returned later.
     */
    class Tab1PagerAdapter extends FragmentPagerAdapter {
        public Tab1PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Label label = labels.get(position);
            Fragment fragment = label.fragment;

            // A new page receives its type argument and the stored slice, which is null if no load
            // has succeeded yet. It also receives the pending error, if there is one.
            if (fragment == null) {
                fragment = new RacesListFragment();
                Bundle bundle = new Bundle();
                bundle.putString("type", label.type);
                fragment.setArguments(bundle);
                ((RacesListFragment) fragment).setMatches((List<MatchInfo>) label.tag);

                if (errorMessage != null) {
                    ((RacesListFragment) fragment).showError(errorMessage);
                }

                label.fragment = fragment;
            }

            return label.fragment;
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
            // FragmentPagerAdapter uses this id to tag its fragments. It is the numeric `type`,
            // falling back to the position when `type` is null or not a number. Example: position
            // 1 with type "4" gets id 4.
            long id = position;

            try {
                if (labels.get(position).type != null)
                    id = Long.parseLong(labels.get(position).type);
            } catch (Exception e) {
            }

            return id;
        }
    }
}
