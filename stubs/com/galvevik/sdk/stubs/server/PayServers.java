package com.galvevik.sdk.stubs.server;

// Stands in for the remote servers the SDK talks to, which can't be had here: the gateway
// (https://gateway.example/api/gateway: merchant config + keyInit), the bank servers picked by the
// gateway's bankName (ConstantsPay: bank-one/-two/-three.example .../s/init, .../s, see BankServer),
// the log server (SaveLogController: https://api.example/log-api/api) and the reports server
// (LibVoidFail: https://reports.example/service-api/api). One HTTPS server on 127.0.0.1 serves all
// of them by Host header; the names reach it through stubs/servers.hosts (jdk.net.hosts.file) and
// its certificate comes from build-tools/stub-tls.sh (see pom.xml). Merchants, cards and keys come
// from merchants.json beside this file.
// Run alone: mvn -q compile exec:exec@pay-servers   (prints "READY 443"; Ctrl-C stops it)

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PayServers implements AutoCloseable {
    public static final String GATEWAY_HOST = "gateway.example";
    public static final String LOG_HOST = "api.example";
    public static final String REPORTS_HOST = "reports.example";

    final JsonObject data;
    /** Bank servers by host name, as ConstantsPay picks them from bankName. */
    private final Map<String, BankServer> banks = new LinkedHashMap<>();
    /** What the log server (SAVE_LOG_ACTION) and the reports server (SAVE_TRANSACTION_FAIL) received. */
    public final List<JsonObject> logs = new CopyOnWriteArrayList<>();
    public final List<JsonObject> reports = new CopyOnWriteArrayList<>();

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "pay-servers");
        t.setDaemon(true);
        return t;
    });

    private PayServers(JsonObject data, HttpsServer server) {
        this.data = data;
        this.server = server;
        banks.put("bank-one.example", new BankServer(this, "/payment"));
        banks.put("bank-two.example", new BankServer(this, "/pp"));
        banks.put("bank-three.example", new BankServer(this, "/softpay"));
    }

    /**
     * Starts on 127.0.0.1:443 with the key in -Dstub.tls.keystore / -Dstub.tls.password and the data
     * in -Dstub.data (pom.xml sets them for the tests). Under Robolectric call it after the sandbox
     * set-up (from @Before, not @BeforeClass), so that the server's TLS is Conscrypt as the client's.
     */
    public static PayServers start() throws Exception {
        return start(443, System.getProperty("stub.data"), System.getProperty("stub.tls.keystore"),
                System.getProperty("stub.tls.password", "changeit"));
    }

    public static PayServers start(int port, String dataFile, String keystore, String password) throws Exception {
        if (dataFile == null || keystore == null)
            throw new IllegalStateException("set -Dstub.data and -Dstub.tls.keystore (see pom.xml)");
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        char[] pass = password.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = null;
        for (long end = System.currentTimeMillis() + 600_000; https == null; ) {
            try {
                https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            } catch (java.net.BindException e) {     // another run on this machine holds the port: wait for it
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(500);
            }
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        PayServers servers = new PayServers(data, https);
        https.createContext("/", servers::handle);
        https.setExecutor(servers.executor);
        https.start();
        return servers;
    }

    /** The bank server a merchant of this bankName talks to (the choice of ConstantsPay.initApiByBankName). */
    public BankServer bank(String bankName) {
        if ("VIETINBANK".equalsIgnoreCase(bankName)) return banks.get("bank-one.example");
        if ("BIDV".equalsIgnoreCase(bankName)) return banks.get("bank-three.example");
        return banks.get("bank-two.example");
    }

    public JsonObject merchant(String muid) {
        for (JsonElement m : data.getAsJsonArray("merchants"))
            if (m.getAsJsonObject().get("muid").getAsString().equals(muid)) return m.getAsJsonObject();
        return null;
    }

    public byte[] key(String name) {
        return BankCrypto.unhex(data.getAsJsonObject("keys").get(name).getAsString());
    }

    private void handle(HttpExchange ex) throws IOException {
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String reply;
        try {
            BankServer bank = banks.get(host);
            if (!"POST".equals(ex.getRequestMethod())) {
                status = 405;
                reply = "";
            } else if (GATEWAY_HOST.equals(host) && "/api/gateway".equals(path)) {
                reply = gateway(JsonParser.parseString(body).getAsJsonObject()).toString();
            } else if (LOG_HOST.equals(host) && "/log-api/api".equals(path)) {
                reply = keep(logs, "SAVE_LOG_ACTION", body);
            } else if (REPORTS_HOST.equals(host) && "/service-api/api".equals(path)) {
                reply = keep(reports, "SAVE_TRANSACTION_FAIL", body);
            } else if (bank != null && path.startsWith(bank.base + "/")) {
                reply = bank.handle(path.substring(bank.base.length()).replaceFirst("^//", "/"), body);
            } else {
                reply = null;
            }
            if (reply == null) {
                status = 404;
                reply = "";
            }
        } catch (RuntimeException e) {     // a body that is no JSON object, a field of the wrong type
            status = 400;
            reply = error("400", String.valueOf(e.getMessage())).toString();
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The log and reports servers: plain JSON of one service, kept as received. */
    private String keep(List<JsonObject> store, String service, String body) {
        JsonObject req = JsonParser.parseString(body).getAsJsonObject();
        if (!service.equals(str(req, "serviceName", ""))) return null;
        store.add(req);
        return error("1000", "").toString();
    }

    /** GATEWAY_MERCHANT_LOGIN_SDK: the merchant's settings, and keyInit for its bank under the app's package name. */
    private JsonObject gateway(JsonObject req) {
        if (!"GATEWAY_MERCHANT_LOGIN_SDK".equals(str(req, "serviceName", ""))) return error("1010", "unknown service");
        JsonObject m = merchant(str(req, "muid", ""));
        String serial = str(req, "readerSerial", "");
        String bundle = str(req, "bundle", "");
        if (m == null) return error("1001", "merchant not found");
        JsonArray readers = m.getAsJsonArray("readers");
        if (serial.isEmpty() || (readers != null && !readers.contains(new com.google.gson.JsonPrimitive(serial))))
            return error("1002", "reader not registered for this merchant");
        if (bundle.isEmpty()) return error("1003", "no application id");
        if ("true".equals(str(m, "outage", ""))) {
            JsonObject r = new JsonObject();
            r.addProperty("outage", "true");
            r.addProperty("outageMessage", str(m, "outageMessage", ""));
            return r;
        }
        String keyInit = bank(str(m, "bankName", "")).provision(serial, m);
        JsonObject inner = new JsonObject();
        inner.addProperty("keyInit", keyInit);
        JsonObject r = error("1000", "");
        try {
            r.addProperty("kData", BankCrypto.aesEncrypt(inner.toString(), bundle));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (String k : new String[]{"permitVoid", "permitSettlement", "isDisableCheckGps", "signatureMinAmount",
                "blockPinRange", "bankName", "popupMessage", "popupDisplayTime"})
            if (m.has(k)) r.addProperty(k, m.get(k).getAsString());
        return r;
    }

    static JsonObject error(Object code, String message) {
        JsonObject e = new JsonObject();
        if (code instanceof Integer) e.addProperty("code", (Integer) code);
        else e.addProperty("code", (String) code);
        e.addProperty("message", message);
        JsonObject r = new JsonObject();
        r.add("error", e);
        return r;
    }

    static String str(JsonObject o, String key, String def) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        PayServers servers = start(args.length > 0 ? Integer.parseInt(args[0]) : 443, System.getProperty("stub.data"),
                System.getProperty("stub.tls.keystore"), System.getProperty("stub.tls.password", "changeit"));
        System.out.println("READY " + servers.server.getAddress().getPort());
        System.out.flush();
        Thread.currentThread().join();
    }
}
