/*
 * Hosts the bottom tab bar. Six tab fragments are added into one container at start, and the
 * checked radio button picks the one to show by its position. The order of the buttons in rgTab
 * must therefore match the order of the fragments array. It also opens the shared chat room and
 * can bring itself back to the front after the live detail page.
 */
package com.kq.kanqiu.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioGroup;

import com.kq.kanqiu.R;
import com.kq.kanqiu.base.BaseActivity;
import com.kq.kanqiu.fragment.LiveHomeFragment;
import com.kq.kanqiu.fragment.Tab1Fragment;
import com.kq.kanqiu.fragment.Tab2Fragment;
import com.kq.kanqiu.fragment.TabFollowFragment;
import com.kq.kanqiu.fragment.TabMatchFragment;
import com.kq.kanqiu.fragment.TabMeFragment;

/**
 * 主界面：底部标签切换各个页面，另有一个入口进入聊球
 */
public class MainActivity extends BaseActivity {

    /**
     * Tab fragments in the same order as the radio buttons; filled once in initViews.
     */
    Fragment[] fragments;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initViews() {
        // Every tab is added once; switching only shows and hides them, so each keeps its state
        // and TabMeFragment gets onHiddenChanged.
        fragments = new Fragment[]{new LiveHomeFragment(), new Tab2Fragment(), new Tab1Fragment(),
                new TabMatchFragment(), new TabFollowFragment(), new TabMeFragment()};
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            transaction.add(R.id.flContent, fragments[i]);
            // Only the fragment at index 0 stays visible at launch.
            if (i > 0) {
                transaction.hide(fragments[i]);
            }
        }
        transaction.commit();
    }

    @Override
    protected void initListeners() {
        ((RadioGroup) findViewById(R.id.rgTab)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Turns the checked id into the button's position among the group's children; for
                // example, the third button gives 2, which shows Tab1Fragment.
                showTab(group.indexOfChild(group.findViewById(checkedId)));
            }
        });
    }

    /**
     * Shows the fragment at index and hides all others in one transaction; an index outside 0 to 5
     * hides every tab.
     */
    public void showTab(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (i == index) {
                transaction.show(fragments[i]);
            } else {
                transaction.hide(fragments[i]);
            }
        }
        transaction.commit();
    }

    public void onClick(View view) {
        if (view.getId() == R.id.tvChat) {
            Intent intent = new Intent(this, ChatActivity.class);
            // Fixed room number and title for the shared chat room.
            intent.putExtra("roomnum", "1000");
            intent.putExtra("title", "一起聊球");
            startActivity(intent);
        }
    }

    /**
     * 直播详情页进入画中画或关闭时调用，把主界面带回前台
     */
    public void onLiveDetailsClosed() {
        Intent intent = new Intent(this, MainActivity.class);
        // Moves an existing MainActivity to the top instead of creating a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }
}
