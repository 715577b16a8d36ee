/*
 * Shows two rankings for a room, a weekly contribution list and a wealth list, in one list view.
 * The first row holds the top three entries and every later row holds one entry. Each list is
 * fetched over HTTP and kept in its own field. currentRankingList points at whichever list the
 * radio group selects, so the row count, every row view and each state-view decision read through
 * that one reference. Identity checks (==) of currentRankingList against the two lists decide
 * which tab is active, which request to retry and whether a row shows `total` or `ticket`.
 */
package com.kq.kanqiu.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.kq.kanqiu.R;
import com.kq.kanqiu.base.BaseListFragment2;
import com.kq.kanqiu.model.RankingItem;
import com.kq.kanqiu.net.HttpManage;
import com.kq.kanqiu.net.UrlConfig;
import com.kq.kanqiu.util.DensityUtil;
import com.kq.kanqiu.util.NumberFormatUtil;

import java.util.ArrayList;
import java.util.List;

public class RankingListFragment extends BaseListFragment2 {
    List<RankingItem> weekRankingList;
    List<RankingItem> wealthRankingList;
    /**
     * Always an alias of weekRankingList or wealthRankingList, never a list of its own; initData
     * must run before any adapter call, or the count and view methods see null.
     */
    List<RankingItem> currentRankingList;
    RadioGroup rankingGroup;
    String roomId;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_ranking_list;
    }

    @Override
    public void initView(View view) {
        super.initView(view);
        rankingGroup = view.findViewById(R.id.rgRanking);
    }

    @Override
    public void initData() {
        super.initData();

        // getArguments() must be non-null and hold "roomId", because the weekly request URL is
        // built from it.
        roomId = getArguments().getString("roomId");
        weekRankingList = new ArrayList<>();
        wealthRankingList = new ArrayList<>();
        // Starts on the weekly list so the first load in afterInitView fills the list that is
        // visible.
        currentRankingList = weekRankingList;
    }

    @Override
    public void initListener() {
        super.initListener();

        rankingGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Clears the previous tab's loading or error view; if the newly chosen list is
                // empty, the load below switches it back to loading.
                stateView.showContent();

                if (checkedId == R.id.rbtnWeek) {
                    currentRankingList = weekRankingList;

                    // Only an empty list is fetched, so switching back and forth reuses data
                    // already loaded; a list whose response was empty is requested again on every
                    // switch.
                    if (weekRankingList.size() == 0)
                        loadData();
                } else {
                    currentRankingList = wealthRankingList;

                    if (wealthRankingList.size() == 0)
                        loadWealthRanking();
                }

                // Redraws at once with the chosen list, cached or still empty.
                notifyDataChanged();
            }
        });
        stateView.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The retry targets the tab shown now, not the one whose request failed.
                if (currentRankingList == weekRankingList) {
                    loadData();
                } else {
                    loadWealthRanking();
                }
            }
        });
    }

    @Override
    public void afterInitView(View view) {
        super.afterInitView(view);
        setDivider(DensityUtil.dp2px(getActivity(), 5.0F), 0);

        // Only the weekly list is requested at start; the wealth list waits until its tab is
        // chosen.
        loadData();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the top-three row and type 1 a single row, which matches the count of 2, so a
        // recycled convertView is only reused for the same layout.
        if (position == 0)
            return 0;
        else
            return 1;
    }

    /**
     * The first row shows the top three entries, every further row shows one entry.
     */
    @Override
    public int getItemCount() {
        if (currentRankingList != null && currentRankingList.size() != 0) {
            // Example: 10 entries give 7 single rows plus the top row, 8 rows in all; 2 entries
            // give -1, so only the top row is shown.
            int singleRowCount = currentRankingList.size() - 3;

            if (singleRowCount > 0)
                return singleRowCount + 1;
            else
                return 1;
        } else {
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Subtracts one so getItemView receives the index among the single rows, starting at 0.
        return position == 0 ? getTopView(convertView) : getItemView(position - 1, convertView);
    }

    public View getTopView(View convertView) {
        if (convertView == null)
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_ranking_top3, null);

        RelativeLayout top1Layout = convertView.findViewById(R.id.rlTop1);
        RelativeLayout top2Layout = convertView.findViewById(R.id.rlTop2);
        RelativeLayout top3Layout = convertView.findViewById(R.id.rlTop3);
        SimpleDraweeView top1IvUser = convertView.findViewById(R.id.ivNumber1);
        SimpleDraweeView top2IvUser = convertView.findViewById(R.id.ivNumber2);
        SimpleDraweeView top3IvUser = convertView.findViewById(R.id.ivNumber3);
        TextView top1Name = convertView.findViewById(R.id.tvUserName1);
        TextView top2Name = convertView.findViewById(R.id.tvUserName2);
        TextView top3Name = convertView.findViewById(R.id.tvUserName3);
        TextView top1Con = convertView.findViewById(R.id.tvContribution1);
        TextView top2Con = convertView.findViewById(R.id.tvContribution2);
        TextView top3Con = convertView.findViewById(R.id.tvContribution3);

        // Entry 0 exists here, because getItemCount returns 0 for an empty list and then no row is
        // requested.
        top1Name.setText(currentRankingList.get(0).nickname);

        if (currentRankingList == weekRankingList) {
            top1Con.setText("贡献 " + NumberFormatUtil.format(currentRankingList.get(0).total));
        } else {
            top1Con.setText("看球币 " + NumberFormatUtil.format(currentRankingList.get(0).ticket));
        }

        top1IvUser.setImageURI(currentRankingList.get(0).head_pic);

        // Slots 2 and 3 are set VISIBLE again explicitly, since a recycled view may have them
        // hidden; INVISIBLE rather than GONE keeps the first slot in its place.
        if (currentRankingList.size() >= 2) {
            top2Layout.setVisibility(View.VISIBLE);
            top2Name.setText(currentRankingList.get(1).nickname);

            if (currentRankingList == weekRankingList) {
                top2Con.setText("贡献 " + NumberFormatUtil.format(currentRankingList.get(1).total));
            } else {
                top2Con.setText("看球币 " + NumberFormatUtil.format(currentRankingList.get(1).ticket));
            }

            top2IvUser.setImageURI(currentRankingList.get(1).head_pic);
        } else {
            top2Layout.setVisibility(View.INVISIBLE);
        }

        if (currentRankingList.size() >= 3) {
            top3Layout.setVisibility(View.VISIBLE);
            top3Name.setText(currentRankingList.get(2).nickname);

            if (currentRankingList == weekRankingList) {
                top3Con.setText("贡献 " + NumberFormatUtil.format(currentRankingList.get(2).total));
            } else {
                top3Con.setText("看球币 " + NumberFormatUtil.format(currentRankingList.get(2).ticket));
            }

            top3IvUser.setImageURI(currentRankingList.get(2).head_pic);
        } else {
            top3Layout.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    public View getItemView(int position, View convertView) {
        if (convertView == null)
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_ranking, null);

        TextView tvNum = convertView.findViewById(R.id.tvNum);
        SimpleDraweeView ivUser = convertView.findViewById(R.id.ivUser);
        TextView tvUserName = convertView.findViewById(R.id.tvUserName);
        TextView tvContribution = convertView.findViewById(R.id.tvContribution);

        // Example: single-row position 0 shows rank 4 and reads list index 3, the first entry
        // after the top three.
        tvNum.setText("" + (position + 4));
        tvUserName.setText(currentRankingList.get(position + 3).nickname);

        if (currentRankingList == weekRankingList) {
            tvContribution.setText("贡献 " + NumberFormatUtil.format(currentRankingList.get(position + 3).total));
        } else {
            tvContribution.setText("看球币 " + NumberFormatUtil.format(currentRankingList.get(position + 3).ticket));
        }

        ivUser.setImageURI(currentRankingList.get(position + 3).head_pic);

        return convertView;
    }

    @Override
    public void loadData() {
        // The loading view appears only when the weekly tab is shown and has no data, so a reload
        // over cached data keeps the content on screen.
        if (weekRankingList == currentRankingList && weekRankingList.size() == 0)
            stateView.showLoading();

        String url = UrlConfig.getBaseIP() + "list_room/" + roomId + ".json";
        HttpManage.request(HttpManage.createApi().getRankingRoom(url), this, true, new HttpManage.ResultListener() {
            @Override
            public void success(Object data) {
                onWeekRankingLoaded((List<RankingItem>) data);
            }

            public void onWeekRankingLoaded(List<RankingItem> list) {
                // The list is replaced rather than appended to, so repeated loads never duplicate
                // entries.
                weekRankingList.clear();
                weekRankingList.addAll(list);
                notifyDataChanged();

                // An empty result shows the no-ranking text only while the weekly tab is the one
                // shown.
                if (weekRankingList == currentRankingList && weekRankingList.size() == 0) {
                    stateView.showError("暂无排行");
                } else {
                    stateView.showContent();
                }
            }

            @Override
            public void error(int code, String message) {
                // A failure for a tab that is not shown is dropped, so it cannot cover the other
                // tab's content.
                if (weekRankingList == currentRankingList)
                    stateView.showError(message);
            }
        });
    }

    public void loadWealthRanking() {
        if (wealthRankingList == currentRankingList && wealthRankingList.size() == 0)
            stateView.showLoading();

        // Unlike the weekly URL, this one does not depend on roomId.
        String url = UrlConfig.getBaseIP() + "pub/ticket_app.json";
        HttpManage.request(HttpManage.createApi().getRankingWealth(url), this, false, new HttpManage.ResultListener() {
            @Override
            public void success(Object data) {
                onWealthRankingLoaded((List<RankingItem>) data);
            }

            public void onWealthRankingLoaded(List<RankingItem> list) {
                wealthRankingList.clear();
                wealthRankingList.addAll(list);
                notifyDataChanged();

                if (wealthRankingList == currentRankingList && wealthRankingList.size() == 0) {
                    stateView.showError("暂无排行");
                } else {
                    stateView.showContent();
                }
            }

            @Override
            public void error(int code, String message) {
                // Shows the same fixed text as an empty result instead of the server message, and
                // only while the wealth tab is shown.
                if (wealthRankingList == currentRankingList)
                    stateView.showError("暂无排行");
            }
        });
    }
}
