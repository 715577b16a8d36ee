/*
 * Activity base that binds the shared title bar every time setContentView is called: the back
 * arrow calls onBackPressed and the right text forwards to onRightClick. initTitle fills the title
 * and the right button, and subclasses override onRightClick to react.
 */
package com.kq.kanqiu.base;

import android.view.View;
import android.widget.TextView;

import com.kq.kanqiu.R;

/**
 * 带标题栏（返回、标题、右侧文字）的界面，布局中需 include layout_title_bar
 */
public abstract class BaseTitleActivity extends BaseActivity {
    protected TextView titleText;
    protected TextView rightTitleText;

    @Override
    public void setContentView(int layoutResID) {
        // Title views are looked up right after the layout is set, so every layout passed here
        // must contain tvTitleText, tvTitleRight and ivTitleBack.
        super.setContentView(layoutResID);
        titleText = findViewById(R.id.tvTitleText);
        rightTitleText = findViewById(R.id.tvTitleRight);
        findViewById(R.id.ivTitleBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        rightTitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightClick(v);
            }
        });
    }

    public void setTitleText(String title) {
        titleText.setText(title);
    }

    /**
     * rightIcon 为 0 且 rightText 为 null 时不显示右侧按钮
     */
    public void initTitle(String title, int rightIcon, String rightText) {
        setTitleText(title);
        rightTitleText.setText(rightText);
        rightTitleText.setCompoundDrawablesWithIntrinsicBounds(rightIcon, 0, 0, 0);
        // Example: initTitle("Edit", 0, "Save") shows the text with no icon, while
        // initTitle("Edit", 0, null) hides the button.
        rightTitleText.setVisibility(rightIcon == 0 && rightText == null ? View.GONE : View.VISIBLE);
    }

    public void onRightClick(View v) {
    }
}
