/*
 * Searches live rooms by keyword. The button handler trims and checks the input, and search shows
 * a loading dialog and calls the searchLive API. The result is copied into the list the adapter
 * was built on. A message line shows either the no-results text or the error message, and is
 * hidden otherwise.
 */
package com.kq.kanqiu.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.kq.kanqiu.R;
import com.kq.kanqiu.adapter.LiveGridAdapter;
import com.kq.kanqiu.base.BaseTitleActivity;
import com.kq.kanqiu.model.LiveInfo;
import com.kq.kanqiu.net.HttpManage;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索直播间
 */
public class SearchActivity extends BaseTitleActivity {

    EditText keywordEdit;
    TextView messageText;
    ListView resultList;
    /**
     * The adapter holds this same list object, so it is cleared and refilled rather than replaced.
     */
    List<LiveInfo> results = new ArrayList<>();
    LiveGridAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    protected void initViews() {
        keywordEdit = findViewById(R.id.etKeyword);
        messageText = findViewById(R.id.tvSearchMessage);
        resultList = findViewById(R.id.lvSearch);
        adapter = new LiveGridAdapter(results);
        resultList.setAdapter(adapter);
        setTitleText("搜索");
    }

    public void onClick(View view) {
        if (view.getId() == R.id.btnSearch) {
            String keyword = keywordEdit.getText().toString().trim();
            // A keyword made only of spaces is trimmed to empty and rejected here.
            if (keyword.length() == 0) {
                showToast("请输入搜索关键字");
                return;
            }
            search(keyword);
        }
    }

    public void search(String keyword) {
        showLoading("正在搜索");
        HttpManage.request(HttpManage.createApi().searchLive(keyword), this, true, new HttpManage.ResultListener<List<LiveInfo>>() {
            @Override
            public void success(List<LiveInfo> data) {
                hideLoading();
                // A null response is treated like an empty one and leads to the no-results
                // message.
                results.clear();
                if (data != null) {
                    results.addAll(data);
                }
                adapter.notifyDataSetChanged();
                showMessage(results.isEmpty() ? "没有找到相关直播" : null);
            }

            @Override
            public void error(int code, String message) {
                hideLoading();
                showMessage(message);
            }
        });
    }

    /**
     * Passing null hides the message line; any other text shows it.
     */
    public void showMessage(String message) {
        messageText.setText(message);
        messageText.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }
}
