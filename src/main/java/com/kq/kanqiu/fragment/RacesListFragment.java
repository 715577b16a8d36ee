/*
 * Lists matches vertically, showing for each one the teams, logos, kickoff time, live scores, a
 * horizontal row of anchors and a booking checkbox. A separate date label is updated to the first
 * visible row's day as the list scrolls. Match data arrives through setMatches and scores are read
 * from MatchScoreManager at bind time. Bookings go through AppointmentManager, which on API 23 and
 * above first needs both calendar permissions. The fragment stays registered on the default
 * EventBus for its whole life and redraws the list on score or booking events. Empty or failed
 * loads are shown by ErrorView, whose retry click posts MATCH_DATA_REQUEST_ACTION.
 */
package com.kq.kanqiu.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.kq.kanqiu.R;
import com.kq.kanqiu.activity.LiveDetailsActivity;
import com.kq.kanqiu.adapter.AnchorAdapter;
import com.kq.kanqiu.manager.AppointmentManager;
import com.kq.kanqiu.base.BaseFragmnet;
import com.kq.kanqiu.callback.ListCallback;
import com.kq.kanqiu.model.EvenbusMessage;
import com.kq.kanqiu.model.LiveUser;
import com.kq.kanqiu.model.MatchInfo;
import com.kq.kanqiu.model.MatchScore;
import com.kq.kanqiu.util.DensityUtil;
import com.kq.kanqiu.util.MatchScoreManager;
import com.kq.kanqiu.util.SpacesItemDecoration;
import com.kq.kanqiu.util.TimeUtil;
import com.kq.kanqiu.view.ErrorView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RacesListFragment extends BaseFragmnet implements ListCallback<List<MatchInfo>> {
    RecyclerView matchList;
    /**
     * Backing data for MatchAdapter, replaced whole by setMatches; refreshView treats null, empty
     * and filled as three different states.
     */
    List<MatchInfo> matches;
    TextView dateView;
    View dateContainer;
    ErrorView errorView;
    /**
     * Last reported error, kept so refreshView can show it again on a later redraw.
     */
    String errorMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events also arrive while the view is
        // gone; refreshView checks its views for null, so such events do nothing visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_races_list;
    }

    @Override
    public void initView(View parent) {
        dateContainer = parent.findViewById(R.id.flDate);
        dateView = parent.findViewById(R.id.tvDate);
        matchList = parent.findViewById(R.id.mRecyclerView);
        errorView = new ErrorView(getActivity(), parent.findViewById(R.id.errorLayout));
    }

    @Override
    public void initData() {

    }

    @Override
    public void initListener() {
        super.initListener();
        errorView.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting matches to null makes refreshView call clearError, which hides the error
                // view while the new request posted below is pending.
                errorMessage = null;
                matches = null;
                refreshView();
                EventBus.getDefault().post(new EvenbusMessage(Tab1Fragment.MATCH_DATA_REQUEST_ACTION, null));
            }
        });
        matchList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast holds because afterInitView installs a LinearLayoutManager.
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                // findFirstVisibleItemPosition returns -1 when nothing is visible, and the size
                // check also covers a list that was replaced by a shorter one.
                int position = lm.findFirstVisibleItemPosition();
                if (matches == null || position < 0 || position >= matches.size()) {
                    return;
                }
                MatchInfo match = matches.get(position);
                // Appending "000" multiplies the time value textually by 1000, e.g. 1500000000
                // becomes 1500000000000, before it is handed to TimeUtil.
                dateView.setText(TimeUtil.formatDate(match.match_time + "000"));
            }
        });
    }

    @Override
    public void afterInitView(View v) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(OrientationHelper.VERTICAL);
        matchList.setLayoutManager(layoutManager);
        // The adapter is set only here, which is why refreshView checks for it before notifying.
        matchList.setAdapter(new MatchAdapter());
        matchList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
                super.getItemOffsets(outRect, itemPosition, parent);
                // Adds a 10 dp gap, converted to pixels on each call, below every match row.
                outRect.bottom = DensityUtil.dp2px(getActivity(), 10);
            }
        });

        // Shows any matches or error that arrived before the view was built.
        refreshView();
    }

    /**
     * Returns true when both calendar permissions are already held, or on devices below API 23.
     * Otherwise it shows a toast, requests both permissions with request code 1, and returns
     * false, leaving the caller to undo the user's action.
     */
    public boolean checkCalendarPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            String[] perms = {
                    Manifest.permission.READ_CALENDAR,
                    Manifest.permission.WRITE_CALENDAR
            };

            if (getActivity().checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                    getActivity().checkSelfPermission(Manifest.permission.WRITE_CALENDAR)
                            == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                showToast("请允许应用获取日程读写权限");
                ActivityCompat.requestPermissions(getActivity(), perms, 1);
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public void setMatches(List<MatchInfo> matches) {
        // The caller's list is kept by reference, so later changes to it show on the next refresh.
        this.matches = matches;
        refreshView();
    }

    @Override
    public void clearError() {
        errorMessage = null;
        if (errorView != null) {
            // Unlike LiveListFragment's version, clearing the error here also hides the error
            // view.
            errorView.hide();
        }
    }

    @Override
    public void showError(String message) {
        errorMessage = message;
        if (errorView != null) {
            errorView.showError(message, R.mipmap.icon_no_network);
        }
    }

    @Override
    public void refreshView() {
        if (errorView != null) {
            // Outcomes: a null list hides the error view or shows the stored error; an empty list
            // shows that error or "暂无数据"; any rows show the content.
            if (matches == null) {
                if (errorMessage == null) {
                    clearError();
                } else {
                    showError(errorMessage);
                }
            } else if (matches.size() == 0) {
                if (errorMessage == null) {
                    errorView.show("暂无数据");
                } else {
                    errorView.showError(errorMessage, R.mipmap.icon_no_network);
                }
            } else {
                errorView.showContent();
            }
        }

        if (matchList != null && matchList.getAdapter() != null) {
            matchList.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Only a list without an adapter gets set up: a horizontal layout, a 6 dp top and 5 dp right
     * gap per item, a zero-spacing SpacesItemDecoration and a new AnchorAdapter. This keeps
     * repeated calls from stacking decorations, and every call then redraws the list.
     */
    public void setupAnchorList(RecyclerView anchorList) {
        if (anchorList.getAdapter() == null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(OrientationHelper.HORIZONTAL);
            anchorList.setLayoutManager(layoutManager);
            anchorList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                        RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.top = DensityUtil.dp2px(getActivity(), 6);
                    outRect.right = DensityUtil.dp2px(getActivity(), 5);
                }
            });
            RecyclerView.ItemDecoration itemDecoration = new SpacesItemDecoration(
                    DensityUtil.dp2px(getActivity(), 0), 0);
            anchorList.addItemDecoration(itemDecoration);
            anchorList.setAdapter(new AnchorAdapter());
        }
        anchorList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Looks up each row's views once per inflated row; the constructor also prepares the nested
     * anchor list, so bindMatch can cast that list's adapter to AnchorAdapter.
     */
    class MatchViewHolder extends RecyclerView.ViewHolder {
        TextView dateView;
        TextView timeView;
        TextView leagueView;
        TextView homeTeamView;
        TextView visitingTeamView;
        TextView homeScoreView;
        TextView visitingScoreView;
        TextView statusView;
        SimpleDraweeView visitingLogoView;
        SimpleDraweeView homeLogoView;
        CheckBox appointmentBox;
        TextView vsView;
        ImageView hotView;
        RecyclerView anchorList;

        public MatchViewHolder(View itemView) {
            super(itemView);
            vsView = itemView.findViewById(R.id.tvVS);
            statusView = itemView.findViewById(R.id.tvMatchStatus);
            dateView = itemView.findViewById(R.id.tvDate);
            leagueView =itemView.findViewById(R.id.tvLeague);
            hotView = itemView.findViewById(R.id.ivHot);
            homeLogoView = itemView.findViewById(R.id.ivHomeLogo);
            homeTeamView =itemView.findViewById(R.id.tvHomeTeam);
            homeScoreView = itemView.findViewById(R.id.tvHomeScore);
            visitingLogoView = itemView.findViewById(R.id.ivVisitingLogo);
            visitingTeamView = itemView.findViewById(R.id.tvVisitingTeam);
            visitingScoreView = itemView.findViewById(R.id.tvVisitingScore);
            appointmentBox = itemView.findViewById(R.id.cbAppointment);
            timeView = itemView.findViewById(R.id.tvTime);
            anchorList = itemView.findViewById(R.id.rvAnchor);
            setupAnchorList(anchorList);
        }
    }

    class MatchAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindMatch((MatchViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createMatchHolder(parent, viewType);
        }

        public MatchViewHolder createMatchHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.item_fragment_races, null);
            MatchViewHolder holder = new MatchViewHolder(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The match comes from the row tag set in bindMatch, so one listener serves
                    // whatever match is bound to the row.
                    MatchInfo match = (MatchInfo) v.getTag();
                    // A row with no match bound, or whose match has no anchors, only shows a
                    // toast.
                    if (match == null || match.list == null || match.list.size() == 0) {
                        showToast("暂无主播播放此赛程");
                    } else {
                        // Only the first LiveUser in the list is opened, even when several anchors
                        // cover the match.
                        LiveUser liveUser = match.list.get(0);
                        LiveDetailsActivity.start(getActivity(), liveUser.room_num, null);
                    }
                }
            });
            return holder;
        }

        public void bindMatch(MatchViewHolder holder, final int position) {
            // matches is non-null here, because getItemCount returned a positive count for this
            // position to be bound.
            MatchInfo match = matches.get(position);
            holder.itemView.setTag(match);
            holder.dateView.setText(TimeUtil.formatDate(match.match_time + "000"));
            // the date header is shown only on the first match of each day
            if (position != 0 && TimeUtil.getDay(match.match_time + "000") ==
                    TimeUtil.getDay(matches.get(position - 1).match_time + "000")) {
                holder.dateView.setVisibility(View.GONE);
            } else {
                holder.dateView.setVisibility(View.VISIBLE);
            }

            holder.leagueView.setText(match.title == null ? "" : match.title);
            // A hot match ("1") shows the hot icon, and further down its team names are set in
            // bold.
            if ("1".equals(match.hot)) {
                holder.hotView.setVisibility(View.VISIBLE);
            } else {
                holder.hotView.setVisibility(View.GONE);
            }
            SpannableString homeString;
            SpannableString visitingString;
            if ("1".equals(match.hot)) {
                homeString = new SpannableString(match.home_name == null ? "" : match.home_name);
                visitingString = new SpannableString(match.visiting_name == null ? "" : match.visiting_name);
                // Each span covers the whole name; a null name becomes "" and gets a zero-length
                // span.
                homeString.setSpan(
                        new StyleSpan(Typeface.BOLD), 0, homeString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                visitingString.setSpan(
                        new StyleSpan(Typeface.BOLD), 0, visitingString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.homeTeamView.setText(homeString);
                holder.visitingTeamView.setText(visitingString);
            } else {
                holder.homeTeamView.setText(match.home_name == null ? "" : match.home_name);
                holder.visitingTeamView.setText(match.visiting_name == null ? "" : match.visiting_name);
            }

            // Status "0" shows both scores and the status text and hides the booking box and "VS".
            // Any other status, null included, shows booking and "VS" and sets the scores to
            // INVISIBLE so they still take up their space.
            if ("0".equals(match.status)) {
                holder.statusView.setVisibility(View.VISIBLE);
                holder.appointmentBox.setVisibility(View.GONE);
                holder.homeScoreView.setVisibility(View.VISIBLE);
                holder.visitingScoreView.setVisibility(View.VISIBLE);
                holder.vsView.setVisibility(View.GONE);
            } else {
                holder.statusView.setVisibility(View.GONE);
                holder.appointmentBox.setVisibility(View.VISIBLE);
                holder.homeScoreView.setVisibility(View.INVISIBLE);
                holder.visitingScoreView.setVisibility(View.INVISIBLE);
                holder.vsView.setVisibility(View.VISIBLE);
            }

            holder.homeLogoView.setImageURI(match.home_logo);
            holder.visitingLogoView.setImageURI(match.visiting_logo);
            // Until a score is known both scores read "-", and the status text is empty.
            MatchScore matchScore = MatchScoreManager.getInstance().getScore(match.score_id);
            holder.homeScoreView.setText(matchScore == null ? "-" : matchScore.home_score);
            holder.visitingScoreView.setText(matchScore == null ? "-" : matchScore.visit_score);
            holder.statusView.setText(matchScore == null ? "" : matchScore.status);
            // Kickoff time as HH:mm, e.g. "19:30", drawn at 1.1 times the text size and in bold.
            String timeText = TimeUtil.formatTime(match.match_time + "000", "HH:mm");
            SpannableString timeSpan = new SpannableString(timeText);
            timeSpan.setSpan(new RelativeSizeSpan(1.1f), 0, timeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            timeSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, timeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.timeView.setText(timeSpan);

            // The cast holds because every holder's constructor ran setupAnchorList, which
            // installs an AnchorAdapter.
            AnchorAdapter anchorAdapter = (AnchorAdapter) holder.anchorList.getAdapter();
            anchorAdapter.setData(match.list);
            holder.anchorList.getAdapter().notifyDataSetChanged();
            // The tag lets the listener below read the match currently bound to this recycled box.
            holder.appointmentBox.setTag(match);
            // detach the listener so restoring the checked state does not trigger it
            holder.appointmentBox.setOnCheckedChangeListener(null);
            // Read again on every bind, so a recycled row shows the current booking state of its
            // own match.
            boolean isAppointment = AppointmentManager.isAppointed(getActivity(), match.id);
            holder.appointmentBox.setChecked(isAppointment);
            holder.appointmentBox.setText(isAppointment ? "已预约" : "未预约");
            holder.appointmentBox.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Without permission the box is flipped back and nothing is saved.
                            if (!checkCalendarPermission()) {
                                buttonView.setChecked(!isChecked);
                                return;
                            }
                            MatchInfo match = (MatchInfo) buttonView.getTag();
                            // The "已预约"/"未预约" label is set only during binding, so it changes only
                            // after the list is redrawn.
                            if (isChecked) {
                                AppointmentManager.addAppointment(getActivity(), match);
                                showToast("预约成功");
                            } else {
                                AppointmentManager.cancelAppointment(getActivity(), match);
                                showToast("取消预约成功");
                            }
                        }
                    });
        }

        @Override
        public int getItemCount() {
            // Reports no rows until setMatches supplies a list.
            if (matches == null) {
                return 0;
            }
            return matches.size();
        }
    }

    /**
     * ThreadMode.MAIN delivers these events on the main thread, so it may touch views. A score
     * change, or a booking that is added or cancelled, each trigger a full refreshView, and any
     * other action is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void MatchScoreChange(EvenbusMessage evt) {
        if (MatchScoreManager.SCORE_CHANGE_ACTION.equals(evt.action)) {
            refreshView();
        } else if (AppointmentManager.APPOINTMENT_ADD_ACTION.equals(evt.action)
                || AppointmentManager.APPOINTMENT_CANCEL_ACTION.equals(evt.action)) {
            refreshView();
        }
    }
}
