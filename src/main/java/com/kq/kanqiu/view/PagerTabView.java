/*
 * Builds a tab strip for a ViewPager inside a container it is given. The strip is a horizontally
 * scrollable row of TextView tabs with an indicator bar laid over its bottom edge, plus a
 * one-pixel divider under the whole strip. The tabs are rebuilt whenever the data, the text
 * listener or the width mode changes, and tapping a tab selects its page. Page scroll callbacks
 * store the left page and the offset, and moveIndicator places the indicator from those values and
 * the tabs' laid-out positions, running again after every layout of the row. Text colors follow
 * the pager's selected page.
 */
package com.kq.kanqiu.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * ViewPager 的标签栏，建在 container 中：一行标签、选中标签下的指示条和底部分隔线。
 * 点击标签切换页面，翻页时指示条跟随移动
 */
public class PagerTabView<T> {
    ViewPager viewPager;
    HorizontalScrollView scrollView;
    LinearLayout tabsLayout;
    View indicator;
    View underline;
    List<T> data;
    OnSetTextListener<T> onSetTextListener;

    int textColor = Color.GRAY;
    int selectedTextColor = Color.BLACK;
    int textSize = 15;
    int indicatorWidth;
    int indicatorHeight;
    boolean fixedWidth;
    int fixedWidthSize;
    /**
     * The left page of the current scroll, and how far the pager has moved toward the next page,
     * from 0 to 1.
     */
    int currentPosition;
    float currentOffset;

    public PagerTabView(View container, ViewPager viewPager) {
        this.viewPager = viewPager;
        Context context = container.getContext();
        indicatorHeight = dp(context, 2);
        indicatorWidth = dp(context, 20);

        FrameLayout strip = new FrameLayout(context);
        tabsLayout = new LinearLayout(context);
        strip.addView(tabsLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        indicator = new View(context);
        indicator.setBackgroundColor(selectedTextColor);
        // The indicator sits at the left edge of the strip and is moved only through translationX.
        strip.addView(indicator, new FrameLayout.LayoutParams(indicatorWidth, indicatorHeight, Gravity.BOTTOM));
        scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the strip to at least the visible width when the tabs are
        // narrower than the view.
        scrollView.setFillViewport(true);
        scrollView.addView(strip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        underline = new View(context);
        underline.setBackgroundColor(Color.parseColor("#E5E5E5"));
        FrameLayout root = new FrameLayout(context);
        root.addView(scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(underline, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, Gravity.BOTTOM));
        ((ViewGroup) container).addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Tab positions are known only after layout, so the indicator is placed again each time
        // the row is laid out, including right after buildTabs.
        tabsLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                moveIndicator();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Only the left page and the offset are stored here; colors change in
                // onPageSelected.
                currentPosition = position;
                currentOffset = positionOffset;
                moveIndicator();
            }

            @Override
            public void onPageSelected(int position) {
                updateTextColors();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    static int dp(Context context, float dp) {
        // The cast truncates instead of rounding; for example, 2dp at density 2.75 gives 5.5,
        // stored as 5 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public void setTextColor(int color) {
        textColor = color;
        updateTextColors();
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        // The indicator takes the selected color as well, so to keep a different indicator color,
        // setIndicatorColor must be called after this.
        indicator.setBackgroundColor(color);
        updateTextColors();
    }

    public void setIndicatorColor(int color) {
        indicator.setBackgroundColor(color);
    }

    public void setIndicatorWidth(int width) {
        indicatorWidth = width;
        indicator.getLayoutParams().width = width;
        indicator.requestLayout();
        moveIndicator();
    }

    public void setIndicatorHeight(int height) {
        indicatorHeight = height;
        indicator.getLayoutParams().height = height;
        // Height doesn't change the horizontal position, so moveIndicator isn't needed here.
        indicator.requestLayout();
    }

    /**
     * 单位 sp
     */
    public void setTextSize(int size) {
        textSize = size;
        // TextView.setTextSize(float) takes sp, which matches the default of 15.
        for (int i = 0; i < tabsLayout.getChildCount(); i++) {
            ((TextView) tabsLayout.getChildAt(i)).setTextSize(size);
        }
    }

    public void setUnderlineVisible(boolean visible) {
        underline.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setIndicatorVisible(boolean visible) {
        indicator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * fixed 为 true 时所有标签平分 width 像素；否则每个标签按文字宽度排开，可横向滚动
     */
    public void setFixedWidth(boolean fixed, int width) {
        fixedWidth = fixed;
        fixedWidthSize = width;
        buildTabs();
    }

    public void setData(List<T> data) {
        this.data = data;
        buildTabs();
    }

    public void setOnSetTextListener(OnSetTextListener<T> listener) {
        onSetTextListener = listener;
        buildTabs();
    }

    void buildTabs() {
        tabsLayout.removeAllViews();
        if (data == null) {
            return;
        }
        Context context = tabsLayout.getContext();
        // For example, 1080 pixels over 4 tabs gives 270 each, and 1000 over 3 gives 333 each,
        // leaving 1 pixel unused. Empty data falls back to wrap content, which avoids a division
        // by zero.
        int tabWidth = fixedWidth && data.size() > 0 ? fixedWidthSize / data.size() : ViewGroup.LayoutParams.WRAP_CONTENT;
        for (int i = 0; i < data.size(); i++) {
            T item = data.get(i);
            TextView tab = new TextView(context);
            // Without a listener the tab shows String.valueOf(item), so a null item reads "null".
            tab.setText(onSetTextListener != null ? onSetTextListener.getTabText(item) : String.valueOf(item));
            tab.setTextSize(textSize);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            if (!fixedWidth) {
                tab.setPadding(dp(context, 12), 0, dp(context, 12), 0);
            }
            final int position = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabsLayout.addView(tab, new LinearLayout.LayoutParams(tabWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Starting again from the pager's current page keeps the indicator and the colors correct
        // right after a rebuild.
        currentPosition = viewPager.getCurrentItem();
        currentOffset = 0;
        updateTextColors();
        moveIndicator();
    }

    void updateTextColors() {
        // Uses the pager's current item instead of currentPosition, because during a swipe
        // currentPosition is the left page.
        int selected = viewPager.getCurrentItem();
        for (int i = 0; i < tabsLayout.getChildCount(); i++) {
            ((TextView) tabsLayout.getChildAt(i)).setTextColor(i == selected ? selectedTextColor : textColor);
        }
    }

    /**
     * 指示条居中在当前标签下，翻页时按偏移量移向下一个标签
     */
    void moveIndicator() {
        View tab = tabsLayout.getChildAt(currentPosition);
        // When there is no tab at that position, for example before any data is set, the indicator
        // stays where it is.
        if (tab == null) {
            return;
        }
        float center = tab.getLeft() + tab.getWidth() / 2f;
        View next = tabsLayout.getChildAt(currentPosition + 1);
        if (next != null && currentOffset > 0) {
            // For example, tab centers at 50 and 140 with an offset of 0.5 give a center of 95;
            // with a 40-pixel indicator, translationX becomes 75.
            center += (next.getLeft() + next.getWidth() / 2f - center) * currentOffset;
        }
        indicator.setTranslationX(center - indicatorWidth / 2f);
        if (!fixedWidth) {
            // In scrolling mode the row scrolls so that the indicator's center sits in the middle
            // of the view; for example, a center of 500 in a view 360 wide scrolls to 320.
            scrollView.smoothScrollTo((int) (center - scrollView.getWidth() / 2f), 0);
        }
    }

    public interface OnSetTextListener<T> {
        CharSequence getTabText(T data);
    }
}
