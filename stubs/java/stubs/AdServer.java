package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the jushaadsdk ad server and its update server (ad services, not rebuilt). Over
 * HTTP it answers InitInfoFlow.php and InitFullSpot.php (form field AdPosition) in the SDK's
 * envelope {"Status":2001,"Info":..,"Data":..} from stubs/ads/ads.properties (Status 2002 for a
 * position that is not there), update.php with Status 1001 and the update's Data, serves the ads'
 * image ad.png (a plain PNG) and landing pages, and takes the stat (stat), quality
 * (QualityControl.php) and package (PostPackages.php) reports, which it keeps (see reports()).
 * For the velronor SDK's native stand-in it serves the ad velronor.<adid> at /velronor/ad?adid=
 * (404 for an id it lacks) and keeps the event reports sent to /velronor/event.
 * The update check's address is https: for it the stand-in is also an https proxy (CONNECT) that
 * ends each tunnel's TLS with a certificate (made with the JDK's keytool in target/stub-tls) that
 * names the ad hosts; trustStore() is the trust store that holds it.
 * Run: java -cp target/test-classes stubs.AdServer [port] (default 8720).
 */
public class AdServer {
    private static final String PASS = "changeit";
    private final Properties ads = new Properties();
    private final byte[] png;
    private final HttpServer http;
    private final SSLContext ssl;
    private final ServerSocket proxy;
    private final File tls = new File("target/stub-tls");
    private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

    public AdServer(File dir, int port) throws Exception {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(dir, "ads/ads.properties")), StandardCharsets.UTF_8)) {
            ads.load(in);
        }
        png = Files.readAllBytes(new File(dir, "covers/cover.png").toPath());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        ssl = sslContext();
        proxy = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        new Thread(this::acceptTunnels, "AdServer-proxy").start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The https proxy's port (https.proxyHost 127.0.0.1). */
    public int getProxyPort() {
        return proxy.getLocalPort();
    }

    /** The trust store (PKCS12, password "changeit") with the stand-in's certificate. */
    public File trustStore() {
        return new File(tls, "trust.p12");
    }

    /** The reports received so far, each "path?query body". */
    public List<String> reports() {
        return new ArrayList<>(reports);
    }

    public void stop() throws IOException {
        http.stop(0);
        proxy.close();
    }

    private SSLContext sslContext() throws Exception {
        File server = new File(tls, "server.p12");
        if (!trustStore().exists()) {
            tls.mkdirs();
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            run(keytool, "-genkeypair", "-alias", "adserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=appsdk.example", "-ext", "SAN=dns:appsdk.example,dns:appapisdk.adsdk.example",
                    "-keystore", server.getPath(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
            run(keytool, "-exportcert", "-alias", "adserver", "-keystore", server.getPath(), "-storepass", PASS,
                    "-file", new File(tls, "server.cer").getPath());
            run(keytool, "-importcert", "-noprompt", "-alias", "adserver", "-file", new File(tls, "server.cer").getPath(),
                    "-keystore", trustStore().getPath(), "-storetype", "PKCS12", "-storepass", PASS);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(server)) {
            ks.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0)
            throw new IOException(new String(out, StandardCharsets.UTF_8));
    }

    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client), "AdServer-tunnel").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * A CONNECT request opens a tunnel, whatever host it names: the stand-in ends its TLS and hands
     * the requests inside on to its HTTP port.
     */
    private void tunnel(Socket client) {
        try (Socket c = client; Socket plain = new Socket("127.0.0.1", getPort())) {
            InputStream in = c.getInputStream();
            boolean connect = readLine(in).startsWith("CONNECT ");
            while (!readLine(in).isEmpty()) {
            }
            OutputStream out = c.getOutputStream();
            if (!connect) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(c, "127.0.0.1", c.getPort(), false);
            tls.setUseClientMode(false);
            Thread back = new Thread(() -> copy(plain, tls));
            back.start();
            copy(tls, plain);
            back.join();
        } catch (Exception e) {
            // the client went away
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b; (b = in.read()) != -1 && b != '\n'; )
            if (b != '\r') sb.append((char) b);
        return sb.toString();
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> f = new HashMap<>();
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0)
                f.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return f;
    }

    private static String envelope(int status, String info, String data) {
        return "{\"Status\":" + status + ",\"Info\":\"" + info + "\"" + (data == null ? "" : ",\"Data\":" + data) + "}";
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String base = "http://127.0.0.1:" + getPort();
        String reply;
        String type = "application/json; charset=utf-8";
        if (name.equals("InitInfoFlow.php") || name.equals("InitFullSpot.php")) {
            String ad = ads.getProperty((name.startsWith("InitInfo") ? "flow." : "full.") + form(body).get("AdPosition"));
            reply = ad == null ? envelope(2002, "广告位不存在", null) : envelope(2001, "成功", ad.replace("{base}", base));
        } else if (path.equals("/velronor/ad")) {
            String query = ex.getRequestURI().getQuery();
            String ad = query == null ? null : ads.getProperty("velronor." + URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8"));
            if (ad == null) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            reply = ad.replace("{base}", base);
        } else if (name.equals("update.php")) {
            reply = envelope(1001, "成功", ads.getProperty("update").replace("{base}", base));
        } else if (name.equals("stat") || name.equals("QualityControl.php") || name.equals("PostPackages.php") || path.equals("/velronor/event")) {
            reports.add(ex.getRequestURI() + " " + body);
            reply = envelope(2001, "成功", "\"\"");
        } else if (name.equals("ad.png")) {
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(png);
            }
            return;
        } else if (path.startsWith("/landing/")) {
            reply = "<html><body>" + name + "</body></html>";
            type = "text/html; charset=utf-8";
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        AdServer s = new AdServer(new File("stubs"), args.length > 0 ? Integer.parseInt(args[0]) : 8720);
        System.out.println("Ad server on 127.0.0.1:" + s.getPort() + ", https proxy on 127.0.0.1:" + s.getProxyPort()
                + ", trust store " + s.trustStore().getAbsolutePath());
    }
}
