// Stand-in for the traffic-control server: java stubs/TrafficControlServer.java PORT WAIT_MS.
// On 127.0.0.1 it admits a client WAIT_MS after its first check, whose time the client sends as orign_time.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrafficControlServer {
    private static final Pattern QUERY = Pattern.compile("appid=([^&]+)&orign_time=(-?\\d+)");

    public static void main(String[] args) throws Exception {
        long waitMillis = Long.parseLong(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/traffic_control/check", exchange -> {
            Matcher query = QUERY.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
            String body = "{\"code\":400,\"message\":\"bad query\"}";
            if (query.find()) {
                long now = System.currentTimeMillis();
                long origin = Long.parseLong(query.group(2));
                long elapsed = origin == -1 ? 0 : now - origin;
                body = elapsed >= waitMillis ? "{\"code\":200,\"result\":\"success\"}"
                        : "{\"code\":200,\"result\":\"pending\",\"delay\":" + (waitMillis - elapsed) + ",\"now\":" + now + "}";
            }
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
    }
}
