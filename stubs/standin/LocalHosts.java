/*
 * Stand-in for the internet hosts the apps name (weather services, faces catalogue and images): no machine here
 * has internet. The setting `standin.hosts` ("host=port,host=port") points each named host at a stand-in server
 * on this machine (127.0.0.1, plain HTTP on that port); the code's URLs stay as written. Other hosts can't be
 * reached, as on a machine without network. Installed once per JVM by a start or a test, as a device's network
 * settings would be.
 */
package standin;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public final class LocalHosts extends URLStreamHandler {
    private static boolean sInstalled;

    private LocalHosts() {
    }

    public static synchronized void install() {
        if (!sInstalled) {
            try {
                URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new LocalHosts() : null);
            } catch (Error alreadySet) {
                // installed by an earlier run of this JVM
            }
            sInstalled = true;
        }
    }

    /** Points a host at a port of this machine (what the `standin.hosts` setting holds). */
    public static synchronized void point(String host, int port) {
        Map<String, Integer> hosts = hosts();
        hosts.put(host, port);
        StringBuilder setting = new StringBuilder();
        for (Map.Entry<String, Integer> entry : hosts.entrySet()) {
            setting.append(setting.length() == 0 ? "" : ",").append(entry.getKey()).append('=').append(entry.getValue());
        }
        System.setProperty("standin.hosts", setting.toString());
    }

    private static Map<String, Integer> hosts() {
        Map<String, Integer> hosts = new HashMap<>();
        for (String pair : System.getProperty("standin.hosts", "").split(",")) {
            String[] hostPort = pair.split("=");
            if (hostPort.length == 2) {
                hosts.put(hostPort[0].trim(), Integer.parseInt(hostPort[1].trim()));
            }
        }
        return hosts;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        Integer port = hosts().get(url.getHost());
        if (port == null) {
            throw new UnknownHostException(url.getHost());
        }
        return new URL("http", "127.0.0.1", port, url.getFile()).openConnection(Proxy.NO_PROXY);
    }
}
