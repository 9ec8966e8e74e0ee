/*
 * Stand-in for the configuration server that the app fetches its mobile configuration from.
 * Not the real server: a small replacement for running and testing the app on this machine.
 *
 *   java stubs/ConfigServer.java PORT DATA_DIR     (PORT 0 takes a free port)
 *
 * It listens on this machine's loopback address and prints "listening on PORT". For a request
 * with taskContentType=JSON and configurationID=ID it answers DATA_DIR/configurations/ID.json.
 * Where the URL carries wsam other than 1, wsuid and wspwd must match DATA_DIR/users.properties.
 * Errors come back with their HTTP status and a body {"message": ..., "status": ...}.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ConfigServer {

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/ConfigServer.java PORT DATA_DIR");
            System.exit(2);
        }
        Path data = Paths.get(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, data);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
        System.out.flush();
    }

    private static void handle(HttpExchange exchange, Path data) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (!"JSON".equalsIgnoreCase(query.get("taskContentType"))) {
            send(exchange, 400, error("Only taskContentType=JSON is served", 400));
            return;
        }
        String id = query.get("configurationID");
        Path file = id != null && id.matches("[A-Za-z0-9_-]+")
                ? data.resolve("configurations").resolve(id + ".json") : null;
        if (file == null || !Files.isRegularFile(file)) {
            send(exchange, 404, error("Unknown configuration: " + id, 404));
            return;
        }
        String authMode = query.get("wsam");
        if (authMode != null && !"1".equals(authMode) && !validUser(data, query.get("wsuid"), query.get("wspwd"))) {
            send(exchange, 401, error("Invalid user name or password", 401));
            return;
        }
        send(exchange, 200, new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    private static boolean validUser(Path data, String user, String password) throws IOException {
        Properties users = new Properties();
        try (Reader in = Files.newBufferedReader(data.resolve("users.properties"), StandardCharsets.UTF_8)) {
            users.load(in);
        }
        return user != null && password != null && password.equals(users.getProperty(user));
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String error(String message, int status) {
        return "{\"message\": \"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\", \"status\": " + status + "}";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
