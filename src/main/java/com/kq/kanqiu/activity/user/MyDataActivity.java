/*
 * Shows the logged-in user's avatar, nickname, IM id and phone, with rows that open the nickname
 * and phone editing pages. Values are filled in onResume, so edits made on those pages appear on
 * return.
 */
package com.kq.kanqiu.activity.user;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.kq.kanqiu.R;
import com.kq.kanqiu.base.BaseTitleActivity;
import com.kq.kanqiu.model.UserInfo;
import com.kq.kanqiu.util.AppState.UserManager;

/**
 * 个人资料
 */
public class MyDataActivity extends BaseTitleActivity {

    SimpleDraweeView headView;
    TextView nicknameText;
    TextView idText;
    TextView phoneText;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_data;
    }

    @Override
    protected void initViews() {
        headView = findViewById(R.id.ivHead);
        nicknameText = findViewById(R.id.tvNickName);
        idText = findViewById(R.id.tvUserId);
        phoneText = findViewById(R.id.tvPhone);
        setTitleText("个人资料");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 昵称、手机号在子页面修改后回到这里刷新
        UserInfo userInfo = UserManager.getUser();
        // With no user nothing is filled in, and the views keep their layout defaults.
        if (userInfo == null) {
            return;
        }
        headView.setImageURI(userInfo.head_pic);
        nicknameText.setText(userInfo.nickname);
        idText.setText(userInfo.im_id);
        // A user without a phone shows 未绑定 instead of an empty field.
        phoneText.setText(userInfo.phone == null ? "未绑定" : userInfo.phone);
    }

    public void onClick(View view) {
        if (view.getId() == R.id.rlNickName) {
            startActivity(new Intent(this, SetNickNameActivity.class));
        } else if (view.getId() == R.id.rlPhone) {
            startActivity(new Intent(this, ChangePhoneActivity.class));
        }
    }
}
