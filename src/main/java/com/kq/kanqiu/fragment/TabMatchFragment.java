/*
 * Supplies only the match tab's layout resource to the base fragment; its view, data and
 * post-initialization hooks do nothing.
 */
package com.kq.kanqiu.fragment;

import android.view.View;

import com.kq.kanqiu.R;
import com.kq.kanqiu.base.BaseFragmnet;

public class TabMatchFragment extends BaseFragmnet {

    @Override
    public void initView(View rootView) {

    }

    @Override
    public void initData() {

    }

    @Override
    public void afterInitView(View rootView) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_tab_match;
    }
}
