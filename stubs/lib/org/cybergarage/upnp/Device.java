/*
 * Stand-in for org.cybergarage.upnp.Device of CyberLink for Java (CyberGarage UPnP), which is not
 * served here: a MediaRenderer found by the stand-in ControlPoint, with one AVTransport service.
 */
package org.cybergarage.upnp;

public class Device {
    private final String friendlyName;
    private final Service avTransport;

    Device(String friendlyName, String controlUrl) {
        this.friendlyName = friendlyName;
        this.avTransport = new Service(Service.AVTRANSPORT_TYPE, controlUrl);
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public Service getService(String serviceType) {
        // Only AVTransport exists here; a real MediaRenderer also has RenderingControl.
        return avTransport.getServiceType().equals(serviceType) ? avTransport : null;
    }
}
