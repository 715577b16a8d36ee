/*
 * Started service that searches for UPnP devices on a new thread for each start command. The first
 * search creates and starts a ControlPoint whose listener forwards each added device to
 * DlnaManager. Later starts reuse it and search again, and onDestroy stops it.
 */
package com.kq.kanqiu.cyberlink;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.device.DeviceChangeListener;

/**
 * 投屏按钮启动：在子线程执行UPnP搜索，把发现的设备交给 DlnaManager。
 */
public class DLNAService extends Service {
    ControlPoint controlPoint;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Searching blocks on network I/O, so it runs off the main thread.
        new Thread() {
            @Override
            public void run() {
                search();
            }
        }.start();
        // The system does not restart the service after killing it; a new search needs a new
        // start.
        return START_NOT_STICKY;
    }

    /**
     * synchronized so two quick starts can't both create a ControlPoint, and onDestroy can't clear
     * it in the middle of a search.
     */
    synchronized void search() {
        if (controlPoint == null) {
            controlPoint = new ControlPoint();
            controlPoint.addDeviceChangeListener(new DeviceChangeListener() {
                @Override
                public void deviceAdded(Device device) {
                    // Runs on the control point's thread; DlnaManager does the filtering and
                    // deduplication.
                    DlnaManager.getInstance().addDevice(device);
                }
            });
            controlPoint.start();
        } else {
            controlPoint.search();
        }
    }

    @Override
    public synchronized void onDestroy() {
        if (controlPoint != null) {
            controlPoint.stop();
            controlPoint = null;
        }
        super.onDestroy();
    }
}
