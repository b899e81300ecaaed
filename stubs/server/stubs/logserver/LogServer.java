// Stand-in for the log server behind AnalyticsConstants.ServerUrls: an HTTPS server on 127.0.0.1
// (free port, key made at run time) that answers the submit call by the same constants, keeps what
// it took, and can be told to answer rate-limited or with a broken body.
package stubs.logserver;

import app.analytics.AnalyticsConstants.RequestParams;
import app.analytics.AnalyticsConstants.ResponseKeys;
import app.analytics.AnalyticsConstants.RetryPolicy;
import app.analytics.AnalyticsConstants.ServiceConfig;
import app.analytics.AnalyticsConstants.StatusCode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one HTTPS server per JVM on a free loopback port, with a self-signed key made by keytool,
 * and every shared() call points HttpsURLConnection's default socket factory at a context that
 * trusts that key. A submit request merges its query and form-body parameters; the body parameters
 * win on a clash. It then gets one of three answers: a non-JSON page, a rate-limited JSON reply,
 * or the result of parsing the data parameter. The data is split on ServiceConfig.SEPARATOR into
 * JSON events, which are kept in received. Parameter names are matched with their last character
 * dropped. Every reply that is sent carries status RetryPolicy.HTTP_OK, and the broken or
 * rate-limited mode stays until answerNormally.
 */
public class LogServer {

    /** One accepted submit call: its parameters (names without '=') and the events of its data. */
    public static class Submit {
        public final Map<String, String> params;
        public final List<JSONObject> events;

        Submit(Map<String, String> params, List<JSONObject> events) {
            this.params = params;
            this.events = events;
        }
    }

    private static LogServer shared;

    private final HttpsServer server;
    private final SSLContext clientContext;
    private final List<Submit> received = new ArrayList<>();
    private volatile long rateLimitReset;
    private volatile boolean broken;

    /** Started once per JVM; each call makes HttpsURLConnection trust it again. */
    public static synchronized LogServer shared() {
        if (shared == null) {
            try {
                shared = new LogServer();
            } catch (Exception e) {
                throw new IllegalStateException("log server not started", e);
            }
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(shared.clientContext.getSocketFactory());
        return shared;
    }

    private LogServer() throws Exception {
        char[] pass = "logserver".toCharArray();
        File dir = Files.createTempDirectory("logserver").toFile();
        File store = new File(dir, "key.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "log", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "logserver", "-keypass", "logserver").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, pass);
        }
        store.delete();
        dir.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/logserver/submit", this::submit);
        server.start();
    }

    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** Submit calls accepted so far, oldest first. */
    public List<Submit> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Answers RATE_LIMITED with this reset time (epoch ms) until answerNormally. */
    public void answerRateLimited(long resetMillis) {
        rateLimitReset = resetMillis;
    }

    /** Answers with a body that is not JSON until answerNormally. */
    public void answerBroken() {
        broken = true;
    }

    public void answerNormally() {
        broken = false;
        rateLimitReset = 0;
    }

    private void submit(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        String reply;
        try {
            if (broken) {
                reply = "<html>502 Bad Gateway</html>";
            } else if (rateLimitReset > 0) {
                reply = new JSONObject().put(ResponseKeys.CODE, StatusCode.RATE_LIMITED).put(ResponseKeys.MSG, "rate limited")
                        .put(ResponseKeys.RATE_REMAIN, 0).put(ResponseKeys.RATE_RESET, rateLimitReset).toString();
            } else {
                reply = accept(params).toString();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(RetryPolicy.HTTP_OK, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JSONObject accept(Map<String, String> params) throws JSONException {
        String data = params.get(name(RequestParams.DATA_PARAM));
        String appKey = params.get(name(RequestParams.APP_KEY_PARAM));
        List<JSONObject> events = new ArrayList<>();
        try {
            if (data == null || appKey == null || appKey.isEmpty()) {
                throw new JSONException("missing " + (data == null ? "data" : "appkeyx"));
            }
            for (String event : data.split(ServiceConfig.SEPARATOR)) {
                if (!event.isEmpty()) {
                    events.add(new JSONObject(event));
                }
            }
        } catch (JSONException e) {
            return new JSONObject().put(ResponseKeys.CODE, StatusCode.REQUEST_INVALID).put(ResponseKeys.MSG, e.getMessage());
        }
        synchronized (received) {
            received.add(new Submit(params, events));
        }
        return new JSONObject().put(ResponseKeys.CODE, StatusCode.SERVER_ACCEPTED).put(ResponseKeys.MSG, "accepted " + events.size());
    }

    private static String name(String param) {
        return param.substring(0, param.length() - 1);
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
