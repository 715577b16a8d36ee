/*
 * Builds an image carousel inside a container view. start creates a ViewPager over the banner list
 * and optionally overlays a row of dots that follow the current page. It then replaces the
 * container's children with the result and schedules auto play. The setters take effect only on
 * the next start, and release must be called to stop the handler, which otherwise keeps posting.
 */
package com.kq.kanqiu.view.banner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.kq.kanqiu.model.Banner;
import com.kq.kanqiu.util.DensityUtil;

import java.util.List;

/**
 * 轮播图：在容器里放一个图片 ViewPager，可自动轮播，可显示圆点指示器
 */
public class BannerController {
    /**
     * Milliseconds between automatic page advances.
     */
    static final long PLAY_INTERVAL = 3000;

    /**
     * It is cast to ViewGroup in start, so it must be one.
     */
    View container;
    List<Banner> banners;
    ViewPager viewPager;
    LinearLayout indicatorLayout;
    boolean autoPlay;
    boolean showIndicator = true;
    Handler handler = new Handler(Looper.getMainLooper());

    Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            // Wraps from the last page to the first. With 3 banners, item 2 goes to (2+1)%3 = 0.
            // start schedules this only for more than one banner.
            viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % banners.size());
            handler.postDelayed(this, PLAY_INTERVAL);
        }
    };

    public BannerController(View container, List<Banner> banners) {
        this.container = container;
        this.banners = banners;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setShowIndicator(boolean showIndicator) {
        this.showIndicator = showIndicator;
    }

    public void start() {
        Context context = container.getContext();
        FrameLayout bannerLayout = new FrameLayout(context);
        viewPager = new ViewPager(context);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return banners.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup pager, int position) {
                SimpleDraweeView imageView = new SimpleDraweeView(pager.getContext());
                // Each page gets a new view, and destroyItem removes it again, so page views are
                // not reused.
                imageView.setImageURI(banners.get(position).img);
                pager.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup pager, int position, Object object) {
                pager.removeView((View) object);
            }
        });
        bannerLayout.addView(viewPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (showIndicator) {
            addIndicator(context, bannerLayout);
        }
        ((ViewGroup) container).removeAllViews();
        ((ViewGroup) container).addView(bannerLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Clearing first keeps a repeated start from running two auto-play chains.
        handler.removeCallbacks(playRunnable);
        // A single banner has nowhere to advance to, so no auto play is scheduled for it.
        if (autoPlay && banners.size() > 1) {
            handler.postDelayed(playRunnable, PLAY_INTERVAL);
        }
    }

    public void addIndicator(Context context, FrameLayout bannerLayout) {
        indicatorLayout = new LinearLayout(context);
        // Dot size in pixels for 6dp. It is also the gap between dots (half a dot on each side)
        // and the margin from the bottom edge.
        int size = DensityUtil.dp2px(context, 6);
        for (int i = 0; i < banners.size(); i++) {
            View dot = new View(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            indicatorLayout.addView(dot, params);
        }
        // Marks dot 0 to match the pager's first page before any page-change event arrives.
        selectDot(0);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectDot(position);
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = size;
        bannerLayout.addView(indicatorLayout, params);
    }

    public void selectDot(int position) {
        // Needs addIndicator to have run first: with showIndicator false, indicatorLayout stays
        // null. Each dot gets a new oval, white when selected and translucent white otherwise.
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(i == position ? Color.WHITE : 0x80FFFFFF);
            indicatorLayout.getChildAt(i).setBackground(drawable);
        }
    }

    public void release() {
        handler.removeCallbacks(playRunnable);
    }
}
