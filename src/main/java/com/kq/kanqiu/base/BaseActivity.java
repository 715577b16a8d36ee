/*
 * Base for every screen. onCreate registers the activity in the shared stack, sets the layout and
 * runs the hooks in a fixed order. onDestroy hides the dialog, clears the disposables and
 * unregisters the activity. Each screen is also the NetDisposableInterface passed to
 * HttpManage.request, supplying the disposable container, toasts and login-expired handling.
 * Helpers cover the loading dialog, the login check and reporting a share task.
 */
package com.kq.kanqiu.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.kq.kanqiu.activity.user.LoginActivity;
import com.kq.kanqiu.dialog.LoadingDialog;
import com.kq.kanqiu.net.HttpManage;
import com.kq.kanqiu.net.NetDisposableInterface;
import com.kq.kanqiu.net.UrlConfig;
import com.kq.kanqiu.util.AppState.UserManager;

import io.reactivex.disposables.CompositeDisposable;

/**
 * 界面基类：onCreate 中依次调用 handleIntent、findViews、initViews、initTitle、initData、
 * initListeners、bindData、loadData
 */
public abstract class BaseActivity extends FragmentActivity implements NetDisposableInterface {
    /**
     * One stack for the whole process, so any screen can find or finish another, as
     * ChangePhoneNewActivity does.
     */
    public static final ActivityStack activityStack = new ActivityStack();

    protected LoadingDialog loadingDialog;
    /**
     * Cleared in onDestroy, which disposes of everything added to it while the activity lived.
     */
    CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityStack.push(this);
        // The layout is set before the hooks, so findViewById works inside them.
        setContentView(getLayoutId());
        handleIntent(getIntent());
        findViews();
        initViews();
        initTitle();
        // initData runs before initListeners and loadData, so subclasses such as
        // TicketDetailsActivity can enable refresh here before the first load.
        initData();
        initListeners();
        bindData();
        loadData();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog that is still showing, so it does not outlive the window.
        hideLoading();
        compositeDisposable.clear();
        activityStack.remove(this);
        super.onDestroy();
    }

    protected abstract int getLayoutId();

    protected void handleIntent(Intent intent) {
    }

    protected void findViews() {
    }

    protected void initViews() {
    }

    protected void initTitle() {
    }

    protected void initListeners() {
    }

    protected void initData() {
    }

    protected void bindData() {
    }

    protected void loadData() {
    }

    @Override
    public CompositeDisposable getCompositeDisposable() {
        return compositeDisposable;
    }

    @Override
    public void showLoginExpires() {
        // The saved user is cleared before the login page opens.
        UserManager.logout();
        showToast("登录已过期，请重新登录");
        startActivity(new Intent(this, LoginActivity.class));
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 未登录时提示并打开登录页，返回 true
     */
    public boolean needLogin() {
        return UserManager.needLogin(this);
    }

    protected void showLoading(String message) {
        // Any dialog already showing is dismissed first, so this screen holds at most one loading
        // dialog.
        hideLoading();
        loadingDialog = LoadingDialog.show(this, message, null);
    }

    protected void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 分享后上报分享任务，未登录时不上报
     */
    public void onShared() {
        // Without a login there is no user uuid for the url, so nothing is sent.
        if (!UserManager.isLogin()) {
            return;
        }
        String url = UrlConfig.getBaseUrl() + UrlConfig.TASK_SHARE + UserManager.getUser().uuid;
        HttpManage.request(HttpManage.createApi().taskShare(url), this, false, new HttpManage.ResultListener<String>() {
            @Override
            public void success(String data) {
                Log.e("TASK_SHARE", "success");
            }

            @Override
            public void error(int code, String message) {
                Log.e("TASK_SHARE", "error " + code);
            }
        });
    }

    /**
     * Empty hooks for subclasses to override; the base does nothing.
     */
    public void adjustVideoLayout() {
    }

    public void shareRoom() {
    }
}
