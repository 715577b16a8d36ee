/*
 * Builds the home tab of live listings: an auto-playing banner on top and, below it, one titled
 * grid section per sport category, added to a vertical container. onLazyLoad fills banners and
 * liveTypes with default-constructed items, and initData turns them into views, so onLazyLoad must
 * run before initData. The banner controller is kept in bannerView and released both before a
 * rebuild and in onDestroy.
 */
package com.kq.kanqiu.fragment;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kq.kanqiu.R;
import com.kq.kanqiu.adapter.LiveGridAdapter;
import com.kq.kanqiu.base.BaseFragmnet;
import com.kq.kanqiu.model.Banner;
import com.kq.kanqiu.model.LiveInfo;
import com.kq.kanqiu.model.LiveType;
import com.kq.kanqiu.view.banner.BannerController;

import java.util.ArrayList;
import java.util.List;

public class LiveHomeFragment extends BaseFragmnet {
    LinearLayout typeContainer;
    View bannerContainer;
    List<Banner> banners;
    List<LiveType> liveTypes;

    BannerController bannerView;

    @Override
    public void initView(View view) {
        typeContainer = view.findViewById(R.id.llHome);
        bannerContainer = view.findViewById(R.id.llBanner);
    }

    @Override
    public void onLazyLoad() {
        // Four default-constructed banners are created, so the banner shows four pages.
        banners = new ArrayList<Banner>();
        banners.add(new Banner());
        banners.add(new Banner());
        banners.add(new Banner());
        banners.add(new Banner());


        // All four categories share one list instance of five default LiveInfo objects, so each
        // grid shows five items and any change to that list appears in every section.
        liveTypes = new ArrayList<LiveType>();
        List<LiveInfo> listLiveInfo = new ArrayList<LiveInfo>();
        listLiveInfo.add(new LiveInfo());
        listLiveInfo.add(new LiveInfo());
        listLiveInfo.add(new LiveInfo());
        listLiveInfo.add(new LiveInfo());
        listLiveInfo.add(new LiveInfo());
        // Categories appear in this order: 热门 (hot), 足球 (football), 篮球 (basketball), 其他 (other).
        liveTypes.add(new LiveType("热门", R.mipmap.icon_hot_en,R.mipmap.icon_hot,listLiveInfo));
        liveTypes.add(new LiveType("足球", R.mipmap.icon_football_en,R.mipmap.icon_football,listLiveInfo));
        liveTypes.add(new LiveType("篮球", R.mipmap.icon_basketball_en,R.mipmap.icon_basketball,listLiveInfo));
        liveTypes.add(new LiveType("其他", R.mipmap.icon_other_en,R.mipmap.icon_other,listLiveInfo));
    }

    @Override
    public void initData() {
        initBanner(bannerContainer);
        addLiveTypeViews();
    }

    @Override
    public void onDestroy() {
        // bannerView is cleared after release, so a later initBanner or a second destroy does not
        // release the same controller again.
        if(bannerView!=null){
            bannerView.release();
            bannerView = null;
        }
        super.onDestroy();
    }

    public void addLiveTypeViews() {
        // Sections are appended without clearing typeContainer, so each call adds another full set
        // of four.
        for(LiveType liveType:liveTypes){
            View typeView = createTypeView(liveType);
            typeContainer.addView(typeView);
        }
    }

    public View createTypeView(LiveType liveType){
        View typeView = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_live_home_gridview,null);
        TextView tvName = typeView.findViewById(R.id.tvName);
        GridView gridView = typeView.findViewById(R.id.gvLive);
        LiveGridAdapter adapter = new LiveGridAdapter(liveType.listLiveInfo);
        gridView.setAdapter(adapter);
        tvName.setText(liveType.name);
        Drawable leftDrawable = getResources().getDrawable(liveType.icon);
        Drawable rightDrawable = getResources().getDrawable(liveType.englishImage);
        // setCompoundDrawables uses each drawable's current bounds, so both are sized to their
        // minimum first; icon goes to the left of the name and englishImage to its right.
        leftDrawable.setBounds(0,0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
        rightDrawable.setBounds(0,0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
        tvName.setCompoundDrawables(leftDrawable,null,rightDrawable,null);
        return typeView;
    }

    public void initBanner(View view) {
        // Releasing the old controller first keeps only one banner running when initBanner is
        // called again.
        if(bannerView!=null){
            bannerView.release();
            bannerView = null;
        }
        bannerView = new BannerController(view,banners);
        bannerView.setAutoPlay(true);
        bannerView.setShowIndicator(false);
        // The controller is also stored as the container's tag, so it can be reached from the view
        // itself.
        view.setTag(bannerView);
        bannerView.start();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_live_home;
    }
}
