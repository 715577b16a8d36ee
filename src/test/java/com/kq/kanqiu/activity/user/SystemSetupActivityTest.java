/*
 * Opens SystemSetupActivity from the Me tab's 设置 row. It checks that the wifi switch keeps its
 * value across a fresh open, that cache size is measured and cleared, and that the version shows
 * in settings and About. The update test follows the update dialog to UpdateApkService and the
 * install intent it starts. It then sets the installed versionCode to 2, so the same check reports
 * the app is current.
 */
package com.kq.kanqiu.activity.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import com.kq.kanqiu.AppTestBase;
import com.kq.kanqiu.R;
import com.kq.kanqiu.activity.MainActivity;
import com.kq.kanqiu.dialog.UpdateDialog;
import com.kq.kanqiu.fragment.TabMeFragmentTest;
import com.kq.kanqiu.service.UpdateApkService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

public class SystemSetupActivityTest extends AppTestBase {
    /**
     * The application whose cache and files directories, started services and package manager the
     * tests read and write.
     */
    Application app = RuntimeEnvironment.getApplication();

    SystemSetupActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = TabMeFragmentTest.row(main, TabMeFragmentTest.meTab(main), "设置");
        return Robolectric.buildActivity(SystemSetupActivity.class, next).setup().get();
    }

    @Test
    public void wifiSwitchIsKeptCacheIsMeasuredAndClearedAboutShowsVersion() throws Exception {
        SystemSetupActivity setup = open();
        // The starting value is read rather than assumed, so the test holds whichever default is
        // stored.
        boolean wifi = setup.<Switch>findViewById(R.id.switchWifiPlay).isChecked();
        setup.findViewById(R.id.switchWifiPlay).performClick();
        File cached = new File(app.getCacheDir(), "t2-cache");
        try (RandomAccessFile f = new RandomAccessFile(cached, "rw")) {
            // setLength makes the file exactly 1024 * 1024 = 1048576 bytes, which the next screen
            // must show as 1.00MB, so nothing else may be counted in the cache.
            f.setLength(1024 * 1024);
        }
        // A new SystemSetupActivity is opened, so the flipped switch value must have been stored,
        // not just kept in the old view.
        setup = open();
        assertEquals(!wifi, setup.<Switch>findViewById(R.id.switchWifiPlay).isChecked());
        TextView size = setup.findViewById(R.id.tvClearCache);
        assertEquals("1.00MB", size.getText().toString());
        setup.findViewById(R.id.rlClearCache).performClick();
        assertFalse(cached.exists());
        assertFalse(size.getText().toString().endsWith("MB"));
        assertEquals("清除缓存成功", ShadowToast.getTextOfLatestToast());

        assertEquals("1.0", setup.<TextView>findViewById(R.id.tvAppVersion).getText().toString());
        setup.findViewById(R.id.rlAbout).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(setup).getNextStartedActivity()).setup().get();
        assertEquals("版本号:1.0", about.<TextView>findViewById(R.id.tvVersion).getText().toString());
    }

    @Test
    public void newerVersionIsDownloadedAndOfferedToInstallerOtherwiseLatest() throws Exception {
        SystemSetupActivity setup = open();
        setup.findViewById(R.id.rlAppUpdate).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's texts must hold the version 2 line followed by the change note.
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("版本号 2\n1. 直播间新增礼物特效"));
        dialog.findViewById(R.id.btnUpdate).performClick();
        // The service is built from the intent the update button started and its onStartCommand is
        // run here, because Robolectric does not run started services by itself.
        UpdateApkService service = Robolectric.buildService(UpdateApkService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        Intent[] install = new Intent[1];
        // The intent is saved inside the lambda because getNextStartedActivity removes it, so a
        // later call would return null.
        waitFor(() -> (install[0] = shadowOf(service).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        File apk = new File(app.getFilesDir(), app.getPackageName() + ".apk");
        // The download is saved in the files directory under the package name plus .apk; its bytes
        // are compared as UTF-8 text.
        assertEquals("apk kanqiu_2.apk", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));

        // With versionCode raised to 2, the installed version equals the one offered, so the next
        // check must give the up-to-date toast.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        setup.findViewById(R.id.rlAppUpdate).performClick();
        waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }
}
