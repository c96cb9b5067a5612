/*
 * Stand-in for the menu backend's push sign-up (https://menu.example/API/push_sign_up), which can't
 * be had here. It registers each device from phone_id, rid, uid, type and update_id and answers
 * {"response":"OK","update_id":N}, N the record's id: a new one, or the update_id sent when it names
 * a known record. A request without phone_id is refused.
 *
 * Run as MenuBackend <keystore>: it makes a self-signed menu.example key in that PKCS12 file (password
 * menu-backend; the tests trust the same file) and serves HTTPS on this machine's port 443, from
 * daemon threads, so it ends with the JVM that started it (Maven, while the tests run).
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MenuBackend {

    private static final char[] PASSWORD = "menu-backend".toCharArray();
    private static final Map<Integer, Map<String, String>> devices = new HashMap<>();

    public static void main(String[] args) throws Exception {
        File store = new File(args[0]);
        store.delete();
        store.getParentFile().mkdirs();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                "-alias", "menu", "-keyalg", "RSA", "-dname", "CN=menu.example", "-ext", "SAN=dns:menu.example",
                "-validity", "2").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/API/push_sign_up", exchange -> {
            byte[] body = signUp(query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // The server's threads take their daemon flag from the thread that starts it.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        System.out.println("menu backend stand-in serving https://menu.example/API/push_sign_up");
    }

    static synchronized String signUp(Map<String, String> device) {
        String phoneId = device.get("phone_id");
        if (phoneId == null || phoneId.isEmpty()) {
            return "{\"response\":\"ERROR\",\"message\":\"phone_id is missing\"}";
        }
        int id;
        try {
            id = Integer.parseInt(device.getOrDefault("update_id", "0"));
        } catch (NumberFormatException e) {
            id = 0;
        }
        if (!devices.containsKey(id)) {
            id = devices.size() + 1;
        }
        devices.put(id, device);
        return "{\"response\":\"OK\",\"update_id\":" + id + "}";
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }
}
