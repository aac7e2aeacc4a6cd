/*
 * Stand-in for the plug-in update server, which is outside this project: JDK HttpServer on
 * 127.0.0.1 (port 0), started and stopped by its caller. POST /thirdParty/SDK/conf.html offers the
 * zip it was given when the request's sdkVersion differs from its own version; GET of the zip
 * answers whole with Content-Length, or 206 with the bytes of "Range: bytes=a-b".
 */
package com.cl253.smssdk.updateserver;

import com.cl253.smssdk.util.InputStreamUtils;
import com.cl253.smssdk.util.Md5Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;

public class UpdateServer {

    private final HttpServer server;
    private final File zip;
    private final String version;
    /** The zip's MD5 in upper-case hex as Md5Util gives it, taken when the server starts. */
    private final String md5;
    /** The Range header of the last GET of the zip, or null. */
    public volatile String lastRange;

    public UpdateServer(File zip, String version) throws IOException {
        this.zip = zip;
        this.version = version;
        this.md5 = Md5Util.md5sum(zip.getPath());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/thirdParty/SDK/conf.html", this::conf);
        server.createContext("/" + zip.getName(), this::download);
        server.start();
    }

    /** The address that HttpUtils.baseUrl is set to. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void conf(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            byte[] body = InputStreamUtils.InputStreamTOByte(exchange.getRequestBody());
            String data = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("data");
            JSONObject request = new JSONObject(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
            if (version.equals(request.optString("sdkVersion"))) {
                reply.put("ret", 1);
            } else {
                JSONObject offer = new JSONObject();
                offer.put("ret", 0);
                offer.put("filePath", baseUrl() + zip.getName());
                offer.put("fileName", zip.getName());
                offer.put("md5", md5);
                reply.put("ret", 0);
                reply.put("data", Base64.getEncoder().encodeToString(offer.toString().getBytes(StandardCharsets.UTF_8)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 400, new byte[0]);
            return;
        }
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            lastRange = range;
        }
        serve(exchange, Files.readAllBytes(zip.toPath()));
    }

    /**
     * Answers the bytes whole (200), or for "Range: bytes=a-b" just those bytes (206), the last
     * byte clamped to the end.
     */
    public static void serve(HttpExchange exchange, byte[] bytes) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null) {
            send(exchange, 200, bytes);
            return;
        }
        String[] ends = range.substring("bytes=".length()).split("-");
        int from = Integer.parseInt(ends[0]);
        int to = Math.min(Integer.parseInt(ends[1]), bytes.length - 1);
        exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        send(exchange, 206, Arrays.copyOfRange(bytes, from, to + 1));
    }

    public static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
