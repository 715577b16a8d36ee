/*
 * Process-wide holder for discovered renderers and for the device the user picked. DLNAService's
 * search thread feeds addDevice, which keeps only devices that have AVTransport and a friendly
 * name not seen before. For each device it keeps, it notifies the current DeviceDiscoveryListener.
 */
package com.kq.kanqiu.cyberlink;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cybergarage.upnp.Device;

/**
 * 投屏设备管理：DLNAService 搜索到的渲染设备，以及当前选中的设备。
 */
public class DlnaManager {
    private static DlnaManager instance;

    /**
     * Copy-on-write because the search thread appends while the UI may be iterating; iteration
     * works on a snapshot and never throws ConcurrentModificationException.
     */
    List<Device> devices = new CopyOnWriteArrayList<>();
    DeviceDiscoveryListener deviceDiscoveryListener;
    Device selectedDevice;

    public static synchronized DlnaManager getInstance() {
        if (instance == null) {
            instance = new DlnaManager();
        }
        return instance;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public void setDeviceDiscoveryListener(DeviceDiscoveryListener deviceDiscoveryListener) {
        this.deviceDiscoveryListener = deviceDiscoveryListener;
    }

    /**
     * 搜索线程调用：只收能投屏（有AVTransport服务）且未收录过的设备，并通知监听者。
     */
    public void addDevice(Device device) {
        if (device.getService(DlnaController.AVTRANSPORT) == null) {
            return;
        }
        // Names are compared rather than objects, so a second device with the same friendly name
        // is dropped.
        for (Device d : devices) {
            if (d.getFriendlyName().equals(device.getFriendlyName())) {
                return;
            }
        }
        devices.add(device);
        // Read once into a local so a listener cleared between the check and the call can't lead
        // to a call on null.
        DeviceDiscoveryListener listener = deviceDiscoveryListener;
        if (listener != null) {
            // Called on the search thread, so a listener that updates views has to switch to the
            // main thread itself.
            listener.onDeviceFound(device);
        }
    }

    public void setSelectedDevice(Device selectedDevice) {
        this.selectedDevice = selectedDevice;
    }

    public Device getSelectedDevice() {
        return selectedDevice;
    }

    public interface DeviceDiscoveryListener {
        void onDeviceFound(Device device);
    }
}
