/*
 * Lists the matches the user has booked on this device and lets them cancel a booking. loadData
 * fetches every match grouped by date, flattens the groups into the shared matches list, drops
 * each match AppointmentManager does not report as appointed, and refreshes the list; getItemCount
 * and getItemView read that same list to draw rows. Tapping a row's status label opens a
 * confirmation dialog, checks calendar permission, and then cancelAppointment removes the booking
 * from AppointmentManager and the row from the list. The empty state is shown whenever loading or
 * canceling leaves the list with no entries.
 */
package com.kq.kanqiu.activity.user;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.kq.kanqiu.R;
import com.kq.kanqiu.adapter.AnchorAdapter;
import com.kq.kanqiu.manager.AppointmentManager;
import com.kq.kanqiu.base.BaseTitleListActivity2;
import com.kq.kanqiu.dialog.CommonDialog;
import com.kq.kanqiu.model.MatchDate;
import com.kq.kanqiu.model.MatchInfo;
import com.kq.kanqiu.net.HttpManage;
import com.kq.kanqiu.net.UrlConfig;
import com.kq.kanqiu.util.DensityUtil;
import com.kq.kanqiu.util.SpacesItemDecoration;
import com.kq.kanqiu.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class AppointmentActivity extends BaseTitleListActivity2 {

    @Override
    protected void initData() {
        super.initData();
        setListPadding(DensityUtil.dp2px(this, 5.0F), DensityUtil.dp2px(this, 5.0F));
        setDivider(DensityUtil.dp2px(this, 5.0F), getResources().getColor(R.color.bg));
        setTitleText("我的预约");
        setRefreshEnabled(true);
        loadData();
    }

    /**
     * Returns true when both calendar permissions are held, or on devices below API 23, where
     * runtime permission requests do not exist. Otherwise it shows a hint, requests both
     * permissions with request code 1 and returns false, so the caller must stop and the user has
     * to tap again after granting.
     */
    public boolean checkCalendarPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissions = new String[]{
                    Manifest.permission.READ_CALENDAR,
                    Manifest.permission.WRITE_CALENDAR,
            };
            if (checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                showToast("请允许应用获取日程读写权限");
                ActivityCompat.requestPermissions(this, permissions, 1);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Handles only request code 1 and checks only the first result, which is READ_CALENDAR; a
     * denial just shows a toast saying bookings cannot be canceled, and nothing is retried.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (grantResults == null || grantResults.length <= 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showToast("您禁止了应用读写日历的权限，将无法取消预约");
            }
        }
    }


    /**
     * Rows shown by the list; null until the first successful load, which getItemCount treats as
     * zero rows.
     */
    List<MatchInfo> matches;

    @Override
    public int getItemCount() {
        return matches == null ? 0 : matches.size();
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {

        // Inflates the row only when no recycled view is passed in; a recycled row is reused and
        // each of its fields is reset below.
        if (convertView == null) {
            convertView = LayoutInflater.from(this).inflate(R.layout.item_fragment_races, null);
        }

        TextView tvDate = convertView.findViewById(R.id.tvDate);
        TextView tvLeague = convertView.findViewById(R.id.tvLeague);
        ImageView ivHot = convertView.findViewById(R.id.ivHot);
        SimpleDraweeView ivHomeLogo = convertView.findViewById(R.id.ivHomeLogo);
        TextView tvHomeTeam = convertView.findViewById(R.id.tvHomeTeam);
        TextView tvHomeScore = convertView.findViewById(R.id.tvHomeScore);
        SimpleDraweeView ivVisitingLogo = convertView.findViewById(R.id.ivVisitingLogo);
        TextView tvVisitingTeam = convertView.findViewById(R.id.tvVisitingTeam);
        TextView tvVisitingScore = convertView.findViewById(R.id.tvVisitingScore);
        CheckBox cbAppointment = convertView.findViewById(R.id.cbAppointment);
        TextView tvTime = convertView.findViewById(R.id.tvTime);
        RecyclerView rvAnchor = convertView.findViewById(R.id.rvAnchor);
        TextView tvMatchStatus = convertView.findViewById(R.id.tvMatchStatus);

        // Gives the row's anchor list its layout manager, decorations and adapter on the first
        // bind of this view only.
        setupAnchorList(rvAnchor);

        // The row reuses the match schedule layout, so the scores, the booking checkbox and the
        // date are hidden and the status label is turned into a cancel button.
        tvVisitingScore.setVisibility(View.GONE);
        tvHomeScore.setVisibility(View.GONE);
        cbAppointment.setVisibility(View.GONE);

        MatchInfo match = matches.get(position);
        // match_time holds seconds; appending "000" as text turns it into milliseconds, e.g.
        // "1500000000" becomes "1500000000000".
        tvDate.setText(TimeUtil.formatDate(match.match_time + "000"));
        tvDate.setVisibility(View.GONE);
        tvLeague.setText(match.title == null ? "" : match.title);
        // The hot icon shows only when hot is exactly the string "1"; null or any other value
        // hides it.
        ivHot.setVisibility("1".equals(match.hot) ? View.VISIBLE : View.GONE);
        ivHomeLogo.setImageURI(match.home_logo);
        tvHomeTeam.setText(match.home_name == null ? "" : match.home_name);
        ivVisitingLogo.setImageURI(match.visiting_logo);
        tvVisitingTeam.setText(match.visiting_name == null ? "" : match.visiting_name);
        tvMatchStatus.setText("取消预约");
        tvMatchStatus.setCompoundDrawables(null, null, null, null);
        tvMatchStatus.setGravity(Gravity.CENTER);
        tvHomeScore.setText("0");
        tvVisitingScore.setText("0");
        // setupAnchorList installs an AnchorAdapter when the list has none, and this hands it the
        // current match's anchors.
        AnchorAdapter anchorAdapter = (AnchorAdapter) rvAnchor.getAdapter();
        anchorAdapter.setData(match.list);
        rvAnchor.getAdapter().notifyDataSetChanged();

        cbAppointment.setTag(match);
        cbAppointment.setChecked(match.isAppointment);

        // The listener reads the match back from the tag, so it acts on whichever match was bound
        // to this row most recently.
        tvMatchStatus.setTag(match);
        tvMatchStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MatchInfo match = (MatchInfo) v.getTag();
                CommonDialog.CommonDialogBuilder builder = new CommonDialog.CommonDialogBuilder(AppointmentActivity.this);
                builder.setTitle("提示");
                builder.setMessage("确定取消预约吗？");
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Without calendar permission the dialog stays open and nothing is
                        // canceled; the permission request started by the check lets the user
                        // grant access and confirm again.
                        if (!checkCalendarPermission()) {
                            return;
                        }
                        String team = match.home_name + "VS" + match.visiting_name;
                        String title = "将开始 " + team + " 的比赛";
                        title = TimeUtil.formatTime(match.match_time + "000", "yyyy-MM-dd HH:mm") + title;
                        long time = Long.parseLong(match.match_time + "000");
                        // The flag is cleared before cancelAppointment removes the match from the
                        // list and from AppointmentManager.
                        match.isAppointment = false;
                        cancelAppointment(match);
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
        });

        return convertView;
    }


    /**
     * Sets up a horizontal anchor list with a 6 dp top offset and a 5 dp right offset per item,
     * plus an 8 dp SpacesItemDecoration. Because the setup runs only while the adapter is null,
     * rebinding a recycled row does not stack extra decorations.
     */
    public void setupAnchorList(RecyclerView rvAnchor) {
        if (rvAnchor.getAdapter() == null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            rvAnchor.setLayoutManager(layoutManager);
            rvAnchor.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.top = DensityUtil.dp2px(AppointmentActivity.this, 6.0F);
                    outRect.right = DensityUtil.dp2px(AppointmentActivity.this, 5.0F);
                }
            });
            rvAnchor.addItemDecoration(new SpacesItemDecoration(DensityUtil.dp2px(this, 8.0F), 0));
            rvAnchor.setAdapter(new AnchorAdapter());
        }
        rvAnchor.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void loadData() {
        // Ignores the call while a request is already running, so repeated refreshes do not start
        // overlapping fetches.
        if (isLoading()) {
            return;
        }
        stateView.showLoading();
        // The full match list comes back as MatchDate groups, each holding its own data list.
        String allUrl = UrlConfig.getBaseIP() + "v1/match_all.json";
        HttpManage.request(HttpManage.createApi().getMatch(allUrl), this, false, new HttpManage.ResultListener() {
            @Override
            public void success(Object result) {
                List<MatchDate> dates = (List<MatchDate>) result;
                loadMatches(dates);
            }

            @Override
            public void error(int code, String msg) {
                stateView.showError(msg, R.mipmap.icon_no_network);
            }

            public void loadMatches(List<MatchDate> dates) {
                if (matches == null) {
                    matches = new ArrayList<>();
                }
                matches.clear();
                // The list is cleared first so a reload replaces the rows instead of appending to
                // them.
                for (MatchDate matchDate : dates) {
                    matches.addAll(matchDate.data);
                }

                // keep only the matches that were booked on this device
                for (int i = 0; i < matches.size(); i++) {
                    // Removing index i shifts the next element into i, so i-- makes the loop check
                    // it again; e.g. removing index 2 of 5 leaves 4 items and index 2 is tested
                    // once more.
                    MatchInfo match = matches.get(i);
                    if (!AppointmentManager.isAppointed(AppointmentActivity.this, match.id)) {
                        matches.remove(i);
                        i--;
                    }
                }

                refreshList();

                // The content is shown first and then replaced by the empty view when no booked
                // match remains.
                stateView.showContent();

                if (matches.size() == 0) {
                    stateView.showEmpty("您没有预约任何比赛", null, R.mipmap.icon_not_data);
                }

                setLoadFinished(true);
            }
        });
    }

    /**
     * Removes the booking from AppointmentManager, then drops the first entry equal to match from
     * the list and redraws it; when that was the last row, the empty state replaces the list.
     */
    public void cancelAppointment(MatchInfo match) {
        AppointmentManager.cancelAppointment(this, match);
        matches.remove(match);
        refreshList();
        if (matches.size() == 0) {
            stateView.showEmpty("您没有预约任何比赛", null, R.mipmap.icon_not_data);
        }
    }
}
