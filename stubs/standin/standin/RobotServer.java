/*
 * Stand-in for the app's server (not rebuilt), JDK only: the newest ROM and its download, the SMS
 * code and its login session (no SMS gateway: it prints the code it "sends"), and the feedback
 * upload. Run: java stubs/standin/standin/RobotServer.java PORT ROM_FILE ROM_VERSION
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RobotServer {

    private final HttpServer server;
    private final File rom;
    private final int version;
    private final File feedbackDir;
    private final SecureRandom random = new SecureRandom();
    /** Session id to "phone:code". */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public RobotServer(int port, File rom, int version, File feedbackDir) throws IOException {
        this.rom = rom;
        this.version = version;
        this.feedbackDir = feedbackDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        try {
            if (path.equals("/rom/newest")) {
                json(exchange, "{\"code\":0,\"data\":{\"version\":" + version + ",\"url\":\"" + url() + "/rom/" + rom.getName() + "\"}}");
            } else if (path.equals("/rom/" + rom.getName())) {
                send(exchange, 200, Files.readAllBytes(rom.toPath()));
            } else if (path.equals("/login/sms")) {
                Map<String, String> form = form(body);
                String code = String.format("%06d", random.nextInt(1000000));
                String session = Long.toHexString(random.nextLong());
                sessions.put(session, form.get("phone") + ":" + code);
                System.out.println("SMS to " + form.get("phone") + ": " + code);
                exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
                json(exchange, "{\"code\":0}");
            } else if (path.equals("/login")) {
                Map<String, String> form = form(body);
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                String expected = cookie == null ? null : sessions.get(cookie.substring(cookie.indexOf('=') + 1).trim());
                int code = expected == null ? 40102 : expected.equals(form.get("phone") + ":" + form.get("verification")) ? 0 : -1;
                json(exchange, "{\"code\":" + code + "}");
            } else if (path.equals("/submit/feedback")) {
                saveFeedback(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                json(exchange, "{\"code\":0}");
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 400, new byte[0]);
        }
    }

    /** Keeps the sale date and every file of a multipart upload in a folder of its own. */
    private void saveFeedback(String contentType, byte[] body) throws IOException {
        File dir = new File(feedbackDir, String.valueOf(System.currentTimeMillis()));
        dir.mkdirs();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - 2);
            String name = headers.contains("filename=\"") ? between(headers, "filename=\"") : between(headers, "name=\"") + ".txt";
            Files.write(new File(dir, new File(name).getName()).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        System.out.println("Feedback saved in " + dir);
    }

    private static String between(String text, String start) {
        int from = text.indexOf(start) + start.length();
        return text.substring(from, text.indexOf('"', from));
    }

    private static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void json(HttpExchange exchange, String json) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        RobotServer server = new RobotServer(Integer.parseInt(args[0]), new File(args[1]), Integer.parseInt(args[2]), new File("feedback"));
        System.out.println("Robot server on " + server.url());
    }
}
