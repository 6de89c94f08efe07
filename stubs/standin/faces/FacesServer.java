/*
 * Stand-in for the faces-catalogue host and the faces-image host the phone app names (FacesLoader,
 * FacesAdapter): no machine here has internet. A stand-in HTTP server on 127.0.0.1 (a free port) that
 * answers /faces/<file> with that file of a folder: the catalogue faces2.xml (any method: the app
 * POSTs) and the face images. The folder is the system property `standin.faces.dir` (read on each
 * request; default stubs/standin/faces/data, the small catalogue beside this file).
 * serve() starts it and points both hosts at it through standin.LocalHosts.
 */
package standin.faces;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.LocalHosts;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

public final class FacesServer {
    public static final String CATALOGUE_HOST = "www.watchfaces.example";
    public static final String IMAGE_HOST = "www.faceapps.example";
    private static final String PREFIX = "/faces/";

    private final HttpServer mServer;

    private FacesServer(HttpServer server) {
        mServer = server;
    }

    /** Starts a server and points the catalogue and image hosts at it. */
    public static FacesServer serve() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PREFIX, FacesServer::answer);
        server.start();
        FacesServer faces = new FacesServer(server);
        LocalHosts.install();
        LocalHosts.point(CATALOGUE_HOST, faces.port());
        LocalHosts.point(IMAGE_HOST, faces.port());
        return faces;
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        File dir = new File(System.getProperty("standin.faces.dir", "stubs/standin/faces/data")).getAbsoluteFile();
        String name = exchange.getRequestURI().getPath().substring(PREFIX.length());
        File file = new File(dir, name);
        boolean found = !name.isEmpty() && file.isFile() && file.toPath().normalize().startsWith(dir.toPath().normalize());
        byte[] body = found ? Files.readAllBytes(file.toPath()) : ("no such file: " + name).getBytes();
        exchange.getResponseHeaders().set("Content-Type",
                found ? URLConnection.guessContentTypeFromName(name) : "text/plain");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
