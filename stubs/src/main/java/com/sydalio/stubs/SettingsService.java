// Stand-in for the Sydalio settings service, which cannot be had here: an HTTP server on 127.0.0.1
// that serves the latest settings file of each project from a folder, as <projectId>.sydalio (a tar
// archive whose app.sydalio entry holds the settings JSON). Every answer is computed from that folder.
// Usage: SettingsService <port> <folder>
package com.sydalio.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public final class SettingsService {

    private static final Pattern PATH = Pattern.compile("/v1/projects/([^/]+)/(updateSettings|settings)");

    private SettingsService() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Sydalio settings service stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the service; port 0 takes a free one. */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, folder);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        File settingsFile = path.matches() ? new File(folder, path.group(1) + ".sydalio") : null;
        if (settingsFile == null || !settingsFile.isFile()) {
            send(exchange, 404, "{\"message\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.group(2).equals("settings")) {
            send(exchange, 200, Files.readAllBytes(settingsFile.toPath()));
            return;
        }
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String parameter : (rawQuery == null ? "" : rawQuery).split("&")) {
            String[] pair = parameter.split("=", 2);
            if (pair.length == 2) {
                query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        Map<?, ?> settings = readSettings(settingsFile);
        if (!String.valueOf(settings.get("apiSecret")).equals(query.get("apiSecret"))) {
            send(exchange, 403, "{\"message\":\"forbidden\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean update = ((Number) settings.get("__v")).doubleValue() > Double.parseDouble(query.getOrDefault("lastVersion", "0"));
        Map<String, Object> result = new HashMap<>();
        result.put("update", update);
        result.put("settings", "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/v1/projects/" + path.group(1) + "/settings");
        send(exchange, 200, new Gson().toJson(result).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<?, ?> readSettings(File settingsFile) throws IOException {
        try (TarArchiveInputStream tar = new TarArchiveInputStream(Files.newInputStream(settingsFile.toPath()))) {
            for (TarArchiveEntry entry = tar.getNextTarEntry(); entry != null; entry = tar.getNextTarEntry()) {
                if (entry.getName().equals("app.sydalio")) {
                    return new Gson().fromJson(new InputStreamReader(tar, StandardCharsets.UTF_8), Map.class);
                }
            }
        }
        throw new IOException("No app.sydalio in " + settingsFile);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
