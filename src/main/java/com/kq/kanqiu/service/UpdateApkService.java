/*
 * Set apkUrl and apkFileName first, then start the service. onStartCommand downloads the file on a
 * new thread into the files directory. Back on the main thread it launches the package installer
 * if the download worked, then stops itself by startId.
 */
package com.kq.kanqiu.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载新版安装包到应用的 files 目录，完成后交给系统安装器
 */
public class UpdateApkService extends Service {
    /**
     * Static inputs read once in onStartCommand; changing them afterwards doesn't affect a
     * download already under way.
     */
    public static String apkUrl;
    public static String apkFileName;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String url = apkUrl;
        final File file = new File(getFilesDir(), apkFileName);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean downloaded = download(url, file);
                // Returns to the main thread before startActivity and stopSelf.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (downloaded) {
                            install(file);
                        }
                        // stopSelf(startId) stops the service only if no newer start request has
                        // arrived, so an overlapping download isn't cut short.
                        stopSelf(startId);
                    }
                });
            }
        }).start();
        return START_NOT_STICKY;
    }

    public boolean download(String url, File file) {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // A non-2xx status is handled like a network failure and goes to the catch below.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            }
            return true;
        } catch (Exception e) {
            Log.e("UpdateApkService", "download failed: " + url, e);
            // Removes any partial file, so a failed download leaves no truncated APK behind.
            file.delete();
            return false;
        }
    }

    public void install(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file is shared through a FileProvider with authority packageName + ".fileprovider",
        // which has to be declared in the manifest; the read-grant flag lets the installer open
        // it.
        intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file),
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }
}
