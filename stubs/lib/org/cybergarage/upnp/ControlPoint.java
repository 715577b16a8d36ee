/*
 * Stand-in for org.cybergarage.upnp.ControlPoint of CyberLink for Java (CyberGarage UPnP), which
 * is not served here. Instead of an SSDP search on the network, it "finds" the renderers named in
 * the system property "upnp.renderers": name=controlURL pairs separated by ';', e.g.
 * -Dupnp.renderers="客厅电视=http://127.0.0.1:8090/renderer/control". Each is reported once to the
 * DeviceChangeListeners as a MediaRenderer with an AVTransport service at that control URL.
 */
package org.cybergarage.upnp;

import org.cybergarage.upnp.device.DeviceChangeListener;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ControlPoint {
    public static final String RENDERERS_PROPERTY = "upnp.renderers";

    private final List<DeviceChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();

    public void addDeviceChangeListener(DeviceChangeListener listener) {
        listeners.add(listener);
    }

    /** Like the real control point, starting it runs a first search. */
    public boolean start() {
        search();
        return true;
    }

    public synchronized void stop() {
        // Only the found devices are forgotten, so a later search reports them to the listeners
        // again. The real stop also shuts down its network servers.
        devices.clear();
    }

    public synchronized void search() {
        String setting = System.getProperty(RENDERERS_PROPERTY, "");
        for (String pair : setting.split(";")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String name = pair.substring(0, eq).trim();
            String controlUrl = pair.substring(eq + 1).trim();
            if (devices.containsKey(name)) {
                continue;
            }
            Device device = new Device(name, controlUrl);
            devices.put(name, device);
            for (DeviceChangeListener listener : listeners) {
                listener.deviceAdded(device);
            }
        }
    }
}
