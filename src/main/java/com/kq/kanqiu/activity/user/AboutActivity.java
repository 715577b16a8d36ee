/*
 * Shows the about screen, setting its title and filling the version label with this app's version
 * name as read from the package manager.
 */
package com.kq.kanqiu.activity.user;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.kq.kanqiu.R;
import com.kq.kanqiu.base.BaseTitleActivity;

public class AboutActivity extends BaseTitleActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected void initData() {
        setTitleText("关于我们");
        TextView tvVersion = findViewById(R.id.tvVersion);
        tvVersion.setText("版本号:" + getVersionName());
    }

    /**
     * Looks up this app's own package with no extra flags and returns its versionName unchanged.
     */
    public String getVersionName() {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            return packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only when the package lookup fails, so the label then shows its prefix followed
        // by nothing.
        return "";
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void bindData() {

    }


}
