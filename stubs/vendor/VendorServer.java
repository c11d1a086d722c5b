/*
 * Stand-in for the vendor's server, which cannot be had here: the subscription (billing) calls
 * of com.welrilix.blu.server.Server and the image upload of PostActivity. It runs on this
 * machine's loopback and, while it runs, the setting "blu.vendor.url" that Config reads points
 * the app at it. Subscriptions are never paid: get answers an expired user, getAccounts no
 * accounts and addAccount refuses. An upload is stored and answered with its address.
 */
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class VendorServer {
    public static final String SETTING = "blu.vendor.url";

    private final HttpServer server;
    private final File uploads;
    private final String address;

    private VendorServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        uploads = Files.createTempDirectory("vendor-uploads").toFile();
        address = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in and points the app's vendor addresses at it. */
    public static VendorServer start() throws IOException {
        VendorServer vendorServer = new VendorServer();
        System.setProperty(SETTING, vendorServer.address);
        return vendorServer;
    }

    public void stop() {
        System.clearProperty(SETTING);
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().split("/");
        try {
            if (exchange.getRequestURI().getPath().endsWith("fileUpload.php")) {
                upload(exchange);
            } else if (path.length == 3 && path[1].equals("uploads")) {
                File file = new File(uploads, path[2]);
                if (file.isFile()) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            } else if (path.length >= 4 && path[2].equals("Subscriptions")) {
                subscriptions(exchange, path);
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (JSONException e) {
            send(exchange, 500, new byte[0]);
        }
    }

    private void subscriptions(HttpExchange exchange, String[] path) throws IOException, JSONException {
        String call = path[3];
        String first = path.length > 4 ? URLDecoder.decode(path[4], "UTF-8") : "";
        JSONObject answer = new JSONObject();
        if (call.equals("get")) {
            answer.put("id", 0).put("user_id", first).put("subscr_id", "").put("expiry_date", "")
                    .put("expired", true).put("payment_type", "");
        } else if (call.equals("getAccounts")) {
            answer.put("accounts", new JSONArray()).put("total_accounts", 0).put("allowable_accounts", 0);
        } else if (call.equals("addAccount")) {
            answer.put("success", false).put("message", "No active subscription for " + first)
                    .put("total_accounts", 0).put("allowable_accounts", 0);
        } else {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Stores the multipart part named "image" and answers its address. */
    private void upload(HttpExchange exchange) throws IOException, JSONException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        JSONObject answer = new JSONObject();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        byte[] image = null;
        String name = null;
        if (b >= 0) {
            String boundary = "--" + contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"image\"")) {
                    continue;
                }
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, headerEnd));
                name = m.find() ? new File(m.group(1)).getName() : "image";
                String content = part.substring(headerEnd + 4, part.length() - 2);
                image = content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        if (image == null) {
            answer.put("error", true).put("message", "No image received");
        } else {
            String stored = System.currentTimeMillis() + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
            Files.write(new File(uploads, stored).toPath(), image);
            answer.put("error", false).put("message", "File uploaded").put("filePath", address + "/uploads/" + stored);
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
