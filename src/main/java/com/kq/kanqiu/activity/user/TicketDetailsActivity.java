/*
 * Lists the current user's 球币 records from the server in a pull-to-refresh list. loadData shows
 * the loading state and requests getTicketDetailsList with the user's uuid in the url. It then
 * replaces the list and shows the content, an empty notice or an error. Rows are inflated from
 * item_ticket_details and reused when the list hands one back.
 */
package com.kq.kanqiu.activity.user;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kq.kanqiu.R;
import com.kq.kanqiu.base.BaseTitleListActivity2;
import com.kq.kanqiu.model.TicketDetails;
import com.kq.kanqiu.net.HttpManage;
import com.kq.kanqiu.net.UrlConfig;
import com.kq.kanqiu.util.AppState.UserManager;
import com.kq.kanqiu.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 球币明细
 */
public class TicketDetailsActivity extends BaseTitleListActivity2 {

    /**
     * Refreshed in place, so getItemCount and getItemView always read the latest response.
     */
    List<TicketDetails> details = new ArrayList<>();

    @Override
    protected void initData() {
        super.initData();
        setTitleText("球币明细");
        // Pull-to-refresh is enabled here, after the base setup has run and before loadData.
        setRefreshEnabled(true);
    }

    @Override
    public void loadData() {
        stateView.showLoading();
        String url = UrlConfig.getBaseUrl() + UrlConfig.TICKET_DETAILS + UserManager.getUser().uuid;
        HttpManage.request(HttpManage.createApi().getTicketDetailsList(url), this, false,
                new HttpManage.ResultListener<List<TicketDetails>>() {
                    @Override
                    public void success(List<TicketDetails> data) {
                        // Old rows are dropped even when the new data is null, which then shows
                        // the empty notice.
                        details.clear();
                        if (data != null) {
                            details.addAll(data);
                        }
                        refreshList();
                        if (details.isEmpty()) {
                            stateView.showEmpty("暂无球币明细", null, R.mipmap.icon_not_data);
                        } else {
                            stateView.showContent();
                        }
                        setLoadFinished(true);
                    }

                    @Override
                    public void error(int code, String message) {
                        stateView.showError(message, R.mipmap.icon_no_network);
                        // Loading is marked finished on error too, so the refresh state ends
                        // either way.
                        setLoadFinished(true);
                    }
                });
    }

    @Override
    public int getItemCount() {
        return details.size();
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when no reusable view is passed in.
            convertView = LayoutInflater.from(this).inflate(R.layout.item_ticket_details, parent, false);
        }
        TicketDetails ticketDetails = details.get(position);
        ((TextView) convertView.findViewById(R.id.tvTitle)).setText(ticketDetails.title);
        ((TextView) convertView.findViewById(R.id.tvTime)).setText(TimeUtil.formatTime(ticketDetails.time + "000", "yyyy-MM-dd HH:mm"));
        ((TextView) convertView.findViewById(R.id.tvTicket)).setText(ticketDetails.ticket);
        return convertView;
    }
}
