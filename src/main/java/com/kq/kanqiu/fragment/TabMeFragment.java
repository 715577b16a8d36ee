/*
 * Builds the "me" tab. It shows either a logged-in profile (name, ID, avatar, counters, sex box
 * and sign-in button) or a login/register prompt, above a list of function rows. On resume and on
 * unhide, refreshUserState rebuilds the row list with initFunctions. It then renders through
 * showLoggedIn or showLoggedOut, and both of those end in refreshFunctions. requestUserInfo and
 * signIn write server results into the shared UserManager user and re-render. The appointment
 * count stays current through an AppointmentManager listener and EventBus messages, registered in
 * onCreate and unregistered in onDestroy.
 */
package com.kq.kanqiu.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.kq.kanqiu.R;
import com.kq.kanqiu.activity.FollowActivity;
import com.kq.kanqiu.activity.LiveDetailsActivity;
import com.kq.kanqiu.activity.WebActivity;
import com.kq.kanqiu.activity.user.AppointmentActivity;
import com.kq.kanqiu.activity.user.FeedbackActivity;
import com.kq.kanqiu.activity.user.HistoryActivity;
import com.kq.kanqiu.activity.user.LoginActivity;
import com.kq.kanqiu.activity.user.MyDataActivity;
import com.kq.kanqiu.activity.user.RegisterActivity;
import com.kq.kanqiu.activity.user.SystemSetupActivity;
import com.kq.kanqiu.activity.user.TicketDetailsActivity;
import com.kq.kanqiu.manager.AppointmentManager;
import com.kq.kanqiu.base.BaseFragmnet;
import com.kq.kanqiu.model.EvenbusMessage;
import com.kq.kanqiu.model.UserInfo;
import com.kq.kanqiu.net.HttpManage;
import com.kq.kanqiu.net.UrlConfig;
import com.kq.kanqiu.service.PipService;
import com.kq.kanqiu.util.AppState.SharedPrefs;
import com.kq.kanqiu.util.AppState.UserManager;
import com.kq.kanqiu.util.DensityUtil;
import com.kq.kanqiu.util.NumberFormatUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TabMeFragment extends BaseFragmnet {

    SimpleDraweeView avatarView;

    TextView nicknameText;

    TextView idText;

    TextView followNumText;

    TextView appointmentNumText;

    TextView ticketNumText;

    TextView experienceNumText;

    TextView loginButton;

    TextView registerButton;

    ImageButton signButton;

    CheckBox sexCheckBox;

    Switch pipSwitch;


    View userInfoLayout;

    View loginLayout;

    SimpleDraweeView levelIcon;

    TextView levelText;

    View levelLayout;


    LinearLayout functionContainer;

    View appointmentLayout;

    View followLayout;

    View ticketLayout;

    View experienceLayout;



    /**
     * Created in initData. It supplies the appointment count on demand and reports later changes
     * through the count listener set in initListener.
     */
    AppointmentManager appointmentManager;



    /**
     * Reused across refreshes: initFunctions clears and refills it. Its order decides which row
     * has no divider and where the picture-in-picture row is inserted.
     */
    List<UserFunction> functions;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_tab_me;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so Evenbus receives appointment messages from
        // creation to destruction, not only while the tab is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initView(View view) {
        userInfoLayout = view.findViewById(R.id.rlUserInfo);
        avatarView = view.findViewById(R.id.ivUserHead);
        nicknameText = view.findViewById(R.id.tvUserName);
        idText = view.findViewById(R.id.tvUserId);
        followNumText = view.findViewById(R.id.tvFollowNum);
        appointmentNumText = view.findViewById(R.id.tvAppointmentNum);
        ticketNumText = view.findViewById(R.id.tvTicketNum);
        experienceNumText = view.findViewById(R.id.tvExperienceNum);
        loginLayout = view.findViewById(R.id.llUserLogin);
        loginButton = view.findViewById(R.id.btnLogin);
        registerButton = view.findViewById(R.id.btnRegister);
        levelIcon = view.findViewById(R.id.ivLevel);
        levelText = view.findViewById(R.id.tvLevel);
        levelLayout = view.findViewById(R.id.llLevel);
        sexCheckBox = view.findViewById(R.id.cbSex);
        functionContainer = view.findViewById(R.id.llFunction);
        appointmentLayout = view.findViewById(R.id.llAppointment);
        followLayout = view.findViewById(R.id.llFollow);
        ticketLayout = view.findViewById(R.id.llTicket);
        experienceLayout = view.findViewById(R.id.llExperience);
        signButton = view.findViewById(R.id.ibtnSign);
        pipSwitch = view.findViewById(R.id.switchPip);
    }

    @Override
    public void initData() {
        appointmentManager = new AppointmentManager();
    }

    @Override
    public void initListener() {
        super.initListener();

        // The switch starts from the persisted SP_IS_PIP flag (default false). It is set before
        // the listener is attached, so the initial state does not trigger the write-back below.
        pipSwitch.setChecked(SharedPrefs.getInstance().getBoolean("SP_IS_PIP",false));
        pipSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPrefs.getInstance().putBoolean("SP_IS_PIP",isChecked).save();

                // Turning the switch off also closes PipService and asks activityStack to finish
                // LiveDetailsActivity by class name. Turning it on only stores the flag.
                if (!isChecked) {
                    PipService.close(getActivity(),true);
                    activityStack.finishActivity(LiveDetailsActivity.class.getName());
                }
            }
        });

        appointmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A true result from the base-class needLogin ends the tap here. The same guard
                // fronts the follow, ticket and avatar taps.
                if (needLogin()) {
                    return;
                }
                Intent intent = new Intent(getActivity(),AppointmentActivity.class);
                startActivity(intent);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RegisterActivity.class);
                startActivity(intent);
            }
        });

        followLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (needLogin()) {
                    return;
                }
                Intent intent = new Intent(getActivity(), FollowActivity.class);
                startActivity(intent);
            }
        });

        ticketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (needLogin()) {
                    return;
                }
                Intent intent = new Intent(getActivity(), TicketDetailsActivity.class);
                startActivity(intent);
            }
        });


        experienceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This uses UserManager.needLogin with the activity instead of the base-class
                // guard. After it passes, the user's uuid is appended as the uid query value of
                // the page opened in WebActivity.
                if (UserManager.needLogin(getActivity())) {
                    return;
                }

                WebActivity.start(getActivity(),"http://app.example?uid=" + UserManager.getUser().uuid,"我的等级");
            }
        });

        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while logged out are ignored, and showLoggedOut also hides this button. A
                // qiandao value of 2 means already signed in, the same value onSignInResult writes
                // after a successful sign-in.
                if (!UserManager.isLogin()) {
                    return;
                }

                if (UserManager.getUser().qiandao == 2) {
                    showToast("已经签到过了");
                    return;
                }
                signIn();
            }
        });

        appointmentManager.setCountListener(new AppointmentManager.AppointmentCountListener() {
            @Override
            public void onCountChanged(int count) {
                // The listener may fire before initView or while logged out. The count is written
                // only when the view exists and a user is logged in; otherwise the "-" placeholder
                // stays.
                if (appointmentNumText == null) {
                    return;
                }

                if (!UserManager.isLogin()) {
                    return;
                }

                appointmentNumText.setText(count + "");
            }
        });


        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (needLogin()) {
                    return;
                }
                Intent intent = new Intent(getActivity(), MyDataActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void afterInitView(View view) {

    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUserState();
    }

    /**
     * The rows are rebuilt first because both render paths end in refreshFunctions, which draws
     * the current list. The anchor-only row depends on the login state read here.
     */
    public void refreshUserState() {
        initFunctions();

        if (UserManager.isLogin()) {
            showLoggedIn();
        } else {
            showLoggedOut();
        }
    }

    public void showLoggedOut() {

        // All four counters show "-" while logged out. onCountChanged and Evenbus skip updates in
        // this state, so the dash is not overwritten.
        followNumText.setText("-");
        appointmentNumText.setText("-");

        ticketNumText.setText("-");
        experienceNumText.setText("-");


        avatarView.setImageURI(Uri.parse("res:///" + R.mipmap.icon_default_head));
        followNumText.setText("-");
        appointmentNumText.setText("-");

        userInfoLayout.setVisibility(View.GONE);
        loginLayout.setVisibility(View.VISIBLE);
        signButton.setVisibility(View.GONE);
        refreshFunctions();

        // 点击昵称进入登录界面
        nicknameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        });
    }

    public void showLoggedIn() {

        // A sex value of "1" shows the box checked and "2" shows it unchecked. Any other value,
        // including null, hides it.
        if ("1".equals(UserManager.getUser().sex)) {
            sexCheckBox.setVisibility(View.VISIBLE);
            sexCheckBox.setChecked(true);
        } else if ("2".equals(UserManager.getUser().sex)) {
            sexCheckBox.setVisibility(View.VISIBLE);
            sexCheckBox.setChecked(false);
        } else {
            sexCheckBox.setVisibility(View.GONE);
        }

        userInfoLayout.setVisibility(View.VISIBLE);
        loginLayout.setVisibility(View.GONE);
        signButton.setVisibility(View.VISIBLE);

        // 昵称
        nicknameText.setText(UserManager.getUser().nickname);
        // 会话id
        idText.setText("ID：" + UserManager.getUser().im_id);

        // 头像
        avatarView.setImageURI(UserManager.getUser().head_pic);

        // 关注数量
        followNumText.setText(""+UserManager.getUser().follow);
        // 预约数量
        appointmentNumText.setText(""+appointmentManager.getAppointmentCount(getActivity(),this));

        // 球币数量
        ticketNumText.setText(NumberFormatUtil.format("" + UserManager.getUser().ticket));

        // 经验数量
        experienceNumText.setText(NumberFormatUtil.format(""+UserManager.getUser().exp));

        // The counters above read the shared user. Ticket and exp are formatted by
        // NumberFormatUtil as strings, and the appointment count is asked of appointmentManager
        // with this fragment passed along.
        refreshFunctions();

        // 去掉昵称的登录点击事件
        nicknameText.setOnClickListener(null);
    }


    public void initFunctions() {

        // The list is created once and then cleared on each call, so repeated refreshes on resume
        // and unhide do not accumulate rows.
        if (functions == null) {
            functions = new ArrayList<>();
        }
        functions.clear();

        // Row order is task center, profile, room (logged-in anchors only), history, feedback,
        // settings. Rows with their own listener handle the tap themselves; the others start
        // classz. The bg drawable gives rounded top or bottom corners, and the constructors
        // without bg leave it at 0.
        functions.add(new UserFunction(6, R.mipmap.icon_me_renwu,"任务中心","每日免费领球币",true,null, R.drawable.shape_rect_white_top_r4, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebActivity.start(getActivity(),UrlConfig.getTaskUrl(),"任务中心");
            }
        }));

        functions.add(new UserFunction(1, R.mipmap.icon_me_ziliao,"个人资料",true,MyDataActivity.class, R.drawable.shape_rect_white_top_r4,null));

        // The short-circuit keeps getUser() from being read for the anchor flag when nobody is
        // logged in. The room number is passed to LiveDetailsActivity.start as a string.
        if (UserManager.isLogin() && UserManager.getUser().anchor) {
            functions.add(new UserFunction(5, R.mipmap.icon_me_my_room,"我的房间",true,null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LiveDetailsActivity.start(getActivity(),"" + UserManager.getUser().room,null);
                }
            }));
        }

        functions.add(new UserFunction(2, R.mipmap.icon_me_lishi,"观看历史",false,HistoryActivity.class,null));
        functions.add(new UserFunction(3, R.mipmap.icon_me_fankui,"意见反馈",true, FeedbackActivity.class, R.drawable.shape_rect_white_bottom_r4,null));
        functions.add(new UserFunction(4, R.mipmap.icon_me_shezhi,"设置",false, SystemSetupActivity.class, R.drawable.shape_rect_white_bottom_r4,null));
    }

    
    public void refreshFunctions() {

        // The PIP row comes from the layout inside this container. It is looked up before
        // removeAllViews detaches it, so the same view object can be added back afterwards.
        View pipView = functionContainer.findViewById(R.id.rlPIP);
        functionContainer.removeAllViews();
        for (UserFunction userFunction : functions) {
            // The divider is hidden only when indexOf returns 0. UserFunction does not override
            // equals, so indexOf matches by identity. Example: with 6 rows, rows 2 to 6 get
            // dividers.
            functionContainer.addView(createFunctionView(userFunction,functions.indexOf(userFunction) != 0));
        }

        // Index childCount - 1 puts the PIP row just before the last row, settings. Example: with
        // 5 function rows, it goes in at index 4, between feedback and settings.
        functionContainer.addView(pipView,functionContainer.getChildCount() - 1); // 插入倒数第二行里面
    }

    public View createFunctionView(UserFunction function, boolean isShowDiving) {
        // With a null parent, the item's root layout params are not applied, so a 50dp-high
        // MATCH_PARENT row is set explicitly below.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_me_function,null);
        ImageView ivLogo = view.findViewById(R.id.ivLogo);
        TextView tvText = view.findViewById(R.id.tvText);
        TextView tvTag = view.findViewById(R.id.tvNickName);

        View v = view.findViewById(R.id.viewDiving);
        if (isShowDiving) {
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }

        ivLogo.setImageResource(function.logo);
        tvText.setText(function.name);
        tvTag.setText(function.tag);
        // The row's UserFunction is stored as its view tag. The default click handler reads it
        // back to choose the target activity and the login requirement.
        view.setTag(function);



        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(getActivity(),50.0F)));

        // A bg of 0 means no background was given, so the inflated item keeps its own.
        if (function.bg != 0) {
            view.setBackgroundResource(function.bg);
        }

        // A row without its own listener gets a default one. It runs needLogin only when isLogin
        // is set, then starts classz if one is present.
        if (function.onClickListener == null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserFunction tag = (UserFunction) v.getTag();
                    if (tag.isLogin && needLogin()) {
                        return;
                    }

                    if (tag == null) {
                        return;
                    }

                    if (tag.classz == null) {
                        return;
                    }

                    Intent intent = new Intent(getActivity(), tag.classz);
                    startActivity(intent);
                }
            });
        } else {
            view.setOnClickListener(function.onClickListener);
        }

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the tab is shown again, it re-renders at once from the cached user. requestUserInfo
        // fetches fresh data and re-renders again when the request returns.
        if (!hidden) {
            requestUserInfo();
            refreshUserState();
        }
    }

    /**
     * 获取服务器最新的用户信息
     */
    public void requestUserInfo(){
        // Logged-out users send no request. The user's uuid is the last path segment of the URL.
        if (!UserManager.isLogin()) {
            return;
        }

        String url = UrlConfig.getBaseUrl() + "v1/user/user_info" + "/" +UserManager.getUser().uuid;
        // On success the result is cast to UserInfo and handed to onUserInfoLoaded. On error the
        // screen is re-rendered from the cached user.
        HttpManage.request(
                HttpManage.createApi().getUserInfo(url),
                this,
                false,
                new HttpManage.ResultListener() {
                    @Override
                    public void success(Object data) {
                        onUserInfoLoaded((UserInfo)data);
                    }

                    @Override
                    public void error(int code, String message) {
                        refreshUserState();
                    }
                }
        );
    }

    public void onUserInfoLoaded(UserInfo userInfo) {
        // A null body leaves the stored user untouched. Otherwise the new user replaces the shared
        // one, is persisted, and the screen is re-rendered.
        if (userInfo == null) {
            return;
        }
        UserManager.setUser(userInfo);
        UserManager.save();
        refreshUserState();
    }

    /**
     * 签到
     */
    public void signIn() {
        // The request path is built from the base URL and the user's uuid. The success result is
        // cast to a string map; the click handler has already checked qiandao.
        String url = UrlConfig.getBaseUrl() + "receive" + "/" + UserManager.getUser().uuid + "/qiandao";
        HttpManage.request(
                HttpManage.createApi().receiveTask(url),
                this,
                true,
                new HttpManage.ResultListener() {
                    @Override
                    public void success(Object data) {
                        onSignInResult((Map<String,String>)data);
                    }

                    @Override
                    public void error(int code, String message) {

                    }

                }
        );
    }

    public void onSignInResult(Map<String,String> result) {
        showToast("签到成功");
        // The local user is updated without a re-fetch. Setting qiandao to 2 blocks a second
        // sign-in tap, and continuity_day goes up by one.
        signButton.setImageResource(R.mipmap.icon_qiandao_true);
        UserManager.getUser().qiandao = 2;
        UserManager.getUser().continuity_day ++;
        // The new ticket balance comes from the "ticket" entry, and the user is saved only if it
        // parses. A parse failure is swallowed, but showLoggedIn still re-renders. With a null
        // map, nothing is re-rendered.
        if (result != null) {
            try {
                UserManager.getUser().ticket = Integer.parseInt(result.get("ticket"));
                UserManager.save();
            }catch (Exception e) {
            }
            showLoggedIn();
        }

    }

    /**
     * One row of the function list. The four constructors differ only in which optional fields
     * they set. tag defaults to "", isLogin to false and bg to 0, and classz or onClickListener
     * may be null.
     */
    class UserFunction implements Serializable {
        public int id;
        public int logo;
        public String name;
        /**
         * The activity that the default click handler starts when no onClickListener is given.
         */
        public Class classz;
        public String tag = "";
        /**
         * When true, the default click handler requires login before starting classz.
         */
        public boolean isLogin;
        public View.OnClickListener onClickListener;
        public int bg;

        public UserFunction(int id,int logo,String name,Class classz,View.OnClickListener onClickListener) {
            this.id = id;
            this.logo = logo;
            this.name = name;
            this.classz = classz;
            this.onClickListener = onClickListener;
        }

        public UserFunction(int id,int logo,String name,boolean isLogin,Class classz,View.OnClickListener onClickListener) {
            this.id = id;
            this.logo = logo;
            this.name = name;
            this.isLogin = isLogin;
            this.classz = classz;
            this.onClickListener = onClickListener;
        }

        public UserFunction(int id,int logo,String name,boolean isLogin,Class classz,int bg,View.OnClickListener onClickListener) {
            this.id = id;
            this.logo = logo;
            this.name = name;
            this.isLogin = isLogin;
            this.classz = classz;
            this.bg = bg;
            this.onClickListener = onClickListener;
        }

        public UserFunction(int id,int logo,String name,String tag,boolean isLogin,Class classz,int bg,View.OnClickListener onClickListener) {
            this.id = id;
            this.logo = logo;
            this.name = name;
            this.tag = tag;
            this.isLogin = isLogin;
            this.classz = classz;
            this.bg = bg;
            this.onClickListener = onClickListener;
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Evenbus(EvenbusMessage message){
        // Only appointment add and cancel actions are handled. Delivery is on the main thread, so
        // the text view can be updated directly. Nothing is done if the view isn't built or nobody
        // is logged in.
        if (AppointmentManager.APPOINTMENT_ADD_ACTION.equals(message.action) || AppointmentManager.APPOINTMENT_CANCEL_ACTION.equals(message.action)) {
            if (appointmentNumText == null) {
                return;
            }
            if (!UserManager.isLogin()) {
                return;
            }
            appointmentNumText.setText("" + appointmentManager.getAppointmentCount(getActivity(),this));
        }

    }








}
