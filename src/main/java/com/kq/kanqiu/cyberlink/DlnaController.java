/*
 * Pushes a media URL to a UPnP renderer in two blocking steps over its AVTransport service:
 * SetAVTransportURI, then Play. A missing service, a missing action or a refused step returns
 * false at once.
 */
package com.kq.kanqiu.cyberlink;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;

/**
 * 向渲染设备发送播放地址及播放指令（阻塞，需在子线程调用）。
 */
public class DlnaController {
    public static final String AVTRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

    /**
     * @return 设备拒绝或无法连接时返回 false
     */
    public boolean play(Device device, String url) {
        if (device == null || url == null) {
            return false;
        }
        Service service = device.getService(AVTRANSPORT);
        if (service == null) {
            return false;
        }
        Action setUri = service.getAction("SetAVTransportURI");
        if (setUri == null) {
            return false;
        }
        setUri.setArgumentValue("InstanceID", "0");
        setUri.setArgumentValue("CurrentURI", url);
        setUri.setArgumentValue("CurrentURIMetaData", "");
        // Play is sent only after the device has accepted the URI.
        if (!setUri.postControlAction()) {
            return false;
        }
        Action play = service.getAction("Play");
        if (play == null) {
            return false;
        }
        play.setArgumentValue("InstanceID", "0");
        // In UPnP AVTransport, a Speed of 1 means normal playback.
        play.setArgumentValue("Speed", "1");
        return play.postControlAction();
    }
}
