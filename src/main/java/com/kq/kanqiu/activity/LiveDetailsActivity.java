/*
 * Runs the screen for one live-stream room. It plays the stream through the shared
 * VideoPlayerManager, shows the anchor and match header above four pager tabs, and draws barrage
 * text and gift animations fed by IM broadcasts and bus events. loadData drives each room: it
 * wires the player and starts the room request, and that request's success fills roomDetails,
 * refreshes the header and then either plays the chosen clarity or shows the "anchor absent"
 * panel. Fullscreen, picture-in-picture, the floating-window service and DLNA casting each swap
 * layouts and hand the player singleton between views. onPause, onResume and onDestroy decide
 * whether playback pauses, resumes or is released. onNewIntent reuses the same instance for
 * another room by tearing down its fragments and player before calling loadData again.
 */
package com.kq.kanqiu.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AppOpsManager;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.kq.kanqiu.R;
import com.kq.kanqiu.adapter.AnchorAdapter;
import com.kq.kanqiu.animation.LayoutHeightProperty;
import com.kq.kanqiu.gift.GiftDialogBuilder;
import com.kq.kanqiu.base.BaseActivity;
import com.kq.kanqiu.cyberlink.DLNAService;
import com.kq.kanqiu.cyberlink.DlnaController;
import com.kq.kanqiu.cyberlink.DlnaManager;
import com.kq.kanqiu.db.greendao.DaoHelper;
import com.kq.kanqiu.db.greendao.LiveInfoDao;
import com.kq.kanqiu.dialog.BaseListDialogFragment;
import com.kq.kanqiu.dialog.CommonDialog;
import com.kq.kanqiu.dialog.GiftDialog;
import com.kq.kanqiu.dialog.InputCommentDialog;
import com.kq.kanqiu.dialog.SearchDLNADialog;
import com.kq.kanqiu.dialog.SelectAnchorDialog;
import com.kq.kanqiu.dialog.VideoClarityListDialog;
import com.kq.kanqiu.dialog.WXCodeDialog;
import com.kq.kanqiu.fragment.LiveAnchorFragment;
import com.kq.kanqiu.fragment.LiveChatFragment;
import com.kq.kanqiu.fragment.LiveDetailsOtherLiveFragment;
import com.kq.kanqiu.fragment.WebDataFragment;
import com.kq.kanqiu.model.EvenbusMessage;
import com.kq.kanqiu.model.LiveDetailsData;
import com.kq.kanqiu.model.LiveInfo;
import com.kq.kanqiu.model.LiveUser;
import com.kq.kanqiu.model.MatchScore;
import com.kq.kanqiu.model.im.ImMessage;
import com.kq.kanqiu.net.HttpManage;
import com.kq.kanqiu.net.UrlConfig;
import com.kq.kanqiu.service.PipService;
import com.kq.kanqiu.service.im.ImService;
import com.kq.kanqiu.util.DensityUtil;
import com.kq.kanqiu.util.ImageUtil;
import com.kq.kanqiu.util.MatchScoreManager;
import com.kq.kanqiu.util.NetworkUtil;
import com.kq.kanqiu.util.SpacesItemDecoration;
import com.kq.kanqiu.util.AppState.SharedPrefs;
import com.kq.kanqiu.util.AppState.UserManager;
import com.kq.kanqiu.view.BarrageManager;
import com.kq.kanqiu.view.GiftPlayLayout;
import com.kq.kanqiu.view.PagerTabView;
import com.kq.kanqiu.view.StrokeTextView;
import com.kq.kanqiu.view.Video.LockTimer;
import com.kq.kanqiu.view.Video.NEMediaController;
import com.kq.kanqiu.view.Video.NEVideoView;
import com.kq.kanqiu.view.Video.VideoPlayerManager;
import com.netease.neliveplayer.sdk.NELivePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import master.flame.danmaku.ui.widget.DanmakuView;

import org.cybergarage.upnp.Device;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The room number arrives in the "room_num" extra, read in handleIntent and onNewIntent. Every
 * request, pager page and incoming-message filter in this class keys on roomNum.
 */
public class LiveDetailsActivity extends BaseActivity {
    // 播放器
    View videoLayout;
    NEVideoView videoView;
    NEMediaController mediaController;
    View videoProgress;                // 缓冲
    TextView switchLineText;           // 清晰度按钮
    CheckBox lockCheckBox;             // 屏幕锁

    // 标题栏
    ImageView projectionButton;
    ImageView shareButton;
    View videoTitleLayout;
    View titleToolsLayout;
    ImageView matchDataButton;
    TextView otherInfoText;            // 显示当前观看数与粉丝数
    View followButton;                 // 关注按钮
    TextView followText;               // 关注文字
    ImageView backButton;
    TextView titleText;                // 标题

    // 投屏
    View dlnaLayout;
    TextView dlnaDeviceText;
    TextView wifiText;
    TextView changeDeviceText;
    TextView closeDlnaText;
    TextView clarityText;

    TextView scoreText;                // 比分
    View matchView;                    // 比赛ui
    TextView homeNameText;             // 主队名字
    TextView visitingNameText;         // 客队名字
    SimpleDraweeView homeLogo;         // 主队logo
    SimpleDraweeView visitingLogo;     // 客队logo

    View anchorLayout;                 // 主播ui
    View anchorInfoLayout;             // 主播信息布局
    View notAnchorLayout;              // 主播不在ui
    SimpleDraweeView anchorHead;       // 主播头像
    TextView anchorNameText;           // 主播名字
    TextView visitorsText;             // 主播访问人数
    RecyclerView anchorRecycler;       // 主播列表recycleView

    /**
     * Cached once in initData. onPictureInPictureModeChanged rebuilds the 16:9 player size from
     * the cached width rather than measuring again.
     */
    int screenWidth, screenHeight;     // 屏幕宽高

    BarrageManager barrageManager;

    PagerTabView<String> tabStrip;
    ViewPager viewPager;

    DanmakuView danmakuView;  // 弹幕view

    List<String> tabTitles;
    List<String> clarityNames; //清晰度

    LinearLayout viewGroupLayout;  //上面黑色的布局
    View videoContainer;
    View dataView;  //页卡相关布局

    GiftPlayLayout giftLayout;  //礼物

    /**
     * Pager pages keyed by position 0 to 3, created lazily by LivePagerAdapter.getItem. The
     * network callbacks and the broadcast receiver push updates only into pages already in this
     * map. onNewIntent empties it so the pages are rebuilt for the new room.
     */
    Map<Integer, Fragment> fragments;

    /**
     * Stays null until fetchRoomDetails succeeds, and is reset to null by onNewIntent. Every
     * reader checks it and its room_info and match_info parts before use.
     */
    LiveDetailsData roomDetails;

    /**
     * Recommended room shown on the absent panel. It is fetched only while it is null, and
     * onNewIntent does not clear it, so a value fetched for one room is still shown in later
     * rooms.
     */
    LiveInfo recommendInfo;

    /**
     * Filled by fetchFollowCount. fetchRoomDetails copies them over room_info.follow and count, so
     * both show 0 there until the count request has answered at least once.
     */
    int followCount;
    int viewerCount;

    /**
     * Set from the count request (fc != 0) and from the follow bus event. It drives the follow
     * button label and the anchor page's following state.
     */
    boolean isFollowed;

    /**
     * Loaded from SP_OPEN_GIFT_CHAT (default true) and flipped by the gift-chat switch event. It
     * gates only type "6" broadcasts; gifts arriving through ACTION_GIFT_MESSAGE are always added.
     */
    boolean giftChatEnabled;

    /**
     * Built lazily by updateGiftLayout and reused on every later switch. The gift button handler
     * in setupPlayer edits the bottom margin of whichever object is attached at that moment.
     */
    RelativeLayout.LayoutParams fullscreenLayoutParams;
    RelativeLayout.LayoutParams normalLayoutParams;

    LockTimer lockTimer;

    MessageReceiver messageReceiver;

    /**
     * Must equal one of the clarityNames entries for playSelectedClarity to pick a URL. It is also
     * shown on the switch button, in the controller and on the casting panel.
     */
    String currentClarity ="超清";
    /**
     * Static, so every instance of this activity shares it. onResume clears it and onPause sets
     * it. Below Android O, onDestroy releases the player only while it is true.
     */
    static boolean isPaused =true;
    /**
     * True from startCasting until stopCasting. While it is set, PiP and the floating window are
     * refused, onResume does not resume local playback, and the title bar is not hidden with the
     * controller.
     */
    boolean isCasting;

    DlnaController dlnaController;
    Device castDevice;

    /**
     * Mirrors the flag passed to onPictureInPictureModeChanged. While it is true, a player error
     * or completion finishes the activity, and so does onStop on O and above.
     */
    boolean isInPip; 

    /**
     * Last gift message per sender and gift, keyed by uuid + gift_id, so that repeated sends can
     * be merged into one counter. Entries older than 20 seconds are pruned on every add.
     */
    Map<String,ImMessage> giftMessages;

    String roomNum;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_live_details;
    }
    /**
     * The bus registration made here is matched in onDestroy. The receiver is only created here;
     * onStart registers it and onStop unregisters it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.BLACK);
        }
        EventBus.getDefault().register(this);
        messageReceiver=new MessageReceiver();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Switches this instance to another room: it drops the old details, releases the player,
        // removes every fragment and reloads. The detail and player state would otherwise leak
        // into the new room.
        roomNum=intent.getStringExtra("room_num");
        roomDetails=null;
        VideoPlayerManager.getInstance().release();
        // Every fragment in the manager is detached and removed. That includes pager pages and any
        // open dialog fragments.
        FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
        for(Fragment fragment:getSupportFragmentManager().getFragments()){
            transaction.detach(fragment);
            transaction.remove(fragment);
        }
        // commitNow applies the removals immediately, so they finish before the pager is told to
        // rebuild its pages below.
        transaction.commitNow();
        if(fragments !=null){
            fragments.clear();
        }
        if(viewPager !=null){
            viewPager.setCurrentItem(0);
            // Once the cache is empty, getItemPosition returns POSITION_NONE, so the pager asks
            // getItem for fresh pages. Those pages start without details until fetchRoomDetails
            // pushes data into them.
            viewPager.getAdapter().notifyDataSetChanged();
        }
        loadData();
    }

    @Override
    protected void initViews() {
        viewGroupLayout=findViewById(R.id.llViewGroup);
        videoContainer=findViewById(R.id.rlVideoGroup);
        videoTitleLayout =findViewById(R.id.rlVideoTitle);
        titleToolsLayout=findViewById(R.id.rlTitleTools);
        followButton=findViewById(R.id.rlFollow);
        anchorRecycler=findViewById(R.id.rvAnchor);

        videoLayout =findViewById(R.id.viewVideoLayout);
        videoView = videoLayout.findViewById(R.id.surfaceVideo);
        //弹幕
        danmakuView = videoLayout.findViewById(R.id.danmakuView);

        mediaController = videoLayout.findViewById(R.id.NEController);
        videoProgress = videoLayout.findViewById(R.id.videoProgress);


        backButton=findViewById(R.id.ivBack);
        projectionButton=findViewById(R.id.ivProjection);
        shareButton=findViewById(R.id.ivShare);
        titleText=findViewById(R.id.tvTitle);
        switchLineText = findViewById(R.id.tvSwitchLine);
        otherInfoText=findViewById(R.id.tvOtherInfo);
        lockCheckBox=findViewById(R.id.cbVideoLock);
        matchDataButton=findViewById(R.id.ivMatchData);

        dlnaLayout=findViewById(R.id.viewDlnaLayout);
        dlnaDeviceText=findViewById(R.id.tvNowDevice);
        wifiText=findViewById(R.id.tvNowWifi);
        changeDeviceText=findViewById(R.id.tvChangeDevice);
        clarityText=findViewById(R.id.tvIntelligibility);
        closeDlnaText=findViewById(R.id.tvCloseDlna);

        followText=findViewById(R.id.tvFollowText);
        dataView=findViewById(R.id.rlData);

        scoreText=findViewById(R.id.tvScore);
        homeNameText=findViewById(R.id.tvHomeName);
        visitingNameText=findViewById(R.id.tvVisitingName);
        anchorNameText=findViewById(R.id.tvAnchorName);
        visitorsText=findViewById(R.id.tvVisitorsNum);
        homeLogo=findViewById(R.id.ivHomeLogo);
        visitingLogo=findViewById(R.id.ivVisitingLogo);
        anchorHead=findViewById(R.id.ivAnchorHead);
        viewPager=findViewById(R.id.vpLiveDetails);
        matchView=findViewById(R.id.rlMatchView);
        anchorLayout=findViewById(R.id.rlAnchor);
        anchorInfoLayout=findViewById(R.id.llAnchor);


        // Binds the tab strip to the pager. Its colors, sizes and titles are applied later in
        // initTabs.
        tabStrip=new PagerTabView<>(findViewById(R.id.viewTabType),viewPager);
        barrageManager=new BarrageManager(danmakuView);

        notAnchorLayout=findViewById(R.id.rlNotAnchor);


        giftLayout=findViewById(R.id.llGift);
    }

    @Override
    protected void initData() {
        screenWidth=DensityUtil.getScreenWidth(this);
        screenHeight=DensityUtil.getScreenHeight(this);

        // The list order is the pager order: 0 chat, 1 data, 2 anchor, 3 other lives.
        // LivePagerAdapter, onPageSelected and the fragment casts elsewhere all assume these
        // positions.
        tabTitles=new ArrayList<>();
        tabTitles.add("聊天");
        tabTitles.add("数据");
        tabTitles.add("主播");
        tabTitles.add("直播");


        // Index 0 maps to flv_hd and index 1 to flv_sd in playSelectedClarity, so reordering this
        // list swaps the stream URLs.
        clarityNames=new ArrayList<>();
        clarityNames.add("超清");
        clarityNames.add("流畅");


        // Defaults to true when the preference has never been written.
        giftChatEnabled= SharedPrefs.getInstance().getBoolean("SP_OPEN_GIFT_CHAT",true);

        initAnchorList();
    }

    @Override
    protected void handleIntent(Intent intent) {
        super.handleIntent(intent);
        roomNum=intent.getStringExtra("room_num");
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only the data page, position 1, checks login. The prompt is shown, but the pager
                // still moves to the page.
                if(position==1) {
                    if (UserManager.promptLoginIfNeeded(LiveDetailsActivity.this, "登录后才能查看数据")) {
                        return;
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the back key in onKeyDown. Fullscreen is left first. Otherwise the
                // one-time PiP dialog is shown, or PiP or the floating window is tried, and the
                // activity finishes when neither started.
                if(mediaController.isFullScreen){
                    mediaController.exitFullScreen();
                }else{
                    if(!showPipDialogIfNeeded()){
                        boolean isPip=tryEnterPip();
                        notifyMainActivity();
                        if(!isPip){
                            finish();
                        }
                    }
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareRoom();
            }
        });

        //清晰度
        switchLineText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClarityDialog();
                mediaController.hide();
            }
        });

        projectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Casting requires a Wi-Fi connection. Fullscreen is left so that the search
                // dialog appears over the portrait layout, and DLNAService is started before the
                // dialog is shown.
                if(NetworkUtil.getNetworkType(LiveDetailsActivity.this) != "NETWORK_WIFI") {
                    showToast("您未连接到wifi，请连接wifi");
                }else {
                    if (mediaController.isFullScreen)
                        mediaController.exitFullScreen();
                    startService(new Intent(LiveDetailsActivity.this, DLNAService.class));

                    showDlnaSearchDialog();
                }
            }
        });

        changeDeviceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same checks as the projection button. This one reopens the device search from
                // the casting panel.
                if(NetworkUtil.getNetworkType(LiveDetailsActivity.this) != "NETWORK_WIFI") {
                    showToast("您未连接到wifi，请连接wifi");
                }else {
                    if (mediaController.isFullScreen)
                        mediaController.exitFullScreen();

                    startService(new Intent(LiveDetailsActivity.this, DLNAService.class));

                    showDlnaSearchDialog();
                }
            }
        });

        clarityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        closeDlnaText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopCasting();
            }
        });

        View.OnClickListener followClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until followRoom's callback re-enables it on success
                // or error, so a request is in flight before the next tap can send another.
                // followRoom(!isFollowed) toggles the follow state.
                if(!needLogin()){
                    followButton.setEnabled(false);
                    followRoom(!isFollowed);
                }
            }
        };
        //关注监听
        followButton.setOnClickListener(followClickListener);
        barrageManager.init();

        initTabs();

        // The adapter is attached after initTabs has given the tab strip its titles.
        viewPager.setAdapter(new LivePagerAdapter(getSupportFragmentManager()));
    }

    /***
     * 显示投屏界面。
     */
    public void showDlnaSearchDialog(){
        // Opens the device search. Title and clarity are passed only when room details are already
        // loaded.
        final SearchDLNADialog dialog=new SearchDLNADialog();
        if(roomDetails!=null&&roomDetails.room_info!=null) {
            dialog.setTitleAndClarity(roomDetails.room_info.title, currentClarity);
        }
        dialog.show(getSupportFragmentManager(), "SearchDLNADialog");
        dialog.setDeviceSelectListener(new SearchDLNADialog.DeviceSelectListener() {
            @Override
            public void onDeviceSelected(final Device device) {

                // The device is stored in DlnaManager, and startCasting reads it back from there
                // into castDevice.
                DlnaManager.getInstance().setSelectedDevice(device);
                // Prefers the URL the local player is using. A null or empty URL falls back to the
                // room's flv_hd. With neither, a toast is shown and the dialog stays open.
                String playUrl=VideoPlayerManager.getInstance().getPlayUrl();
                if(playUrl==null||"".equals(playUrl)) {
                    if(roomDetails == null || roomDetails.room_info == null || roomDetails.room_info.flv_hd == null){
                        showToast("很抱歉，未获取到直播地址");
                        return;
                    }else {
                        playUrl = roomDetails.room_info.flv_hd;
                    }
                }
                startCasting(playUrl);
                dialog.animateClose();
            }
        });
    }

    @Override
    protected void loadData() {
        // setupPlayer runs first so that the player has its views before any callback tries to
        // play. The two refresh calls run while roomDetails may still be null, which hides the
        // match and anchor views; fetchRoomDetails calls them again once data arrives.
        setupPlayer();

        fetchRoomDetails(roomNum);
        refreshMatchInfo();
        refreshRoomInfo();
        initGiftView();
        startLockTimer();
    }

    public void showNotAnchorView(boolean show){
        if(show){
            // The recommendation request is asynchronous. Its success calls this method again with
            // true, and that second pass takes the recommendation branch below.
            if(recommendInfo==null){
                fetchRecommendAnchor(roomNum);
            }

            // Fullscreen is left because the video layout is hidden next, and the panel only fits
            // the portrait layout.
            if(mediaController.isFullScreen)
                mediaController.exitFullScreen();

            projectionButton.setVisibility(View.GONE);
            videoLayout.setVisibility(View.GONE);
            notAnchorLayout.setVisibility(View.VISIBLE);
            videoTitleLayout.setVisibility(View.VISIBLE);

            // The recommendation card appears only when a room number was returned and the device
            // has a network. The LiveInfo is stored as the view tag so that the click handler can
            // read it back and open that room.
            if(recommendInfo != null && recommendInfo.room_num != null && NetworkUtil.getNetworkType(this)!="NETWORK_NONE"){
                LiveInfo item = recommendInfo;
                ((TextView) notAnchorLayout.findViewById(R.id.tvSportsType)).setText(""+item.live_type);
                ((TextView) notAnchorLayout.findViewById(R.id.tvAnchor)).setText((item.nickname == null ? "" : item.nickname));
                ((TextView) notAnchorLayout.findViewById(R.id.tvLiveName)).setText((item.title == null ? "" : item.title));
                ((SimpleDraweeView) notAnchorLayout.findViewById(R.id.ivImage)).setImageURI((item.img));

                notAnchorLayout.setTag(item);
                notAnchorLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LiveInfo tag = (LiveInfo) v.getTag();
                        start(v.getContext(),tag.room_num,tag);
                    }
                });

                notAnchorLayout.findViewById(R.id.ivErrorImage).setVisibility(View.GONE);
                notAnchorLayout.findViewById(R.id.rlRecommend).setVisibility(View.VISIBLE);
                ((TextView) notAnchorLayout.findViewById(R.id.tvNotAnchorText)).setText("主播不知道去哪儿了，看看其他直播");
            }else{
                // Without a recommendation, the panel shows either the no-network text or the
                // anchor-absent text. Its click handler is cleared so that a stale card target is
                // not opened.
                if(NetworkUtil.getNetworkType(this) == "NETWORK_NONE") {
                    ((TextView) notAnchorLayout.findViewById(R.id.tvNotAnchorText)).setText("无网络连接,请检查网络是否打开");
                } else {
                    ((TextView) notAnchorLayout.findViewById(R.id.tvNotAnchorText)).setText("主播不知道去哪儿了");
                }

                notAnchorLayout.findViewById(R.id.ivErrorImage).setVisibility(View.VISIBLE);
                notAnchorLayout.findViewById(R.id.rlRecommend).setVisibility(View.GONE);
                notAnchorLayout.setOnClickListener(null);
            }
        }else{
            // Hiding the panel restores the player and the projection button that the show branch
            // removed.
            notAnchorLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.VISIBLE);
            projectionButton.setVisibility(View.VISIBLE);
        }
    }
    /***
     * 刷新比赛信息
     */
    public void refreshMatchInfo(){
        // Hidden when there are no details, no match_info, or when both home_logo and
        // visiting_name are null. Null team names are shown as empty strings.
        if(roomDetails==null||roomDetails.match_info==null||(roomDetails.match_info.home_logo==null&&roomDetails.match_info.visiting_name==null)){
            matchView.setVisibility(View.GONE);
            return;
        }
        matchView.setVisibility(View.VISIBLE);
        refreshScore();
        homeLogo.setImageURI(roomDetails.match_info.home_logo);
        visitingLogo.setImageURI(roomDetails.match_info.visiting_logo);
        homeNameText.setText(roomDetails.match_info.home_name==null?"":roomDetails.match_info.home_name);
        visitingNameText.setText(roomDetails.match_info.visiting_name==null?"":roomDetails.match_info.visiting_name);
    }
    /***
     * 刷新比分
     */
    public void refreshScore(){
        // Uses the same guard as refreshMatchInfo because bus events call this method on its own.
        // The live score comes from MatchScoreManager by score_id.
        if(roomDetails==null||roomDetails.match_info==null||(roomDetails.match_info.home_logo==null&&roomDetails.match_info.visiting_name==null)){
            matchView.setVisibility(View.GONE);
            return;
        }
        MatchScore matchScore=MatchScoreManager.getInstance().getScore(roomDetails.match_info.score_id);
        boolean isShowScore=SharedPrefs.getInstance().getBoolean("SP_IS_SHOW_SCORE",false);
        // The score text appears only when a score exists and SP_IS_SHOW_SCORE is on (default
        // false). For example, 2 and 1 give "2  :  1" on a transparent background; otherwise the
        // text is blank over the vs icon.
        if(matchScore!=null&&isShowScore){
            scoreText.setText(matchScore.home_score+"  :  "+matchScore.visit_score);
            scoreText.setBackgroundColor(Color.TRANSPARENT);
        }else{
            scoreText.setText("");
            scoreText.setBackgroundResource(R.mipmap.icon_vs);
        }
    }

    /***
     * 初始化主播列表
     */
    public void initAnchorList(){
        LinearLayoutManager layoutManager=new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // stackFromEnd packs the anchor avatars against the right end of the horizontal list.
        layoutManager.setStackFromEnd(true);

        anchorRecycler.setLayoutManager(layoutManager);
        anchorRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // With up to two items, each item gets a 5dp gap on its right. With three or more,
                // every item except position 2 gets a −5dp right offset, so neighbouring avatars
                // overlap by 5dp. For example, with three items, items 0 and 1 overlap their
                // right-hand neighbour.
                if (parent.getAdapter().getItemCount() <= 2) {
                    outRect.right = DensityUtil.dp2px(LiveDetailsActivity.this, 5);
                } else {
                    if (parent.getChildLayoutPosition(view) != 2)
                        outRect.right = -DensityUtil.dp2px(LiveDetailsActivity.this, 5);
                }
            }
        });
        anchorRecycler.addItemDecoration(new SpacesItemDecoration(DensityUtil.dp2px(this,0),0));
        AnchorAdapter adapter=new AnchorAdapter();
        adapter.setSelectable(false);
        anchorRecycler.setAdapter(adapter);

        //点击主播列表，弹出主播选择框
        final GestureDetector tapDetector=new GestureDetector(this,new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                showSelectAnchorDialog();
                return true;
            }
        });
        anchorRecycler.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener(){
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                tapDetector.onTouchEvent(e);
                return false;
            }
        });
    }

    /***
     * 在主播列表下方显示本场比赛的主播，选中后进入该主播的直播间
     */
    public void showSelectAnchorDialog(){
        // Does nothing until the match anchor list has loaded.
        if(roomDetails==null||roomDetails.match_info==null||roomDetails.match_info.list==null)
            return;
        int[] location=new int[2];
        anchorRecycler.getLocationOnScreen(location);
        // The popup's x is the list's screen left + its width − 150dp, and its y is the list's
        // bottom edge. For example, left 200px, width 400px and density 2 give x = 200 + 400 − 300
        // = 300. Choosing an anchor opens that anchor's room with no LiveInfo.
        SelectAnchorDialog.create(roomDetails.match_info.list,
                location[0]+anchorRecycler.getWidth()-DensityUtil.dp2px(this,150),location[1]+anchorRecycler.getHeight(),
                new SelectAnchorDialog.AnchorSelectListener() {
                    @Override
                    public void onAnchorSelected(LiveUser anchor) {
                        start(LiveDetailsActivity.this,anchor.room_num,null);
                    }
                }).show(getSupportFragmentManager(),"SelectAnchorDialog");
    }
    /***
     * 刷新房间的相关数据
     */
    public void refreshRoomInfo(){
        // With no room data, the anchor block and the title are cleared.
        if(roomDetails==null||roomDetails.room_info==null){
            anchorLayout.setVisibility(View.GONE);
            titleText.setText("");
            return;
        }
        // Builds "count 粉丝:follow" once and shares it between the controller overlay and the
        // header line. The line below builds visitorsText with its own spacing.
        String nums=roomDetails.room_info.count+" 粉丝:"+roomDetails.room_info.follow;
        mediaController.setAnchorInfo(roomDetails.room_info.head_pic,roomDetails.room_info.nickname,nums);

        otherInfoText.setText(nums);
        titleText.setText(roomDetails.room_info.title==null?"":roomDetails.room_info.title);

        anchorLayout.setVisibility(View.VISIBLE);

        anchorHead.setImageURI(roomDetails.room_info.head_pic);
        anchorNameText.setText(roomDetails.room_info.nickname==null?"":roomDetails.room_info.nickname);
        visitorsText.setText(""+roomDetails.room_info.count+"  粉丝:"+roomDetails.room_info.follow);
        // The follow label and background follow isFollowed, not the server's follower count.
        if(isFollowed){
            followText.setText("已关注");
            followText.setBackgroundResource(R.drawable.shape_rect_gray_r50);
        }else{
            followText.setText("＋关注");
            followText.setBackgroundResource(R.drawable.shape_rect_color_accent_r50);
        }

        //做主播列表显示
        if(roomDetails.match_info==null||roomDetails.match_info.list==null||roomDetails.match_info.list.size()==0){
            anchorLayout.setVisibility(View.GONE);

        }else{
            anchorLayout.setVisibility(View.VISIBLE);
            ((AnchorAdapter)anchorRecycler.getAdapter()).setData(roomDetails.match_info.list);
        }
        // The adapter is refreshed even when the list was not replaced.
        anchorRecycler.getAdapter().notifyDataSetChanged();
    }

    /***
     * 初始化礼物展示的View及其动画
     */
    public void initGiftView(){
        // The strip is positioned for the current screen mode before the adapter supplies item
        // views, animators and a fixed 4200 display duration per gift.
        updateGiftLayout();
        giftLayout.setAdapter(new GiftPlayLayout.GiftPlayAdapter() {
            @Override
            public View getView(Object msg, View view) {
                // Views are recycled. The number stroke is styled only when a view is inflated,
                // while the texts and the image are bound again on every call.
                if(view==null){
                    view= LayoutInflater.from(LiveDetailsActivity.this).inflate(R.layout.item_activity_list_details_gift,null);
                    StrokeTextView tvNum=view.findViewById(R.id.tvNum);
                    tvNum.setColorStroke(getResources().getColor(R.color.colorAccent));
                    tvNum.setStrokeWdith(DensityUtil.dp2px(LiveDetailsActivity.this,1));

                }

                TextView tvNum=view.findViewById(R.id.tvNum);
                TextView tvGiftName=view.findViewById(R.id.tvGiftName);
                TextView tvName=view.findViewById(R.id.tvName);
                SimpleDraweeView ivGift=view.findViewById(R.id.ivGift);

                ImMessage message=(ImMessage)msg;

                // ImMessage.num is a string, so a merged combo from addGiftMessage shows, for
                // example, "x5".
                tvNum.setText("x"+message.num);
                tvGiftName.setText("送出 "+message.title);
                tvName.setText(message.nickname==null?"":message.nickname);

                ImageUtil.loadImage(ivGift,message.gift_url,true);
                return view;
            }

            @Override
            public Animator getEnterAnimator(View view) {

                View entry=view.findViewById(R.id.rlGift);

                // Entry: the row grows from 0 to 43dp while its content is held at −230dp for 200,
                // then slides from −230dp to 15dp over 600. The slide starts only after the height
                // has opened.
                ObjectAnimator heightPro= ObjectAnimator.ofInt(view,new LayoutHeightProperty("height"),new int[]{0,DensityUtil.dp2px(LiveDetailsActivity.this,43)});
                heightPro.setDuration(200);
                ObjectAnimator offscreenPro= ObjectAnimator.ofFloat(entry,"X",new float[]{-DensityUtil.dp2px(LiveDetailsActivity.this,230),-DensityUtil.dp2px(LiveDetailsActivity.this,230)});
                offscreenPro.setDuration(200);

                ObjectAnimator xPro= ObjectAnimator.ofFloat(entry,"X",new float[]{-DensityUtil.dp2px(LiveDetailsActivity.this,230),DensityUtil.dp2px(LiveDetailsActivity.this,15)});
                xPro.setDuration(600);

                AnimatorSet animatorSet=new AnimatorSet();
                animatorSet.play(heightPro).with(offscreenPro).before(xPro);
                return animatorSet;
            }

            @Override
            public Animator getExitAnimator(View view) {

                View entry=view.findViewById(R.id.rlGift);

                // The same three animators as the entry, reversed.
                ObjectAnimator heightPro= ObjectAnimator.ofInt(view,new LayoutHeightProperty("height"),new int[]{DensityUtil.dp2px(LiveDetailsActivity.this,43),0});
                heightPro.setDuration(200);
                ObjectAnimator offscreenPro= ObjectAnimator.ofFloat(entry,"X",new float[]{-DensityUtil.dp2px(LiveDetailsActivity.this,230),-DensityUtil.dp2px(LiveDetailsActivity.this,230)});
                offscreenPro.setDuration(200);

                ObjectAnimator xPro= ObjectAnimator.ofFloat(entry,"X",new float[]{DensityUtil.dp2px(LiveDetailsActivity.this,15),-DensityUtil.dp2px(LiveDetailsActivity.this,230)});
                xPro.setDuration(600);

                AnimatorSet animatorSet=new AnimatorSet();
                // Exit: the slide back to −230dp runs first for 600. Then the hold and the height
                // collapse to 0 run together for 200, because both before() calls hang off xPro.
                animatorSet.play(xPro).before(offscreenPro).before(heightPro);
                return animatorSet;
            }

            @Override
            public int getDuration(Object msg) {
                return 4200;
            }
        });
    }

    // 根据是否全屏调整礼物布局位置
    public void updateGiftLayout(){

        // Fullscreen pins the strip 40dp above the bottom. Portrait places it just below the 16:9
        // player.
        if(mediaController.isFullScreen){
            if(fullscreenLayoutParams==null){
                fullscreenLayoutParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                //全屏时候距离底部的距离
                fullscreenLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
                fullscreenLayoutParams.setMargins(0,0,0,DensityUtil.dp2px(this,40));
            }
            giftLayout.setLayoutParams(fullscreenLayoutParams);

            giftLayout.setVisibility(View.VISIBLE);
        }else{
            if(normalLayoutParams==null){
                normalLayoutParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                //竖屏时候距离播放窗口顶部的距离
                int giftTopMargin=DensityUtil.getScreenWidth(this)/16*9+DensityUtil.dp2px(this,55);
                normalLayoutParams.setMargins(0,giftTopMargin,0,0);
            }
            giftLayout.setLayoutParams(normalLayoutParams);
            //竖屏模式下，只有在聊天页才显示礼物
            if(viewPager!=null&&viewPager.getCurrentItem()!=0)
                giftLayout.setVisibility(View.GONE);
            else
                giftLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void adjustVideoLayout() {
        super.adjustVideoLayout();
        // Keeps the player container at 16:9 of the screen width. The integer division truncates,
        // so 1080px wide gives 67*9 = 603px tall.
        LinearLayout.LayoutParams videoLayoutParams=(LinearLayout.LayoutParams) videoContainer.getLayoutParams();
        videoLayoutParams.width=DensityUtil.getScreenWidth(this);
        videoLayoutParams.height=videoLayoutParams.width/16*9;
        videoContainer.setLayoutParams(videoLayoutParams);
    }

    public void initTabs(){
        tabStrip.setTextColor(getResources().getColor(R.color.textcolor1));
        tabStrip.setSelectedTextColor(getResources().getColor(R.color.colorAccent));
        tabStrip.setTextSize(14);
        tabStrip.setUnderlineVisible(false);
        tabStrip.setIndicatorVisible(true);
        // Tabs share the screen width minus 75dp.
        tabStrip.setFixedWidth(true, DensityUtil.getScreenWidth(this) - DensityUtil.dp2px(this, 75));
        tabStrip.setIndicatorHeight(DensityUtil.dp2px(this,3));
        tabStrip.setIndicatorWidth(DensityUtil.dp2px(this,16));
        tabStrip.setIndicatorColor(getResources().getColor(R.color.colorAccent));

        tabStrip.setOnSetTextListener(new PagerTabView.OnSetTextListener<String>() {
            @Override
            public CharSequence getTabText(String t) {
                return t;
            }
        });

        tabStrip.setData(tabTitles);
    }

    public void  startLockTimer(){
        // The previous timer is stopped first so that onNewIntent's loadData never leaves two
        // timers running.
        if(lockTimer!=null)
            lockTimer.stop();
        lockTimer=new LockTimer();
        lockTimer.setOnTimeListener(new LockTimer.OnTimeListener() {
            @Override
            public void onTime(long time) {
                Log.e("locktime","TASK_LOCOK_TIME_"+time);
                // Once the elapsed value passes 300000, the report is sent once and the timer
                // stops, so the same room never reports twice.
                if(time>300000){
                    reportLockTimeout();
                    if(lockTimer!=null)
                        lockTimer.stop();

                }
            }
        });
        lockTimer.start();
    }

    @Override
    public void shareRoom() {
        // Sharing needs the room URL. Without one, nothing happens, not even the onShared
        // callback.
        if(roomDetails != null && roomDetails.room_info != null && roomDetails.room_info.url != null){
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_TEXT, roomDetails.room_info.url);
            intent.setType("text/plain");
            //启动分享
            intent.setAction(Intent.ACTION_SEND);
            startActivity(intent);

            onShared();

            //复制到剪贴板
            try {
                // The URL is also put on the clipboard. Any failure here is swallowed so that the
                // share already started is unaffected.
                ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clip.setPrimaryClip(ClipData.newPlainText("KanqiubaShareUrl", roomDetails.room_info.url));
            }catch (Exception e){

            }
        }
    }

    /***
     *  播放器专用，配置等
     */
    public void setupPlayer(){
        mediaController.show();
        // The player manager is a singleton, so every loadData points it back at this activity's
        // video, controller and progress views and replaces its listeners.
        final VideoPlayerManager playerManager=VideoPlayerManager.getInstance();
        playerManager.setMediaController(this.mediaController);
        playerManager.setVideoView(this.videoView);
        playerManager.setProgressView(this.videoProgress);

        videoView.setMediaController(mediaController);
        videoView.setLockView(this.lockCheckBox);

        // Any playback error switches to the absent panel. In picture-in-picture the small window
        // would show nothing, so the activity finishes. Returning true marks the error as handled.
        playerManager.setOnErrorListener(new NELivePlayer.OnErrorListener() {
            @Override
            public boolean onError(NELivePlayer player, int what, int extra) {
                // 播放失败
                showNotAnchorView(true);
                if(isInPip){
                    showToast("视频播放中断，将关闭小窗");
                    finish();
                }
                return true;
            }
        });

        // A finished stream is treated like an error: the absent panel is shown and a PiP window
        // is closed.
        playerManager.setOnCompletionListener(new NELivePlayer.OnCompletionListener() {
            @Override
            public void onCompletion(NELivePlayer neLivePlayer) {
                showNotAnchorView(true);
                if(isInPip){
                    showToast("视频播放中断，将关闭小窗");
                    finish();
                }
            }
        });

        mediaController.setHiddenListener(new NEMediaController.HiddenListener() {
            @Override
            public void onHidden() {

                // The lock icon is hidden with the controller only in fullscreen and only when not
                // locked. The title bar is hidden only while playing locally; while casting it
                // stays visible because the casting panel lives there.
                if(mediaController.isFullScreen&&!lockCheckBox.isChecked())
                    videoView.hideLockView();
                if(!isCasting&&playerManager.isPlaying())
                    videoTitleLayout.setVisibility(View.GONE);
            }
        });

        mediaController.setShowListener(new NEMediaController.ShowListener() {
            @Override
            public void onShown() {
                if(mediaController.isFullScreen){
                    videoView.showLockView();
                }

                // The title bar always returns with the controller.
                videoTitleLayout.setVisibility(View.VISIBLE);
            }
        });

        //控制器全屏
        mediaController.setOnFullScreenListener(new NEMediaController.OnFullScreenListener() {
            @Override
            public void onFullScreen(boolean full) {
                // The layout is switched before the controller's own state, so the controller
                // redraws against the new size.
                applyFullscreen(full);
                mediaController.setFullScreenState(full);
            }
        });

        //点击控制器弹幕栏时输入弹幕
        mediaController.setOnSendBarrageListener(new NEMediaController.OnSendBarrageListener() {
            @Override
            public void onSendBarrage() {
                // The barrage entry in the controller opens the same comment dialog used for chat,
                // with a barrage hint.
                sendComment("发表有趣言论");
            }
        });
        //点击控制器清晰度，跳出清晰度选择切换
        mediaController.setSwitchLineLitener(new NEMediaController.OnSwitchLineListener() {
            @Override
            public void onSwitchLine() {
                showClarityDialog();
                mediaController.hide();
            }
        });

        mediaController.setOnGiftOnClickListener(new View.OnClickListener() {
            //点击礼物按钮时显示礼物界面
            @Override
            public void onClick(View v) {
                mediaController.hide();
                // The gift dialog's click callback leaves fullscreen. The strip is lifted to 150dp
                // while the dialog is open and dropped back to 40dp on dismiss. Because these
                // edits go to the attached params object, they also change the cached fullscreen
                // params.
                new GiftDialogBuilder(LiveDetailsActivity.this)
                        .show(LiveDetailsActivity.this,roomNum,true
                                ,new GiftDialog.OnGiftClickListener(){
                                    @Override
                                    public boolean onClick(View view) {
                                        mediaController.exitFullScreen();
                                        return true;
                                    }
                                },new GiftDialog.OnGiftDismissListener() {
                                    @Override
                                    public void onDismiss() {
                                        RelativeLayout.LayoutParams giftParams=(RelativeLayout.LayoutParams)giftLayout.getLayoutParams();
                                        giftParams.setMargins(0,0,0,DensityUtil.dp2px(LiveDetailsActivity.this,40));
                                        giftLayout.setLayoutParams(giftParams);
                                    }
                                });

                RelativeLayout.LayoutParams giftParams=(RelativeLayout.LayoutParams)giftLayout.getLayoutParams();
                giftParams.setMargins(0,0,0,DensityUtil.dp2px(LiveDetailsActivity.this,150));
                giftLayout.setLayoutParams(giftParams);
            }
        });

        // Initial state for a live stream: no seeking, portrait controls, gift button hidden,
        // barrage on.
        mediaController.setSeekEnabled(false);
        mediaController.setFullScreenState(false);
        switchLineText.setText(currentClarity);
        mediaController.setClarity(false, currentClarity);
        mediaController.setPortraitControlsVisible(true);
        mediaController.setLandscapeControlsVisible(false);

        mediaController.setGiftButtonVisible(false);
        mediaController.setBarrageEnabled(true);

        // The draggable control returns to the portrait bar at index 1 in case a previous room
        // left it in the landscape bar.
        if(mediaController.movableView.getParent()==mediaController.landscapeBar) {
            mediaController.landscapeBar.removeView(mediaController.movableView);
            mediaController.portraitBar.addView(mediaController.movableView,1);
        }
    }

    /***
     * 【播放】播放选定的清晰度
     */
    public void playSelectedClarity(){
        // Nothing plays until room details exist.
        if(roomDetails == null || roomDetails.room_info == null){
            return;
        }
        String url=null;
        // Picks the URL by currentClarity's position in clarityNames. If currentClarity matches
        // neither entry, url stays null and play is still called with it.
        if(clarityNames.get(0).equals(currentClarity)) {
            url = roomDetails.room_info.flv_hd;
        }
        else if(clarityNames.get(1).equals(currentClarity)) {
            url = roomDetails.room_info.flv_sd;
        }
        mediaController.show();
        VideoPlayerManager.getInstance().play(this,url);
    }

    /***
     * 进入或退出全屏时的相关处理：
     *  隐藏数据布局，视频切屏，切换控制器。。。
     * @param fullscreen
     */
    public void applyFullscreen(boolean fullscreen) {
        if (fullscreen) {
            // The tabs are hidden so that the video container can fill the screen.
            dataView.setVisibility(View.GONE);

            LinearLayout.LayoutParams videoLayoutParams=(LinearLayout.LayoutParams) videoContainer.getLayoutParams();
            videoLayoutParams.width=ViewGroup.LayoutParams.MATCH_PARENT;
            videoLayoutParams.height=ViewGroup.LayoutParams.MATCH_PARENT;
            videoContainer.setLayoutParams(videoLayoutParams);

            videoView.isFullScreen = true;
            // Only landscape or square video rotates the screen. A taller-than-wide stream stays
            // in portrait while filling the screen.
            if(VideoPlayerManager.getInstance().videoWidth >= VideoPlayerManager.getInstance().videoHeight){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            videoView.showLockView();
            // Immersive sticky flags keep the navigation and status bars hidden after the user
            // swipes them in.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            otherInfoText.setVisibility(View.VISIBLE);

            mediaController.setPortraitControlsVisible(false);
            mediaController.setLandscapeControlsVisible(true);
            mediaController.setGiftButtonVisible(true);

            // The draggable control moves into the landscape bar at index 0. It comes back to
            // index 1 in the portrait bar on exit.
            if(mediaController.movableView.getParent()==mediaController.portraitBar){
                mediaController.portraitBar.removeView(mediaController.movableView);
                mediaController.landscapeBar.addView(mediaController.movableView,0);
            }
        } else {
            // Back to 16:9 of the current width, recomputed rather than cached, because the width
            // may change after rotating.
            LinearLayout.LayoutParams videoLayoutParams=(LinearLayout.LayoutParams) videoContainer.getLayoutParams();
            videoLayoutParams.width=DensityUtil.getScreenWidth(this);
            videoLayoutParams.height=videoLayoutParams.width/16*9;
            videoContainer.setLayoutParams(videoLayoutParams);

            dataView.setVisibility(View.VISIBLE);

            videoView.isFullScreen = false;

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            // Unlocks the screen lock before hiding it, so a lock set in fullscreen does not carry
            // over into portrait.
            videoView.setLock(false);

            videoView.hideLockView();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // The chat page is refreshed after returning from fullscreen.
            if(fragments != null &&fragments.get(0) != null && fragments.get(0) instanceof LiveChatFragment)
                ((LiveChatFragment)fragments.get(0)).refresh();

            otherInfoText.setVisibility(View.GONE);

            mediaController.setPortraitControlsVisible(true);
            mediaController.setLandscapeControlsVisible(false);
            mediaController.setGiftButtonVisible(false);

            if(mediaController.movableView.getParent()==mediaController.landscapeBar) {
                mediaController.landscapeBar.removeView(mediaController.movableView);
                mediaController.portraitBar.addView(mediaController.movableView,1);
            }
        }

        // The gift strip is repositioned for the new mode, and the controller is shown again so
        // that it redraws its bars.
        updateGiftLayout();

        //刷新控制器视图
        mediaController.show();
    }

    /***
     * 弹出评论输入框，发送聊天消息。
     * @param editTitle
     */
    public void sendComment(String editTitle){
        if (!UserManager.isLogin()) {
            // Not logged in: needLogin handles the prompt, and no dialog opens.
            needLogin();
        }else{
            final InputCommentDialog dialog = new InputCommentDialog();

            dialog.setHint(editTitle);
            dialog.setOnCommentSendListener(new InputCommentDialog.OnCommentSendListener() {
                @Override
                public void onCommentSend(String comment) {
                    if (UserManager.getUser() != null) {
                        // Throttle stored in preferences, so it spans rooms and restarts. For
                        // example, a send 7 seconds after the last stored one is rejected and the
                        // dialog stays open. The time is stored only after a send passes.
                        long time = SharedPrefs.getInstance().getLong("SP_SEND_CHAT_ROOM_TIME",0L);
                        if (System.currentTimeMillis() - time < 10 * 1000) {
                            showToast("发言频率过快,两次发言时间间隔不少于10秒");
                            return;
                        }
                        SharedPrefs.getInstance().putLong("SP_SEND_CHAT_ROOM_TIME",System.currentTimeMillis()).apply();
                        String text = comment;
                        // Trims the ends and collapses runs of CR or LF. For example, "
                        // hi\n\n\nthere " becomes "hi\nthere". On an exception, the text processed
                        // so far is sent.
                        try {
                            text = text.trim();
                            text = text.replaceAll("\r+", "\r");
                            text = text.replaceAll("\n+", "\n");
                        }catch(Exception e){
                            // 处理失败时发送已处理的部分
                        }
                        // Type "2" is the same type the receiver shows as barrage.
                        sendImMessage("2", text);

                        dialog.closeDialog();
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "inputCommentDialog");
        }
    }

    public boolean showPipDialogIfNeeded(){
        // Returns true only on the first call ever, after it has shown the dialog. Every later
        // call returns false, so callers go straight to tryEnterPip.
        final boolean dialogShown=SharedPrefs.getInstance().getBoolean("SP_IS_SHOW_PIP_DIALOG",false);
        if(dialogShown){
            return !dialogShown;
        }
        else{
            // The flag is saved before the dialog appears, so the dialog never shows again even if
            // it is dismissed without a choice.
            SharedPrefs.getInstance().putBoolean("SP_IS_SHOW_PIP_DIALOG",true).apply();
            CommonDialog.CommonDialogBuilder builder = new CommonDialog.CommonDialogBuilder(this);
            builder.setTitle("是否开启窗口模式播放");
            builder.setMessage("可在设置页面打开或者关闭");
            builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // Both buttons save the choice to SP_IS_PIP and then run the same exit path as
                    // the back key, now with that preference applied.
                    SharedPrefs.getInstance().putBoolean("SP_IS_PIP",false).apply();
                    boolean isPip=tryEnterPip();
                    notifyMainActivity();
                    if(!isPip)
                        finish();
                }
            });

            builder.setPositiveButton("开启", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    SharedPrefs.getInstance().putBoolean("SP_IS_PIP",true).apply();
                    boolean isPip=tryEnterPip();
                    notifyMainActivity();
                    if(!isPip)
                        finish();
                }
            });

            builder.create().show();
            return true;
        }
    }

    public boolean tryEnterPip(){
        // With window mode off, this returns false without finishing, and the caller finishes
        // instead.
        if(!SharedPrefs.getInstance().getBoolean("SP_IS_PIP",false)){
            return false;
        }
        // On O and above, system picture-in-picture is used, but only while playing locally.
        // Casting or a paused player skips it.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O&&VideoPlayerManager.getInstance().isPlaying()&&!isCasting) {
            //进入画中画模式，android 8.0以后才支持。
            AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            // The app op is checked instead of trusting the API, because the user can deny
            // picture-in-picture per app. A denied op returns false without finishing.
            int mode = appOpsManager.checkOpNoThrow( AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    Binder.getCallingUid(), getPackageName());
            //画中画权限未被禁止时才能使用画中画模式
            if(mode != AppOpsManager.MODE_IGNORED && mode != AppOpsManager.MODE_ERRORED){
                PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                // A 16:9 window matches the player's portrait frame.
                builder.setAspectRatio(new Rational(16, 9));
                enterPictureInPictureMode(builder.build());
                return true;
            }
            return false;
        }else if(VideoPlayerManager.canShowFloatWindow() && VideoPlayerManager.getInstance().isPlaying() && !isCasting) {

            // Below O, the floating-window service replaces picture-in-picture. If it starts, this
            // activity finishes and the service carries the room on.
            if (PipService.start(this, roomNum)) {
                finish();
                return true;
            }
        }

        // Every other path finishes the activity and reports that no window mode was entered.
        finish();
        return false;

    }

    public void showClarityDialog(){
        // The list dialog matches the current screen mode.
        VideoClarityListDialog dialog=new VideoClarityListDialog();
        dialog.setFullScreen(mediaController.isFullScreen);
        dialog.setCallback(new BaseListDialogFragment.ListDialogCallback() {
            @Override
            public int getItemCount() {
                return clarityNames.size();
            }

            @Override
            public CharSequence getItemText(int position) {
                return clarityNames.get(position);
            }

            @Override
            public void onClick(int position) {
                // Choosing a clarity restarts playback with that URL immediately, even when the
                // same clarity is chosen again.
                currentClarity=clarityNames.get(position);
                playSelectedClarity();
                switchLineText.setText(currentClarity);
            }

            @Override
            public boolean isSelected(int position) {
                // The current clarity is matched by name.
                return clarityNames.get(position).equals(currentClarity);
            }

            @Override
            public void onDismiss() {

            }
        });
        dialog.show(getSupportFragmentManager(),"VideoClarityListDialog");
    }

    /***
     *   DLNA(数字生活网络联盟) 投屏界面切换
     *
     * @param casting
     */
    public void updateCastingUi(boolean casting){
        if(casting){
            // Casting mode hides the player and title tools and shows the Wi-Fi name, the device
            // name and the clarity in their place.
            wifiText.setText(NetworkUtil.getWifiName(this));

            if(castDevice!=null){
                dlnaDeviceText.setText(castDevice.getFriendlyName()==null?"":castDevice.getFriendlyName());
            }else{
                dlnaDeviceText.setText("");
            }

            clarityText.setText(currentClarity);

            videoTitleLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.GONE);
            titleToolsLayout.setVisibility(View.GONE);

            dlnaLayout.setVisibility(View.VISIBLE);
        }else{
            // When casting ends, the title bar takes the controller's current visibility, so it
            // reappears only if the controller is showing.
            videoTitleLayout.setVisibility(mediaController.getVisibility());
            videoLayout.setVisibility(View.VISIBLE);
            titleToolsLayout.setVisibility(View.VISIBLE);

            dlnaLayout.setVisibility(View.GONE);
        }
    }

    public void startCasting(final String url){
        // Local playback is paused before casting so that audio does not play on both devices.
        isCasting=true;
        VideoPlayerManager.getInstance().pause();
        castDevice=DlnaManager.getInstance().getSelectedDevice();

        updateCastingUi(true);

        dlnaController =new DlnaController();


        // The DLNA play call runs off the UI thread. Its result is posted back, and a failure
        // shows a toast and runs stopCasting to restore local playback.
        new Thread(){
            @Override
            public void run() {
                final boolean played = dlnaController.play(castDevice, url);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!played){
                            showToast("连接设备失败");
                            stopCasting();
                        }
                    }
                });
            }
        }.start();
    }

    public void stopCasting(){
        // The manager is pointed back at this activity's views before resuming, because a search
        // or casting dialog may have left it elsewhere.
        isCasting=false;
        updateCastingUi(false);

        VideoPlayerManager.getInstance().setMediaController(mediaController);
        VideoPlayerManager.getInstance().setVideoView(videoView);
        VideoPlayerManager.getInstance().setProgressView(videoProgress);
        VideoPlayerManager.getInstance().resume();
    }

    public static void startNewTask(Context context,String roomNum,LiveInfo liveInfo){
        Intent intent=new Intent(context,LiveDetailsActivity.class);
        intent.putExtra("room_num",roomNum);
        intent.putExtra("liveInfo",liveInfo);
        // NEW_TASK lets a non-activity context such as a service start the room. start() below
        // runs in the caller's task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void start(Context context,String roomNum,LiveInfo liveInfo){
        Intent intent=new Intent(context,LiveDetailsActivity.class);
        intent.putExtra("room_num",roomNum);
        intent.putExtra("liveInfo",liveInfo);
        context.startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Back leaves fullscreen first and consumes the key.
            if(mediaController.isFullScreen){
                mediaController.exitFullScreen();
                return true;
            }else{
                // When PiP or the floating window was entered, the key is consumed. Otherwise it
                // falls through to super, which finishes if tryEnterPip has not already done so.
                // When the one-time dialog opens, the key is also consumed.
                if(!showPipDialogIfNeeded()) {
                    boolean isPip = tryEnterPip();
                    notifyMainActivity();
                    if (isPip)
                        return true;
                }else{
                    return true;
                }
            }
        }else{
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Counts are fetched on resume only while not followed.
        if(!isFollowed)
            fetchFollowCount();
        isPaused =false;

        giftLayout.resumeAnimation();
        // Below O, returning to the screen marks the floating-window service as no longer running.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            PipService.setRunning(this,false);
        }
        // Only a paused local player is reattached. The controller and progress view are set only
        // if another screen cleared them, but the video view is always reclaimed.
        if(VideoPlayerManager.getInstance().getState() == VideoPlayerManager.STATE_PAUSED && !isCasting){
            if(VideoPlayerManager.getInstance().getMediaController()==null){
                VideoPlayerManager.getInstance().setMediaController(mediaController);
            }
            VideoPlayerManager.getInstance().setVideoView(videoView);
            if(VideoPlayerManager.getInstance().getProgressView()==null){
                VideoPlayerManager.getInstance().setProgressView(videoProgress);
            }

            refreshRoomInfo();

            // The draggable control goes back to the portrait bar, and the landscape controls
            // follow the real fullscreen state.
            if(mediaController.movableView.getParent()==mediaController.landscapeBar) {
                mediaController.landscapeBar.removeView(mediaController.movableView);
                mediaController.portraitBar.addView(mediaController.movableView,1);
            }
            mediaController.setLandscapeControlsVisible(mediaController.isFullScreen);

            VideoPlayerManager.getInstance().resume();

            //刷新控制器视图
            mediaController.show();
            // Reloads the data page on resume when logged in, so that logging in elsewhere shows
            // the data without a new room request.
            if(fragments!=null&&fragments.get(1)!=null&&fragments.get(1) instanceof WebDataFragment&&UserManager.isLogin() && roomDetails != null && roomDetails.match_info != null)
                ((WebDataFragment)fragments.get(1)).loadData(roomDetails.match_info.data_page);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        isPaused =true;
        giftLayout.pauseAnimation();
        // Playback continues while in picture-in-picture or while the floating window runs. In
        // every other case fullscreen is left and the player paused.
        if((Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !isInPictureInPictureMode()) && !PipService.isRunning()){
            if(mediaController.isFullScreen){
                mediaController.exitFullScreen();
            }

            VideoPlayerManager.getInstance().pause();

        }
    }

    /***
     * 注册消息广播
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(messageReceiver==null){
            messageReceiver=new MessageReceiver();
        }
        // Listens for IM messages only between onStart and onStop.
        IntentFilter intentFilter=new IntentFilter(ImService.ACTION_MESSAGE);
        registerReceiver(messageReceiver,intentFilter);
    }

    @Override
    protected void onStop() {
        // On O and above, a stop while in picture-in-picture finishes the activity instead of
        // leaving it in the background.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O&&isInPip){
            finish();
        }
        // The receiver is unregistered and nulled so that onStart creates a fresh one.
        if(messageReceiver!=null){
            unregisterReceiver(messageReceiver);
            messageReceiver=null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Below O, the player survives when the floating window took it over, or when the activity
        // was not paused. On O and above, it is always released.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            if(!PipService.isRunning() && isPaused){
                VideoPlayerManager.getInstance().release();
            }
        }else {
            VideoPlayerManager.getInstance().release();
        }

        EventBus.getDefault().unregister(this);

        // The timer is stopped so that it cannot report after the screen is gone.
        if(lockTimer!=null){
            lockTimer.stop();
        }

        super.onDestroy();
    }

    //画中画模式切换时回调
    @Override
    public void onPictureInPictureModeChanged(boolean isInPipMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPipMode, newConfig);
        // Entering PiP hides tabs, gifts, barrage and controls, and lets the video fill the
        // window. Leaving restores the 16:9 size from the cached screenWidth and shows them again.
        isInPip=isInPipMode;
        if(isInPip){
            dataView.setVisibility(View.GONE);
            giftLayout.setVisibility(View.GONE);
            danmakuView.setVisibility(View.GONE);
            mediaController.hide();

            LinearLayout.LayoutParams videoLayoutParams=(LinearLayout.LayoutParams) videoContainer.getLayoutParams();
            videoLayoutParams.width=ViewGroup.LayoutParams.MATCH_PARENT;
            videoLayoutParams.height=ViewGroup.LayoutParams.MATCH_PARENT;
            videoContainer.setLayoutParams(videoLayoutParams);
        }
        else{
            LinearLayout.LayoutParams videoLayoutParams=(LinearLayout.LayoutParams) videoContainer.getLayoutParams();
            videoLayoutParams.width=screenWidth;
            videoLayoutParams.height=videoLayoutParams.width/16*9;
            videoContainer.setLayoutParams(videoLayoutParams);

            dataView.setVisibility(View.VISIBLE);
            giftLayout.setVisibility(View.VISIBLE);
            danmakuView.setVisibility(View.VISIBLE);
            //刷新控制器视图
            mediaController.show();
        }
    }

    class LivePagerAdapter extends FragmentPagerAdapter {

        public LivePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if(fragments==null)
                fragments = new HashMap<>();

            Fragment fragment=fragments.get(position);
            if(fragment==null) {
                // Each page is seeded with whatever details exist when it is created. Details that
                // arrive later reach it through fetchRoomDetails or the receiver.
                if(position==0) {
                    fragment=new LiveChatFragment();
                    ((LiveChatFragment)fragment).setRoomNum(roomNum);
                    if(roomDetails != null && roomDetails.room_info != null)
                        ((LiveChatFragment)fragment).setAnchorUuid(roomDetails.room_info.uuid);
                    ((LiveChatFragment)fragment).setLiveRoom(true);
                    ((LiveChatFragment) fragment).setLiveDetailsData(roomDetails);
                }else if(position==2) {
                    fragment = new LiveAnchorFragment();
                    if(roomDetails != null && roomDetails.room_info != null){
                        ((LiveAnchorFragment)fragment).setData(roomNum, roomDetails.room_info, roomDetails.math_order);
                        ((LiveAnchorFragment)fragment).setFollowing(isFollowed);
                    }
                }else if(position==1) {
                    fragment = new WebDataFragment();
                    // The data page loads only for a logged-in user.
                    if(roomDetails != null && roomDetails.match_info != null && UserManager.isLogin())
                        ((WebDataFragment)fragment).loadData(roomDetails.match_info.data_page);
                }else if(position==3){
                    fragment = new LiveDetailsOtherLiveFragment();
                    if(roomDetails != null && roomDetails.match_info != null)
                        ((LiveDetailsOtherLiveFragment)fragment).setLiveUsers(roomDetails.match_info.list);
                }

                fragments.put(position,fragment);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return tabTitles.size();
        }

        /**
         * The body is empty, so pages scrolled off are never destroyed by the adapter and stay
         * alive.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public int getItemPosition(Object object) {
            // While the cache is not full, for example right after onNewIntent empties it (0 ≠ 4),
            // every page reports POSITION_NONE and the pager rebuilds all of them.
            if(fragments==null||fragments.size()!=getCount()){
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }
    }
    //接收广播
    class  MessageReceiver extends  BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on message.type. Type "7" is ignored unless it is for this room; types
            // "3", "2" and "6" are handled for whatever room the message names.
            ImMessage message=(ImMessage)intent.getSerializableExtra("message");
            if(message!=null) {
                // Type "7" opens the code dialog with the message's title, image, notice and push
                // type.
                if ("7".equals(message.type)&&roomNum.equals(message.room)) {
                    showWxCodeDialog(message.title, message.img, message.notice, message.push_type);
                } else if ("3".equals(message.type)){
                    // Type "3" carries fresh follower, viewer and ticket counts. They are written
                    // into room_info, then the anchor page, the header and the controller are
                    // redrawn from it.
                    if(roomDetails == null || roomDetails.room_info == null)
                        return;
                    roomDetails.room_info.follow=message.fc;
                    roomDetails.room_info.count=message.Count;
                    roomDetails.room_info.ticket=message.ticket;
                    if(fragments!=null&&fragments.get(2)!=null&&fragments.get(2) instanceof LiveAnchorFragment)
                        ((LiveAnchorFragment)fragments.get(2)).setData(roomNum,roomDetails.room_info,roomDetails.math_order);
                    visitorsText.setText(roomDetails.room_info.count+"  粉丝:"+roomDetails.room_info.follow);

                    String otherInfo=roomDetails.room_info.count+" 粉丝:"+roomDetails.room_info.follow;
                    mediaController.setAnchorInfo(roomDetails.room_info.head_pic,roomDetails.room_info.nickname,otherInfo);
                    otherInfoText.setText(otherInfo);
                }
                else if("2".equals(message.type)){
                    // 弹幕开启时显示消息
                    if(mediaController.getBarrageStatus() == 1) {
                        // Type "2" shows as barrage only while the controller reports barrage
                        // status 1. The flag is true when the sender is the logged-in user.
                        if(UserManager.isLogin()){
                            barrageManager.addBarrage(message.content,UserManager.getUser().uuid.equals(message.uuid));
                        }else {
                            barrageManager.addBarrage(message.content, false);
                        }
                    }
                }else if("6".equals(message.type)){
                    // Type "6" gifts from the logged-in user are skipped here.
                    if(!UserManager.isLogin()||!message.uuid.equals(UserManager.getUser().uuid)) {
                        //处理礼物传送
                        if(giftChatEnabled)
                            addGiftMessage(message);
                    }

                }

            }
        }
    }

    /***
     * 上报观看5分钟
     */
    public void reportLockTimeout(){
        // Reporting needs a logged-in user. Success and failure log the same line.
        if(!UserManager.isLogin()){
            return;
        }
        String uuid= UserManager.getUser().uuid;
        String url = UrlConfig.getBaseUrl()+"look_time/"+uuid;
        HttpManage.request(HttpManage.createApi().lookVideoFiveMinutes(url), this, false, new HttpManage.ResultListener<String>() {
            @Override
            public void success(String data) {
                Log.e("LOCOK_TIME","TASK_LOCOK_TIME_"+"FIVE_MINUTES");
            }

            @Override
            public void error(int code, String message) {
                Log.e("LOCOK_TIME","TASK_LOCOK_TIME_"+"FIVE_MINUTES");
            }
        });
    }


    //************************EvenBus事件，及获取数据展示

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvenBusFollow(EvenbusMessage message){
        // This activity also receives the follow event it posts from followRoom, as well as
        // follows made on other screens.
        if("EVENBUS_FOLLOW_ACTION".equals(message.action)){
            Bundle bundle= (Bundle) message.object;
            String roomNum=bundle.getString("roomNum");
            boolean isFollow=bundle.getBoolean("isFollow");

            // The local roomNum shadows the field, so events for other rooms are ignored.
            if(this.roomNum.equals(roomNum)){
                isFollowed=isFollow;
                if(roomDetails!=null && roomDetails.room_info!=null) {
                    if(isFollow){
                        // Adjusts the count locally instead of refetching. Unfollowing at 0 gives
                        // −1, which is clamped back to 0.
                        roomDetails.room_info.follow++;
                    }else{
                        roomDetails.room_info.follow--;
                        roomDetails.room_info.follow=roomDetails.room_info.follow<0?0:roomDetails.room_info.follow;
                    }
                }
                refreshRoomInfo();
            }
        }else if(MatchScoreManager.SCORE_CHANGE_ACTION.equals(message.action)){
            refreshScore();
        }else if(ImService.ACTION_GIFT_MESSAGE.equals(message.action)){
            try {
                // A clone is passed because addGiftMessage keeps the object in giftMessages and
                // may later rewrite its num and time.
                addGiftMessage(((ImMessage) message.object).clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }else if(NEMediaController.ACTION_GIFT_CHAT_SWITCH.equals(message.action)){
            giftChatEnabled=(boolean)message.object;
            // The controller is refreshed so that it reflects the new gift-chat setting.
            mediaController.refreshGiftChatState();
        }
    }

    //***********************公用 网络请求等

    public void showWxCodeDialog(String title,String img,String notice,String pushType){
        WXCodeDialog dialog=new WXCodeDialog();
        dialog.setData(title,img,notice,pushType);
        // Skipped after state is saved, because showing a dialog fragment then throws.
        if(!getSupportFragmentManager().isStateSaved()){
            dialog.show(getSupportFragmentManager(),null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void addGiftMessage(final ImMessage message){
        if(giftMessages==null)
            giftMessages=new HashMap<>();
        //同一用户同一礼物5秒内连击时合并数量
        if(giftMessages.get((message.uuid+message.gift_id))!=null&&(message.time-giftMessages.get((message.uuid+message.gift_id)).time)<5){
            // Merges a repeat send of the same gift by the same user within 5 seconds: temp is the
            // object already handed to addGift, so its num is raised and updateGift is called. For
            // example, "3" plus "2" gives "5". A non-numeric num leaves only the time updated.
            ImMessage temp = giftMessages.get((message.uuid+message.gift_id));
            temp.time = message.time;
            try {
                temp.num = "" + (Integer.parseInt(temp.num) + Integer.parseInt(message.num));
                giftLayout.updateGift(temp);
            }catch (Exception e){}
        }else{
            // A first send, or one more than 5 seconds after the last, replaces the stored message
            // and starts a new animation.
            giftMessages.put((message.uuid+message.gift_id),message);
            giftLayout.addGift(message);

        }

        //移除超过20秒的记录
        List<String> keysToRemove=new ArrayList<>();
        // Times are in seconds (sendImMessage stores currentTimeMillis/1000), so entries more than
        // 20 seconds old are removed. Keys are collected first so that the map is not changed
        // while it is iterated.
        for(String key:giftMessages.keySet()){
            if(System.currentTimeMillis()/1000 - giftMessages.get(key).time > 20){
                keysToRemove.add(key);
            }
        }
        for(String key:keysToRemove){
            giftMessages.remove(key);
        }
    }
    public void  notifyMainActivity() {
        // Looks up MainActivity in the base class's activity stack and tells it this room closed,
        // if it is still alive.
        MainActivity mainActivity = (MainActivity) activityStack.getActivity(MainActivity.class.getName());
        if (mainActivity != null) {
            mainActivity.onLiveDetailsClosed();
        }
    }

    public void saveLiveInfo(LiveInfo inputInfo){
        LiveInfoDao dao= DaoHelper.getInstance(this).daoSession.getLiveInfoDao();

        // The saveTime stamp is set before saving. The record is inserted when no row exists for
        // its room_num and updated otherwise.
        inputInfo.saveTime=System.currentTimeMillis();
        if(dao.load(inputInfo.room_num)==null) {
            dao.insert(inputInfo);
        }else{
            dao.update(inputInfo);
        }
    }


    // 直播房间及IM配置
    public void fetchRoomDetails(String roomNum){
        // Fetches the room and match details. On success, it fills every existing page, redraws
        // the header and decides between playing and the absent panel.
        String url= UrlConfig.getBaseIP()+"v1/room/"+roomNum+".json";
        HttpManage.request(HttpManage.createApi().getLiveDetailsData(url), this, true,
                new HttpManage.ResultListener<LiveDetailsData>() {
                    @Override
                    public void success(LiveDetailsData liveDetailsData) {
                        LiveDetailsActivity.this.roomDetails=liveDetailsData;
                        if(roomDetails != null && roomDetails.room_info != null) {


                            // Overwrites the fetched counts with the values from the separate
                            // count request, so the two requests cannot disagree on screen.
                            roomDetails.room_info.follow = followCount;
                            roomDetails.room_info.count = "" + viewerCount;

                            // Page 0 is cast to LiveChatFragment, page 1 to WebDataFragment and
                            // page 2 to LiveAnchorFragment, matching the positions built in
                            // getItem.
                            if (fragments != null && fragments.get(0) != null) {
                                ((LiveChatFragment) fragments.get(0)).setLiveDetailsData(roomDetails);
                                ((LiveChatFragment) fragments.get(0)).setAnchorUuid(roomDetails.room_info.uuid);
                            }
                            if (fragments != null && fragments.get(1) != null && UserManager.isLogin() && roomDetails.match_info != null)
                                ((WebDataFragment) fragments.get(1)).loadData(roomDetails.match_info.data_page);
                            if (fragments != null && fragments.get(2) != null)
                                ((LiveAnchorFragment) fragments.get(2)).setData(LiveDetailsActivity.this.roomNum, roomDetails.room_info, roomDetails.math_order);
                        }
                        if(fragments != null && fragments.get(3) != null && roomDetails.match_info != null)
                            ((LiveDetailsOtherLiveFragment)fragments.get(3)).setLiveUsers(roomDetails.match_info.list);


                        refreshMatchInfo();
                        refreshRoomInfo();
                        // The room's LiveInfo is stored locally with a timestamp.
                        saveLiveInfo(liveDetailsData.info);

                        // Only status "0" starts playback and hides the absent panel. Every other
                        // status, and any request error, shows the panel.
                        if(roomDetails!= null && roomDetails.room_info != null && "0".equals(roomDetails.room_info.status)) {
                            playSelectedClarity();
                            showNotAnchorView(false);
                        }else{
                            showNotAnchorView(true);
                        }
                    }

                    @Override
                    public void error(int code, String message) {
                        showNotAnchorView(true);
                    }
                });
    }

    public void fetchRecommendAnchor(String roomNum){
        // On success, it stores the recommendation and redraws the absent panel with it. Errors
        // leave the panel without a card.
        String url=UrlConfig.getBaseUrl()+"v1/rand_anchor/"+roomNum;
        HttpManage.request(HttpManage.createApi().getLiveCloseReCommentData(url), this, false,
                new HttpManage.ResultListener<LiveInfo>() {
                    @Override
                    public void success(LiveInfo info) {
                        recommendInfo=info;
                        showNotAnchorView(true);
                    }

                    @Override
                    public void error(int code, String message) {

                    }
                });
    }
    public void fetchFollowCount(){
        // The uuid is sent only when logged in, so that the reply can say whether this user
        // follows the room.
        String uuid=UserManager.isLogin()?UserManager.getUser().uuid:null;
        String url=UrlConfig.getBaseUrl()+"v1/room_info/"+roomNum;
        HttpManage.request(HttpManage.createApi().getFollowNum(url,uuid), this, false,
                new HttpManage.ResultListener<Map<String, Integer>>() {
                    @Override
                    public void success(Map<String, Integer> map) {
                        // Reads three integer fields from the reply: fc decides isFollowed, and
                        // follow and count update the header.
                        int fc=map.get("fc");
                        followCount=map.get("follow");
                        viewerCount=map.get("count");

                        // When details are already loaded, the new counts are written into them.
                        // Otherwise fetchRoomDetails copies them in later.
                        if(roomDetails != null && roomDetails.room_info != null) {
                            roomDetails.room_info.follow = followCount;
                            roomDetails.room_info.count = "" + viewerCount;
                        }
                        isFollowed=fc!=0;
                        refreshRoomInfo();
                        if(fragments != null && fragments.get(2) != null)
                            ((LiveAnchorFragment)fragments.get(2)).setFollowing(isFollowed);

                    }
                    @Override
                    public void error(int code, String message) {

                    }
                });
    }

    //发表评论及公聊
    public void sendImMessage(final String type, final String content){
        // Sending requires a user. It builds the message from the profile, with the time in
        // seconds.
        if(UserManager.getUser()==null)
            return;
        String uuid=UserManager.getUser().uuid;

        ImMessage msg=new ImMessage();
        msg.type=type;
        msg.content=content;
        msg.uuid=uuid;
        msg.time=System.currentTimeMillis()/1000;
        msg.head_pic= UserManager.getUser().head_pic;
        msg.nickname=UserManager.getUser().nickname;
        if(UserManager.getUser().level_data!=null)
            msg.level_img=UserManager.getUser().level_data.img_2;
        // A local copy is posted on the bus before the request, so it appears at once whatever the
        // server answers. Both callbacks are empty.
        EventBus.getDefault().post(new EvenbusMessage(ImService.ACTION_LOCAL_MESSAGE,msg));

        String url=UrlConfig.getBaseUrl()+"v1/user/send/"+uuid;
        HttpManage.request(HttpManage.createApi().comment_im(url,roomNum,type,content,null,null), this, true,
                new HttpManage.ResultListener<HashMap<String, Object>>() {
            @Override
            public void success(HashMap<String, Object> data) {

            }

            @Override
            public void error(int code, String message) {

            }
        });
    }

    public void followRoom(final boolean isFollow){
        // Follow requests require a login.
        if(!UserManager.isLogin()){
            return;
        }
        String uuid=UserManager.getUser().uuid;
        String url=UrlConfig.getBaseUrl()+"v1/user/follow_room/"+uuid;
        // "1" asks to follow and "2" to unfollow. On success, the follow event is posted so that
        // this screen and others update together. On error, the button is only re-enabled.
        HttpManage.request(HttpManage.createApi().follow(url,roomNum,isFollow?"1":"2"), this, true,
                new HttpManage.ResultListener<String>() {
                    @Override
                    public void success(String data) {
                        followButton.setEnabled(true);

                        Bundle bundle=new Bundle();
                        bundle.putBoolean("isFollow",isFollow);
                        bundle.putString("roomNum",roomNum);
                        EventBus.getDefault().post(new EvenbusMessage("EVENBUS_FOLLOW_ACTION",bundle));

                    }

                    @Override
                    public void error(int code, String message) {
                        followButton.setEnabled(true);

                    }
                });
    }

}
