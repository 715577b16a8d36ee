/*
 * Stand-in for org.cybergarage.upnp.device.DeviceChangeListener of CyberLink for Java (CyberGarage
 * UPnP), which is not served here: told of each device the ControlPoint finds.
 */
package org.cybergarage.upnp.device;

import org.cybergarage.upnp.Device;

public interface DeviceChangeListener {
    /**
     * CyberLink's listener also has deviceRemoved; this stub has none.
     */
    void deviceAdded(Device device);
}
