/*
 * Runs the settings screen: logout, cache size and clearing, the installed version name, an about
 * link, a Wi-Fi playback switch and a manual update check. The switch is stored inverted, as a
 * flag for playing on non-Wi-Fi networks. An update check fetches version info and compares its
 * server_version with the installed versionCode. When the server's is newer it shows an
 * UpdateDialog, whose update button hands the APK URL to UpdateApkService and starts that service.
 */
package com.kq.kanqiu.activity.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.kq.kanqiu.R;
import com.kq.kanqiu.base.BaseTitleActivity;
import com.kq.kanqiu.dialog.UpdateDialog;
import com.kq.kanqiu.model.Version;
import com.kq.kanqiu.net.HttpManage;
import com.kq.kanqiu.net.UrlConfig;
import com.kq.kanqiu.service.UpdateApkService;
import com.kq.kanqiu.util.CacheUtil;
import com.kq.kanqiu.util.AppState.SharedPrefs;
import com.kq.kanqiu.util.AppState.UserManager;

public class SystemSetupActivity extends BaseTitleActivity {
    Button logoutButton;
    TextView cacheSizeText;
    TextView versionText;
    Switch wifiPlaySwitch;

    Version latestVersion;//从网络查找到的最新版本信息
    /**
     * Kept so that a check made while the dialog is still visible does not open a second one.
     */
    UpdateDialog updateDialog;//版本提示框

    @Override
    protected void initViews() {
        logoutButton = findViewById(R.id.btnOutLogin);
        cacheSizeText = findViewById(R.id.tvClearCache);
        versionText = findViewById(R.id.tvAppVersion);
        wifiPlaySwitch = findViewById(R.id.switchWifiPlay);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        // Switch on means the stored flag is false. The default false makes the switch start
        // checked, and each toggle writes the negation of isChecked back.
        wifiPlaySwitch.setChecked(!SharedPrefs.getInstance().get("SP_IS_NON_WIFI_PLAY", false));
        wifiPlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPrefs.getInstance().
                        put("SP_IS_NON_WIFI_PLAY", !isChecked).
                        apply();
            }
        });
    }

    @Override
    protected void initTitle() {
    }

    @Override
    protected void initData() {
        setTitleText("设置");
        versionText.setText(getVersionName());

        // The logout button is hidden when no user is logged in, since logging out would have
        // nothing to end.
        if (!UserManager.isLogin()) {
            logoutButton.setVisibility(View.GONE);
        }
        // A failure reading the cache size is logged and leaves the text view as laid out, instead
        // of crashing the screen.
        try {
            cacheSizeText.setText(CacheUtil.getCacheSize(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_system_setup;
    }

    //获取版本号
    public String getVersionName() {
        try {
            PackageInfo packageInfo = getPackageManager().
                    getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only when the package lookup fails, so the version text shows empty.
        return "";
    }

    public void onClick(View view) {
        if (view.getId() == R.id.btnOutLogin) {
            // Logout and finish happen at once, with no confirmation step.
            UserManager.logout();
            showToast("退出登录成功");
            finish();
        } else if (view.getId() == R.id.rlClearCache) {
            CacheUtil.clearCache(this);
            showToast("清除缓存成功");
            // After clearing, the size is read again so the row shows what remains.
            try {
                cacheSizeText.setText(CacheUtil.getCacheSize(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (view.getId() == R.id.rlAbout) {
            startActivity(new Intent(SystemSetupActivity.this, AboutActivity.class));
        } else if (view.getId() == R.id.rlAppUpdate) {
            // The loading indicator is shown here and hidden in both request callbacks.
            showLoading("正在检测更新");
            checkUpdate();
        }
    }

    //检查更新
    public void checkUpdate() {
        String url = UrlConfig.getBaseIP() + "v1/ver_app/android.json";
        HttpManage.request(HttpManage.createApi().getVersion(url), this,
                false, new HttpManage.ResultListener() {
                    @Override
                    public void success(Object data) {
                        onVersionLoaded((Version) data);
                    }

                    @Override
                    public void error(int code, String message) {
                        hideLoading();
                        showToast(message);
                    }

                    public void onVersionLoaded(Version version) {
                        hideLoading();
                        // The fetched version is kept on the activity before the dialog decision
                        // is made.
                        latestVersion = version;
                        showUpdateDialog(version);
                    }
                });
    }

    //显示更新提示框
    public void showUpdateDialog(final Version version) {
        PackageManager pm = getPackageManager();
        // Stays 0 if the package lookup fails, so any positive server_version then counts as
        // newer.
        int appVersionCode = 0;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            appVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // An update is offered only when the server's code is strictly greater, e.g. server 12
        // against installed 11. Equal or lower codes fall through to the latest-version toast, and
        // so does a check made while the dialog is already showing.
        if (version.server_version > appVersionCode
                && (updateDialog == null || !updateDialog.isShowing())) {
            UpdateDialog.Builder builder = new UpdateDialog.Builder(this);
            builder.setVersion(version);
            builder.setOnUpdateClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //采用服务下载新版app
                    UpdateApkService.apkUrl = version.apkurl;
                    // The download URL and file name reach the service through static fields, so
                    // both are assigned before startService. The file is named after the package
                    // with an .apk suffix.
                    UpdateApkService.apkFileName = getPackageName() + ".apk";
                    Intent intent = new Intent(SystemSetupActivity.this, UpdateApkService.class);
                    startService(intent);
                    showToast("正在下载应用最新安装包");
                }
            });
            updateDialog = builder.create();
            updateDialog.show();
        } else {
            showToast("已是最新版本");
        }
    }
}
