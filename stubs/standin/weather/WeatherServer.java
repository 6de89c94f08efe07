/*
 * Stand-in for the two weather services the phone app asks (met.no locationforecast 2.0 "classic" XML and the
 * OpenWeatherMap current-weather JSON): they can't be reached here. A small HTTP server on this machine (127.0.0.1,
 * any free port) answers both in their formats from weather held per position in a data file the run chooses
 * (e.g. setting `standin.weather.data`, default stubs/standin/weather/positions.txt; read again on each request),
 * for the position nearest to the one asked. Point the services' hosts at it with standin.LocalHosts.
 */
package standin.weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class WeatherServer {
    private final HttpServer mServer;
    private final File mData;

    private WeatherServer(File data) throws IOException {
        mData = data;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/weatherapi/locationforecast/2.0/classic", exchange -> answer(exchange, true));
        mServer.createContext("/data/2.5/weather", exchange -> answer(exchange, false));
        mServer.start();
    }

    /** Starts a server answering from the given data file. */
    public static WeatherServer start(File data) throws IOException {
        return new WeatherServer(data);
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Answers a request; a data file that can't be read gives a server error, as a broken service would. */
    private void answer(HttpExchange exchange, boolean metNo) throws IOException {
        try {
            if (metNo) {
                metNo(exchange);
            } else {
                openWeatherMap(exchange);
            }
        } catch (IOException | RuntimeException e) {
            reply(exchange, 500, "text/plain", "500 Internal Server Error: " + e.getMessage());
        }
    }

    /** One position of the data file; a missing value is NaN (temperature) or null (condition). */
    private record Station(double lat, double lon, double celsius, String symbol, String owmId, String place) {
    }

    /** The station nearest to the asked position (great-circle distance). */
    private Station nearest(double lat, double lon) throws IOException {
        Station best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String line : Files.readAllLines(mData.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+", 6);
            if (line.trim().isEmpty() || line.trim().startsWith("#") || f.length < 5) {
                continue;
            }
            Station s = new Station(Double.parseDouble(f[0]), Double.parseDouble(f[1]),
                    "-".equals(f[2]) ? Double.NaN : Double.parseDouble(f[2]), "-".equals(f[3]) ? null : f[3],
                    "-".equals(f[4]) ? null : f[4], f.length > 5 ? f[5] : "");
            double p1 = Math.toRadians(lat), p2 = Math.toRadians(s.lat);
            double distance = Math.acos(Math.min(1, Math.sin(p1) * Math.sin(p2)
                    + Math.cos(p1) * Math.cos(p2) * Math.cos(Math.toRadians(s.lon - lon))));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = s;
            }
        }
        if (best == null) {
            throw new IOException("no position in " + mData);
        }
        return best;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** The asked position, or null when lat/lon are missing or out of range. */
    private static double[] position(Map<String, String> query) {
        try {
            double lat = Double.parseDouble(query.get("lat")), lon = Double.parseDouble(query.get("lon"));
            return Math.abs(lat) <= 90 && Math.abs(lon) <= 180 ? new double[] {lat, lon} : null;
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    /** met.no: needs a User-Agent; temperature and symbol of the nearest position, in the classic XML. */
    private void metNo(HttpExchange exchange) throws IOException {
        double[] asked = position(query(exchange));
        if (exchange.getRequestHeaders().getFirst("User-Agent") == null) {
            reply(exchange, 403, "text/plain", "403 Forbidden: identify yourself with a User-Agent");
            return;
        }
        if (asked == null) {
            reply(exchange, 400, "text/plain", "400 Bad Request: lat/lon missing or out of range");
            return;
        }
        Station s = nearest(asked[0], asked[1]);
        Instant hour = Instant.now().truncatedTo(ChronoUnit.HOURS);
        String location = String.format(Locale.ROOT, "<location altitude=\"0\" latitude=\"%.4f\" longitude=\"%.4f\">",
                asked[0], asked[1]);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<weatherdata created=\"")
                .append(Instant.now().truncatedTo(ChronoUnit.SECONDS)).append("\">\n<product class=\"pointData\">\n");
        if (!Double.isNaN(s.celsius)) {
            xml.append("<time datatype=\"forecast\" from=\"").append(hour).append("\" to=\"").append(hour).append("\">")
                    .append(location).append(String.format(Locale.ROOT,
                            "<temperature id=\"TTT\" unit=\"celsius\" value=\"%.1f\"/>", s.celsius))
                    .append("</location></time>\n");
        }
        if (s.symbol != null) {
            xml.append("<time datatype=\"forecast\" from=\"").append(hour).append("\" to=\"")
                    .append(hour.plus(1, ChronoUnit.HOURS)).append("\">").append(location)
                    .append("<symbol number=\"").append(s.symbol).append("\"/></location></time>\n");
        }
        reply(exchange, 200, "application/xml", xml.append("</product>\n</weatherdata>\n").toString());
    }

    /** OpenWeatherMap: needs an appid; main.temp in the asked units and weather[0].id of the nearest position. */
    private void openWeatherMap(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        double[] asked = position(query);
        if (query.getOrDefault("appid", "").isEmpty()) {
            reply(exchange, 401, "application/json", "{\"cod\":401,\"message\":\"Invalid API key.\"}");
            return;
        }
        if (asked == null) {
            reply(exchange, 400, "application/json", "{\"cod\":\"400\",\"message\":\"wrong latitude\"}");
            return;
        }
        Station s = nearest(asked[0], asked[1]);
        String units = query.getOrDefault("units", "standard");
        double temp = "metric".equals(units) ? s.celsius : "imperial".equals(units) ? s.celsius * 9 / 5 + 32
                : s.celsius + 273.15;
        StringBuilder json = new StringBuilder(String.format(Locale.ROOT, "{\"coord\":{\"lon\":%.4f,\"lat\":%.4f}",
                asked[1], asked[0]));
        if (s.owmId != null) {
            json.append(",\"weather\":[{\"id\":").append(s.owmId).append("}]");
        }
        if (!Double.isNaN(temp)) {
            json.append(String.format(Locale.ROOT, ",\"main\":{\"temp\":%.2f}", temp));
        }
        json.append(",\"name\":\"").append(s.place).append("\",\"cod\":200}");
        reply(exchange, 200, "application/json", json.toString());
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
