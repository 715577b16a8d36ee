/*
 * Stand-in for org.cybergarage.upnp.Action of CyberLink for Java (CyberGarage UPnP), which is not
 * served here. postControlAction sends the action to the service's control URL as a plain HTTP
 * POST: header SOAPACTION "<serviceType>#<actionName>", body the arguments form-encoded
 * (e.g. InstanceID=0&CurrentURI=...). An answer of 200 means the renderer accepted it.
 */
package org.cybergarage.upnp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class Action {
    private final Service service;
    private final String name;
    private final Map<String, String> arguments = new LinkedHashMap<>();

    Action(Service service, String name) {
        this.service = service;
        this.name = name;
    }

    public void setArgumentValue(String argumentName, String value) {
        // Any name is stored and sent here. CyberLink sets only arguments that the action declares
        // in the service description and ignores other names.
        arguments.put(argumentName, value);
    }

    /**
     * CyberLink posts a SOAP XML envelope as text/xml. This stub posts form data and only checks
     * for HTTP 200.
     */
    public boolean postControlAction() {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> argument : arguments.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(argument.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(argument.getValue(), "UTF-8"));
            }
            byte[] bytes = body.toString().getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(service.getControlURL()).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("SOAPACTION", "\"" + service.getServiceType() + "#" + name + "\"");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
