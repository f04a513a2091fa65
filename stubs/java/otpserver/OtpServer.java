// Stand-in for the app's REST server, whose one call is POST api/user/otp (form fields email, uid). Listens on
// loopback at the port of env API_BASE_URL (default http://localhost:18181/). A call makes a random 6-digit
// code, stores it in the in-process Firestore stand-in at UserOTP/{uid} {token, created_at
// "yyyy-MM-dd HH:mm:ss"}, mails it by appending "email<TAB>code" to the mail log (system property
// otp.mail.log, default target/otp-mail.log) and answers 200 with a small JSON body.
package otpserver;

import com.google.firebase.firestore.FirebaseFirestore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class OtpServer {
    private static final String COLLECTION_USER_OTP = "UserOTP"; // Define.COLLECTION_USER_OTP
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpServer server;

    private OtpServer() {
    }

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        String base = System.getenv("API_BASE_URL");
        URI uri = URI.create(base == null || base.isEmpty() ? "http://localhost:18181/" : base);
        String prefix = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        if (!prefix.endsWith("/")) prefix += "/";
        int port = uri.getPort() > 0 ? uri.getPort() : 80;
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext(prefix + "api/user/otp", OtpServer::handle);
        s.start();
        server = s;
    }

    /** The mail log: one line "email<TAB>code" per code sent. */
    public static Path mailLog() {
        return Paths.get(System.getProperty("otp.mail.log", "target/otp-mail.log"));
    }

    /** The last code mailed to this address, or null. */
    public static synchronized String lastCodeFor(String email) throws IOException {
        Path log = mailLog();
        if (!Files.exists(log)) return null;
        String code = null;
        for (String line : Files.readAllLines(log, StandardCharsets.UTF_8)) {
            String[] parts = line.split("\t");
            if (parts.length == 2 && parts[0].equalsIgnoreCase(email)) code = parts[1];
        }
        return code;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{\"success\":false,\"message\":\"Method not allowed\"}");
                return;
            }
            Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
            String email = form.get("email");
            String uid = form.get("uid");
            if (email == null || email.isEmpty() || uid == null || uid.isEmpty()) {
                answer(exchange, 422, "{\"success\":false,\"message\":\"email and uid are required\"}");
                return;
            }
            String code = String.format("%06d", RANDOM.nextInt(1_000_000));
            Map<String, Object> otp = new HashMap<>();
            otp.put("token", code);
            otp.put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            FirebaseFirestore.getInstance().collection(COLLECTION_USER_OTP).document(uid).set(otp);
            mail(email, code);
            answer(exchange, 200, "{\"success\":true,\"message\":\"OTP sent\"}");
        } finally {
            exchange.close();
        }
    }

    private static synchronized void mail(String to, String code) throws IOException {
        Path log = mailLog().toAbsolutePath();
        Files.createDirectories(log.getParent());
        Files.write(log, List.of(to + "\t" + code), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            form.put(key, value);
        }
        return form;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
