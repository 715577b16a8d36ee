/*
 * Stand-in for org.cybergarage.upnp.Service of CyberLink for Java (CyberGarage UPnP), which is not
 * served here: a renderer's service with its control URL.
 */
package org.cybergarage.upnp;

public class Service {
    static final String AVTRANSPORT_TYPE = "urn:schemas-upnp-org:service:AVTransport:1";

    private final String serviceType;
    private final String controlUrl;

    Service(String serviceType, String controlUrl) {
        this.serviceType = serviceType;
        this.controlUrl = controlUrl;
    }

    public String getServiceType() {
        return serviceType;
    }

    String getControlURL() {
        return controlUrl;
    }

    public Action getAction(String actionName) {
        // Never null here; CyberLink gives null for an unknown action.
        return new Action(this, actionName);
    }
}
