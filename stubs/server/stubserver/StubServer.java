/*
 * The replacement for every server the app talks to (the NS server, the app server, the product server,
 * the netcall server, the push cloud, the invoice services, the OCR service and the download site).
 * One program on the JDK's HttpServer, listening on the ports the app's URLs imply; stubs/hosts points the
 * app's host names at this machine. Answers are computed from the request and the data in stubs/data.
 * It is started once per JVM by the tests' Application and by the start command.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    /** A JVM-wide flag: the sandbox may load this class more than once. */
    private static final String STARTED = "stubserver.started";

    /** Plain HTTP ports: NS and app server (80), product (8081), invoice verification (8088), OCR (8089), netcall (9090),
     * download site (8096). */
    static final int[] PORTS = {80, 8081, 8088, 8089, 9090, 8096};

    /** TLS port: the push cloud (https://api.example). Its key is stubs/tls/server.p12; the JVM trusts it through
     * stubs/tls/trust.p12 (javax.net.ssl.trustStore, see the pom's tls.args). */
    static final int TLS_PORT = 443;

    private static final Map<String, Api> ROUTES = new ConcurrentHashMap<>();

    public interface Api {
        void handle(Exchange exchange) throws Exception;
    }

    private StubServer() {
    }

    /** Registers the handler for one path (the same path on every port). */
    static void route(String path, Api api) {
        ROUTES.put(path, api);
    }

    public static synchronized void start() {
        if (System.getProperty(STARTED) != null) {
            return;
        }
        LoginApi.register();
        HomeApi.register();
        WeatherApi.register();
        WebApi.register();
        ReportApi.register();
        SettingApi.register();
        InvoiceApi.register();
        OcrApi.register();
        MessageApi.register();
        PushCloudApi.register();
        try {
            for (int port : PORTS) {
                serve(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50));
            }
            HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", TLS_PORT), 50);
            tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
            serve(tls);
        } catch (BindException e) {
            throw new IllegalStateException("a replacement server port is taken: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty(STARTED, "true");
    }

    private static void serve(HttpServer server) {
        server.createContext("/", StubServer::dispatch);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private static SSLContext tlsContext() throws Exception {
        char[] password = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stubserver.tls", "stubs/tls/server.p12")))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, password);
        // the first provider's TLS: under Robolectric that is Conscrypt, whose crypto breaks the JDK's own TLS there
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void dispatch(HttpExchange http) throws IOException {
        Exchange exchange = new Exchange(http);
        try {
            Api api = ROUTES.get(http.getRequestURI().getPath());
            if (api == null) {
                exchange.send(404, "text/plain", "no such path".getBytes("UTF-8"));
            } else {
                api.handle(exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.send(500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        } finally {
            http.close();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("replacement servers up");
        Thread.currentThread().join();
    }
}
