// Stand-in for the survey server (the hub, or a field node on the tablet's Wi-Fi), which these
// machines can't have: HTTPS on port 443 of the loopback address it is given, answering
// GET /api/health from its own settings. Its certificate is made when it starts (the JDK's keytool)
// and written beside its key in a temporary folder; a client must trust it, as a tablet trusts the
// real one. By hand, as root: java stubs/SurveyNode.java 127.0.0.2 field node-a
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SurveyNode {

    public final X509Certificate certificate;
    private final HttpsServer server;

    /** mode is "field" or "hub"; certName is the CN the certificate is issued to. */
    public SurveyNode(String ip, String mode, String hostname, String certName, boolean ok) throws Exception {
        Path dir = Files.createTempDirectory("survey-node");
        String store = dir.resolve("node.p12").toString();
        char[] pass = "survey".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keystore", store, "-storepass", "survey", "-alias", "node",
                "-keyalg", "EC", "-validity", "30", "-dname", "CN=" + certName).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, pass);
        }
        certificate = (X509Certificate) keys.getCertificate("node");
        Files.writeString(dir.resolve("node.pem"), "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n");

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        byte[] health = String.format("{\"ok\": %b, \"node_mode\": \"%s\", \"hostname\": \"%s\"}",
                ok, mode, hostname).getBytes(StandardCharsets.UTF_8);
        server = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/health", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, health.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(health);
            }
        });
        server.start();
        System.out.println("Survey node (" + mode + ") at https://" + ip + "/api/health, certificate "
                + dir.resolve("node.pem"));
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new SurveyNode(args[0], args[1], args[2], "hub.fieldnodes.example", true);
    }
}
